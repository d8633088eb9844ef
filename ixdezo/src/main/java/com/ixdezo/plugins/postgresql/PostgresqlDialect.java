/*
 * Supplies PostgreSQL-specific SQL for the shared dialect: function drop statements, plus function
 * and view source text read through server catalog functions. Both lookups use one helper that
 * binds the name as a parameter, runs the query on a pooled connection and then returns the
 * connection.
 */
package com.ixdezo.plugins.postgresql;

import com.ixdezo.api.plugins.dialect.Dialect;
import com.ixdezo.domain.dialect.DialectConfig;
import com.ixdezo.domain.metamodel.MetaInfo;
import com.ixdezo.domain.metamodel.StoredProcedureInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Postgresql dialect.
 *
 */
public class PostgresqlDialect extends Dialect {

	/**
	 * Ctor.
	 */
	public PostgresqlDialect(DialectConfig config) {
		super(config);
	}


	@Override
	public String getDropStatement(MetaInfo object) {
		String res = super.getDropStatement(object);
		
		// A procedure replaces the base statement entirely; a procedure named calc yields "DROP
		// FUNCTION calc;" followed by the platform line separator.
		if (object.isProcedure()) {
			StoredProcedureInfo proc = (StoredProcedureInfo) object;
			res = "DROP FUNCTION " + object.getName() + ";" + System.lineSeparator();
			
		}
		return res;
	}


	@Override
	public String getProcedureDefinition(String objectName) throws Exception {
		return getDefinition("select pg_get_functiondef(quote_ident(?)::regproc)", objectName);
	}

	/**
	 * The view's SELECT as the server gives it, made into a CREATE VIEW.
	 */
	@Override
	public String getViewDefinition(String viewName) throws Exception {
		String select = getDefinition("select pg_get_viewdef(quote_ident(?)::regclass)", viewName);
		// A null definition stays null rather than becoming "CREATE VIEW v AS null".
		return select == null ? null : "CREATE VIEW " + viewName + " AS " + select;
	}

	private String getDefinition(String query, String objectName) throws Exception {
		Connection conn = this.getConnectionProvider().getConnection();
		try (PreparedStatement stmt = conn.prepareStatement(query)) {
			stmt.setString(1, objectName);
			ResultSet rs = stmt.executeQuery();
			// No row gives null; closing the statement at the end of the try block also closes
			// this result set under JDBC rules.
			return rs.next() ? rs.getString(1) : null;
		} finally {
			this.getConnectionProvider().releaseConnection(conn);
		}
	}

	
}
