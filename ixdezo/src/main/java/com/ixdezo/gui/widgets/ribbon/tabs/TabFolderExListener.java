/*
 * Callbacks for folder events. TabItemEx.dispose calls close before removing a tab, and a listener
 * can set doit false to keep it.
 */
package com.ixdezo.gui.widgets.ribbon.tabs;

import org.eclipse.swt.internal.SWTEventListener;

public interface TabFolderExListener extends SWTEventListener {

	void close(TabFolderExEvent event);
	void minimize(TabFolderExEvent event);
	void maximize(TabFolderExEvent event);
	void restore(TabFolderExEvent event);
	void showList(TabFolderExEvent e);
}
