/*
 * Reads and writes object graphs as XML through one XStream instance shared by all storages, while
 * each storage owns a file path and its own lock. The constructor builds and secures the shared
 * XStream on first use and creates the file's parent directories. load and save each wait up to 30
 * seconds for the lock before touching the file. loadForUpdate keeps the lock after reading, so a
 * caller can save and then call done. deepCopy round-trips an object through XML without using the
 * file.
 */
package com.ixdezo.persistence;

import com.google.common.io.Files;
import com.ixdezo.gui.util.FatalException;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.reflection.PureJavaReflectionProvider;
import com.thoughtworks.xstream.mapper.MapperWrapper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.io.FileUtils;

/**
 * Handles the XML serialization and de-serialization 
 */
public class ObjectStorage {
	
	/**
	 * The lock belongs to the instance, so it only orders calls made through the same
	 * ObjectStorage object. Because it is reentrant, a thread still holding it from loadForUpdate
	 * can enter save.
	 */
	private	ReentrantLock lock;
	protected volatile static XStream xstream;
	private static final int LOCK_SECONDS = 30;
	
	private String filename;
	
	public ObjectStorage(String filename) throws Exception {
		
		// Class-level synchronization ensures only the first constructor to get here builds the
		// static instance, even when several storages are created at once.
		synchronized (ObjectStorage.class) {
		if (xstream == null) {
			/*
			 * Members declared by Object itself are never serialized. Objects are built through
			 * their no-argument constructors, so transient fields get their initial values.
			 */
			XStream xs = new XStream(new PureJavaReflectionProvider()) {
				protected MapperWrapper wrapMapper(MapperWrapper next) {
					return new MapperWrapper(next) {
					    @Override
					    public boolean shouldSerializeMember(Class definedIn, String fieldName) {
					        boolean shouldSerialize;
					        if (definedIn == Object.class)
					            shouldSerialize = false;
					        else
					        	shouldSerialize = super.shouldSerializeMember(definedIn, fieldName);
					        return shouldSerialize;
					    }
					};
			    }
			};
			// With ID_REFERENCES, an object that appears again is written as a reference to the
			// first occurrence's id, so shared and cyclic references come back as the same object.
			xs.setMode(XStream.ID_REFERENCES);
			/*
			 * Only the application's own domain types and the standard
			 * value and collection types are instantiated when reading XML.
			 */
			XStream.setupDefaultSecurity(xs);
			xs.allowTypesByWildcard(new String[] {"com.ixdezo.**"});
			xstream = xs;
		}
		}
		lock = new ReentrantLock();
		if (filename != null) {
			File file = new File(filename);
			if (file.getParentFile() != null) {
				FileUtils.forceMkdir(file.getParentFile());
			}
			this.filename=filename;
		}
	}

    public static XStream getXStream() {		
    	return xstream;
    }
	
	/**
	 * When lazy is true, the result is the XML string itself. Otherwise it is a new graph parsed
	 * from that string, with shared references inside it kept shared. When debug is true, the XML
	 * is also written to copy.xml in the working directory.
	 */
	public Object deepCopy(Object oldObj, boolean debug, boolean lazy) {
		if (debug) {
			try {
				Files.write(xstream.toXML(oldObj), new File("copy.xml"), Charset.defaultCharset());
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		Object res = xstream.toXML(oldObj);
		if (!lazy)
			res = xstream.fromXML((String)res);
		return res;
	}

	public Object fromXML(String xml) {
		return xstream.fromXML(xml);
	}
	
	public String getFilename() {
		return filename;
	}
	
	public void addAlias(String alias, Class clazz) {
		xstream.alias(alias, clazz);
	}

	public Object load() throws Exception {
		
        return load(true);
	
	}
	
	public Object loadForUpdate() throws Exception {
	
		/*
		 * Dont release the file lock
		 */
		return load(false);
	
	}
	
	/**
	 * Returns null when the file does not exist, and turns a parse failure into a FatalException
	 * that names the file. When releaseLock is false, the lock stays held on every exit path,
	 * including exceptions, until done is called.
	 */
	private Object load(boolean releaseLock) throws Exception {
		
		Object obj = null;
		
		if (lock.tryLock(LOCK_SECONDS, TimeUnit.SECONDS)) {
			try {
				File file = new File(filename);
				if (file.exists()) {
					FileInputStream is = null;
					BufferedInputStream bis = null;
					try {
				        is = new FileInputStream(file);
				        bis = new BufferedInputStream(is);
						try {
					    	obj = xstream.fromXML(bis);
				        } catch (Exception ex) {
				        	String msg = "The file " + filename + " could not be loaded. This may be caused by an invalid file format. " + 
				        	             "Please send the attached error message to support along with the offending file is possible. ";
				        	     
				        	throw new FatalException(msg,ex);
				        }
					} finally {
						if (is != null)
							is.close();
						if (bis != null)
							bis.close();
					}
				}
			} finally { 
				if (releaseLock)
					lock.unlock();
			}
		}
		else {
			throw new Exception("Could not aquire lock");
		}
		return obj;
	}
	
	/**
	 * Creates the file if it is missing and overwrites any existing content with UTF-8 XML. After
	 * loadForUpdate, the hold count rises from 1 to 2 on entry and falls back to 1 on exit, so
	 * done is still needed to release the lock.
	 */
	public void save(Object obj) throws Exception {
		
		if (lock.tryLock(LOCK_SECONDS, TimeUnit.SECONDS)) {
			try {
				File file = new File(filename);
				if (!file.exists()) {
					boolean created = file.createNewFile();
					if (!created)
					   throw new Exception("Could not create " + file.getPath());
				}
				FileOutputStream fos = null;
				BufferedOutputStream bos = null;
				try {
					fos = new FileOutputStream(file);
			    	Writer out = new BufferedWriter(new OutputStreamWriter(fos, "UTF-8")); 
			    	xstream.toXML(obj, out);
			    	out.close();
				}
		        finally {
		    	   if (fos != null)
		    	      fos.close();
		    	   if (bos != null)
		    		  bos.close();
		        }
			} finally { 
				lock.unlock();
			}
		}
		else {
			throw new Exception("Could not aquire lock");
		}
		
	}
	
	/**
	 * Releases the lock kept by loadForUpdate. It must be called from the thread that took the
	 * lock, because ReentrantLock throws IllegalMonitorStateException otherwise.
	 */
	public void done() {
		lock.unlock();
	}
	
}
