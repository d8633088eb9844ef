package com.ixdezo.domain.xmi;

/**
 * Represents a XML DataType. These are the elementary types declared in the UML/XMI model
 */
public class XmiDataType extends XmiGeneralizableElement {
	/**
	 * A data type counts as primitive until it is marked otherwise.
	 */
	boolean nonPrimitive = false;

	public boolean isNonPrimitive() {
		return nonPrimitive;
	}

	public void setNonPrimitive(boolean nonPrimitive) {
		this.nonPrimitive = nonPrimitive;
	}
	
	

}
