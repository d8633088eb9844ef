/*
 * Maps a "param" element. Every field, including the comment, is read from an XML attribute rather
 * than from a child element.
 */
package com.ixdezo.api.javadoc;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

@XStreamAlias("param")
public class JavaDocParam {

	@XStreamAsAttribute
	private String name;
	
	@XStreamAsAttribute
	private String type;

	@XStreamAsAttribute
	private String fulltype;

	@XStreamAsAttribute
	private String comment = "";
	
	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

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
	 * @return the comment
	 */
	public String getComment() {
		return comment;
	}
}
