/*
 * Holds one step's settings: a string-keyed property map, a task uid and the plugin instance. The
 * plugin field is transient, so after Java deserialization only the map and uid come back, and the
 * plugin stays null until setTaskPlugin is called.
 */
package com.ixdezo.domain.task;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Represents a single step-task plugin within a StepGroup or simply standalone.
 * 
 */
public class Step implements Serializable {

	private Map<String, Object> properties;
	private String taskUid;
	private transient TaskPlugin taskPlugin;
	
	public Step() {
		properties = new HashMap<String, Object>();
	}
	
	public Map<String, Object> getProperties() {
		return properties;
	}
	public String getTaskUid() {
		return taskUid;
	}
	public void setTaskUid(String taskUid) {
		this.taskUid = taskUid;
	}
	public TaskPlugin getTaskPlugin() {
		return taskPlugin;
	}
	public void setTaskPlugin(TaskPlugin taskPlugin) {
		this.taskPlugin = taskPlugin;
	}
	
	
	
}
