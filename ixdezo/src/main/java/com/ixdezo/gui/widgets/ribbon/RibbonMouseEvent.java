/*
 * Carries a mouse position and the SWT modifier state mask to the mouse handlers of ribbon
 * elements.
 */
package com.ixdezo.gui.widgets.ribbon;

import org.eclipse.swt.graphics.Point;

public class RibbonMouseEvent {
	
	private Point pt;
	private int stateMask;

	public RibbonMouseEvent(Point pt, int stateMask) {
		this.pt = pt;
		this.stateMask = stateMask;
	}

	public Point getPt() {
		return pt;
	}

	public void setPt(Point pt) {
		this.pt = pt;
	}

	public int getStateMask() {
		return stateMask;
	}

	public void setStateMask(int stateMask) {
		this.stateMask = stateMask;
	}
	
	

}
