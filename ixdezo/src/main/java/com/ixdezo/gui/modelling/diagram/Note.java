/*
 * Draws a note on the diagram: a Label with a rounded border, multi-line text with delimiter and
 * tab handling, and one margin on all sides (4 by default). draw applies the diagram font from the
 * settings and makes dark grey the default border and text colour. It then draws the label and a
 * pin image at the top-right corner, and restores the previous foreground. A hit is any point
 * inside its rectangle.
 */
package com.ixdezo.gui.modelling.diagram;

import com.ixdezo.domain.config.GlobalSettings;
import com.ixdezo.gui.widgets.ribbon.UI;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.wb.swt.SWTResourceManager;

public class Note extends Label implements IMoveable, IMarkable {

	private final int defaultMargin = 4;
	private transient Image pin = null;

	public Note() {
		initNote(defaultMargin);
	}

	public Note(String text, int x, int y, int margin) {
		super(text, x, y, margin);
		initNote(margin);
	}

	public Note(String text, int margin) {
		super(text, margin);
		initNote(margin);
	}

	public Note(String text) {
		super(text);
		initNote(defaultMargin);
	}

	private void initNote(int margin) {
		this.rounded = true;
		super.setHasBorder(true);
		// DRAW_DELIMITER makes line breaks start new lines and DRAW_TAB expands tabs, in both
		// measuring and drawing.
		super.setTextFlags(SWT.DRAW_DELIMITER | SWT.DRAW_TAB);
		super.setMargin((byte) margin);
	}

	@Override
	public void draw(PaintEvent e) {

		PaintContext ctx = (PaintContext) e.data;
		GlobalSettings settings = ctx.getSettings();
		Font font = settings.getDiagramFont();

		this.setFont(font);

		Color oldFG = e.gc.getForeground();
		// Dark grey is only the fallback; style line and text colours set in Label.draw override
		// it.
		e.gc.setForeground(SWTResourceManager.getColor(SWT.COLOR_DARK_GRAY));
		super.draw(e);

		if (pin == null) pin = UI.Instance.getImage("img_diagram_pin");
		Rectangle rect = getSizeLocation();
		// The pin is drawn 8 pixels left of the right edge and 8 above the top: a note at (100,
		// 50) that is 120 wide gets its pin at (212, 42).
		e.gc.drawImage(pin, rect.x + rect.width - 8, rect.y - 8);

		e.gc.setForeground(oldFG);
	}

	@Override
	public boolean containsPoint(int x, int y, int allowedDistance) {
		return getSizeLocation().contains(new Point(x, y));
	}
}
