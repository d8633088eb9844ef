/*
 * Describes the title bar, which holds a layout definition for its global buttons.
 */
package com.ixdezo.gui.widgets.ribbon.config;

import com.ixdezo.gui.widgets.ribbon.RibbonElement;
import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias(value="titlebar")
public class ConfTitleBar extends ConfElement {
	
	private ConfLayout globalbuttons;
	
	/**
	 * A new title bar starts with a horizontal global-button layout with a margin of 3.
	 */
	public ConfTitleBar() {
		globalbuttons = new ConfLayout();
		globalbuttons.setType("horizontal");
		globalbuttons.setMargin(3);
	}
	
	public ConfLayout getGlobalbuttons() {
		return globalbuttons;
	}

	public void setGlobalbuttons(ConfLayout globalbuttons) {
		this.globalbuttons = globalbuttons;
	}

	@Override
	public RibbonElement createElement(ConfElement parent) {
		return null;
	}

	

}
