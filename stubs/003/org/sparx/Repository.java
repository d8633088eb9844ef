// Stand-in for the Windows-only Enterprise Architect automation API (org.sparx, COM bridge), which no
// Maven registry serves. Own code, holding only the types and members EAAnalyzer calls plus a few
// lower-case builder methods, so that an in-memory repository can be built in code and analysed.
package org.sparx;

import java.util.HashMap;
import java.util.Map;

public class Repository {
	/** In-memory "files": repositories stored under a file name by storeAs, found again by OpenFile. */
	private static final Map<String, Repository> FILES = new HashMap<>();

	private Map<String, Package> packages = new HashMap<>();
	private Map<Integer, Element> elements = new HashMap<>();
	private int nextElementId = 1;

	/** Opens a repository stored under this file name; false when there is none. */
	public boolean OpenFile(String file) {
		Repository stored = FILES.get(file);
		if (stored == null) {
			return false;
		}
		packages = stored.packages;
		elements = stored.elements;
		nextElementId = stored.nextElementId;
		return true;
	}

	/** Null for an unknown GUID. */
	public Package GetPackageByGuid(String guid) {
		return packages.get(guid);
	}

	/** Null for an unknown id. */
	public Element GetElementByID(int id) {
		return elements.get(id);
	}

	// ---- builder (stand-in only) ----

	public void storeAs(String file) {
		FILES.put(file, this);
	}

	public Package addPackage(String guid) {
		Package pck = new Package();
		packages.put(guid, pck);
		return pck;
	}

	/** Adds an element to a package and gives it the next element id. */
	public Element addElement(Package pck, String name, String stereotype) {
		Element element = new Element(nextElementId++, name, stereotype);
		elements.put(element.id, element);
		pck.GetElements().add(element);
		return element;
	}
}
