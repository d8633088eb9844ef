// Stand-in for the Windows-only Enterprise Architect automation API (org.sparx, COM bridge), which no
// Maven registry serves. Own code, holding only the types and members EAAnalyzer calls plus a few
// lower-case builder methods, so that an in-memory repository can be built in code and analysed.
package org.sparx;

import java.util.ArrayList;
import java.util.Iterator;

public class Collection<T> implements Iterable<T> {
	private final ArrayList<T> items = new ArrayList<>();

	@Override
	public Iterator<T> iterator() {
		return items.iterator();
	}

	/** Builder (stand-in only); returns the item added. */
	public T add(T item) {
		items.add(item);
		return item;
	}
}
