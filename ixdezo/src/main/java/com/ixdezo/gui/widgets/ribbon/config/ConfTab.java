/*
 * Describes a tab, built inside the tab bar held by the parent definition and given the shared
 * element fields.
 */
package com.ixdezo.gui.widgets.ribbon.config;

import com.ixdezo.gui.widgets.ribbon.RibbonElement;
import com.ixdezo.gui.widgets.ribbon.Tab;
import com.ixdezo.gui.widgets.ribbon.TabBar;
import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("tab")
public class ConfTab extends ConfElement {

	@Override
	public RibbonElement createElement(ConfElement parent) {
		// The parent's element must be a TabBar, or the cast throws ClassCastException.
		Tab tab = new Tab((TabBar) parent.getElement());
		super.setFields(tab);
		return tab;
	}	
	

}
