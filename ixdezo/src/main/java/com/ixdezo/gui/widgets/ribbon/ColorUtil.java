package com.ixdezo.gui.widgets.ribbon;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;

public class ColorUtil {

	
	/**
	 * Tells whether the color's weighted luminance is above the midpoint.
	 */
	public static boolean isLight(Color color) {
		// The threshold is the middle of the 0-255 luminance range.
		if (ColorUtil.luminance(color)>127) {
			return true;
		}
		return false;
	}
	
	public static float luminance(Color color) {
		return (0.299f * color.getRed()) + (0.587f * color.getGreen()) + (0.114f * color.getBlue());
	}

	/**
	 * Lightens or darkens a color by a percentage, capping each channel at 255.
	 */
	public static Color shade(Color color, int percentage) {
		// 200 at -17 gives 200*83/100 = 166, and at +17 gives 234. 240 at +17 gives 280, which is
		// capped to 255.
		int r = color.getRed()* (100 + percentage) / 100;
		r = Math.min(r, 255);
		int g = color.getGreen() * (100 + percentage) / 100;
		g = Math.min(g, 255);
		int b = color.getBlue() * (100 + percentage) / 100;
		b = Math.min(b, 255);
		return RibbonResource.getColor(r, g, b);
	}
	


	/**
	 * Integer.decode accepts decimal, 0x or # forms. The low 24 bits are used as RGB: 0x336699
	 * gives 51, 102, 153.
	 */
	public static Color parseColor(String hex) throws NumberFormatException {
		Integer intval = Integer.decode(hex);
		int i = intval;
		return new Color(Display.getCurrent(), (i >> 16) & 0xFF, (i >> 8) & 0xFF, i & 0xFF);
	}
}
