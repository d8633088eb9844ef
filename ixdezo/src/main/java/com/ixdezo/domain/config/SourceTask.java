/*
 * Task source located by a file path and tagged TASK; setPath returns this for chaining, and the
 * display and script names are the path's final name element.
 */
package com.ixdezo.domain.config;

import java.io.File;

public class SourceTask extends Source implements IPathBasedSource  {

    private String path;

    public SourceTask() {
        setType("TASK");
    }

    @Override
    public String getDisplayName() {
        return new File(path).getName();
    }
    public String getScriptName() { return getDisplayName(); }


    @Override
    public String getPath() {
        return path;
    }

    public SourceTask setPath(String path) {
        this.path = path; return this;
    }

}
