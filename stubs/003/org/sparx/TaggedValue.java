// Stand-in for the Windows-only Enterprise Architect automation API (org.sparx, COM bridge), which no
// Maven registry serves. Own code, holding only the types and members EAAnalyzer calls plus a few
// lower-case builder methods, so that an in-memory repository can be built in code and analysed.
package org.sparx;

public class TaggedValue {
	private final String name, value, notes;

	public TaggedValue(String name, String value, String notes) {
		this.name = name;
		this.value = value;
		this.notes = notes;
	}

	public String GetName() {
		return name;
	}

	public String GetValue() {
		return value;
	}

	public String GetNotes() {
		return notes;
	}
}
