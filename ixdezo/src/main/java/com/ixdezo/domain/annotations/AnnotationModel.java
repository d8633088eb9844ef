package com.ixdezo.domain.annotations;

import java.util.Arrays;

/**
 * This AccessorStyle is a separate nested enum from AnnotationContainer.AccessorStyle, and values
 * of the two are not interchangeable.
 */
public abstract class AnnotationModel {

	public enum AccessorStyle {
		FIELD, PROPERTY
	}
	
	protected AccessorStyle defaultAccessorStyle = AccessorStyle.PROPERTY;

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
		// Same bracket stripping as AnnotationContainer.getNames: "[A, B]" becomes {"A", "B"}.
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
