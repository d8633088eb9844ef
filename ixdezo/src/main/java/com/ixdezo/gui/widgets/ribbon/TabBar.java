/*
 * Holds the ribbon's tabs and drives their sizing, positioning and drawing, skipping tabs that are
 * not visible. Sizing records the tallest heading as the shared heading height. Drawing fills the
 * whole bar with the ribbon background before each tab paints its heading. The bar also keeps the
 * active tab, and changing it redraws the canvas.
 */
package com.ixdezo.gui.widgets.ribbon;

import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Rectangle;

public class TabBar extends RibbonElement {

	private Tab activeTab;
	
	private int tabHeadingHeight;
	
	
	public TabBar() {
		super(null);
	}
	
	@Override
	public BoundPoint computeSize(PaintEvent e) {
		int maxTabHeight = 0;
		
		// Tabs are sized in item order, which Tab.computeSize relies on to place each heading
		// after the earlier ones.
		for(RibbonElement item : getItems()) {
			Tab tab = (Tab)item;
			if(!tab.isVisible())
				continue;
			
			tab.computeSize(e);
			
			// Headings 20 and 24 high give a height of 24; with no visible tabs the value stays 0.
			maxTabHeight = Math.max(maxTabHeight, tab.getHeadingBounds().height);
		}
		
		tabHeadingHeight = maxTabHeight;

		return super.computeSize(e);
	}
	
	@Override
	public void computePosition(PaintEvent e) {
		for(RibbonElement item : getItems()) {
			Tab tab = (Tab)item;
			if(tab.isVisible())
				tab.computePosition(e);
		}
	}
	
	public int getTabHeadingHeight() {
		return tabHeadingHeight;
	}
	
	public void setTabHeadingHeight(int tabHeadingHeight) {
		this.tabHeadingHeight = tabHeadingHeight;
	}
	
	@Override
	public void draw(PaintEvent e) {		
		Color bgOrg = e.gc.getBackground();

		e.gc.setBackground(RibbonCanvas.bgRibbon);
		e.gc.fillRectangle(boundingBox());

		e.gc.setBackground(bgOrg);
		
		for(RibbonElement item : getItems()) {
			Tab tab = (Tab)item;
			if(!tab.isVisible())
				continue;
			
			tab.draw(e);
		}
	}
	
	public Tab getActiveTab() {
		return activeTab;
	}

	public void setActiveTab(Tab activeTab) {
		this.activeTab = activeTab;

		// Redraws through the shared canvas singleton, so that canvas must exist before this is
		// called.
		RibbonCanvas.Instance.redraw();
	}
	
	@Override
	public Rectangle boundingBox() {
		return super.boundingBox();
	}
	
	@Override
	public void onMouseMove(RibbonMouseEvent evt) {
		super.onMouseMove(evt);
	}
	
	@Override
	public void onMouseDown(RibbonMouseEvent evt) {
		super.onMouseDown(evt);
	}
	
	@Override
	public void onMouseUp(RibbonMouseEvent evt) {
		super.onMouseUp(evt);
	}
	
	@Override
	public void onMouseDblClick(RibbonMouseEvent evt) {
		super.onMouseDblClick(evt);
	}
}
