package com.ixdezo.gui.widgets.ribbon;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.wb.swt.SWTResourceManager;

/**
 * Static cache of the colours, fonts and images used by the ribbon. Every resource is created once
 * on the current display and kept for the lifetime of the application (held by SWTResourceManager).
 */
public class RibbonResource {

	public static Color getColor(int r, int g, int b) {
		return SWTResourceManager.getColor(r, g, b);
	}

	public static Color getColor(RGB rgb) {
		return SWTResourceManager.getColor(rgb);
	}

	public static Font getFont(String name, int size, int style) {
		return SWTResourceManager.getFont(name, size, style);
	}

	/**
	 * The same font with the bold style added.
	 */
	public static Font getBoldFont(Font baseFont) {
		return SWTResourceManager.getBoldFont(baseFont);
	}

	/**
	 * Loads the image at path relative to clazz (a leading "/" means a class-path root path).
	 * Returns null when there is no such resource.
	 */
	public static Image getImage(Class<?> clazz, String path) {
		return SWTResourceManager.getImage(clazz, path);
	}
}
