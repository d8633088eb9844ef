/*
 * Common base for queued jobs. Given a non-empty channel, it creates a WorkerStatus and adds it to
 * that channel's Replicator status-history queue, and subclasses then update that status through
 * getStatus().
 */
package calrarix.keyreplicator.workers;

import calrarix.keyreplicator.core.Replicator;
import calrarix.keyreplicator.services.domainmodel.WorkerStatus;

/**
 * Base class for all queue'able jobs.
 * 
 * 
 */
public abstract class AbstractWorker implements IWork {
	private WorkerStatus workerStatus;
	
	public AbstractWorker(String channel, String workDescription) {
		// A null or empty channel skips this block, leaving workerStatus null, so getStatus() and
		// getWorkerStatus() both return null.
		if (channel != null && channel.length() > 0) {
			workerStatus = new WorkerStatus(channel, workDescription);
			Replicator.getInstance(channel).getStatusHistory().getQueue()
					.add(workerStatus);
		}
	}

	public AbstractWorker() {
	}
	
	public WorkerStatus getWorkerStatus() {
		return workerStatus;
	}

	abstract public void execute() throws Exception;
	
	public WorkerStatus getStatus() {
		return workerStatus;
	}
}
