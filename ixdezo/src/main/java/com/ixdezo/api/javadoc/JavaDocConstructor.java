/*
 * Maps a "constructor" element. Name and visibility are read as attributes, while the parameter
 * list and comment come from child elements.
 */
package com.ixdezo.api.javadoc;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import java.util.ArrayList;

@XStreamAlias("constructor")
public class JavaDocConstructor {
	
	@XStreamAsAttribute
	private String name;
	
	@XStreamAsAttribute
	private String visibility;
	
    /**
     * Parameters are mapped through JavaDocParam.
     */
    private ArrayList<JavaDocParam> params;
    
    private JavaDocComment comment;

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the visibility
	 */
	public String getVisibility() {
		return visibility;
	}

	/**
	 * @return the params
	 */
	public ArrayList<JavaDocParam> getParams() {
		return params;
	}

	/**
	 * @return the comment
	 */
	public JavaDocComment getComment() {
		return comment;
	}
}
