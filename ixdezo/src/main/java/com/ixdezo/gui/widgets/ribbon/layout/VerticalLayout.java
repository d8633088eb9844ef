/*
 * Stacks visible children top to bottom. computeSize takes the widest child as the width and sums
 * the child heights plus padding. computePosition gives each child a location below the previous
 * one. draw paints the visible children in list order.
 */
package com.ixdezo.gui.widgets.ribbon.layout;

import com.ixdezo.gui.widgets.ribbon.BoundPoint;
import com.ixdezo.gui.widgets.ribbon.RibbonElement;

import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.graphics.Rectangle;

public class VerticalLayout extends Layout {

	public VerticalLayout(RibbonElement parentElement) {
		super(parentElement);
	}

	@Override
	public BoundPoint computeSize(PaintEvent e) {
		int width = 0;
		int height = 0;
		
		for (RibbonElement elem : items) {
			if (elem.isVisible()) {
				elem.computeSize(e);
				
				Rectangle box = elem.boundingBox();
				
				width = Math.max(width, box.width);
				height += box.height + padding;
			}
		}
		
		size = new BoundPoint(width, height); 
		return size;
	}	
	
	
	@Override
	public void computePosition(PaintEvent e) {
		int x = margin + getLocation().x();
		int y = margin + getLocation().y();
		
		for (RibbonElement elem : getItems()) {
			if (elem.isVisible()) {		
				elem.setLocation(new BoundPoint(x, y));				
				// The next y is read from the child's bounding box right after its location is set
				// and before the child's own computePosition runs.
				y = (int)elem.boundingBox().y + (int)elem.boundingBox().height + padding;
								
				elem.computePosition(e);
			}
		}
	}				
	
	
	@Override
	public void draw(PaintEvent e) {
		for (RibbonElement item : items) {
			if (item.isVisible()) {
				item.draw(e);
			}
		}
	}
}
