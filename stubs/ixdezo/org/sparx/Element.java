// Stand-in for the Windows-only Enterprise Architect automation API (org.sparx, COM bridge), which no
// Maven registry serves. Own code, holding only the types and members EAAnalyzer calls; Repository.OpenFile
// fills them from a plain XML file of the stand-in's own (format at the top of Repository.java).
package org.sparx;

public class Element {
	final int id;
	private final String name;
	private final String stereotype;
	private final Collection<Attribute> attributes = new Collection<>();
	private final Collection<Method> methods = new Collection<>();
	private final Collection<Connector> connectors = new Collection<>();
	private final Collection<TaggedValue> taggedValues = new Collection<>();

	/** Elements are created by Repository.OpenFile, with the id given in the file. */
	Element(int id, String name, String stereotype) {
		this.id = id;
		this.name = name;
		this.stereotype = stereotype;
	}

	public String GetName() {
		return name;
	}

	public String GetStereotype() {
		return stereotype;
	}

	public Collection<Attribute> GetAttributesEx() {
		return attributes;
	}

	public Collection<Method> GetMethodsEx() {
		return methods;
	}

	public Collection<Connector> GetConnectors() {
		return connectors;
	}

	public Collection<TaggedValue> GetTaggedValues() {
		return taggedValues;
	}
}
