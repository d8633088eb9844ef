package com.ixdezo.domain.xmi;

import java.util.ArrayList;

/**
 * Base class of elements that hold packages and classes: the model itself and its packages.
 */
public abstract class XmiPackageContainer extends XmiElement {
	private ArrayList<XmiPackage> childPackages = new ArrayList<XmiPackage>();
	/**
	 * The list starts empty and is returned live by getClasses, so callers add to it directly.
	 */
	private ArrayList<XmiClass> classes = new ArrayList<XmiClass>();

	/**
	 * The child's name must be set before it is added: its namespace becomes this container's
	 * namespace followed by the child's name, e.g. "domainmodel.orders".
	 */
	public void addChildPackage(XmiPackage pck) {
		String ns = getRealNamespace();
		pck.setNamespace(ns.equals("") ? pck.getName() : ns + "." + pck.getName());
		childPackages.add(pck);
	}

	public ArrayList<XmiPackage> getChildPackages() {
		return childPackages;
	}

	public ArrayList<XmiClass> getClasses() {
		return classes;
	}
}
