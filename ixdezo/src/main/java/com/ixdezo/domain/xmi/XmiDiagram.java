/*
 * Records a diagram with its owning package and a list of diagram elements, which starts empty.
 */
package com.ixdezo.domain.xmi;

import java.util.ArrayList;

public class XmiDiagram extends XmiElement {
	
	XmiPackage owningPackage;
	ArrayList<XmiDiagramElement> elements = new ArrayList<XmiDiagramElement>();

	/**
	 * @return the owningPackage
	 */
	public XmiPackage getOwningPackage() {
		return owningPackage;
	}

	/**
	 * @param owningPackage the owningPackage to set
	 */
	public void setOwningPackage(XmiPackage owningPackage) {
		this.owningPackage = owningPackage;
	}
	

	public ArrayList<XmiDiagramElement> getElements() {
		return elements;
	}

	@Override
	public String toString() {
		// Without an owning package the text shows (no package); otherwise it shows the package's
		// ID and fully qualified name, separated by a comma, so toString works before a package is
		// set.
		String pck = owningPackage != null ? (owningPackage.getID() + "," + owningPackage.getFullyQualifiedName()) : "(no package)";
		return "XmiDiagram [owningPackage=" + pck + ", getNamespace()=" + getNamespace()
				+ ", getID()=" + getID() + ", getName()=" + getName() + ", getFullyQualifiedName()="
				+ getFullyQualifiedName() + ", getStereotype()=" + getStereotype() + "]";
	}
	
	

	

}
