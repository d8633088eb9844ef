/*
 * Wraps a BoneCP pool built at construction from a connection definition, handing out connections
 * and closing them on release. Construction fails before any pool exists when the password is
 * missing.
 */
package com.ixdezo.analyzers.db;

import com.jolbox.bonecp.BoneCP;
import com.jolbox.bonecp.BoneCPConfig;
import com.ixdezo.api.BailoutException;
import com.ixdezo.domain.config.DatabaseConnectionDefinition;
import com.ixdezo.gui.util.ClientUtil;
import com.ixdezo.gui.util.MessageDialog;

import java.sql.Connection;
import java.util.concurrent.TimeUnit;

public class ConnectionProvider implements IConnectionProvider {

	private BoneCP pool = null;
	private DatabaseConnectionDefinition definition;

	public ConnectionProvider(DatabaseConnectionDefinition db) throws Exception {
		definition = db;
		createPool(db);
	}

	public DatabaseConnectionDefinition getDatabaseConnectionDefinition() {
		return definition;
	}

	public boolean isValid() {
		if (pool != null)
			return true;
		return false;
	}

	private void createPool(DatabaseConnectionDefinition db) throws Exception {
		// The info dialog appears first, then BailoutException aborts the constructor.
		if (!ClientUtil.isValidString(db.getPassword())) {
			MessageDialog.showInfo("Invalid password", "The password has not been specified for this connection.\nPlease edit the connection and supply a password.");
			throw new BailoutException();
		}

		BoneCPConfig config = new BoneCPConfig();
		config.setJdbcUrl(db.getUrl());
		config.setUsername(db.getUser());
		config.setPassword(db.getPassword());

		// One partition holding between 5 and 15 connections, with an 8-second timeout for
		// obtaining one.
		config.setConnectionTimeout(8, TimeUnit.SECONDS);
		config.setMinConnectionsPerPartition(5);
		config.setMaxConnectionsPerPartition(15);
		config.setPartitionCount(1);
		pool = new BoneCP(config);

	}

	/**
	 * Safe ordering rule: call this only after successful construction, since pool is set only
	 * then.
	 */
	public void shutdown() {
		pool.shutdown();
	}

	@Override
	public Connection getConnection() throws Exception {
		Connection conn = pool.getConnection();
		// retry once if the pool handed out a closed connection
		if (conn != null && conn.isClosed())
			conn = pool.getConnection();
		
		// Autocommit is forced on for every connection handed out, whatever an earlier borrower
		// left set.
		if (conn != null && !conn.isClosed()) {
			conn.setAutoCommit(true);
		}

		return conn;
	}

	@Override
	public void releaseConnection(Connection conn) throws Exception {
		// Closing a BoneCP connection handle returns it to the pool rather than ending the
		// physical connection.
		if (conn != null)
			conn.close();
	}

}
