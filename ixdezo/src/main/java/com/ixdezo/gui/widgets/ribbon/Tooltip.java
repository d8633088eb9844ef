package com.ixdezo.gui.widgets.ribbon;

/**
 * Tooltip of a ribbon element: a heading and an optional body text (null when there is none).
 */
public class Tooltip {

	private String heading;
	private String text;

	public Tooltip(String heading, String text) {
		this.heading = heading;
		this.text = text;
	}

	public String getHeading() {
		return heading;
	}

	public String getText() {
		return text;
	}
}
