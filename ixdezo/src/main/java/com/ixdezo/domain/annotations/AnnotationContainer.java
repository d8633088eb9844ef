package com.ixdezo.domain.annotations;

import com.ixdezo.domain.ModelObject;
import com.ixdezo.gui.util.ClientUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Holds annotations as source text with one annotation per line, plus a stereotype and a tag map.
 */
public abstract class AnnotationContainer extends ModelObject {

	public enum AccessorStyle {
		FIELD, PROPERTY
	}
	
	protected AccessorStyle defaultAccessorStyle = AccessorStyle.PROPERTY;
	
	/**
	 * Starts as an empty string, so appendSource and asList can work on it before any source is
	 * set.
	 */
	private String source = "";
	private String stereotype = "";
	private LinkedHashMap<String, String> tags = new LinkedHashMap<>();

	/**
	 * Obtains annotation source
	 * 
	 * @return annotation source as text
	 */
	public String getSource() {
		return source;
	}

	/**
	 * @return the stereotype
	 */
	public String getStereotype() {
		return stereotype;
	}

	/**
	 * @param stereotype the stereotype to set
	 */
	public void setStereotype(String stereotype) {
		this.stereotype = stereotype;
	}

	/**
	 * Obtains current tags
	 * 
	 * @return map of tags
	 */
	public LinkedHashMap<String, String> getTags() {
		return tags;
	}

	/**
	 * Sets annotations in source form
	 * 
	 * @param annotationSource annotation string
	 */
	public void setSource(String annotationSource) {
		// The value is stored trimmed, so leading and trailing blank lines are dropped.
		this.source = ClientUtil.safeString(annotationSource).trim();
	}

	/**
	 * Appends annotation in source form
	 * 
	 * @param annotationSource annotation string
	 */
	public void appendSource(String annotationSource) {
		// A newline is added only between existing text and the new piece, e.g. "@Entity" followed
		// by "@Table" gives "@Entity\n@Table".
		if (this.source.length() > 0 && !this.source.endsWith("\n")) {
			this.source += "\n";
		}
		this.source += ClientUtil.safeString(annotationSource).trim();
	}

	/**
	 * Does this container have no annotations?
	 * @return true if no annotations are set
	 */
	public boolean isEmpty() {
		if (ClientUtil.stringOrNull(source) == null) {
			return true;
		}
		return false;
	}

	/**
	 * Splits source text into lines
	 * 
	 * @return annotation lines
	 */
	public List<String> asList() {
		ArrayList<String> expressions = new ArrayList<>();
		// Splits on LF or CRLF. An empty source gives a list holding one empty string, not an
		// empty list.
		expressions.addAll(Arrays.asList(source.split("\\r?\\n")));
		return expressions;
	}

	/**
	 * Checks for a given annotation from this container
	 * 
	 * @param annotation annotation to check for
	 * @return true if annotation exists in this container
	 */
	public boolean hasAnnotation(String annotation) {
		
		// A missing "@" is added, so "Id" and "@Id" are treated alike. A null argument gives
		// false.
		if (annotation != null && !annotation.startsWith("@")) {
			annotation = "@" + annotation;
		}
		final String find = annotation;
		
		// This is a case-insensitive prefix match, so "@Id" also matches a line "@IdClass". Lines
		// with leading whitespace never match.
		if (annotation != null && asList().stream()
				.filter(s -> s.toLowerCase().startsWith(find.toLowerCase()))
				.count() > 0) {
			return true;
		}

		return false;
	}

	/**
	 * Verifies annotation syntax
	 * 
	 * @throws Exception if an error occurs
	 */
	abstract public void verify() throws Exception;

	/**
	 * Name of this model
	 * 
	 * @return name of this model
	 */
	abstract public String getAnnotationModelName();

	/**
	 * Small helper method that makes enumeration constant names accessible
	 * 
	 * @param enumType enum type to get names from
	 * @return array of names
	 */
	static String[] getNames(Class<? extends Enum<?>> enumType) {
		// Arrays.toString gives "[FIELD, PROPERTY]". The regex strips the first and last
		// character, and the split gives {"FIELD", "PROPERTY"}. The result depends on each
		// constant's toString.
		return Arrays.toString(enumType.getEnumConstants()).replaceAll("^.|.$", "").split(", ");
	}

	/**
	 * @return the defaultAccessorStyle
	 */
	public AccessorStyle getDefaultAccessorStyle() {
		return defaultAccessorStyle;
	}

	/**
	 * @param defaultAccessorStyle the defaultAccessorStyle to set
	 */
	public void setDefaultAccessorStyle(AccessorStyle defaultAccessorStyle) {
		this.defaultAccessorStyle = defaultAccessorStyle;
	}
}
