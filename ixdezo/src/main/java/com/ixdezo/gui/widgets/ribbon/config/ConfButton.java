/*
 * Describes a ribbon button and turns it into a runtime Button. The shared element fields come
 * from the base class, and the button type, text location, drag flag, image and drop-down menu are
 * applied on top. Image and menu values are names that are resolved through UI.Instance when the
 * button is created, so those entries must already be registered there. The type and location
 * strings are read by enum name.
 */
package com.ixdezo.gui.widgets.ribbon.config;

import com.ixdezo.gui.widgets.ribbon.Button;
import com.ixdezo.gui.widgets.ribbon.RibbonElement;
import com.ixdezo.gui.widgets.ribbon.UI;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

@XStreamAlias("button")
public class ConfButton extends ConfElement {

	public static final String TEXTLOCATION_RIGHT = "right";
	public static final String TEXTLOCATION_BOTTOM = "bottom";
	public static final String BUTTONTYPE_NORMAL = "normal";
	public static final String BUTTONTYPE_FLIP = "flip";
	public static final String BUTTONTYPE_DROPDOWN = "dropdown";
	public static final String BUTTONTYPE_DROPDOWN_SPLIT = "dropdownsplit";

	@XStreamAsAttribute
	private String buttontype;
	@XStreamAsAttribute
	private String textlocation;
	@XStreamAsAttribute
	private String image;
	@XStreamAsAttribute
	private String menuid;

	public String getButtontype() {
		return buttontype;
	}

	public void setButtontype(String buttontype) {
		this.buttontype = buttontype;
	}

	public String getTextlocation() {
		return textlocation;
	}

	public void setTextlocation(String textlocation) {
		this.textlocation = textlocation;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	/**
	 * Buttons default to a margin of 3 instead of the base default of 0.
	 */
	@Override
	public Integer getMargin() {
		return (margin != null ? margin : (Integer) 3);
	}
	
	public String getMenuid() {
		return menuid;
	}

	public void setMenuid(String menuid) {
		this.menuid = menuid;
	}

	@Override
	public RibbonElement createElement(ConfElement parent) {
		// The parent's runtime element must already exist, since it becomes the button's
		// container.
		Button button = new Button(parent.getElement());
		super.setFields(button);
		// valueOf needs the exact name of an enum constant; a string that names no constant throws
		// IllegalArgumentException.
		if (getButtontype() != null) button.setButtonType(Button.ButtonType.valueOf(getButtontype()));
		if (getTextlocation() != null) button.setTextLocation(Button.TextLocation.valueOf(getTextlocation()));
		// The drag flag is set here rather than in setFields. The image and menu lookups that
		// follow skip an empty image name and a null menu id.
		button.setDragable(getDragable());
		// get image references
		if (image != null && image.length() > 0) button.setImage(UI.Instance.getImage(image));
		// get menu references
		if (menuid != null) button.setDropDownMenu(UI.Instance.getMenu(menuid));
		return button;
	}
	
	
	
	

}
