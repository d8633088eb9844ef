package com.ixdezo.gui.modelling.diagram.styling;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

/**
 * One theme colour; color is "#RRGGBB".
 */
@XStreamAlias("color")
public class ThemeColor {

	@XStreamAsAttribute
	private String id;

	@XStreamAsAttribute
	private String color;

	/**
	 * For XStream, whose reflection provider builds objects through a no-argument constructor.
	 */
	private ThemeColor() {
	}

	public ThemeColor(String id, String color) {
		this.id = id;
		this.color = color;
	}

	public String getColor() {
		return color;
	}
}
