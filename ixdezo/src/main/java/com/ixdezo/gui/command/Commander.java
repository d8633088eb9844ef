/*
 * Undo and redo engine built on two stacks. execute runs a command and pushes it onto the undo
 * stack; record pushes a command whose effect is already applied, without running it. Both clear
 * the redo stack, so any new action discards undone commands. undo calls the top command's undo
 * and moves it to the redo stack, and redo does the reverse; every change notifies ModellingCtl
 * and the UI context.
 */
package com.ixdezo.gui.command;

import com.ixdezo.gui.modelling.ModellingCtl;
import com.ixdezo.gui.widgets.ribbon.UI;

import java.util.Stack;

public class Commander {

	private ModellingCtl ctlModelling;
	private Stack<Command> undoStack = new Stack<Command>();
	private Stack<Command> redoStack = new Stack<Command>();
	
	public Commander(ModellingCtl ctlModelling) {
		this.ctlModelling = ctlModelling;
		
	}
	
	/**
	 * Returns the stacks themselves, so callers that change them skip the refresh and context
	 * notifications.
	 */
	public Stack<Command> getUndoStack() {
		return undoStack;
	}

	public Stack<Command> getRedoStack() {
		return redoStack;
	}

	
	/**
	 * Null when nothing can be undone; "Command" when the top command gives a null description.
	 */
	public String getUndoDescription() {
		String res = null;
		
		if (undoStack.size() > 0) {
			Command cmd = undoStack.peek();
			if (cmd != null) {
				res = cmd.commandDescription();	
			}
			if (res==null) {
				res = "Command";
			}
		} 

		return res; 
	}

	public String getRedoDescription() {
		String res = null;
		if (redoStack.size() > 0) {
			Command cmd = redoStack.peek();
			if (cmd != null) {
				res = cmd.commandDescription();	
			}
			if (res==null) {
				res = "Command";
			}
		} 
		return res; 
	}

	public int getRedoCount() {
		return redoStack.size();
	}
	
	public int getUndoCount() {
		return undoStack.size();
	}
	
	/**
	 * Returns null when the undo stack is empty; ActionLogCtl compares the returned instance with
	 * its target command.
	 */
	public Command undo() {
		Command cmd = null;
		
		if (undoStack.size() > 0) {
			cmd = undoStack.pop();
			cmd.undo();
			redoStack.push(cmd);
			ctlModelling.refreshActionLogUI();
			UI.Instance.contextUpdateNeeded();
		} 

		return cmd;
	}

	public Command redo() {
		Command cmd = null;
		
		if (redoStack.size() > 0) {
			cmd = redoStack.pop();
			cmd.execute();
			undoStack.push(cmd);
			ctlModelling.refreshActionLogUI();
			UI.Instance.contextUpdateNeeded();
		} 
		
		return cmd;
	}
	
	public void execute(Command cmd) {
		redoStack.clear();
		cmd.execute();
		undoStack.push(cmd);
		ctlModelling.refreshActionLogUI();
		UI.Instance.contextUpdateNeeded();
	}

	/**
	 * Same as execute but without calling cmd.execute, for changes already applied.
	 */
	public void record(Command cmd) {
		redoStack.clear();
		undoStack.push(cmd);
		ctlModelling.refreshActionLogUI();
		UI.Instance.contextUpdateNeeded();
	}
	
	public void clearHistory() {
		redoStack.clear();
		undoStack.clear();
		ctlModelling.refreshActionLogUI();
		UI.Instance.contextUpdateNeeded();
	}
	

}
