/*
 * Script source located by a file path and tagged SCRIPT; its setters return this so calls can be
 * chained.
 */
package com.ixdezo.domain.config;

import java.io.File;

public class SourceScript extends Source implements IPathBasedSource {

    private boolean isExternal;

    private String path;

    public SourceScript() {
        setType("SCRIPT");
    }

    @Override
    public String getDisplayName() {
        // Returns only the last name element, e.g. scripts/load.sql gives load.sql; a null path
        // makes the File constructor throw NullPointerException.
        return new File(path).getName();
    }
    public String getScriptName() { return getDisplayName(); }

    public boolean isExternal() { return isExternal; }

    public SourceScript setExternal(boolean external) { isExternal = external; return this; }

    @Override
    public String getPath() {
        return path;
    }

    public SourceScript setPath(String path) {
        this.path = path; return this;
    }

}
