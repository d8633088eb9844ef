/*
 * Reloads a channel's metadata through its Replicator, passing true to reloadMetadata. It records
 * running, success or the exception in its status, and it logs and rethrows failures.
 */
package calrarix.keyreplicator.workers;

import calrarix.keyreplicator.core.Replicator;

public class ReloadMetadataWorker extends AbstractWorker {
	private Replicator replicator;

	public ReloadMetadataWorker(String localChannel) {
		super(localChannel, "Reload configuration");
		this.replicator = Replicator.getInstance(localChannel);
	}

	public void execute() throws Exception {
		try {
			getStatus().setRunning();
			this.replicator.reloadMetadata(true);
			getStatus().setCompletedSuccessfully();
		} catch (Exception ex) {
			getStatus().setException(ex.toString());
			replicator.getLog().error("Could not reload metadata", ex);
			throw ex;
		} 
	}

}
