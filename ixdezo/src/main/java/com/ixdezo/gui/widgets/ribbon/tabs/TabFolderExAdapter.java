/*
 * Gives every TabFolderExListener callback an empty body, so a subclass overrides only the events
 * it needs.
 */
package com.ixdezo.gui.widgets.ribbon.tabs;

public class TabFolderExAdapter implements TabFolderExListener {

	@Override
	public void close( TabFolderExEvent event ) {
	}

	@Override
	public void minimize( TabFolderExEvent event ) {
	}

	@Override
	public void maximize( TabFolderExEvent event ) {
	}

	@Override
	public void restore( TabFolderExEvent event ) {
	}

	@Override
	public void showList( TabFolderExEvent e ) {
	}

}
