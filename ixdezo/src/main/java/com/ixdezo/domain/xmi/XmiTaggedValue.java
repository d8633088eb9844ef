package com.ixdezo.domain.xmi;

/**
 * Represents a XML tagged value: a name/value pair attached to an element
 */
public class XmiTaggedValue extends XmiElement {
	private String _value;

	public String getValue() {
		return _value;
	}

	public void setValue(String value) {
		this._value = value;
	}
}
