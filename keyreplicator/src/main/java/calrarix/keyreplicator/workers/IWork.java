package calrarix.keyreplicator.workers;

import calrarix.keyreplicator.services.domainmodel.WorkerStatus;

/**
 * Base interface for all queue'able jobs.
 * 
 * 
 */
public interface IWork {

	public abstract void execute() throws Exception;
	
	/**
	 * May return null, as AbstractWorker does when created without a channel.
	 */
	public WorkerStatus getStatus();
}
