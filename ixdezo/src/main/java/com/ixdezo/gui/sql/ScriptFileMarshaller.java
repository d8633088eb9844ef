/*
 * Reads and writes a script as a text file whose path is fixed at construction.
 */
package com.ixdezo.gui.sql;

import com.ixdezo.gui.Application;
import com.ixdezo.gui.util.UIExceptionHandler;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * Marshals a sql script from a file.
 */
public class ScriptFileMarshaller extends AbstractScriptMarshaller {

	private String filename;
	
	public ScriptFileMarshaller(String filename) {
		super();
		this.filename = filename;		
		File file = new File(filename);	
		// A relative name is resolved against the current project directory, so "a.sql" becomes
		// that directory's absolute path, a separator and "a.sql".
		if (!file.isAbsolute()) {
			this.filename = Application.getInstance().getCurrentProjectDirecotry().getAbsolutePath() + File.separator + filename;
		}
	}
	
	@Override
	public void save(String script) throws Exception {
		if (filename != null) {
			try {
				FileUtils.writeStringToFile(new File(this.filename), script);
			} catch (IOException ex) {
				// Write failures are shown to the user here instead of being thrown, whereas load
				// lets read errors reach the caller.
				UIExceptionHandler.showException(ex);
			}
		}
	}
	
	@Override
	public String load() throws Exception {
		return FileUtils.readFileToString(new File(this.filename));
	}
	
	@Override
	public String getSource() {
		return this.filename;
	}
	
	@Override
	public void deleteFile() throws Exception {
		new File(filename).delete();		
	}
}
