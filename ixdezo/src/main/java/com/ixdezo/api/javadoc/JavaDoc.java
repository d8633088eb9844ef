/*
 * Root of the API documentation tree that XStream reads from a "jel" element.
 */
package com.ixdezo.api.javadoc;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;

@XStreamAlias("jel")
public class JavaDoc {

	/**
	 * The "jelclass" children sit directly under the root with no wrapper element and are gathered
	 * into this list.
	 */
	@XStreamImplicit(itemFieldName="jelclass")
	private ArrayList<JavaDocClass> classes;

	public ArrayList<JavaDocClass> getClasses() {
		return classes;
	}
	
}
