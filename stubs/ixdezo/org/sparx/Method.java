// Stand-in for the Windows-only Enterprise Architect automation API (org.sparx, COM bridge), which no
// Maven registry serves. Own code, holding only the types and members EAAnalyzer calls; Repository.OpenFile
// fills them from a plain XML file of the stand-in's own (format at the top of Repository.java).
package org.sparx;

public class Method {
	private final String name, stereotype, code;
	private final Collection<Parameter> parameters = new Collection<>();
	private final Collection<MethodTag> taggedValues = new Collection<>();

	public Method(String name, String stereotype, String code) {
		this.name = name;
		this.stereotype = stereotype;
		this.code = code;
	}

	public String GetName() {
		return name;
	}

	public String GetStereotype() {
		return stereotype;
	}

	public String GetCode() {
		return code;
	}

	public Collection<Parameter> GetParameters() {
		return parameters;
	}

	public Collection<MethodTag> GetTaggedValues() {
		return taggedValues;
	}
}
