/*
 * Abstract SWT canvas for floating panels such as dialogs and tooltips. The constructor takes a
 * snapshot of the shell's screen area, and draw() paints a rounded white box over that snapshot,
 * with a small pointer triangle at its upper left. closeOverlay() hides the parent container and
 * disposes the panel, then resumes UI context changes and gives focus back to focusedControl if
 * that control is still alive.
 */
package com.ixdezo.gui.widgets.ribbon;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.wb.swt.SWTResourceManager;

/**
 * Overlay for dialogs, tooltips, etc.
 */
public abstract class Overlay extends Canvas {
	protected Control focusedControl;
	private Image shellImage;
	
	/**
	 * Copies what the shell shows on screen at construction into shellImage, using display
	 * coordinates from the shell bounds. draw() paints this copy faintly behind the overlay; the copy
	 * is disposed with the overlay.
	 */
	public Overlay(Composite parent, int style) {
		super(parent, style);
		
		GC gc = new GC(getShell().getDisplay());
		Rectangle windowRect = getShell().getBounds();
		shellImage = new Image(getShell().getDisplay(), windowRect);
		gc.copyArea(shellImage, windowRect.x, windowRect.y);
		gc.dispose();
		addDisposeListener(e -> shellImage.dispose());
		
		setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		setBackgroundMode(SWT.INHERIT_FORCE);
	}

	public void closeOverlay() {
		try {
			// The parent is hidden before this canvas is disposed, and resumeContextChanges
			// balances the suppressContextChanges call made when the command palette opens; any
			// exception in the sequence is swallowed.
			getParent().setVisible(false);
			dispose();
			UI.Instance.resumeContextChanges();
			if (focusedControl != null && !focusedControl.isDisposed())
				focusedControl.forceFocus();
			getParent().getParent().update();
		}catch(Exception e) {
			
		}
	}

	public void drawBackground(GC gc, int x, int y, int w, int h) {
		// Fills the area white and then restores the caller's background colour, so the GC state
		// the caller set is unchanged afterwards.
		Color bgOrg = gc.getBackground();
		gc.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
		gc.fillRectangle(x, y, w, h);
		gc.setBackground(bgOrg);
	}

	protected void draw(PaintEvent evt) {
		Rectangle rect = getClientArea();

		GC gc = evt.gc;
		
		gc.setAntialias(SWT.ON);
		gc.setAdvanced(true);

		// Leaves a 10 px strip at the top for the pointer triangle and keeps the 1 px outline
		// inside the client area, e.g. 200x100 becomes (0,10,199,89).
		rect.y += 10;
		rect.height -= 11;
		rect.width--;

		Color bgOrg = gc.getBackground();
		Color fgOrg = gc.getForeground();

		gc.setLineWidth(1);
		
		gc.setBackground(evt.display.getSystemColor(SWT.COLOR_WHITE));
		gc.setForeground(evt.display.getSystemColor(SWT.COLOR_GRAY));
		gc.setAlpha(245);
		Rectangle parentBounds = getParent().getParent().getBounds();
        gc.drawImage(shellImage, getLocation().x+parentBounds.x, getLocation().y+parentBounds.y, rect.width, rect.height, 0, 0, rect.width, rect.height);
		gc.fillRoundRectangle(rect.x, rect.y, rect.width, rect.height,
				5, 5);
		gc.setAlpha(255);
		gc.drawRoundRectangle(rect.x, rect.y, rect.width, rect.height,
				5, 5);
		gc.setForeground(evt.display.getSystemColor(SWT.COLOR_GRAY));
		// The triangle spans x 5 to 20 from the top edge down to the box; the white line then
		// covers the box outline under its base, so the triangle joins the body.
		gc.fillPolygon(new int[] { 5, rect.y, 5, 0, 20,
				rect.y });
		gc.drawPolygon(new int[] { 5, rect.y, 5, 0, 20,
				rect.y });
		gc.setForeground(evt.display.getSystemColor(SWT.COLOR_WHITE));
		gc.drawLine(5, rect.y,
				20 - 1, rect.y);
		gc.setBackground(bgOrg);
		gc.setForeground(fgOrg);
	}
	
	
}
