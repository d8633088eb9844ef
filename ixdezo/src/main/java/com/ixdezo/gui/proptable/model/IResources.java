/*
 * Shared constants for table painting: light gray and white as RGB values, and an Arial font of
 * height 8.
 */
package com.ixdezo.gui.proptable.model;

import org.eclipse.swt.graphics.RGB;

public interface IResources {

	public static final RGB LIGHT_GRAY	= new RGB(235,235,235);
	public static final RGB WHITE = new RGB(255, 255, 255);
	
	public static final String FONT_NAME = "arial";
	public static final int FONT_HEIGHT = 8;
	
}
