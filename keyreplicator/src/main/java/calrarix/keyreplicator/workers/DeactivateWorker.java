/*
 * Switches off the work queue of the named channel. It uses the no-argument base constructor, so
 * no status is created and getStatus() returns null.
 */
package calrarix.keyreplicator.workers;

import calrarix.keyreplicator.core.Replicator;

public class DeactivateWorker extends AbstractWorker {

	private String channelName;

	public DeactivateWorker(String channelName) {
		this.channelName = channelName;
	}

	public void execute() throws Exception {
		Replicator rep = Replicator.getInstance(channelName);
		rep.setWorkQueueActive(false);
	}

}
