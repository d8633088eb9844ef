/*
 * A project source naming an XMI model file; its list label quotes the path, and a path never set
 * shows as 'null'.
 */
package com.ixdezo.domain.config;

public class SourceXMI extends Source {

    private String modelFilePath;

    public SourceXMI() {
        setType("XMI");
    }

    public String getModelFilePath() {
        return modelFilePath;
    }

    public void setModelFilePath(String modelFilePath) {
        this.modelFilePath = modelFilePath;
    }

    @Override
    public String getDisplayName() {
        return "XMI model '" + this.modelFilePath + "'";
    }
}
