package com.ixdezo.gui.widgets.ribbon;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

/**
 * Static cache of the colours, fonts and images used by the ribbon. Every resource is created once
 * on the current display and kept for the lifetime of the application.
 */
public class RibbonResource {

	private static Map<RGB, Color> colors = new HashMap<RGB, Color>();
	private static Map<String, Font> fonts = new HashMap<String, Font>();
	private static Map<Font, Font> boldFonts = new HashMap<Font, Font>();
	private static Map<String, Image> images = new HashMap<String, Image>();

	public static Color getColor(int r, int g, int b) {
		return getColor(new RGB(r, g, b));
	}

	public static synchronized Color getColor(RGB rgb) {
		Color color = colors.get(rgb);
		if (color == null) {
			color = new Color(Display.getCurrent(), rgb);
			colors.put(rgb, color);
		}
		return color;
	}

	public static synchronized Font getFont(String name, int size, int style) {
		String key = name + '|' + size + '|' + style;
		Font font = fonts.get(key);
		if (font == null) {
			font = new Font(Display.getCurrent(), new FontData(name, size, style));
			fonts.put(key, font);
		}
		return font;
	}

	/**
	 * The same font with the bold style added.
	 */
	public static synchronized Font getBoldFont(Font baseFont) {
		Font font = boldFonts.get(baseFont);
		if (font == null) {
			FontData[] data = baseFont.getFontData();
			for (FontData fd : data) {
				fd.setStyle(fd.getStyle() | SWT.BOLD);
			}
			font = new Font(Display.getCurrent(), data);
			boldFonts.put(baseFont, font);
		}
		return font;
	}

	/**
	 * Loads the image at path relative to clazz (a leading "/" means a class-path root path).
	 * Returns null when there is no such resource.
	 */
	public static synchronized Image getImage(Class<?> clazz, String path) {
		String key = clazz.getName() + '|' + path;
		Image image = images.get(key);
		if (image == null) {
			try (InputStream is = clazz.getResourceAsStream(path)) {
				if (is == null) {
					return null;
				}
				image = new Image(Display.getCurrent(), is);
				images.put(key, image);
			} catch (Exception ex) {
				ex.printStackTrace();
				return null;
			}
		}
		return image;
	}
}
