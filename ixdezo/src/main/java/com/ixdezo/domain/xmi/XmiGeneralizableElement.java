package com.ixdezo.domain.xmi;

/**
 * A GeneralizableElement is a ModelElement that the definition of an instance of that element may be based on the
 * definition of any number of other instances. GeneralizableElement is an aclass that is never instantiated directly
 */
public abstract class XmiGeneralizableElement extends XmiElement {
	boolean isAbstract;

	public boolean isAbstract() {
		return isAbstract;
	}
}
