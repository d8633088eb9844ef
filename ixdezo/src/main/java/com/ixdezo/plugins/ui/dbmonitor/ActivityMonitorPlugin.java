/*
 * Exposes the activity monitor as a UI plugin at version 1.0, creating a new
 * ActivityMonitorComposite each time its UI is requested; loading needs no setup.
 */
package com.ixdezo.plugins.ui.dbmonitor;

import com.ixdezo.api.plugins.ui.IUIPlugin;

import org.eclipse.swt.widgets.Composite;

public class ActivityMonitorPlugin implements IUIPlugin {

    private static final int MAJOR_VERSION = 1;

    @Override
    public int getPluginVersionMajor() {
        return MAJOR_VERSION;
    }

    @Override
    public int getPluginVersionMinor() {
        return 0;
    }

    @Override
    public Composite getPluginUI(Composite parent, int style) {
        return new ActivityMonitorComposite(parent, style);
    }

    @Override
    public void onPluginLoaded() {
    }

}
