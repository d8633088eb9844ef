package com.ixdezo.domain.config;

/**
 * Options for a single import: the target model name, the connection, and which object kinds to
 * read. All four flags start false, so a new definition imports nothing until they are set.
 */
public class ImportDefinition {
	private String modelName;
	private DatabaseConnectionDefinition connection;
	private boolean importTables;
	private boolean importViews;
	private boolean importTriggers;
	private boolean importProcedures;

	/**
	 * @return the modelName
	 */
	public String getModelName() {
		return modelName;
	}

	/**
	 * @param modelName the modelName to set
	 */
	public void setModelName(String modelName) {
		this.modelName = modelName;
	}

	/**
	 * @return the connection
	 */
	public DatabaseConnectionDefinition getConnection() {
		return connection;
	}

	/**
	 * @param connection the connection to set
	 */
	public void setConnection(DatabaseConnectionDefinition connection) {
		this.connection = connection;
	}

	/**
	 * @return the importTables
	 */
	public boolean isImportTables() {
		return importTables;
	}

	/**
	 * @param importTables the importTables to set
	 */
	public void setImportTables(boolean importTables) {
		this.importTables = importTables;
	}

	/**
	 * @return the importViews
	 */
	public boolean isImportViews() {
		return importViews;
	}

	/**
	 * @param importViews the importViews to set
	 */
	public void setImportViews(boolean importViews) {
		this.importViews = importViews;
	}

	/**
	 * @return the importTriggers
	 */
	public boolean isImportTriggers() {
		return importTriggers;
	}

	/**
	 * @param importTriggers the importTriggers to set
	 */
	public void setImportTriggers(boolean importTriggers) {
		this.importTriggers = importTriggers;
	}

	/**
	 * @return the importProcedures
	 */
	public boolean isImportProcedures() {
		return importProcedures;
	}

	/**
	 * @param importProcedures the importProcedures to set
	 */
	public void setImportProcedures(boolean importProcedures) {
		this.importProcedures = importProcedures;
	}
}
