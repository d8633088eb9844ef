/*
 * Callback notified with the name of a context that was removed.
 */
package com.ixdezo.gui.widgets.ribbon.commands;

@FunctionalInterface
public interface ContextRemovedListener {
	public void contextRemoved(String context);
}
