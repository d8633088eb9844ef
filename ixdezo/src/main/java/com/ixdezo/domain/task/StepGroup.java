package com.ixdezo.domain.task;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A named group of steps within a task; the steps run in list order.
 */
public class StepGroup implements Serializable {

	private String name;
	private ArrayList<Step> steps;

	public StepGroup() {
		// Starts empty and is never null. Steps are added through the returned list.
		steps = new ArrayList<Step>();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ArrayList<Step> getSteps() {
		return steps;
	}

}
