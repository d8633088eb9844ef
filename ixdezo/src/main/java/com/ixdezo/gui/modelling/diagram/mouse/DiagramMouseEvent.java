/*
 * Carries one mouse event on a diagram canvas: the canvas, the pointer position both relative to
 * the object hit and on the canvas, the button, the Ctrl state and a multi-selection flag. Each
 * constructor fills a growing prefix of these values and leaves the rest at Java defaults. The
 * setters then complete or change an event after it is created.
 */
package com.ixdezo.gui.modelling.diagram.mouse;

import com.ixdezo.gui.modelling.DiagramCanvas;

import org.eclipse.swt.graphics.Point;

/** Mouse event on a diagram canvas.
 */
public class DiagramMouseEvent {
	
	/**
	 * Whether the clicked area is part of a multi-selection.
	 */
	private boolean multiSelection;
	
	/** Mouse-position relative to the object the event occurred on.
	 */
	private Point relativePos;
	
	/** Mouse-position on the canvas.
	 */
	private Point canvasPos;
	
	/**
	 * Stays 0 when the event is built with a constructor that takes no button.
	 */
	private int button;
	private boolean ctrlPressed;
	private DiagramCanvas canvas;

	/**
	 * Leaves every field unset: canvas and both positions null, button 0, both flags false.
	 */
	public DiagramMouseEvent() {
		
	}
	
	public DiagramMouseEvent(DiagramCanvas canvas) {
		this.canvas = canvas;
	}
	
	public DiagramMouseEvent(DiagramCanvas canvas, Point relativePos, Point canvasPos) {
		this.relativePos = relativePos;
		this.canvasPos = canvasPos;
		this.canvas = canvas;
	}
	
	public DiagramMouseEvent(DiagramCanvas canvas, Point relativePos, Point canvasPos, int button) {
		this.relativePos = relativePos;
		this.canvasPos = canvasPos;
		this.canvas = canvas;
		this.button = button;
	}	

	/**
	 * No constructor sets multiSelection, so it is false until setMultiSelection is called.
	 */
	public DiagramMouseEvent(DiagramCanvas canvas, Point relativePos, Point canvasPos, int button,
			boolean ctrlPressed) {
		this.relativePos = relativePos;
		this.canvasPos = canvasPos;
		this.canvas = canvas;
		this.button = button;
		this.ctrlPressed = ctrlPressed;
	}	

	public Point getRelativePos() {
		return relativePos;
	}
	
	public void setRelativePos(Point relativePos) {
		this.relativePos = relativePos;
	}
	
	public Point getCanvasPos() {
		return canvasPos;
	}
	
	public void setCanvasPos(Point canvasPos) {
		this.canvasPos = canvasPos;
	}

	public DiagramCanvas getCanvas() {
		return canvas;
	}

	public void setCanvas(DiagramCanvas canvas) {
		this.canvas = canvas;
	}

	public int getButton() {
		return button;
	}

	public void setButton(int button) {
		this.button = button;
	}

	public boolean isCtrlPressed() {
		return ctrlPressed;
	}

	public void setCtrlPressed(boolean ctrlPressed) {
		this.ctrlPressed = ctrlPressed;
	}
	
	/**
	 * Whether the clicked area is part of a multi-selection.
	 */
	public boolean isMultiSelection() {
		return multiSelection;
	}

	public void setMultiSelection(boolean multiSelection) {
		this.multiSelection = multiSelection;
	}

	
}
