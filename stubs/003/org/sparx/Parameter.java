// Stand-in for the Windows-only Enterprise Architect automation API (org.sparx, COM bridge), which no
// Maven registry serves. Own code, holding only the types and members EAAnalyzer calls plus a few
// lower-case builder methods, so that an in-memory repository can be built in code and analysed.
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
