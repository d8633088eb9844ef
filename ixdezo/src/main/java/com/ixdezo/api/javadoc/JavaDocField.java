/*
 * Maps a "field" element. Name and fulltype are read as attributes, and the comment comes from a
 * nested element.
 */
package com.ixdezo.api.javadoc;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

@XStreamAlias("field")
public class JavaDocField {
	
	@XStreamAsAttribute
	private String name;
	
	@XStreamAsAttribute
	private String fulltype;
	
	private JavaDocComment comment;

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the fulltype
	 */
	public String getFulltype() {
		return fulltype;
	}

	/**
	 * @return the comment
	 */
	public JavaDocComment getComment() {
		return comment;
	}

}
