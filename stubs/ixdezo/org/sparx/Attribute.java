// Stand-in for the Windows-only Enterprise Architect automation API (org.sparx, COM bridge), which no
// Maven registry serves. Own code, holding only the types and members EAAnalyzer calls; Repository.OpenFile
// fills them from a plain XML file of the stand-in's own (format at the top of Repository.java).
package org.sparx;

public class Attribute {
	private final String name, type, length, precision, scale, defaultValue;
	private final boolean allowDuplicates, isStatic;

	/** Length, precision, scale and default are strings; empty or null when not set. */
	public Attribute(String name, String type, String length, String precision, String scale, String defaultValue,
			boolean allowDuplicates, boolean isStatic) {
		this.name = name;
		this.type = type;
		this.length = length;
		this.precision = precision;
		this.scale = scale;
		this.defaultValue = defaultValue;
		this.allowDuplicates = allowDuplicates;
		this.isStatic = isStatic;
	}

	public String GetName() {
		return name;
	}

	public String GetType() {
		return type;
	}

	public String GetLength() {
		return length;
	}

	public String GetPrecision() {
		return precision;
	}

	public String GetScale() {
		return scale;
	}

	public String GetDefault() {
		return defaultValue;
	}

	public boolean GetAllowDuplicates() {
		return allowDuplicates;
	}

	public boolean GetIsStatic() {
		return isStatic;
	}
}
