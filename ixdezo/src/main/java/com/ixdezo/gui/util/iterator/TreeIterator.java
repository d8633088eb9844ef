/*
 * Walks objects depth first, taking an object's children from the collections returned by its
 * @Sublist methods via reflection. Each item goes to onItem, its sublists are walked between
 * onSubListStart and onSubListEnd, then onItemEnd closes it. In concatenating mode an item's
 * sublists are merged and walked as one list. The constructors with arguments start the walk at
 * once.
 */
package com.ixdezo.gui.util.iterator;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;

public class TreeIterator {
	private boolean concatenateSublists;

	public TreeIterator() {
	}

	public TreeIterator(boolean concatenateSublists, Object item, IteratorCallback callback) {
		this.concatenateSublists = concatenateSublists;
		iterate(item, callback);
	}

	public TreeIterator(boolean concatenateSublists, Object item, Class type, IteratorCallback callback) {
		this.concatenateSublists = concatenateSublists;
		iterate(item, type, callback);
	}

	public TreeIterator(boolean concatenateSublists, Collection items, IteratorCallback callback) {
		this.concatenateSublists = concatenateSublists;
		iterate(items, callback);
	}

	public TreeIterator(boolean concatenateSublists, Collection items, Class type, IteratorCallback callback) {
		this.concatenateSublists = concatenateSublists;
		iterate(items, type, callback);
	}

	public void iterate(Object item, IteratorCallback callback) {
		iterate(item, null, callback);
	}

	public void iterate(Object item, Class type, IteratorCallback callback) {
		ArrayList<Object> wrap = new ArrayList<>();
		wrap.add(item);
		iterate(wrap, type, callback);
	}

	public void iterate(Collection items, IteratorCallback callback) {
		iterate(items, null, callback);
	}

	public void iterate(Collection items, Class type, IteratorCallback callback) {
		for (Object item : items) {
			// The type filter is an exact class match, so subclasses are skipped, but unmatched
			// items are still descended into.
			if (type == null || item.getClass().equals(type)) {
				if (!callback.onItem(item)) {
					// false ends only the loop at this depth, skipping this item's sublists and
					// onItemEnd; outer levels carry on.
					break;
				}
			}
			// Only methods declared on the item's own class are scanned, and their order is
			// unspecified.
			Method methods[] = item.getClass().getDeclaredMethods();
			ArrayList<Object> concatenated = new ArrayList<Object>();

			// Descend into collections returned by methods annotated with @Sublist
			for (Method method : methods) {
				Sublist sublist = method.getAnnotation(Sublist.class);
				if (sublist != null) {
					try {
						@SuppressWarnings("unchecked")
						Collection<?> collection = (Collection<Object>) method.invoke(item, null);
						if (collection != null) {
							if (this.concatenateSublists) {
								concatenated.addAll(collection);
							} else {
								callback.onSubListStart(item, collection);
								this.iterate(collection, type, callback);
								callback.onSubListEnd(item, collection);
							}
						}
					} catch (Exception ex) {
						throw new RuntimeException(ex);
					}
				}
			}

			if (this.concatenateSublists) {
				// Called even when no sublists were found, with an empty list.
				callback.onSubListStart(item, concatenated);
				this.iterate(concatenated, type, callback);
				callback.onSubListEnd(item, concatenated);
			}

			callback.onItemEnd(item);
		}
	}

	public boolean isConcatenateSublists() {
		return this.concatenateSublists;
	}
}
