/*
 * Enterprise Architect source tagged ENTERPRISEARCHITECT, holding a model file path and a package
 * GUID as plain settable strings.
 */
package com.ixdezo.domain.config;

public class SourceEA extends Source {

    private String modelFilePath;
    private String packageGUID;

    public SourceEA() {
        setType("ENTERPRISEARCHITECT");
    }

    public String getModelFilePath() {
        return modelFilePath;
    }

    public void setModelFilePath(String modelFilePath) {
        this.modelFilePath = modelFilePath;
    }

    public String getPackageGUID() {
        return packageGUID;
    }

    public void setPackageGUID(String packageGUID) {
        this.packageGUID = packageGUID;
    }

    @Override
    public String getDisplayName() {
        // Only the file path is shown; a null path appears as the text null, and the package GUID
        // is left out.
        return "Enterprise Architect model '" + this.modelFilePath + "'";
    }
}
