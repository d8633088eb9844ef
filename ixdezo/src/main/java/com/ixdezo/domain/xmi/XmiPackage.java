package com.ixdezo.domain.xmi;

public class XmiPackage extends XmiPackageContainer {

	// A package's fully qualified name is its namespace
	@Override
	public String getFullyQualifiedName() {
		// The element name is not appended, unlike the namespace-and-name join in XmiElement.
		return getNamespace();
	}

}
