/*
 * Argument-free callback asking the listener to recompute the current context.
 */
package com.ixdezo.gui.widgets.ribbon.commands;

@FunctionalInterface
public interface ContextUpdateNeededListener {
	public void updateContext();
}
