package com.ixdezo.domain.config;

public class SourceXMI extends Source {

    private String modelFilePath;

    public SourceXMI() {
        // Type tag for this kind of source; each subclass sets its own in its constructor.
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
