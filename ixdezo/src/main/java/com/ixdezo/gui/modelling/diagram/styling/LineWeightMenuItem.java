/*
 * Menu item that, having no image, previews a line weight by drawing a gray square outlined at
 * that width.
 */
package com.ixdezo.gui.modelling.diagram.styling;

import com.ixdezo.gui.widgets.ribbon.RibbonResource;

import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;

public class LineWeightMenuItem extends PanelMenuItem {
	private int lineWeight;
	
	public LineWeightMenuItem(Composite composite, int style, int weight) {
		super(composite, style);
		
		this.lineWeight = weight;
	}
	
	@Override
	protected void paintImageArea(PaintEvent e, int height) {
		// Width and color are restored afterwards because the base class keeps painting text with
		// the same GC.
		int old = e.gc.getLineWidth();
		Color fgOld = e.gc.getForeground();
		
		e.gc.setLineWidth(this.lineWeight);
		e.gc.setForeground(RibbonResource.getColor(96, 96, 96));
		e.gc.drawRectangle(6, 5, 14, 14);
		
		e.gc.setForeground(fgOld);
		e.gc.setLineWidth(old);
	}
}
