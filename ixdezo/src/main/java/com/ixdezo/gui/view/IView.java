/*
 * Contract for a view: its menu, name, unsaved-changes flag, close and save.
 */
package com.ixdezo.gui.view;

import org.eclipse.swt.widgets.MenuItem;

public interface IView {
	MenuItem getViewMenu();

	String getViewName();

	boolean getViewDirty();

	void onClose();

	void saveView();
}
