/*
 * XStream maps a "jelclass" element to this class. Type and fulltype are read as XML attributes,
 * while methods, fields and the comment come from child elements.
 */
package com.ixdezo.api.javadoc;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import java.util.ArrayList;

@XStreamAlias("jelclass")
public class JavaDocClass {

	@XStreamAsAttribute
	private String type;

	@XStreamAsAttribute
	private String fulltype;

	/**
	 * Declared as a raw list, so callers must cast each element they read from it.
	 */
	private ArrayList methods;
	
	private ArrayList<JavaDocField> fields;
	
	private JavaDocComment comment;
	
	/**
	 * @return the type
	 */
	public String getType() {
		return type;
	}

	/**
	 * @return the fulltype
	 */
	public String getFulltype() {
		return fulltype;
	}

	/**
	 * @return the methods
	 */
	public ArrayList getMethods() {
		return methods;
	}

	/**
	 * @return the fields
	 */
	public ArrayList<JavaDocField> getFields() {
		return fields;
	}

	/**
	 * @return the comment
	 */
	public JavaDocComment getComment() {
		return comment;
	}
	
}
