// Stand-in for the Windows-only Enterprise Architect automation API (org.sparx, COM bridge), which no
// Maven registry serves. Own code, holding only the types and members EAAnalyzer calls; Repository.OpenFile
// fills them from a plain XML file of the stand-in's own (format at the top of Repository.java).
package org.sparx;

public class Parameter {
	private final String name;

	public Parameter(String name) {
		this.name = name;
	}

	public String GetName() {
		return name;
	}
}
