/*
 * Saves and loads one object as XML in a single file through XStream, with access guarded by a
 * lock held per instance. load() and save() each take the lock only while they touch the file, and
 * wait up to LOCK_SECONDS before failing. loadForUpdate() keeps the lock, so a caller can read,
 * change and save with no other thread of this instance in between. Because the lock is reentrant,
 * save() still works while it is held, and done() then drops the remaining hold.
 */
package calrarix.keyreplicator.persistence;

import com.thoughtworks.xstream.XStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import calrarix.keyreplicator.core.Constants;
import calrarix.keyreplicator.core.Replicator;
import calrarix.keyreplicator.services.domainmodel.ChannelStatus;
import calrarix.keyreplicator.services.domainmodel.Server;
import calrarix.keyreplicator.services.domainmodel.ServerStatus;
import calrarix.keyreplicator.services.domainmodel.Status;

public class ObjectStorage implements Constants {

	private String filename;
	private ReentrantLock lock = new ReentrantLock();
	
	protected XStream xstream = new XStream();

	private final static int LOCK_SECONDS = 30;
	
	public ObjectStorage(String filename) {
		// Creates the persistence directory under the base directory. The filename is used exactly
		// as given.
		File dirs = new File(Replicator.getBaseDirectory() + "persistence");
		dirs.mkdirs();
		this.filename = filename;
	}
	
	public void addAlias(String alias, Class clazz) {
		xstream.alias(alias, clazz);
	}
	
	public Object load() throws Exception {
		return load(true);
	}
	
	public Object loadForUpdate() throws Exception {
		return load(false);
	}
	
	private Object load(boolean releaseLock) throws Exception {
		
		Object obj = null;
		
		if(lock.tryLock(LOCK_SECONDS, TimeUnit.SECONDS))
		{
			try
			{
				File file = new File(filename);
				// A missing file leaves obj null, and null is what load returns.
				if(file.exists())
				{
					FileInputStream is = null;
					BufferedInputStream bis = null;
					
					try
					{
						is = new FileInputStream(file);
						bis = new BufferedInputStream(is);
						obj = xstream.fromXML(is);
					}
					finally
					{
						if(is != null)
							is.close();
						if(bis != null)
							bis.close();
					}
				}
			}
			finally
			{
				// loadForUpdate keeps the lock until done() is called
				if(releaseLock) {
					lock.unlock();
				}
			}
		}
		else
		{
			// Thrown when the lock is not obtained within 30 seconds. No hold is taken in that
			// case, so calling done() would throw IllegalMonitorStateException.
			throw new Exception("Could not aquire lock");
		}
		return obj;
	}
	
	public void save(Object obj) throws Exception {
			
		if(lock.tryLock(LOCK_SECONDS, TimeUnit.SECONDS))
		{
			try
			{
				File file = new File(filename);
				
				// createNewFile runs only when no file exists. If it returns false, the exception
				// below is thrown.
				if(file.exists() || file.createNewFile())
				{			
					FileOutputStream fos = null;
					BufferedOutputStream bos = null;
					
					try
					{
						fos = new FileOutputStream(file);
						bos = new BufferedOutputStream(fos);
						xstream.toXML(obj, fos);
					}
					finally
					{
						if(fos != null)
							fos.close();
						if(bos != null)
							bos.close();
					}
				}
				else
				{
					throw new Exception("Could not create " + file.getPath());
				}
			}
			finally
			{
				lock.unlock();
			}
		}
		else
		{
			throw new Exception("Could not aquire lock");
		}
	}
	
	/**
	 * Releases one hold on the lock. It must be called by the thread that called loadForUpdate,
	 * once for each such call.
	 */
	public void done() {
		lock.unlock();
	}
	
	public static void main(String[] args) throws Exception {
		
		ObjectStorage mgr = new ObjectStorage("test.conf");
		mgr.addAlias("status", Status.class);
		mgr.addAlias("server", Server.class);
		mgr.addAlias("serverstatus", ServerStatus.class);
		mgr.addAlias("channelstatus", ChannelStatus.class);
		
		// Returns null on the first run because test.conf does not exist yet.
		mgr.load();
		
		Status s = new Status();
		
		ServerStatus ss = new ServerStatus();
		s.getServers().put("server1:10000", ss);
		
		ChannelStatus cs1 = new ChannelStatus();
		cs1.setChannelName("chan1");
		ss.getChannelStatus().add(cs1);
		
		mgr.save(s);
		
		s = (Status)mgr.load();
	}
}
