/*
 * Null-layout container that hosts overlay panels. A mouse release on the background closes its
 * child, and closeOverlay(), clear() and isOpen() let the ribbon close, empty or query it. Close
 * and query expect exactly one child that is an Overlay; with no child or several children they do
 * nothing.
 */
package com.ixdezo.gui.widgets.ribbon;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class OverlayBackground extends Composite {

	public OverlayBackground(Composite parent, int style) {
		super(parent, style);
		initGUI();
	}

	private void initGUI() {
		// With a null layout, children keep the position and size their creators set with
		// setLocation and setSize.
		setLayout(null);
		setBackgroundMode(SWT.INHERIT_DEFAULT);
		
		addMouseListener(new MouseListener() {
			@Override
			public void mouseDoubleClick(MouseEvent evt) {
			}

			@Override
			public void mouseDown(MouseEvent evt) {
			}

			@Override
			public void mouseUp(MouseEvent evt) {
				if (getChildren().length == 1 && (getChildren()[0] instanceof Overlay)) {
					((Overlay)getChildren()[0]).closeOverlay();
				}
			}

		});
	}

	public void closeOverlay() {
		if (getChildren().length == 1 && (getChildren()[0] instanceof Overlay)) {
			((Overlay)getChildren()[0]).closeOverlay();
			// Repaints the parent at once so the area under the closed panel is redrawn without
			// waiting for the event loop.
			getParent().redraw();
			getParent().update();
		}
	}

	public void clear() {
		// Disposes every child, whatever its type.
		for(Control c: getChildren())
			c.dispose();
	}

	protected void checkSubclass() {
		// Disable subclass check
	}

	public boolean isOpen(Class clazz) {
		// True when the only child's class is clazz itself or a subtype of clazz.
		if (getChildren().length == 1 && clazz.isAssignableFrom(getChildren()[0].getClass())) {
			return true;
		} else {
			return false;
		}
	}

}
