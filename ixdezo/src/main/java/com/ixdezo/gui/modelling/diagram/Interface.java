/*
 * Draws an interface as a box: an icon and bold heading, a separator line, then one text label per
 * method of the InterfaceInfo held as user data. The method labels are built on the first draw
 * after layout() clears them, and building them also resets the box size. Draw then pads the
 * height and widens the box to fit the heading. Views shrink to the heading height and get a
 * dotted outline. A Style, when present, overrides outline colour, fill, line width, line style
 * and text colour one attribute at a time. Draw requires a PaintContext in e.data and an
 * InterfaceInfo as user data.
 */
package com.ixdezo.gui.modelling.diagram;

import com.ixdezo.domain.config.GlobalSettings;
import com.ixdezo.domain.metamodel.InterfaceInfo;
import com.ixdezo.domain.metamodel.MetaInfo;
import com.ixdezo.domain.metamodel.MethodInfo;
import com.ixdezo.gui.modelling.ModellingConstants;
import com.ixdezo.gui.widgets.ribbon.UI;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.wb.swt.SWTResourceManager;

public class Interface extends Drawable implements IMoveable, IMarkable,
		ModellingConstants {

	/**
	 * Left margin of each method label; the heading adds 18 to it so its text clears the icon
	 * drawn at x+5.
	 */
	private final static int LBL_MARGIN_LEFT = 8;
	private transient Label heading;
	private transient int roudingArc = 6;
	private transient Image headingImage;
	private transient ArrayList<Label> methodLabels;
	/**
	 * When true, each method label is drawn 20 alpha lower than the one before, clamped at 0: from
	 * 255 that gives 235, 215, 195 and so on.
	 */
	private transient Boolean collapsed = false;
	private transient JointPositioner[] jointPositioner;
	
	


	public Interface() {
		// The heading gets a 4 pixel margin on every side, so its height is the text height plus
		// 8.
		heading = new Label("Label", 4);
		heading.setMarginLeft((byte) (LBL_MARGIN_LEFT+18));
	}

	@Override
	public boolean containsPoint(int x, int y, int allowedDistance) {
		// allowedDistance is not used; a hit is any point inside the box rectangle.
		return getSizeLocation().contains(new Point(x, y));
	}


	@Override
	public void setUserData(Object userData) {
		super.setUserData(userData);
		// The cast throws ClassCastException unless userData is a MetaInfo; draw also refreshes
		// the heading text from the name each time.
		heading.setText(((MetaInfo) userData).getName());
	}

	public int getRoudingArc() {
		return roudingArc;
	}

	public void setRoudingArc(int roudingArc) {
		this.roudingArc = roudingArc;
	}

	@Override
	public void layout() {
		// Clearing the cached labels makes the next draw rebuild them and recompute the box size
		// from the current methods.
		methodLabels = null;
	}


	@Override
	public void draw(PaintEvent e) {

		preDraw(e);
		GC gc = e.gc;
		PaintContext ctx = (PaintContext) e.data;
		GlobalSettings settings = ctx.getSettings();
		Rectangle rect = getSizeLocation();
		Font font = settings.getDiagramFont();
		heading.setFont(font);
					// Below 95% zoom the plain font is used, otherwise the bold variant of the
					// diagram font.
					heading.setFont(
							ctx.getDiagram().getScale() < 0.95 ?
							font : 
							SWTResourceManager.getBoldFont(font));

		int oldAlpha = gc.getAlpha();

		InterfaceInfo info = (InterfaceInfo) getUserData();

		// The icon is fetched once and kept for later draws.
		if (headingImage == null) headingImage = UI.Instance.getImage("img_proc");

		heading.setText(info.getName());
		heading.setPosition(rect.x + 3, rect.y);
		heading.computeSize(e);
		// Y of the separator, 2 pixels under the heading box: heading at y=100 with 14 pixel text
		// plus 8 margin gives 100 + 22 + 2 = 124.
		int belowLabelY = 2 + heading.getBoundingBox().y
				+ heading.getBoundingBox().height;

		// buildMethodLabels overwrites size.x and size.y, so the 4 pixels of padding must be added
		// after it runs.
		if (methodLabels == null) {
			methodLabels = new ArrayList<Label>();
			buildMethodLabels(font, e, belowLabelY);
			size.y += 4; // Add some white space between the labels and bottom of
							// box
		}


		if (heading.getSize().x > getSize().x) {
			size.x = heading.size.x;	// Always ensure rectangle is large enough to accomodate the text.
		}

		int oldLineStyle = gc.getLineStyle(); 
		// A view box covers only the heading row, so the separator sits on or below its bottom
		// edge.
		if (info.isView()) {
			size.y = heading.size.y;
			gc.setLineStyle(SWT.LINE_DOT);
		}

		int oldLineWidth =  gc.getLineWidth();
		Color fg = settings.getDiagramLineColor();
		// Each style attribute overrides its setting separately. A missing style or attribute
		// falls back to the settings colours, width 1 and a solid line (dotted for views).
		if (getStyle() != null && getStyle().getLineColor() != null) {
			fg = getStyle().getLineColor();
		}
		gc.setForeground(fg);
		
		Color bg = settings.getEntityBgColor();
		if (getStyle() != null && getStyle().getBackgroundColor() != null) {
			bg = getStyle().getBackgroundColor();
		}
		gc.setBackground(bg);
		gc.setLineWidth(getStyle() != null && getStyle().getLineWidth() != null ? getStyle().getLineWidth() : 1);
		gc.setLineStyle(getStyle() != null && getStyle().getLineStyle() != null ? getStyle().getLineStyle() : (info.isView() ? SWT.LINE_DOT : SWT.LINE_SOLID));

		// Fill comes before the outline so the fill does not cover the border.
		gc.fillRectangle(getPosition().x, getPosition().y, getSize().x, getSize().y);

		gc.drawRectangle(getPosition().x, getPosition().y, getSize().x,
				getSize().y);
		// Width and style are restored before the separator so it is drawn with the caller's pen.
		gc.setLineWidth(oldLineWidth);
		gc.setLineStyle(oldLineStyle);

		gc.drawLine(getPosition().x, belowLabelY, getPosition().x
				+ getSize().x, belowLabelY);
		// The icon is left out of the minimap.
		if (headingImage != null && !ctx.isDrawingMiniMap()) 
			gc.drawImage(headingImage, getPosition().x + 5, getPosition().y + 5);

		gc.setForeground(settings.getDiagramColumnTextColor());

		if (getStyle() != null && getStyle().getTextColor() != null) {
			heading.setTextColor(getStyle().getTextColor());
		} else {
			heading.setTextColor(null);
		}
		heading.draw(e);
		// Fading starts from the context's current alpha, not from fully opaque.
		int alpha = gc.getAlpha();

		if (!ctx.isDrawingMiniMap()) {
			for (Label lbl : methodLabels) {
				// Labels are repositioned from the running y on every draw, so they follow the box
				// when it moves.
				lbl.setPosition(position.x, belowLabelY + 2);
				belowLabelY += lbl.size.y;
				if (collapsed) {
					alpha -= 20;
					if (alpha < 0) {
						alpha = 0;
					}
					gc.setAlpha(alpha);
				}

				if (getStyle() != null && getStyle().getTextColor() != null) {
					lbl.setTextColor(getStyle().getTextColor());
				} else {
					lbl.setTextColor(null);
				}
				lbl.setFont(font);
				lbl.draw(e);
			}
		}
		// Restores the alpha so the fade does not carry over to later elements.
		gc.setAlpha(oldAlpha);
		postDraw(e);
	}

	/**
	 * Builds one label per method, in method order, stacked downward from y. Width is at least
	 * 100. Height runs from the box top to the last label's bottom: y=100, start 122, three labels
	 * 18 high gives 176 - 100 = 76.
	 */
	private void buildMethodLabels(Font font, PaintEvent e, int y) {

		InterfaceInfo ti = (InterfaceInfo) getUserData();
		// Starting at 100 makes 100 the minimum box width even with no methods.
		int widest = 100;

		for (MethodInfo method : ti.getMethods()) {
			PaintContext ctx = ((PaintContext) e.data);

			Label lbl = new Label(method.toString(), 1);

			lbl.setMarginLeft((byte) LBL_MARGIN_LEFT);
			lbl.setMarginRight((byte) 4);
			lbl.setPosition(getPosition().x, y);
			lbl.setFont(font);
			lbl.setUserData(method);
			lbl.computeSize(e);
			methodLabels.add(lbl);
			y += lbl.getSize().y;

			widest = Math.max(widest, lbl.getSize().x);

		}

		size.x = widest;
		size.y = y - getPosition().y;

	}

}
