package com.ixdezo.gui.widgets.ribbon;

import org.eclipse.swt.graphics.Point;

/**
 * Position or size of a ribbon element. Subclasses override x() and y() to compute the values on
 * every read, e.g. from the current client area; toPoint() goes through x() and y() as well.
 */
public class BoundPoint {

	private int x;
	private int y;

	public BoundPoint() {
	}

	public BoundPoint(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public BoundPoint(Point pt) {
		this(pt.x, pt.y);
	}

	public int x() {
		return x;
	}

	public int y() {
		return y;
	}

	public void setX(int x) {
		this.x = x;
	}

	public void setY(int y) {
		this.y = y;
	}

	public Point toPoint() {
		return new Point(x(), y());
	}
}
