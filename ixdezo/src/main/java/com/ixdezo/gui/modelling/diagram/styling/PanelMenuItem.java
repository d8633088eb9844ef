/*
 * Canvas acting as one entry of a style drop-down menu: it draws an optional image, or a
 * subclass-painted icon when no image is set, followed by its text. Hovering fills the item with
 * light gray, and a mouse-down passes its command and value to StylePanel.fireChange. The item's
 * height is worked out during painting and then reported by computeSize, so the parent's layout
 * supplies the width.
 */
package com.ixdezo.gui.modelling.diagram.styling;

import com.ixdezo.gui.widgets.ribbon.RibbonResource;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

public class PanelMenuItem extends Canvas {
	private String text;
	private Image image;
	/**
	 * Starts at 24 and is replaced on each paint by the larger of the text height plus 4 and the
	 * image height plus 4.
	 */
	private int height = 24;
	/**
	 * Fixed 22 pixel icon column; text always starts at 22 + 3 * SPACE = 28 pixels, whatever the
	 * image width.
	 */
	private int imageArea = 24 - 2;
	private final int SPACE = 2;
	private boolean hovering = false;
	private Object value;
	private String command;
	
	public PanelMenuItem(Composite parent, int style) {
		super(parent, style | SWT.DOUBLE_BUFFERED);
		
		addPaintListener(new PaintListener() {
			@Override
			public void paintControl(PaintEvent e) {
				Point ext = e.gc.textExtent(text != null ? text : "");
				// computeSize returns the height from the latest paint, and nothing here re-lays
				// out the parent when it changes.
				height = ext.y + 4;
				
				if (image != null) {
					height = Math.max(height, image.getImageData().height + 4);
				}
				
				Rectangle area = PanelMenuItem.this.getClientArea();
				
				Color fgOld = e.gc.getForeground();
				e.gc.setForeground(RibbonResource.getColor(220, 220, 220));
				
				if (hovering) {
					Color bgOld = e.gc.getBackground();
					e.gc.setBackground(RibbonResource.getColor(220, 220, 220));
					e.gc.fillRoundRectangle(1, 1, area.width, area.height - 2, 2, 2);
					e.gc.setBackground(bgOld);
				}
				
				if (image != null) {
					// Image is vertically centred with a 2 pixel offset, e.g. height 20 and a 16
					// pixel image give y = 10 - 8 + 2 = 4.
					e.gc.drawImage(image, SPACE * 2, (height / 2) - image.getImageData().height/2 + SPACE);
				} else {
					paintImageArea(e, height);
				}
				
				if (text != null) {
					e.gc.setForeground(RibbonResource.getColor(32,32,32));
					e.gc.drawString(text, imageArea + 3*SPACE, (height / 2) - ext.y/2 + SPACE, true);
				}
				 
				e.gc.setForeground(fgOld);
			}
		});
		
		addMouseTrackListener(new MouseTrackListener() {
			@Override
			public void mouseHover(MouseEvent e) {
			}
			
			@Override
			public void mouseExit(MouseEvent e) {
				hovering = false;
				redraw();
				// update forces the repaint right away, so the hover highlight follows the pointer
				// without waiting for the event loop.
				update();
			}
			
			@Override
			public void mouseEnter(MouseEvent e) {
				hovering = true;
				redraw();
				update();
			}
		});
		
		addMouseListener(new MouseListener() {
			@Override
			public void mouseUp(MouseEvent e) {
			}
			
			@Override
			public void mouseDown(MouseEvent e) {
				// Fires on every press, whatever command and value are set, including null.
				StylePanel.fireChange(PanelMenuItem.this, command, value);
			}
			
			@Override
			public void mouseDoubleClick(MouseEvent e) {
			}
		});
	}
	
	@Override
	public Point computeSize(int widthHint, int heightHint, boolean changed) {
		// Width 0 leaves the width to the parent's layout.
		return new Point(0, height);
	}
	
	protected void paintImageArea(PaintEvent e, int height) {
		// Subclasses draw the icon area when no image is set
	}
	
	public Object getValue() {
		return value;
	}
	
	public void setValue(Object value) {
		this.value = value;
	}
	
	public String getCommand() {
		return command;
	}
	
	public void setCommand(String command) {
		this.command = command;
	}
	
	public String getText() {
		return text;
	}
	
	public void setText(String text) {
		this.text = text;
	}
	
	public Image getImage() {
		return image;
	}
	
	public void setImage(Image image) {
		this.image = image;
	}
}
