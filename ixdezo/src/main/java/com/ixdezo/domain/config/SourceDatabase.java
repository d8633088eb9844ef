/*
 * Database source tagged DATABASE; both display names read the connection definition in config,
 * which must be set first since neither method checks it for null.
 */
package com.ixdezo.domain.config;

import com.ixdezo.gui.util.ClientUtil;

import java.io.File;

public class SourceDatabase extends Source {

    private DatabaseConnectionDefinition config;

    public SourceDatabase() {
        setType("DATABASE");
    }

    public DatabaseConnectionDefinition getConfig() {
        return config;
    }

    public void setConfig(DatabaseConnectionDefinition config) {
        this.config = config;
    }

    @Override
    public String getDisplayName() {
        return ClientUtil.isValidString(config.getDescription()) ? config.getDescription() : config.getDatabaseName() + " (" + config.getDialectName() + " " + this.config.getServer() + ")";
    }

    @Override
    public String getLongDisplayName() {
        // Example: dialect D, server host, port 5432 and database sales give D 'host:5432/sales'
        // where the file separator is a slash.
        return config.getDialectName() + " '" + this.config.getServer() + ":" + this.config.getPort() + File.separator + this.config.getDatabaseName() + "'";
    }

}
