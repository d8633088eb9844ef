package com.ixdezo.gui.widgets.ribbon.layout;

import com.ixdezo.gui.widgets.ribbon.RibbonElement;

/**
 * Base for layouts. Padding is the gap a subclass adds after each visible child; it defaults to 2.
 */
public class Layout extends RibbonElement {

	protected int padding = 2;	
	
	public Layout(RibbonElement parentElement) {
		super(parentElement);
	}

	/**
	 * Get the layout-specific padding value set for this layout
	 * 
	 * @return Padding value for this layout
	 */
	
	public int getPadding() {
		return padding;
	}

	/**
	 * Set the layout-specific padding value for this layout
	 * 
	 * @param padding Padding value
	 */
	
	public void setPadding(int padding) {
		this.padding = padding;
	}
}
