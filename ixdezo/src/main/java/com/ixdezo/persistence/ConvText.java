/*
 * XStream converter that stores only the string content of an SWT Text widget. Reading creates a
 * new Text holding that string under a parent composite that this converter creates on first use.
 */
package com.ixdezo.persistence;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class ConvText implements Converter {
	/**
	 * Created lazily and reused by later unmarshal calls on this converter instance until it is
	 * disposed.
	 */
	Composite comp = null;

	@Override public boolean canConvert(Class clz) {
		return clz.equals(Text.class);
	}

	@Override public void marshal(Object obj, HierarchicalStreamWriter writer, MarshallingContext ctx) {
		Text text = (Text) obj;
		String val = text.getText();
		writer.setValue(val);
	}

	@Override public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext ctx) {
		if (comp == null || comp.isDisposed()) {
			// With no active shell, e.g. while the window has no focus, a hidden shell holds the text.
			Shell shell = Display.getDefault().getActiveShell();
			comp = new Composite(shell != null ? shell : new Shell(Display.getDefault()), SWT.NONE);
		}
		// Each read creates a new Text that stays a child of comp; earlier ones are not removed.
		Text text = new Text(comp, SWT.NONE);
		text.setText(reader.getValue());
		return text;
	}

}
