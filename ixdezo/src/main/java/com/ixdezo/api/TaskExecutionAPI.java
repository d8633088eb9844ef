package com.ixdezo.api;

import com.ixdezo.gui.tasks.TaskExecutionStatus;

import java.util.HashMap;
import java.util.Map;

/**
 * Gives access to the task execution status and the properties of the running script.
 */
public class TaskExecutionAPI implements ITaskExecutionAPI {

	private TaskExecutionStatus status;
	
	public TaskExecutionAPI() {
		// Each instance owns its own status object.
		status = new TaskExecutionStatus();
	}
	
	@Override
	public void clearMessages() {
		this.status.reset();
	}

	@Override
	public Map<String, Object> getProperties() {
		Map<String, Object> res = ScriptRunner.properties;
		// Never null. With no properties set, a fresh empty map is returned, so anything written
		// to it is lost.
		if (res == null) res = new HashMap<String, Object>();
		return res;
	}

	@Override
	public TaskExecutionStatus getStatus() {
		return status;
	}
	
}
