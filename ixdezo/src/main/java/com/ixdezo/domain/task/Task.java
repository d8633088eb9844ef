package com.ixdezo.domain.task;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 
 * Represents a task consisting of one or more step-task plugins
 * 
 *
 */
public class Task implements Serializable {
	
	private ArrayList<StepGroup> stepGroups;
	
	public Task() {
		// Starts empty and is never null. Groups are added through the returned list.
		stepGroups = new ArrayList<StepGroup>();
	}
	
	public ArrayList<StepGroup> getStepGroups() {
		return stepGroups;
	}
	
}
