package com.ixdezo.domain.task;

import java.io.Serializable;

/**
 * One property of a task plugin. The key names the value in a step's properties, the name is
 * shown in the property table, and the type is the fully qualified class name of the value.
 */
public class TaskPluginProperty implements Serializable {

	private String key;
	private String name;
	private String type;
	private Object defaultValue;
	private String description;

	public String getKey() {
		return key;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public Object getDefaultValue() {
		return defaultValue;
	}

	public String getDescription() {
		return description;
	}

}
