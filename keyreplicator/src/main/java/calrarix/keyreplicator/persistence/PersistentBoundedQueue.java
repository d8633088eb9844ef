/*
 * Keeps a ConcurrentBoundedQueue in memory and stores it whole through ObjectStorage in
 * <base>persistence/<name>.queue; for example, name status-channel1 gives status-channel1.queue.
 * refresh() replaces the in-memory queue with the stored one, or with a new empty queue of the
 * given limit when no file exists. Callers change the live queue from getQueue() directly, and
 * changes reach disk only on flush().
 */
package calrarix.keyreplicator.persistence;

import calrarix.keyreplicator.core.Constants;
import calrarix.keyreplicator.core.Replicator;
import calrarix.keyreplicator.services.domainmodel.WorkerStatus;
import calrarix.keyreplicator.util.ConcurrentBoundedQueue;

public class PersistentBoundedQueue<T> implements Constants {
	
	private ConcurrentBoundedQueue<T> queue;
	private int limit;
	private ObjectStorage store = null;
	
	public PersistentBoundedQueue(Class<T> type, String name, int limit) throws Exception {
		this.limit = limit;
		store = new ObjectStorage(Replicator.getBaseDirectory() + 
							      "persistence" + "/" + name + ".queue");
		refresh();
	}
	
	public void refresh() throws Exception
	{				
		// Replaces the queue object, so references from earlier getQueue() calls keep pointing at
		// the old queue.
		queue = (ConcurrentBoundedQueue<T>)store.load();
		if(queue == null) {
			queue = new ConcurrentBoundedQueue<T>(limit);
		}
	}

	public void flush() throws Exception {
		store.save(queue);
	}
	
	public ConcurrentBoundedQueue<T> getQueue() {
		return queue;
	}
	
	public static void main(String[] args) throws Exception {
		
		PersistentBoundedQueue<WorkerStatus> set = new PersistentBoundedQueue<WorkerStatus>(WorkerStatus.class, "status-channel1", 5); 

		ConcurrentBoundedQueue<WorkerStatus> queue = set.getQueue();

		WorkerStatus ws = new WorkerStatus("chan1", "desc1");
		ws.setRunning();
		ws.setException("An error occured");

		WorkerStatus ws2 = new WorkerStatus("chan2", "desc2");
		ws2.getEvents().add("Doing something");
        ws2.getEvents().add("Doing something else");
		ws2.setException("An error occured");

		queue.add(ws);
		queue.add(ws2);
		
		set.flush();
		set.flush();
		set.refresh();
	}
}
