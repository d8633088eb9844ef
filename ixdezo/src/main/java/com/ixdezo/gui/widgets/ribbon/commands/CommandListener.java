/*
 * Callback contract that receives the SWT selection event used to fire a command.
 */
package com.ixdezo.gui.widgets.ribbon.commands;

import org.eclipse.swt.events.SelectionEvent;

@FunctionalInterface
public interface CommandListener {
	void onEvent(SelectionEvent evt);
}
