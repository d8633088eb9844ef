package calrarix.keyreplicator.util;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A concurrent queue which adheres to an upper bound. When the queue grows beyond {@code capacity}, entries are removed from
 * the head.
 * 
 * 
 * @param <T>
 */
public class ConcurrentBoundedQueue<T> extends ConcurrentLinkedQueue<T> {

	int capacity;

	/**
	 * Constructs the queue with a given upper bound.
	 * 
	 * @param capacity
	 */
	public ConcurrentBoundedQueue(int capacity) {
		this.capacity = capacity;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.concurrent.ConcurrentLinkedQueue#add(java.lang.Object)
	 */
	@Override
	public boolean add(T obj) {
		if (obj == null) {
			return false;
		}

		while (size() >= capacity && size() > 0) {
			poll();
		}
		return super.add(obj);
	}

}
