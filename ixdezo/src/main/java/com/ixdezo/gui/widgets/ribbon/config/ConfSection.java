/*
 * Describes a section, built inside the tab created for its parent definition and given the shared
 * element fields.
 */
package com.ixdezo.gui.widgets.ribbon.config;

import com.ixdezo.gui.widgets.ribbon.RibbonElement;
import com.ixdezo.gui.widgets.ribbon.Section;
import com.ixdezo.gui.widgets.ribbon.Tab;
import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("section")
public class ConfSection extends ConfElement {

	@Override
	public RibbonElement createElement(ConfElement parent) {
		// The parent's runtime element must be a Tab; anything else makes the cast throw
		// ClassCastException.
		Section section = new Section((Tab) parent.getElement());
		super.setFields(section);
		return section;
	}	
	

}
