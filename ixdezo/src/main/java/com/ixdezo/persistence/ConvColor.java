/*
 * XStream converter that writes an SWT Color as "r;g;b" text and reads such text back into a new
 * Color created on the current display.
 */
package com.ixdezo.persistence;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;

/**
 * Stores an SWT colour as its red, green and blue values, e.g. "255;255;224".
 */
public class ConvColor implements Converter {

	@Override public boolean canConvert(Class clz) {
		// Uses equals on the class, so only Color itself is handled, not subclasses.
		return clz.equals(Color.class);
	}

	@Override public void marshal(Object obj, HierarchicalStreamWriter writer, MarshallingContext ctx) {
		Color color = (Color) obj;
		writer.setValue(color.getRed() + ";" + color.getGreen() + ";" + color.getBlue());
	}

	@Override public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext ctx) {
		// "255;255;224" splits into three parts, which parseInt turns into 255, 255 and 224 for
		// red, green and blue.
		String[] rgb = reader.getValue().split(";");
		return new Color(Display.getCurrent(), Integer.parseInt(rgb[0]), Integer.parseInt(rgb[1]), Integer.parseInt(rgb[2]));
	}

}
