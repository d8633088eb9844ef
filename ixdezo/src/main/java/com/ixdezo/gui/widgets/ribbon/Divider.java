/*
 * Vertical ribbon separator, 3 pixels wide and as tall as its parent's bounding box, drawn as a
 * one-pixel line in RibbonCanvas.fgDivLine one pixel right of its left edge.
 */
package com.ixdezo.gui.widgets.ribbon;

import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Rectangle;

public class Divider extends RibbonElement {
	
	public Divider(RibbonElement parent) {
		super(parent);
	}

	@Override
	public Rectangle boundingBox() {
		Rectangle box = getParent().boundingBox();
		return new Rectangle(pt.x(), pt.y(), 3, box.height);
	}

	@Override
	public void draw(PaintEvent e) {
		Rectangle box = boundingBox();
		final Color fg = e.gc.getForeground();
		e.gc.setForeground(RibbonCanvas.fgDivLine);
		e.gc.drawLine(pt.x() + 1, pt.y(), pt.x() + 1, pt.y() + box.height);
		e.gc.setForeground(fg);
	}
}
