package com.ixdezo.domain.xmi;

/**
 * Represents a parameter of an XmiOperation. The type is the element type; an array parameter
 * is flagged separately.
 */
public class XmiParameter extends XmiElement {
	private boolean _isArray = false;

	public boolean isParameterArray() {
		return _isArray;
	}

	public void setParameterArray(boolean isArray) {
		this._isArray = isArray;
	}
}
