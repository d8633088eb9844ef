package calrarix.keyreplicator.workers;

import java.io.File;

import calrarix.keyreplicator.core.Replicator;

import org.apache.commons.io.FileUtils;

public class TrashbinWorker extends AbstractWorker
{
	private Replicator replicator;
	
	// 50mb
	private static final long MAX_TRASHBIN_SIZE = 50 * 1024 * 1024;
	
	// 50 files max
	private static final int MAX_TRASHBIN_FILECOUNT = 50;
	
	/**
	 * Constructor
	 * @param channel
	 */
	public TrashbinWorker(String channel)
	{
		this.replicator = Replicator.getInstance(channel);
	}
	
	/**
	 * Main worker method, removes the trashbin directory when it grows too large
	 * @throws Exception
	 */
	@Override
	public void execute() throws Exception 
	{
		try 
		{
			this.replicator.getLog().debug("Cleaning trashbin");
			
			File trashbinDir = new File(this.replicator.getTrashbinDir());
			if( !trashbinDir.exists() )
				trashbinDir.mkdir();
			
			long size = FileUtils.sizeOfDirectory(trashbinDir);
			// Only top-level entries are counted, so nested files add to size but not to the
			// count.
			File files[] = trashbinDir.listFiles();
			
			// check conditions and clean up
			if (size > MAX_TRASHBIN_SIZE || files.length > MAX_TRASHBIN_FILECOUNT)
				FileUtils.deleteDirectory(trashbinDir);
		}
		catch (Exception ex) {
			// Exceptions are logged, not rethrown.
			this.replicator.getLog().error("Could not clean the trash directory");
		}
	}

}
