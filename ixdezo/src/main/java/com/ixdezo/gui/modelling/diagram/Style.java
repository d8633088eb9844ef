/*
 * Holds the drawing attributes of diagram elements, and any attribute left null is inherited from
 * a parent style. Each getter returns the local value if it is set and otherwise asks the parent,
 * which asks its own parent in turn, so the first non-null value up the chain wins, and the result
 * is null only when no style in the chain sets it. Setting an attribute back to null makes it
 * inherit again.
 */
package com.ixdezo.gui.modelling.diagram;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;

public class Style {
    
    /**
     * Style asked by every getter when the local field is null; null ends the lookup chain.
     */
    private Style parent;
    
    private Color backgroundColor;
    private Color selectedBackgroundColor;
    
    private Color lineColor;
    /**
     * Uses Integer rather than int so that null can mean "inherit from parent", the same as for
     * the Color and Font fields.
     */
    private Integer lineWidth;
    private Integer lineStyle;
    
    private Color textColor;
    private Font font;
    
    public Style() {
        
    }
    
    /**
     * Copies the local field values and the same parent reference, not the resolved values, so the
     * copy keeps inheriting from the original's parent; the Color and Font objects are shared with
     * the source rather than duplicated.
     */
    public Style(Style style) {
    	parent = style.parent;
        backgroundColor = style.backgroundColor;
        selectedBackgroundColor = style.selectedBackgroundColor;
        lineColor = style.lineColor;
        lineWidth = style.lineWidth;
        lineStyle = style.lineStyle;
        textColor = style.textColor;
        font = style.font;
    }

    public Style getParent() {
        return parent;
    }

    public void setParent(Style parent) {
        this.parent = parent;
    }

    /**
     * For example, a child with no background under a parent whose background is set returns the
     * parent's color; if neither sets it and the parent has no parent, the result is null.
     */
    public Color getBackgroundColor() {
        Color res = backgroundColor;
        if (res == null && parent != null) {
            res = parent.getBackgroundColor();
        }
        return res;
    }

    public void setBackgroundColor(Color backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public Color getSelectedBackgroundColor() {
        Color res = selectedBackgroundColor;
        if (res == null && parent != null) {
            res = parent.getSelectedBackgroundColor();
        }
        return res;
    }

    public void setSelectedBackgroundColor(Color selectedBackgroundColor) {
        this.selectedBackgroundColor = selectedBackgroundColor;
    }

    public Color getLineColor() {
        Color res = lineColor;
        if (res == null && parent != null) {
            res = parent.getLineColor();
        }
        return res;
    }

    public void setLineColor(Color lineColor) {
        this.lineColor = lineColor;
    }

    public Integer getLineWidth() {
        Integer res = lineWidth;
        if (res == null && parent != null) {
            res = parent.getLineWidth();
        }
        return res;
    }

    public void setLineWidth(Integer lineWidth) {
        this.lineWidth = lineWidth;
    }

    public Integer getLineStyle() {
        Integer res = lineStyle;
        if (res == null && parent != null) {
            res = parent.getLineStyle();
        }
        return res;
    }

    public void setLineStyle(Integer lineStyle) {
        this.lineStyle = lineStyle;
    }

    public Color getTextColor() {
        Color res = textColor;
        if (res == null && parent != null) {
            res = parent.getTextColor();
        }
        return res;
    }

    public void setTextColor(Color textColor) {
        this.textColor = textColor;
    }

    public Font getFont() {
        Font res = font;
        if (res == null && parent != null) {
            res = parent.getFont();
        }
        return res;
    }

    public void setFont(Font font) {
        this.font = font;
    }
    
}
