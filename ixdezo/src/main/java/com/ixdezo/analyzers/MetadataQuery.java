/*
 * Serializable set of flags choosing which kinds of schema metadata to gather, plus a table-name
 * pattern. Constructors apply preset flag combinations, and setters change any single flag or the
 * pattern afterwards. No constructor sets includeContraints or includeInterfaces, so only their
 * setters turn them on.
 */
package com.ixdezo.analyzers;

import java.io.Serializable;

public class MetadataQuery implements Serializable {

	private boolean includeTables = false;
	private boolean includeViews = false;
	private boolean includeProcedures = false;
	private boolean includeTriggers = false;
	private boolean includeContraints = false;
	private boolean includeIndices = false;

	/**
	 * Has no initializer, so Java starts it at false; every constructor then assigns it
	 * explicitly.
	 */
	private boolean includeForeignKeys;
	private boolean includeColumns = false;
	private boolean includeInterfaces = false;

	/**
	 * "%" is the match-anything wildcard in SQL LIKE-style patterns; every constructor except the
	 * pattern one keeps it.
	 */
	private String tablePattern = "%";

	/**
	 * Narrow preset: tables, indices and foreign keys for the given pattern only, leaving columns,
	 * views, procedures and triggers false.
	 */
	public MetadataQuery(String tablePattern) {
		this.includeTables = true;
		this.tablePattern = tablePattern;
		this.includeIndices = true;
		this.includeForeignKeys = true;
		
	}

	/**
	 * Broadest preset: tables, columns, views, procedures, triggers, foreign keys and indices,
	 * with the default pattern.
	 */
	public MetadataQuery() {
		this.includeTables = true;
		this.includeColumns = true;
		this.includeViews = true;
		this.includeProcedures = true;
		this.includeTriggers = true;
		this.includeForeignKeys = true;
		this.includeIndices = true;
	}

	/**
	 * Sets only the three given flags and explicitly clears procedures, triggers, foreign keys and
	 * indices.
	 */
	public MetadataQuery(boolean includeTables, boolean includeViews, boolean includeColumns) {
		this.includeTables = includeTables;
		this.includeViews = includeViews;
		this.includeColumns = includeColumns;

		includeProcedures = false;
		includeTriggers = false;
		includeForeignKeys = false;
		includeIndices = false;
	}

	/**
	 * Argument order differs from the three-flag constructor: includeColumns comes last, after
	 * procedures, triggers, indexes and foreignKeys.
	 */
	public MetadataQuery(boolean includeTables, boolean includeViews, boolean procedures, boolean triggers, boolean indexes, boolean foreignKeys, boolean includeColumns) {
		this.includeTables = includeTables;
		this.includeViews = includeViews;
		this.includeProcedures = procedures;
		this.includeTriggers = triggers;
		this.includeIndices = indexes;
		this.includeForeignKeys = foreignKeys;
		this.includeColumns = includeColumns;
	}


	public String getTablePattern() {
		return tablePattern;
	}

	public void setTablePattern(String tablePattern) {
		this.tablePattern = tablePattern;
	}

	public boolean isIncludeTables() {
		return includeTables;
	}

	public void setIncludeTables(boolean includeTables) {
		this.includeTables = includeTables;
	}

	public boolean isIncludeViews() {
		return includeViews;
	}

	public void setIncludeViews(boolean includeViews) {
		this.includeViews = includeViews;
	}

	public boolean isIncludeProcedures() {
		return includeProcedures;
	}

	public void setIncludeProcedures(boolean procedures) {
		this.includeProcedures = procedures;
	}

	public boolean isIncludeTriggers() {
		return includeTriggers;
	}

	public void setIncludeTriggers(boolean includeTriggers) {
		this.includeTriggers = includeTriggers;
	}

	public boolean isIncludeIndices() {
		return includeIndices;
	}

	public void setIncludeIndices(boolean includeIndices) {
		this.includeIndices = includeIndices;
	}

	public boolean isIncludeForeignKeys() {
		return includeForeignKeys;
	}

	public void setIncludeForeignKeys(boolean foreignKeys) {
		this.includeForeignKeys = foreignKeys;
	}

	public boolean isIncludeColumns() {
		return includeColumns;
	}

	public void setIncludeColumns(boolean includeColumns) {
		this.includeColumns = includeColumns;
	}

	public boolean isIncludeContraints() {
		return includeContraints;
	}

	public void setIncludeContraints(boolean includeContraints) {
		this.includeContraints = includeContraints;
	}

	public boolean isIncludeInterfaces() {
		return includeInterfaces;
	}

	public void setIncludeInterfaces(boolean includeInterfaces) {
		this.includeInterfaces = includeInterfaces;
	}
	
	

}
