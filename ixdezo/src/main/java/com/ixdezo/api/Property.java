/*
 * Builds Java source text for one field: its declaration, a getter and a setter. Each accessor is
 * preceded by the annotations held in its own JPA annotation container, one tab-indented line per
 * annotation, so callers add annotations through the container getters before asking for the text.
 */
package com.ixdezo.api;

import com.google.common.base.CaseFormat;
import com.ixdezo.domain.annotations.AnnotationContainer;
import com.ixdezo.domain.annotations.JPAAnnotationContainer;

public class Property {

	private String name;
	private String type;
	private AnnotationContainer getterAnnotations;
	private AnnotationContainer setterAnnotations;
	
	public Property(String name, String type) {
		this.name = name;
		this.type = type;
		this.getterAnnotations = new JPAAnnotationContainer();
		this.setterAnnotations = new JPAAnnotationContainer();
	}
	
	public String getFieldDefinition() {
		
		return this.type + " " + this.name;
		
	}
	
	public String getGetterDefinition() {
		
		String res = "";
		for(String a : getterAnnotations.asList()) {
			res += "\t" + a + "\n";
		}		
		res += "\tpublic " + type + " ";
		// The method name comes from Guava's underscore-to-camel conversion. For example, name
		// "customer_id" with type "Long" gives "getCustomerId", so the whole line reads "public
		// Long getCustomerId() { return customer_id; }".
		res += CaseFormat.UPPER_UNDERSCORE.to(CaseFormat.LOWER_CAMEL, "get_" + name);
		res += "()";
		
 	    res += " { return " + name + "; }";

		return res;
		
	}
	
	public String getSetterDefinition() {
		
		String res = "";
		for(String a : setterAnnotations.asList()) {
			res += "\t" + a + "\n";
		}		
		res += "\tpublic void ";
		
		res += CaseFormat.UPPER_UNDERSCORE.to(CaseFormat.LOWER_CAMEL, "set_" + name);
		
		res += "(" + this.getFieldDefinition() + ")";
 	    res += " { this." + name + " = " + name + "; }";

		return res;
	}

	public AnnotationContainer getGetterAnnotations() {
		return getterAnnotations;
	}

	public AnnotationContainer getSetterAnnotations() {
		return setterAnnotations;
	}
	
}
