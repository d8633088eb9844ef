/*
 * Represents one ribbon tab: a heading drawn in the tab bar plus the sections shown beneath it.
 * Sizing places the heading right after the previous tab's heading. Child sections are sized,
 * positioned and drawn only while the ribbon is expanded and this tab is the active one on the
 * shared canvas. Mouse events update hover and selection on that canvas, and activation changes
 * hide or show the native SWT controls registered with the tab.
 */
package com.ixdezo.gui.widgets.ribbon;

import java.util.ArrayList;

import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

public class Tab extends RibbonElement {
	private TabBar tabBar;
	private Section secFiller;
	private Rectangle headingBounds;
	
	public Tab(TabBar tabBar, String title) {
		super(tabBar);
		this.tabBar = tabBar;
		this.title = title;
		
		// Filler section parented to this tab, set to stretch horizontally.
		secFiller = new Section(this, null, null);
		secFiller.setFillHorizontal(true);
		
		nativeControls = new ArrayList<>();
	}
	
	public Tab(TabBar tabBar) {
		this(tabBar, null);
	}

	public TabBar getTabBar() {
		return tabBar;
	}
	
	
	public Rectangle getHeadingBounds() {
		return headingBounds;
	}

	
	@Override
	public BoundPoint computeSize(PaintEvent e) {
		// Heading size is the title's text extent plus 20 px width and 6 px height, so a 40x14
		// title gives a 60x20 heading.
		Point headingSize = e.gc.textExtent(title);
		headingSize.y += 6;
		headingSize.x += 20;
		
		int x = 0;
		
		// Headings are laid out left to right, directly after the previous tab's heading.
		for(RibbonElement item : tabBar.getItems()) {
			// The cast assumes every item of the tab bar is a Tab.
			Tab prev = (Tab)item;
			if(prev == this)
				break;
			
			// Uses each earlier sized tab's headingBounds, set already in this pass because TabBar
			// sizes tabs in item order; tabs never sized have none and take no space.
			if(prev.headingBounds == null)
				continue;
			// x ends as the right edge of the last sized tab before this one; a previous heading
			// at x=60 with width 45 puts this heading at x=105.
			x = (prev.headingBounds.x + prev.headingBounds.width);
		}
		
		// The heading's top edge is taken from the tab bar's current bounding box.
		headingBounds = new Rectangle(x, tabBar.boundingBox().y, headingSize.x, headingSize.y);

		// Sections are sized only for the active tab of an expanded ribbon, so inactive tabs
		// contribute just a heading.
		if(!RibbonCanvas.Instance.isCollapsed() && RibbonCanvas.Instance.getActiveTab() == this) {
			for(RibbonElement section : getItems()) {
				section.computeSize(e);
			}
		}
	
		return super.computeSize(e);
	}
	

	@Override
	public void computePosition(PaintEvent e) {
		if(!RibbonCanvas.Instance.isCollapsed() && RibbonCanvas.Instance.getActiveTab() == this) {
			for(RibbonElement section : getItems()) {
				section.computePosition(e);
			}

			return;
		}
	}	
	
	@Override
	public void draw(PaintEvent evt) {
		// GC colours are saved so they can be restored before the child sections draw.
		Color oldFg = evt.gc.getForeground();
		Color oldBg = evt.gc.getBackground();

		// The active heading is filled with the section background and its text uses the ribbon
		// background colour, inverting the inactive look. A hovered inactive heading is shaded by
		// 18.
		if(RibbonCanvas.Instance.getActiveTab() == this) {
			evt.gc.setBackground(RibbonCanvas.bgSection);
			evt.gc.fillRectangle(headingBounds);
			evt.gc.setForeground(RibbonCanvas.bgRibbon);
		}
		else {
			if(RibbonCanvas.Instance.getCurrentlyHovering() == this) {
				evt.gc.setBackground(ColorUtil.shade(RibbonCanvas.bgRibbon, 18));
			}
			else
				evt.gc.setBackground(RibbonCanvas.bgRibbon);

			evt.gc.fillRectangle(headingBounds);
			evt.gc.setForeground(RibbonCanvas.fgRibbonTabText);
		}

		
		Point ext = evt.gc.textExtent(title);
		
		// Centres the text: a heading at x=100 with width 60 and a 40-wide text gives x = 100 + 30
		// - 20 = 110.
		int x = headingBounds.x + headingBounds.width / 2 - ext.x / 2;
		int y = headingBounds.y + headingBounds.height / 2 - ext.y / 2;
		
		evt.gc.drawText(title, x, y);
		
		evt.gc.setForeground(oldFg);
		evt.gc.setBackground(oldBg);


		// Sections draw after the heading, under the same expanded-and-active condition used for
		// sizing.
		if(!RibbonCanvas.Instance.isCollapsed() && RibbonCanvas.Instance.getActiveTab() == this) {
			for(RibbonElement section : getItems()) {
				section.draw(evt);
			}
			
			return;
		}
	}


	@Override
	public void onMouseMove(RibbonMouseEvent evt) {
		// Any move over the tab marks it as the hovered element, which draw uses for the shaded
		// heading.
		RibbonCanvas.Instance.setHovering(this);
	}
	
	@Override
	public void onMouseDown(RibbonMouseEvent evt) {
		// Clicking a tab expands the ribbon and selects this tab.
		RibbonCanvas.Instance.setCollapsed(false);		
		RibbonCanvas.Instance.handleTabSelection(this);
	}
	
	/**
	 * Native SWT controls tied to this tab, hidden and shown as the tab is deactivated and
	 * activated.
	 */
	private ArrayList<ControlWrapper> nativeControls;

	public void addNativeControl(ControlWrapper control) {
		nativeControls.add(control);
	}
	
	/**
	 * Hides every registered control, whichever tab becomes active.
	 */
	public void onDeactivate(Tab newActiveTab) {
		for(ControlWrapper control : nativeControls) {
			control.getControl().setVisible(false);
		}
	}
	
	/**
	 * Shows only controls whose wrapper reports itself visible, so wrappers marked hidden stay
	 * hidden after reactivation.
	 */
	public void onActivate(Tab oldActiveTab) {
		for(ControlWrapper control : nativeControls) {
			if(!control.isVisible())
				continue;
			
			control.getControl().setVisible(true);
		}
	}
}
