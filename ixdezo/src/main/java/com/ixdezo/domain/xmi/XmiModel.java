/*
 * Holds a whole parsed model: diagrams, data types indexed by XMI id, exporter details and the
 * namespace settings that XmiElement.getNamespace reads. Each constructor call replaces the static
 * instance returned by getXmiModel, so when several models exist, the latest one governs namespace
 * output for every element.
 */
package com.ixdezo.domain.xmi;

import java.util.ArrayList;
import java.util.HashMap;

public class XmiModel extends XmiPackageContainer {

	// Stores data types by XMI id
	private HashMap dataTypesById = new HashMap();
	private String _exporter;
	private String _exporterVersion;
	/**
	 * Empty by default, which means getNamespace adds no prefix.
	 */
	private String _baseNamespace = "";
	private String[] _namespaceIgnoreList = null;
	// Most recently created model
	private static XmiModel self = null;
	private ArrayList<XmiDiagram> diagrams;

	public XmiModel(String baseNamespace) {
		super();
		diagrams = new ArrayList<XmiDiagram>();
		this._baseNamespace = baseNamespace;
		self = this;
	}
	
	public ArrayList<XmiDiagram> getDiagrams() {
		return diagrams;
	}

	public String[] getNamespaceIgnoreList() {
		return _namespaceIgnoreList;
	}

	public void setNamespaceIgnoreList(String[] namespaceIgnoreList) {
		this._namespaceIgnoreList = namespaceIgnoreList;
	}

	public static XmiModel getXmiModel() {
		return self;
	}

	public String getExporter() {
		return _exporter;
	}

	public void setExporter(String exporter) {
		this._exporter = exporter;
	}

	public String getExporterVersion() {
		return _exporterVersion;
	}

	public void setExporterVersion(String exporterVersion) {
		this._exporterVersion = exporterVersion;
	}

	public String getBaseNamespace() {
		return _baseNamespace;
	}

	public void setBaseNamespace(String baseNamespace) {
		this._baseNamespace = baseNamespace;
	}

	public void addDataType(XmiDataType dt) {
		// A later data type with the same id replaces the earlier one, and getDataType returns
		// null for an unknown id.
		dataTypesById.put(dt.getID(), dt);
	}

	public XmiDataType getDataType(String xmiId) {
		return (XmiDataType) dataTypesById.get(xmiId);
	}

}
