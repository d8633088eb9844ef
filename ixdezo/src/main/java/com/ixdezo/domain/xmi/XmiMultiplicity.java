package com.ixdezo.domain.xmi;

/**
 * Represents the multiplicity of an attribute or association end. An upper bound of -1 means
 * unbounded ("*").
 */
public class XmiMultiplicity {
	private int _lower;
	private int _upper;

	public int getLower() {
		return _lower;
	}

	public void setLower(int lower) {
		this._lower = lower;
	}

	public int getUpper() {
		return _upper;
	}

	public void setUpper(int upper) {
		this._upper = upper;
	}

	@Override
	public String toString() {
		// Printed in UML form, e.g. "0..*" or "1..1".
		return _lower + ".." + (_upper == -1 ? "*" : String.valueOf(_upper));
	}
}
