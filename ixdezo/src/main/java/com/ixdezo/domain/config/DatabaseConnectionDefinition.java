package com.ixdezo.domain.config;

import com.ixdezo.api.plugins.dialect.Dialect;
import com.ixdezo.domain.dialect.DialectConfig;
import com.ixdezo.gui.Application;

import java.io.Serializable;

/**
 * Connection settings of one database. Connections entered in the connection dialog hold server,
 * port and database name but no URL; the URL is then built from the dialect configuration's
 * template each time it is asked for.
 */
public class DatabaseConnectionDefinition implements Serializable {

    private String dialectName;
    private String server;
    private String port;
    private String databaseName;
    private String schema;
    private String user;
    private String password;
    private String description;
    private String driverName;
    private String url;

    /**
     * Run-time object, set by whoever opens the connection; not saved.
     */
    private transient Dialect dialect;

    public DatabaseConnectionDefinition() {
    }

    public DatabaseConnectionDefinition(String driverName, String url, String user, String password) {
        this.driverName = driverName;
        this.url = url;
        this.user = user;
        this.password = password;
    }

    /**
     * The URL given to the constructor, or else the dialect's URL template filled with server,
     * port and database name. Null when no dialect configuration is found for the dialect name.
     */
    public String getUrl() {
        if (url != null) {
            return url;
        }
        DialectConfig config;
        if (dialect != null) {
            config = dialect.getConfig();
        } else {
            try {
                config = Application.getInstance().getServices().getDialectConfig(dialectName, null);
            } catch (Exception ex) {
                throw new IllegalStateException("Could not load the dialect configuration of " + dialectName, ex);
            }
        }
        return config == null ? null : config.createUrl(server, port, databaseName);
    }

    public String getDialectName() {
        return dialectName;
    }

    public void setDialectName(String dialectName) {
        this.dialectName = dialectName;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public void setDatabaseName(String databaseName) {
        this.databaseName = databaseName;
    }

    public String getSchema() {
        return schema;
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDriverName() {
        return driverName;
    }

    public void setDriverName(String driverName) {
        this.driverName = driverName;
    }

    public Dialect getDialect() {
        return dialect;
    }

    public void setDialect(Dialect dialect) {
        this.dialect = dialect;
    }
}
