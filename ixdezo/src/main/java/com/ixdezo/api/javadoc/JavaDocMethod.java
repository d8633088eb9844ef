/*
 * Maps a "method" element. Name, type and fulltype are read as attributes, while the parameter
 * list and comment come from child elements.
 */
package com.ixdezo.api.javadoc;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import java.util.ArrayList;

@XStreamAlias("method")
public class JavaDocMethod {
	
	@XStreamAsAttribute
	private String name;
	
	@XStreamAsAttribute
	private String type;
	
	@XStreamAsAttribute
	private String fulltype;
	
    /**
     * Each entry is mapped through JavaDocParam.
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
	 * @return the fulltype
	 */
	public String getFulltype() {
		return fulltype;
	}

	
	/**
	 * @return the type
	 */
	public String getType() {
		return type;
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
