/*
 * A ribbon element that draws its child elements in order and sizes each child before deferring
 * its own size to the base class.
 */
package com.ixdezo.gui.widgets.ribbon;

import java.util.ArrayList;

import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.graphics.Rectangle;

/**
 * A group of elements (buttons, ...) that will be drawn on the same coordinate
 */
public class Row extends RibbonElement {

	public Row(RibbonElement parent) {
		super(parent);
	}
	
	private ArrayList<RibbonElement> items = new ArrayList<RibbonElement>();
	
	@Override
	public void draw(PaintEvent e) {
		for (RibbonElement item : super.items) {
			item.draw(e);
		}
	}
	
	@Override
	public BoundPoint computeSize(PaintEvent e) {
		int rowWidth = 0;
		// Each child's size is computed here, but the result returned is the base class's size for
		// the row.
		for (RibbonElement item : super.items) {
			item.computeSize(e);
			rowWidth = item.size.x();
		}
		return super.computeSize(e);
	}

	@Override
	public Rectangle boundingBox() {
		return super.boundingBox();
	}
	
}
