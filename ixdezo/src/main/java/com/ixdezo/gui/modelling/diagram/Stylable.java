/*
 * Holds the optional Style of a diagram element. Each colour and line setter creates a Style on
 * first use and then sets just its one attribute, so getStyle stays null until something is set.
 * Drawing code then falls back to the global settings for every attribute the Style leaves null.
 */
package com.ixdezo.gui.modelling.diagram;

import com.ixdezo.domain.ModelObject;

import org.eclipse.swt.graphics.Color;

public class Stylable extends ModelObject {


	private Style style;
	
	public Stylable() {
		super();
	}


    /**
     * @return the style
     */
    public Style getStyle() {
        return style;
    }

    /**
     * @param style the style to set
     */
    public void setStyle(Style style) {
        this.style = style;
    }

    public void setFill(Color color) {
        if (style == null) {
            style = new Style();
        }
        style.setBackgroundColor(color);
    }
    
    public void setOutline(Color color) {
        if (style == null) {
            style = new Style();
        }
       style.setLineColor(color);
    }
    
    public void setTextColor(Color color) {
        if (style == null) {
            style = new Style();
        }
       style.setTextColor(color);
    }


    /**
     * Null is passed through and means the drawing code's default line style is used.
     */
    public void setLineStyle(Integer lineStyle) {
        if(style == null) {
            style = new Style();
        }
        style.setLineStyle(lineStyle);
    }


    /**
     * The weight is stored as the style's line width; null restores the default width of 1 used in
     * drawing.
     */
    public void setLineWeight(Integer lineWeight) {
        if(style == null) {
            style = new Style();
        }
        style.setLineWidth(lineWeight);
    }
}
