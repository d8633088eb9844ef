/*
 * IView implemented on a Composite with neutral defaults: no menu or name, never dirty, and close
 * and save do nothing, for subclasses to override.
 */
package com.ixdezo.gui.view;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.MenuItem;

public class ViewComposite extends Composite implements IView {

	public ViewComposite(Composite parent, int style) {
		super(parent, style);
	}

	@Override
	public MenuItem getViewMenu() {
		return null;
	}

	@Override
	public String getViewName() {
		return null;
	}

	@Override
	public boolean getViewDirty() {
		return false;
	}

	@Override
	public void onClose() {
	}

	@Override
	public void saveView() {
	}

}
