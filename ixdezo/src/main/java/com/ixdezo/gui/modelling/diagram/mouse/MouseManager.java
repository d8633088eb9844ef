/*
 * Holds one shared mouse state for diagram editing: the running action, the drawable under the
 * pointer, the canvas in use and the data of the action. attach binds a canvas only after clearing
 * all prior state. detach and initialize both return to NONE with no hover and no data, and detach
 * also drops the canvas.
 */
package com.ixdezo.gui.modelling.diagram.mouse;

import com.ixdezo.gui.modelling.DiagramCanvas;
import com.ixdezo.gui.modelling.diagram.Drawable;

/** Singleton class holding the current mouse state,
 *  like: Is a table, or a Relation being moved?
 */
public class MouseManager {
	
	public enum Action {
		NONE,
		MOVE_ENTITY,
		MOVE_JOINT,
		MOVE_PATH_EDGE,
		MOVE_PANNING,
		MOVE_LABEL
	}
	
	private Action currentAction;
	private Drawable currentHover;
	private DiagramCanvas canvas;
	private MouseData data;

	private static MouseManager instance = null;
	
	/**
	 * Creates the instance lazily on the first call, and later calls return the same object.
	 */
	public static MouseManager getInstance() {
		if (instance == null) {
			instance = new MouseManager();
		}
		return instance;
	}
	
	private MouseManager() {
		detach();
	}

	public void attach(DiagramCanvas canvas) {
		detach();
		this.canvas = canvas;
	}
	
	public void detach() {
		this.canvas = null;
		initialize();
	}
	
	/**
	 * Keeps the attached canvas, unlike detach.
	 */
	public void initialize() {
		currentAction = Action.NONE;
		currentHover = null;
		data = null;
	}
	
	public Action getCurrentAction() {
		return currentAction;
	}

	/**
	 * Leaves the stored data as it was; the two-argument form replaces both.
	 */
	public void setCurrentAction(Action currentAction) {
		this.currentAction = currentAction;
	}

	public void setCurrentAction(Action currentAction, MouseData data) {
		this.currentAction = currentAction;
		this.data = data;
	}
	
	public Drawable getCurrentHover() {
		return currentHover;
	}

	public void setCurrentHover(Drawable currentHover) {
		this.currentHover = currentHover;
	}
	
	public DiagramCanvas getCanvas() {
		return canvas;
	}

	public MouseData getData() {
		return data;
	}

	public void setData(MouseData data) {
		this.data = data;
	}

}
