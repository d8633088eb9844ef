package com.ixdezo.domain.config;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A project file: its database connections, its visual models and the variables that tasks
 * can reference as ${NAME}. Files that belong to the project live in the content directory
 * next to the project file.
 */
public class Project implements Serializable {

    private String path;
    private List<SourceDatabase> connections;
    private List<SourceVisualModel> models;
    private HashMap<String, String> taskVariables;

    public Project() {
        connections = new ArrayList<>();
        models = new ArrayList<>();
        taskVariables = new HashMap<>();
    }

    /**
     * Path of the project file, where the project is saved.
     */
    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * The project file path with ".content" appended, e.g. "/work/demo.kdp.content".
     */
    public String getContentDirectory() {
        return path + ".content";
    }

    public List<SourceDatabase> getConnections() {
        return connections;
    }

    public List<SourceVisualModel> getModels() {
        return models;
    }

    public HashMap<String, String> getTaskVariables() {
        return taskVariables;
    }
}
