/*
 * Draws one named group of controls inside a ribbon tab and sets its place from its neighbours.
 * The section's x is the sum of the widths of the tab items before it. Its vertical extent is the
 * tab bar's area below the tab headings. Its width comes either from its widest child or, in fill
 * mode, from the space left in the canvas.
 */
package com.ixdezo.gui.widgets.ribbon;

import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

public class Section extends RibbonElement
{
	private static final int MIN_SECTION_WIDTH = 120;
	private Tab tab;
	private Image image;
	/**
	 * The collapse button, which exists only after setFillHorizontal(true).
	 */
	private SelectionListener sectionIconSelected;
	private boolean fillHorizontal;
	private Button btnCollapse;
	
	/**
	 * Registers itself in the tab on construction. Inserting before the last entry keeps whatever
	 * item is last in the tab at the end.
	 */
	public Section(Tab tab)
	{
		super (tab);
		this.tab = tab;
		if (tab.getItems().size()==0) tab.getItems().add(this);
		else tab.getItems().add(tab.getItems().size()-1, this);
	}
	
	public Section(Tab tab, String footer, Image image)
	{
		this(tab);
		this.title = footer;
		this.image = image;
	}

	public Tab getTab() {
		return tab;
	}

	
	public Image getImage() {
		return image;
	}
	public void setImage(Image image) {
		this.image = image;
	}
	public SelectionListener getSectionIconSelected() {
		return sectionIconSelected;
	}
	public void setSectionIconSelected(SelectionListener sectionIconSelected) {
		this.sectionIconSelected = sectionIconSelected;
	}

	
	/**
	 * Computed on each call, not cached. Besides returning the box, it sets the inherited pt to
	 * the section's top-left corner. Example with margin 4: a single preceding item 200 wide gives
	 * x = 204; children 90 and 60 wide give 90, raised to the 120 minimum, then padded by 16 to
	 * 136.
	 */
	@Override
	public Rectangle boundingBox() {
		int x = margin;
		for (RibbonElement preceding : tab.getItems()) {
			if (preceding==this) break;
			x += preceding.boundingBox().width;
		}
		Rectangle box = new Rectangle(0,0,0,0);
		if (!fillHorizontal) {
			for (RibbonElement item : items) {
				Rectangle itemBox = item.boundingBox();
				box.width = Math.max(box.width, itemBox.width);
			}
		}
		else {
			// Fill mode takes the canvas width remaining to the right of x, minus the same padding
			// that is added back below.
			box.width = RibbonCanvas.Instance.getBounds().width - x - (margin*2 + 8);
		}
		box.x = x;
		box.y = tab.getTabBar().boundingBox().y + tab.getTabBar().getTabHeadingHeight();
		box.height = tab.getTabBar().boundingBox().height - tab.getTabBar().getTabHeadingHeight();
		
		box.width = Math.max(box.width, MIN_SECTION_WIDTH);		// minimum section width

		box.width += (margin*2 + 8);
		pt = new BoundPoint(box.x, box.y);
		return box;
	}

	@Override
	public BoundPoint computeSize(PaintEvent e) {
		for (RibbonElement item : items) {
			item.computeSize(e);
		}
		return super.computeSize(e);
	}
	
	/**
	 * Every child starts at the section's top-left and then positions itself, and any nested
	 * children, from there.
	 */
	@Override
	public void computePosition(PaintEvent e) {
		Rectangle box = boundingBox();
		
		for (RibbonElement item : items) {
			item.setLocation(new BoundPoint(box.x, box.y));
			item.computePosition(e);
		}
	}

	/**
	 * Saves and restores the GC colours so sibling elements drawn afterwards are not affected. It
	 * fills the box, draws a right divider and a 2-pixel bottom line, draws the children, and then
	 * centres the footer title 3 pixels above the bottom.
	 */
	@Override
	public final void draw(PaintEvent e) {
		Color bgOrg = e.gc.getBackground();
		Color fgOrg = e.gc.getForeground();
		Rectangle box = this.boundingBox();
		
		e.gc.setBackground(RibbonCanvas.bgSection);
		e.gc.fillRectangle(box);
		e.gc.setForeground(RibbonCanvas.fgDivLine);
		e.gc.drawLine(box.x+box.width-1, box.y+2, box.x+box.width-1, box.y+box.height-4);
		e.gc.setLineWidth(2);
		e.gc.drawLine(box.x, box.y+box.height, box.x+box.width, box.y+box.height);
		e.gc.setLineWidth(1);
		// The collapse button is placed 10 pixels from the right and 2 from the bottom each time
		// the section is drawn, because the width in fill mode follows the canvas width.
		if (fillHorizontal) {
			Rectangle btnBox = btnCollapse.boundingBox();
			btnCollapse.setLocation(new BoundPoint(box.x+box.width-btnBox.width-10, box.y+box.height-btnBox.height-2));
		}
		for (RibbonElement element : items) {
			element.draw(e);
		}

		if (title!=null) {
			Point ext = e.gc.textExtent(title);
			e.gc.setForeground(RibbonCanvas.fgSectionFooter);
			e.gc.drawText(title, box.x+box.width/2-ext.x/2, box.y+box.height-ext.y-3, true);
		}
		e.gc.setBackground(bgOrg);
		e.gc.setForeground(fgOrg);
	}
	
	/**
	 * Turning fill mode on adds a flip button that triggers cmd_show_hide_ribbon, toggling the
	 * ribbon's collapsed state through the binding set up in RibbonShell.
	 */
	public void setFillHorizontal(boolean fillHoriz) {
		this.fillHorizontal = fillHoriz;
		if (fillHoriz) {
			btnCollapse = new Button();
			btnCollapse.setMargin(0);
			btnCollapse.setButtonType(Button.ButtonType.flip);
			btnCollapse.setCommand("cmd_show_hide_ribbon");
			btnCollapse.setTitle("");
			this.items .add(btnCollapse);
		}
	}
}
