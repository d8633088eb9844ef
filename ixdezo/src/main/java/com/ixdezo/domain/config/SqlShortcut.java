package com.ixdezo.domain.config;

import java.io.Serializable;

/**
 * A user-defined abbreviation in the SQL editor: typing the shortcut offers the SQL text.
 */
public class SqlShortcut implements Serializable {

    private String shortcut;
    private String sql;
    private String description;

    public String getShortcut() {
        return shortcut;
    }

    public String getSql() {
        return sql;
    }

    public String getDescription() {
        return description;
    }
}
