/*
 * Visual model source tagged VISUALMODEL, holding a model file path, an optional name, an external
 * flag and a loaded VisualModel kept only in memory.
 */
package com.ixdezo.domain.config;

import com.ixdezo.gui.modelling.diagram.VisualModel;

public class SourceVisualModel extends Source {

    private String modelFilePath;
    private String name;
    private boolean isExternal;

    /**
     * Transient, so serializers that honour the modifier skip it and it is absent after such a
     * read.
     */
    private transient VisualModel visualModel;

    public SourceVisualModel() {
        setType("VISUALMODEL");
    }

    public boolean isExternal() {
        return isExternal;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setExternal(boolean external) {
        isExternal = external;
    }

    public String getModelFilePath() {
        return modelFilePath;
    }

    public void setModelFilePath(String modelFilePath) {
        this.modelFilePath = modelFilePath;
    }


    @Override
    public String getDisplayName() {
        // The name wins when set; otherwise the file path is shown. setName and setDisplayName
        // write the same field.
        return name == null ? modelFilePath : name;
    }
    public void setDisplayName(String name) {
        this.name = name;
    }


    public VisualModel getVisualModel() { return this.visualModel; }
    public void setVisualModel(VisualModel visualModel) { this.visualModel = visualModel; }



}
