/*
 * Lays visible children out left to right. computeSize sums the child widths plus padding and
 * takes the tallest child as the height. computePosition then places each child just after the
 * previous child's bounding box. draw paints the visible children in list order.
 */
package com.ixdezo.gui.widgets.ribbon.layout;

import com.ixdezo.gui.widgets.ribbon.BoundPoint;
import com.ixdezo.gui.widgets.ribbon.RibbonElement;

import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.graphics.Rectangle;

/**
 * Represents element layout that positions its children in a horizontal manner
 */

public class HorizontalLayout extends Layout {

	public HorizontalLayout(RibbonElement parentElement) {
		super(parentElement);		
	}

	@Override
	public BoundPoint computeSize(PaintEvent e) {
		int width = 0;
		int height = 0;
		
		for (RibbonElement elem : getItems()) {
			if (elem.isVisible()) {
				elem.computeSize(e);
				
				Rectangle box = elem.boundingBox();
				
				height = Math.max(height, box.height);
				// Padding is added after every visible child, including the last one, so children
				// of widths 30 and 40 with padding 2 give a width of 74.
				width += box.width + padding;
			}
		}
		
		size = new BoundPoint(width, height); 
		return size;
	}

	@Override
	public void computePosition(PaintEvent e) {
		int horizMargin = margin;
		
		// With a right anchor the margin is negated, which shifts the first child left of the
		// location rather than right.
		if (horizontalAnchor == HAlign.right)
			horizMargin = -horizMargin;
		
		int nextX = horizMargin + getLocation().x();
		int y = margin + getLocation().y();
		
		for (RibbonElement elem : getItems()) {
			if (elem.isVisible()) {		
				Rectangle box;
				
				elem.getLocation().setX(nextX);
				elem.getLocation().setY(y);
			
				elem.computePosition(e);
				
				box = elem.boundingBox();
				// The child is positioned before its box is read, so the next x follows from where
				// that child actually ended up.
				nextX = box.x + box.width + padding;
			}
		}
	}

	@Override
	public void draw(PaintEvent e) {		
		for (RibbonElement elem : getItems()) {
			if (elem.isVisible()) {
				elem.draw(e);
			}
		}
	}
}
