package com.ddtek.jdbc.extensions;

import java.sql.SQLException;

/**
 * Stand-in for the bulk-load extension of a proprietary JDBC driver, which no Maven registry
 * serves. Only the members the project calls; the export is done through plain JDBC (see
 * DDBulkLoadFactory).
 */
public interface DDBulkLoad {

	void setTableName(String tableName);

	/**
	 * Writes every row of the table to the file as CSV (a header line with the column names
	 * first).
	 */
	void export(String file) throws SQLException;
}
