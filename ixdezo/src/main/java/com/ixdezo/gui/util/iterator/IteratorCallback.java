/*
 * Receives walk events from TreeIterator; only onItem is required, the other hooks default to
 * doing nothing.
 */
package com.ixdezo.gui.util.iterator;

import java.util.Collection;

public interface IteratorCallback {
	boolean onItem(Object item);

	default void onItemEnd(Object item) {
	}

	default void onSubListStart(Object item, Collection sublist) {
	}

	default void onSubListEnd(Object item, Collection sublist) {
	}
}
