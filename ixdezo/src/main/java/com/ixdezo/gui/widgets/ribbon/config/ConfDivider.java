/*
 * Describes a divider, built as a Divider inside the parent's runtime element without applying any
 * of the shared element fields.
 */
package com.ixdezo.gui.widgets.ribbon.config;

import com.ixdezo.gui.widgets.ribbon.Divider;
import com.ixdezo.gui.widgets.ribbon.RibbonElement;
import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias(value="divider")
public class ConfDivider extends ConfElement {

	@Override
	public RibbonElement createElement(ConfElement parent) {
		return new Divider(parent.getElement());
	}

}
