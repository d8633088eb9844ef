/*
 * Base for undoable actions: subclasses supply execute, undo and a description, while the creation
 * time in milliseconds is taken when the object is built and formatted for the action log.
 */
package com.ixdezo.gui.command;

import com.ixdezo.gui.modelling.ModellingConstants;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class Command implements Serializable, ModellingConstants {

	private long time = System.currentTimeMillis();
	
	public long getTime() {
		return time;
	}

	public String getTimeAsString() {
		// Day, month, hours and minutes in the default time zone, with no year; a new formatter is
		// built on every call.
		SimpleDateFormat sdfToday = new SimpleDateFormat("dd.MM HH:mm");
		Date date = new Date(time);
		return sdfToday.format(date); 
	}

	public abstract void execute();
	public abstract void undo();
	public abstract String commandDescription();
}
