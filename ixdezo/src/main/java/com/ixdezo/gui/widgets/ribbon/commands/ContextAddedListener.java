/*
 * Callback notified with the name of a context that was added.
 */
package com.ixdezo.gui.widgets.ribbon.commands;

@FunctionalInterface
public interface ContextAddedListener {
	public void contextAdded(String context);
}
