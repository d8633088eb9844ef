package com.ixdezo.gui.widgets.ribbon.config;

import com.ixdezo.gui.widgets.ribbon.TabBar;
import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * Definition for a Ribbon TabBar.
 */
@XStreamAlias(value="tabbar")
public class ConfTabBar extends ConfElement {

	/**
	 * The parent argument is unused. Because setFields is not called, only the title is applied
	 * and the bar is not cached by key.
	 */
	@Override
	public TabBar createElement(ConfElement parent) {
		TabBar bar = new TabBar();
		bar.setDefinition(this);
		bar.setTitle(this.getTitle());
		// only the tab-bar itself is created, its items are not built here
		return bar;
	}

}
