/*
 * Menu item that, having no image, draws a 14 pixel gray square outline in its given SWT line
 * style as a preview.
 */
package com.ixdezo.gui.modelling.diagram.styling;

import com.ixdezo.gui.widgets.ribbon.RibbonResource;

import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;

public class LineStyleMenuItem extends PanelMenuItem {
	private int lineStyle;
	
	public LineStyleMenuItem(Composite composite, int style, int lineStyle) {
		super(composite, style);
		
		this.lineStyle = lineStyle;
	}

	@Override
	protected void paintImageArea(PaintEvent e, int height) {
		// The GC is shared with the base paint listener, which draws the text afterwards, so
		// width, style and color are saved here and restored.
		int widthOld = e.gc.getLineWidth();
		int styleOld = e.gc.getLineStyle();
		Color fgOld = e.gc.getForeground();
		
		e.gc.setLineWidth(1);
		e.gc.setLineStyle(this.lineStyle);
		e.gc.setForeground(RibbonResource.getColor(96, 96, 96));
		e.gc.drawRectangle(6, 5, 14, 14);
		
		e.gc.setForeground(fgOld);
		e.gc.setLineStyle(styleOld);
		e.gc.setLineWidth(widthOld);
	}
}
