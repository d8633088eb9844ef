// Stand-in for the Windows-only Enterprise Architect automation API (org.sparx, COM bridge), which no
// Maven registry serves. Own code, holding only the types and members EAAnalyzer calls; Repository.OpenFile
// fills them from a plain XML file of the stand-in's own (format at the top of Repository.java).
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
