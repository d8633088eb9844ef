/*
 * Base class for places a script's text is kept: subclasses load it, save it and name its source,
 * and this class holds a read-only flag that stays false until set.
 */
package com.ixdezo.gui.sql;

/**
 * Marshals a sql script from its definition, supports loading, saving.
 */
public abstract class AbstractScriptMarshaller {

	private boolean readonly = false;
	
	public AbstractScriptMarshaller() {
	}
	
	public abstract String getSource();
	
	public void setReadOnly(boolean readonly) {
		this.readonly = readonly;
	}
	
	public boolean isReadOnly() {
		return this.readonly;
	}
	
	public abstract String load() throws Exception;
	
	public abstract void save(String script) throws Exception;
	
	/**
	 * Does nothing by default, and subclasses backed by a file override it.
	 */
	public void deleteFile() throws Exception {
		
	}
}
