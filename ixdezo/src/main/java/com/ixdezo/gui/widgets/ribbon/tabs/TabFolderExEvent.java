package com.ixdezo.gui.widgets.ribbon.tabs;

import org.eclipse.swt.events.TypedEvent;
import org.eclipse.swt.widgets.Widget;

/**
 * Event passed to TabFolderExListener. item is the tab concerned; a close listener sets doit to
 * false to keep the tab open.
 */
public class TabFolderExEvent extends TypedEvent {

	private static final long serialVersionUID = 1L;

	public Widget item;

	public boolean doit = true;

	public TabFolderExEvent(Widget source) {
		super(source);
		this.widget = source;
	}
}
