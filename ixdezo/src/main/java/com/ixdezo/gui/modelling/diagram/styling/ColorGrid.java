/*
 * Paints a theme's colors as a row of 15 pixel swatches and, for every theme not named "standard",
 * five more rows of shaded variants below it. Each paint rebuilds the list of swatch rectangles,
 * so mouseDown can map a click to a color and pass it to StylePanel.fireColorChange. Mouse
 * movement stores the pointer position and repaints, which draws a thick border around the swatch
 * under it. computeSize returns the same grid dimensions the paint listener draws.
 */
package com.ixdezo.gui.modelling.diagram.styling;

import com.ixdezo.gui.widgets.ribbon.ColorUtil;
import com.ixdezo.gui.widgets.ribbon.RibbonResource;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

public class ColorGrid extends Canvas {
	private Theme theme;
	
	static class ColorEntry {
		Color color;
		Rectangle bounds;
		
		public ColorEntry(Color color, Rectangle bounds) {
			this.color = color;
			this.bounds = bounds;
		}
	}
	
	private Point lastPoint = new Point(0,0);
	
	/**
	 * One shade amount per shade row, passed in order to ColorUtil.shade; the paint loop is
	 * hard-coded to five rows, matching the five entries.
	 */
	private int[] shades = new int[] {
		60, 25, 5, -10, -50
	};
	
	private ArrayList<ColorEntry> entries = new ArrayList<>();
	
	private boolean showShades;
	
	private static final int ELEM_SIZE = 15; 

	/**
	 * Create the composite.
	 * @param parent
	 * @param theme
	 */
	public ColorGrid(Composite parent, Theme theme) {
		super(parent, SWT.DOUBLE_BUFFERED);
		
		this.theme = theme;
		// Shade rows are drawn for every theme except the one named "standard", compared ignoring
		// case.
		this.showShades = !theme.getName().equalsIgnoreCase("standard");
		
		addPaintListener(new PaintListener() {
			@Override
			public void paintControl(PaintEvent e) {
				// Entries are cleared and refilled on every paint, so a click before the first
				// paint finds no swatch.
				entries.clear();
				
				// Swatches are 15 pixels wide with a 2 pixel gap, so swatch n starts at x = 2 +
				// 17n, e.g. the third at x = 36; the theme row sits at y = 5.
				int y = 5, x = 2;
			
				// Draw theme colors
				for(ThemeColor tc : theme.getColors()) {
					Color color = ColorUtil.parseColor(tc.getColor());
					
					Rectangle rect = new Rectangle(x, y, ELEM_SIZE, ELEM_SIZE);
					e.gc.setBackground(color);
					e.gc.fillRectangle(rect);
					
					// lastPoint starts at (0,0), outside the first swatch at (2,5), so nothing is
					// highlighted until the mouse moves over the grid.
					if (rect.contains(ColorGrid.this.lastPoint)) {
						e.gc.setLineWidth(3);
						e.gc.setForeground(RibbonResource.getColor(225, 192, 192));
					} else {
						e.gc.setLineWidth(1);
						e.gc.setForeground(RibbonResource.getColor(245,245,245));
					}
					e.gc.drawRectangle(rect);
					
					entries.add(new ColorEntry(color, rect));
					x += ELEM_SIZE + 2;
				}
				
				// Shade rows start at y = 30 and step 17 pixels, giving rows at 30, 47, 64, 81 and
				// 98.
				y += 25;
				
				// Draw shades
				for (int i = 0; showShades && i < 5; i++) {
					x = 2;
					
					for(ThemeColor tc : theme.getColors()) {
						Color color = ColorUtil.parseColor(tc.getColor());
						
						// Pure black and white are replaced by grays 96 and 192 before shading, so
						// their shade rows start from those grays.
						if (color.equals(RibbonResource.getColor(0, 0, 0))) {
							color = RibbonResource.getColor(96, 96, 96);
						} else if (color.equals(RibbonResource.getColor(255, 255, 255))) {
							color = RibbonResource.getColor(192, 192, 192);
						}
						
						color = ColorUtil.shade(color, shades[i]);
					
						Rectangle rect = new Rectangle(x, y, ELEM_SIZE, ELEM_SIZE);
						e.gc.setBackground(color);
						e.gc.fillRectangle(rect);
						
						if (rect.contains(ColorGrid.this.lastPoint)) {
							e.gc.setLineWidth(3);
							e.gc.setForeground(RibbonResource.getColor(225, 192, 192));
						} else {
							e.gc.setLineWidth(1);
							e.gc.setForeground(RibbonResource.getColor(245,245,245));
						}
						
						e.gc.drawRectangle(rect);
						entries.add(new ColorEntry(color, rect));
						
						x += ELEM_SIZE + 2;
					}
					
					y += ELEM_SIZE + 2;
				}
			}
		});
		
		addMouseMoveListener(new MouseMoveListener() {
			@Override
			public void mouseMove(MouseEvent evt) {
				// No exit listener resets this point, so the last hovered swatch stays highlighted
				// after the pointer leaves.
				ColorGrid.this.lastPoint = new Point(evt.x, evt.y);
				ColorGrid.this.redraw();
			}
		});
		
		addMouseListener(new MouseListener() {
			@Override
			public void mouseUp(MouseEvent e) {
			}
			
			@Override
			public void mouseDown(MouseEvent e) {
				for(ColorEntry entry : entries) {
					// Swatches are separated by 2 pixel gaps and never overlap, so at most one
					// entry matches; a click in a gap fires nothing.
					if (entry.bounds.contains(e.x, e.y)) {
						StylePanel.fireColorChange(ColorGrid.this, entry.color);
						break;
					}
				}
			}
			
			@Override
			public void mouseDoubleClick(MouseEvent e) {
			}
		});
	}
	
	@Override
	public Point computeSize(int widthHint, int heightHint, boolean changed) {
		int count = theme.getColors().size();
		
		int w = (ELEM_SIZE + 2) * count;
		// 30 covers the theme row and the gap below it, and 85 is five shade rows of 17 pixels,
		// e.g. ten colors give 170x115.
		int h = 30 + (this.showShades ? 85 : 0);
		
		return new Point(w, h);
	}
}
