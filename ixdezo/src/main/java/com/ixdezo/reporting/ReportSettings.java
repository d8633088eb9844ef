/*
 * Serializable bundle of export options: a target directory, a MetadataQuery choosing which kinds
 * of database objects to include, and flags for including diagrams and opening the result
 * afterwards. Both flags start true, and the no-argument constructor always creates a query.
 */
package com.ixdezo.reporting;

import com.ixdezo.analyzers.MetadataQuery;

import java.io.Serializable;

public class ReportSettings implements Serializable {

	private String targetDirectory;
	private MetadataQuery query;
	private boolean includeDiagrams = true;
	private boolean openResult = true;
	
	public ReportSettings() {
		query = new MetadataQuery();
	}
	
	public ReportSettings(String targetDirectory, MetadataQuery query) {
		// Chaining to the default constructor applies the flag initializers; the default query it
		// creates is then replaced by the argument, which may be null.
		this();
		this.targetDirectory = targetDirectory;
		this.query = query;
	}

	public String getTargetDirectory() {
		return targetDirectory;
	}

	public void setTargetDirectory(String targetDirectory) {
		this.targetDirectory = targetDirectory;
	}

	public MetadataQuery getQuery() {
		return query;
	}

	public void setQuery(MetadataQuery query) {
		this.query = query;
	}

	public boolean isIncludeDiagrams() {
		return includeDiagrams;
	}

	public void setIncludeDiagrams(boolean includeDiagrams) {
		this.includeDiagrams = includeDiagrams;
	}

	public boolean isOpenResult() {
		return openResult;
	}

	public void setOpenResult(boolean openResult) {
		this.openResult = openResult;
	}
}
