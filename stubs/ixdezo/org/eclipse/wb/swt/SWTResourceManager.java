/*
 * Stand-in for the SWT resource helper class that GUI designers generate into projects
 * (org.eclipse.wb.swt.SWTResourceManager). No Maven artifact provides it, so this small
 * replacement was written for this project from its callers. It offers only the static members
 * the code calls: colours, fonts (also bold variants), images loaded from the class path and
 * cursors. Every resource is created once on the default display and then reused from a cache;
 * callers must not dispose what they get.
 */
package org.eclipse.wb.swt;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

public class SWTResourceManager {

	private static final Map<RGB, Color> colors = new HashMap<>();
	private static final Map<String, Font> fonts = new HashMap<>();
	private static final Map<Font, Font> boldFonts = new HashMap<>();
	private static final Map<String, Image> images = new HashMap<>();
	private static final Map<Integer, Cursor> cursors = new HashMap<>();

	private SWTResourceManager() {
	}

	/**
	 * A system colour (SWT.COLOR_*), owned by the display.
	 */
	public static Color getColor(int systemColorId) {
		return Display.getDefault().getSystemColor(systemColorId);
	}

	public static Color getColor(int r, int g, int b) {
		return getColor(new RGB(r, g, b));
	}

	public static synchronized Color getColor(RGB rgb) {
		Color color = colors.get(rgb);
		if (color == null) {
			color = new Color(Display.getDefault(), rgb);
			colors.put(rgb, color);
		}
		return color;
	}

	public static Font getFont(String name, int height, int style) {
		return getFont(name, height, style, false, false);
	}

	/**
	 * Strikeout and underline cannot be set through the portable FontData API; fonts asked for
	 * with them are created without these effects (they are kept apart in the cache).
	 */
	public static synchronized Font getFont(String name, int height, int style, boolean strikeout, boolean underline) {
		String key = name + '|' + height + '|' + style + '|' + strikeout + '|' + underline;
		Font font = fonts.get(key);
		if (font == null) {
			font = new Font(Display.getDefault(), new FontData(name, height, style));
			fonts.put(key, font);
		}
		return font;
	}

	/**
	 * The given font with the bold style added.
	 */
	public static synchronized Font getBoldFont(Font baseFont) {
		Font font = boldFonts.get(baseFont);
		if (font == null) {
			FontData[] data = baseFont.getFontData();
			for (FontData fd : data) {
				fd.setStyle(fd.getStyle() | SWT.BOLD);
			}
			font = new Font(Display.getDefault(), data);
			boldFonts.put(baseFont, font);
		}
		return font;
	}

	/**
	 * An image read from the class path through clazz (a path starting with "/" is taken from the
	 * root, any other relative to the package of clazz). Null when there is no such resource.
	 */
	public static synchronized Image getImage(Class<?> clazz, String path) {
		String key = clazz.getName() + '|' + path;
		Image image = images.get(key);
		if (image == null) {
			try (InputStream in = clazz.getResourceAsStream(path)) {
				if (in == null) {
					return null;
				}
				image = new Image(Display.getDefault(), in);
			} catch (IOException ex) {
				return null;
			}
			images.put(key, image);
		}
		return image;
	}

	/**
	 * A cursor of the given SWT.CURSOR_* kind.
	 */
	public static synchronized Cursor getCursor(int id) {
		Cursor cursor = cursors.get(id);
		if (cursor == null) {
			cursor = new Cursor(Display.getDefault(), id);
			cursors.put(id, cursor);
		}
		return cursor;
	}
}
