/*
 * Contract for lending JDBC connections and taking them back after use.
 */
package com.ixdezo.analyzers.db;

import java.sql.Connection;

public interface IConnectionProvider {
    public Connection getConnection() throws Exception;
    public void releaseConnection(Connection conn) throws Exception;
    
}
