/*
 * Text-only ribbon button created disabled; Button.draw still paints it in the normal text color.
 */
package com.ixdezo.gui.widgets.ribbon;

public class Label extends Button {

	public Label(RibbonElement parent, String text) {
		super(parent, null, text);
		setEnabled(false);
	}
}
