/*
 * XStream converter that stores an SWT Font as one text value of the form "name;height;style" and
 * builds a new Font from that text when reading. The two static helpers do the conversion, so
 * other code can use the same format.
 */
package com.ixdezo.persistence;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Display;

public class ConvFont implements Converter {

	@Override public boolean canConvert(Class clz) {
		return clz.equals(Font.class);
	}

	@Override public void marshal(Object obj, HierarchicalStreamWriter writer, MarshallingContext ctx) {
		Font font = (Font) obj;
		writer.setValue(fontToString(font));
	}

	public static String fontToString(Font font) {
		// Only the first FontData entry is stored, e.g. a 10 pt bold Arial becomes "Arial;10;1".
		FontData fd = font.getFontData()[0];
		return fd.getName() + ";" + fd.getHeight() + ";" + fd.getStyle();
	}

	public static Font stringToFont(String s) {
		String[] strFont = s.split(";");
		String name = strFont[0];
		// A value with fewer than three fields throws ArrayIndexOutOfBoundsException, and a
		// non-numeric height or style throws NumberFormatException.
		int height = Integer.parseInt(strFont[1]);
		int style = Integer.parseInt(strFont[2]);
		return new Font(Display.getCurrent(), name, height, style);
	}

	@Override public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext ctx) {
		return stringToFont(reader.getValue());
	}

}
