package com.ixdezo.domain.task;

import java.io.Serializable;
import java.util.List;

/**
 * Definition of a task plugin, read from a ".plugin" file: a unique id, a name and description
 * for lists, and the properties a step of this plugin can set. The script and the state file
 * of the plugin are found next to the definition file by appending an extension to its path.
 */
public class TaskPlugin implements Serializable {

	private String uid;
	private String name;
	private String description;
	private List<TaskPluginProperty> properties;

	/**
	 * Full path of the definition file, set when the file is loaded; not saved.
	 */
	private transient String path;

	public String getUid() {
		return uid;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public List<TaskPluginProperty> getProperties() {
		return properties;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

}
