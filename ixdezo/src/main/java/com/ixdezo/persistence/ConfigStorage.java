package com.ixdezo.persistence;

import com.ixdezo.gui.util.FatalException;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.mapper.MapperWrapper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.io.FileUtils;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Text;

public class ConfigStorage {

	private ReentrantLock lock; // in-process lock on the document

	protected static volatile XStream xstream; // shared xstream instance

	private final static int LOCK_SECONDS = 30; // wait up this many seconds to lock a document

	private String filename;

	/**
	 * Create a new ConfigStorage for the file named by filename. Use the load function to load the
	 * contents
	 *
	 * @param filename Path of the config file; its parent directories are created if needed.
	 */
	public ConfigStorage(String filename) throws Exception {
		synchronized (ConfigStorage.class) {
		if (xstream == null) {
			XStream xs = new XStream() {
				protected MapperWrapper wrapMapper(MapperWrapper next) {
					return new MapperWrapper(next) {
						public boolean shouldSerializeMember(Class definedIn, String fieldName) {
							if (definedIn == Object.class) {
								return false;
							}
							return super.shouldSerializeMember(definedIn, fieldName);
						}
					};
				}
			};
			xs.setMode(XStream.NO_REFERENCES);
			XStream.setupDefaultSecurity(xs);
			xs.allowTypesByWildcard(new String[] { "com.ixdezo.**" });
			xs.allowTypes(new Class[] { Font.class, Image.class, Text.class });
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

	public String getFilename() {
		return filename;
	}

	public static XStream getXStream() {
		return xstream;
	}

	public void addAlias(String alias, Class clz) {
		xstream.alias(alias, clz);
	}

	/**
	 * Load the object, releasing the lock on the document afterwards
	 *
	 * @return The object loaded from the document
	 * @throws Exception
	 * @throws FatalException
	 */
	public Object load() throws Exception {
		return load(true);
	}

	/**
	 * Load the object, leave a lock on the document
	 *
	 * @return The object loaded from the document
	 * @throws Exception
	 * @throws FatalException
	 */
	public Object loadForUpdate() throws Exception {
		return load(false);
	}

	/**
	 * Load the object
	 *
	 * @param releaseLock releases the lock after done loading if true, leaves the lock in place otherwise
	 * @return The object loaded from the document
	 * @throws Exception
	 * @throws FatalException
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
							String msg = "The file " + filename + " could not be loaded. This may be caused by an invalid " +
									"file format. Please send the attached error message to support along with the " +
									"offending file is possible. ";
							throw new FatalException(msg, ex);
						}
					} finally {
						if (is != null) {
							is.close();
						}
						if (bis != null) {
							bis.close();
						}

					}
				}

			} finally {
				if (releaseLock) {
					lock.unlock();
				}
			}

		} else {
			throw new Exception("Could not aquire lock");
		}

		return obj;
	}

	/**
	 * Save the object to the config document
	 *
	 * @param obj Object to save
	 * @throws Exception
	 */
	public void save(Object obj) throws Exception {
		if (lock.tryLock(LOCK_SECONDS, TimeUnit.SECONDS)) {
			try {
				File file = new File(filename);
				if (!file.exists()) {
					if (!file.createNewFile()) {
						throw new Exception("Could not create " + file.getPath());
					}
				}

				FileOutputStream fos = null;
				BufferedOutputStream bos = null;
				try {
					fos = new FileOutputStream(file);
					// Ensure that we're a UTF-8 encoding
					Writer out = new BufferedWriter(new OutputStreamWriter(fos, "UTF-8"));
					xstream.toXML(obj, out);
					out.close();
				} finally {
					if (fos != null)
						fos.close();
					if (bos != null)
						bos.close();
				}
			} finally {
				lock.unlock();
			}

		} else {
			throw new Exception("Could not aquire lock");

		}
	}

	/**
	 * Release any acquired reentrant lock on the document
	 */
	public void done() {
		lock.unlock();
	}
}
