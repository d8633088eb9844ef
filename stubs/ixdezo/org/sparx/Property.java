// Stand-in for the Windows-only Enterprise Architect automation API (org.sparx, COM bridge), which no
// Maven registry serves. Own code, holding only the types and members EAAnalyzer calls; Repository.OpenFile
// fills them from a plain XML file of the stand-in's own (format at the top of Repository.java).
package org.sparx;

public class Property {
	private final String name;
	private final Object value;

	public Property(String name, Object value) {
		this.name = name;
		this.value = value;
	}

	public String GetName() {
		return name;
	}

	public Object GetValue() {
		return value;
	}
}
