// Stand-in for the Windows-only Enterprise Architect automation API (org.sparx, COM bridge), which no
// Maven registry serves. Own code, holding only the types and members EAAnalyzer calls; Repository.OpenFile
// fills them from a plain XML file of the stand-in's own (format at the top of Repository.java).
package org.sparx;

import java.util.ArrayList;
import java.util.Iterator;

public class Collection<T> implements Iterable<T> {
	private final ArrayList<T> items = new ArrayList<>();

	@Override
	public Iterator<T> iterator() {
		return items.iterator();
	}

	/** Used by Repository.OpenFile; returns the item added. */
	T add(T item) {
		items.add(item);
		return item;
	}
}
