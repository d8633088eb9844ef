/*
 * Canvas used as a menu separator: at height 1 it draws a single light-gray line across its width,
 * at any other height it paints nothing and acts as blank spacing. computeSize reports the current
 * height, and changing it re-lays out the parent.
 */
package com.ixdezo.gui.modelling.diagram.styling;

import com.ixdezo.gui.widgets.ribbon.RibbonResource;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

public class PanelMenuSeparator extends Canvas {
	private int separatorHeight = 1;
	
	/**
	 * Create the composite.
	 * @param parent
	 * @param style
	 */
	public PanelMenuSeparator(Composite parent, int style) {
		super(parent, style | SWT.DOUBLE_BUFFERED);
		
		// Only true when every style bit except the lowest is set, that is style -1 or -2; then
		// the separator becomes a 3 pixel blank spacer.
		if ((style & ~1) == ~1) {
			separatorHeight = 3;
		}
		
		addPaintListener(new PaintListener() {
			@Override
			public void paintControl(PaintEvent e) {
				Rectangle area = PanelMenuSeparator.this.getClientArea();
				
				// Heights other than 1 draw nothing, which leaves an empty gap of that height.
				if (separatorHeight == 1) {
					Color fgOld = e.gc.getForeground();
					e.gc.setForeground(RibbonResource.getColor(220, 220, 220));
					e.gc.drawLine(0, 0, area.width, 0);
					e.gc.setForeground(fgOld);
				}
			}
		});
	}
	
	public Point computeSize(int widthHint, int heightHint, boolean changed) {
		return new Point(0, this.separatorHeight);
	}
	
	public int getSeparatorHeight() {
		return separatorHeight;
	}
	
	public void setSeparatorHeight(int separatorHeight) {
		this.separatorHeight = separatorHeight;
		// The parent is re-laid out so it asks computeSize again and applies the new height.
		this.getParent().layout(true);
		this.redraw();
	}
}
