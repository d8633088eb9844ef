package com.ixdezo.api.plugins.ui;

import com.ixdezo.api.plugins.IPlugin;

import org.eclipse.swt.widgets.Composite;

/**
 * A plugin that also supplies its own SWT composite, built under a parent given by the caller.
 */
public interface IUIPlugin extends IPlugin {
	
	/**
	 * Triggered when application loads
	 */
	void onPluginLoaded();
	
	/**
	 * Obtains this plugin's UI
	 * 
	 * @param parent parent composite
	 * @param style style to use
	 * 
	 * @return plugin's UI
	 */
	Composite getPluginUI(Composite parent, int style);
}
