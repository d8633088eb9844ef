// Stand-in for the Windows-only Enterprise Architect automation API (org.sparx, COM bridge), which no
// Maven registry serves. Own code, holding only the types and members EAAnalyzer calls plus a few
// lower-case builder methods, so that an in-memory repository can be built in code and analysed.
package org.sparx;

import java.util.ArrayList;
import java.util.Iterator;

public class Properties implements Iterable<Property> {
	private final ArrayList<Property> items = new ArrayList<>();

	@Override
	public Iterator<Property> iterator() {
		return items.iterator();
	}

	/** Builder (stand-in only). */
	public void add(String name, Object value) {
		items.add(new Property(name, value));
	}
}
