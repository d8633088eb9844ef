/*
 * Exports a table as CSV over JDBC: setTableName precedes export, which writes column labels, then
 * CRLF-ended rows, nulls empty, quoting fields with commas, quotes or line breaks.
 */
package com.ddtek.jdbc.extensions;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Stand-in for the factory of the proprietary driver's bulk-load extension (not on any Maven
 * registry). Returns a DDBulkLoad that exports a table to CSV through plain JDBC on the given
 * connection.
 */
public class DDBulkLoadFactory {

	public static DDBulkLoad getInstance(final Connection con) {
		return new DDBulkLoad() {
			private String tableName;

			public void setTableName(String tableName) {
				this.tableName = tableName;
			}

			public void export(String file) throws SQLException {
				try (Statement st = con.createStatement();
						ResultSet rs = st.executeQuery("select * from " + tableName);
						Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
					ResultSetMetaData md = rs.getMetaData();
					int n = md.getColumnCount();
					for (int i = 1; i <= n; i++) {
						out.write((i > 1 ? "," : "") + csv(md.getColumnLabel(i)));
					}
					out.write("\r\n");
					while (rs.next()) {
						for (int i = 1; i <= n; i++) {
							String v = rs.getString(i);
							out.write((i > 1 ? "," : "") + (v == null ? "" : csv(v)));
						}
						out.write("\r\n");
					}
				} catch (IOException ex) {
					throw new SQLException("Could not write " + file, ex);
				}
			}
		};
	}

	private static String csv(String value) {
		if (value.contains(",") || value.contains("\"") || value.contains("\n") || value.contains("\r")) {
			return "\"" + value.replace("\"", "\"\"") + "\"";
		}
		return value;
	}
}
