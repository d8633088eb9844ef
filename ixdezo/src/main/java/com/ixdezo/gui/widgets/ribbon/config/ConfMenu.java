/*
 * Describes a menu as an element definition; creating it yields no runtime element.
 */
package com.ixdezo.gui.widgets.ribbon.config;

import com.ixdezo.gui.widgets.ribbon.RibbonElement;
import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias(value="menu")
public class ConfMenu extends ConfElement {

	@Override
	public RibbonElement createElement(ConfElement parent) {
		return null;
	}

	

}
