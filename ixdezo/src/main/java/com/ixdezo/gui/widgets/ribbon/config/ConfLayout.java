/*
 * Describes a layout that arranges its child definitions in a row or column, then builds those
 * children inside it.
 */
package com.ixdezo.gui.widgets.ribbon.config;

import com.ixdezo.gui.widgets.ribbon.RibbonElement;
import com.ixdezo.gui.widgets.ribbon.layout.HorizontalLayout;
import com.ixdezo.gui.widgets.ribbon.layout.Layout;
import com.ixdezo.gui.widgets.ribbon.layout.VerticalLayout;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

@XStreamAlias("layout")
public class ConfLayout extends ConfElement {

	private static final int DEFAULT_PADDING = 2;
	
	@XStreamAsAttribute
	private String type;
	@XStreamAsAttribute
	private Integer padding;
	
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public Integer getPadding() {
		// An absent padding attribute means a padding of 2.
		return (padding != null ? padding : (Integer) DEFAULT_PADDING);
	}
	public void setPadding(Integer padding) {
		this.padding = padding;
	}

	
	@Override
	public RibbonElement createElement(ConfElement parent) {
		Layout layout;
		// "horizontal", in any letter case, picks a horizontal layout; any other value, including
		// null, gives a vertical one.
		if ("horizontal".equalsIgnoreCase(type)) {
			layout = new HorizontalLayout(parent.getElement());
		} else {
			layout = new VerticalLayout(parent.getElement());
		}
		layout.setPadding(this.getPadding());
        // apply the common fields
        super.setFields(layout);
		// build the children
		for (ConfElement child: this.getItems()) {
			// Runs after setFields, which made this definition's getElement return the new layout,
			// so each child is created inside it; the child elements returned are not kept here.
			child.createElement(this);
		}
		return layout;
	}

	
	
	

}
