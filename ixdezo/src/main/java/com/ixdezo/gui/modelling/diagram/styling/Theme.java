/*
 * Holds a theme's name and colours as XStream maps them: the name is an attribute of the theme
 * element, and each colour is a color child element directly under it.
 */
package com.ixdezo.gui.modelling.diagram.styling;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;
import java.util.List;

/**
 * A named set of colours, read from theme.xml:
 * &lt;theme name="office"&gt;&lt;color id="1" color="#FFFFFF"/&gt;...&lt;/theme&gt;.
 */
@XStreamAlias("theme")
public class Theme {

	@XStreamAsAttribute
	private String name;

	/**
	 * Implicit means the color elements sit directly under theme with no wrapping list element.
	 */
	@XStreamImplicit(itemFieldName = "color")
	private List<ThemeColor> colors = new ArrayList<ThemeColor>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<ThemeColor> getColors() {
		return colors;
	}
}
