/*
 * Callbacks ViewController sends when a view is activated or deactivated.
 */
package com.ixdezo.gui.view;

public interface IViewListener {
	void onViewActivated(IView view);

	void onViewDeactivated(IView view);
}
