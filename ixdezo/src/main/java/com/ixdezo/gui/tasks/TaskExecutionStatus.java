/*
 * Collects run messages in three separate lists of infos, warnings and errors, each kept in the
 * order added. reset empties all three, and the getters return the lists themselves, so callers
 * see later additions and can change them.
 */
package com.ixdezo.gui.tasks;

import java.util.ArrayList;

public class TaskExecutionStatus {
	private ArrayList<String> infos = new ArrayList<String>();
	private ArrayList<String> warnings = new ArrayList<String>();
	private ArrayList<String> errors = new ArrayList<String>();

	public void reset() {
		infos.clear();
		warnings.clear();
		errors.clear();
	}

	public void addInfo(String message) {
		infos.add(message);
	}
	public void addWarning(String message) {
		warnings.add(message);
	}
	public void addError(String message) {
		errors.add(message);
	}

	public ArrayList<String> getInfos() {
		return infos;
	}

	public ArrayList<String> getWarnings() {
		return warnings;
	}

	public ArrayList<String> getErrors() {
		return errors;
	}
}
