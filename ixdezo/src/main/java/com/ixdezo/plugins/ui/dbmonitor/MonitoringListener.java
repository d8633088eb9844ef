/*
 * Callback that receives one MonitoringEvent per call to onEvent.
 */
package com.ixdezo.plugins.ui.dbmonitor;

@FunctionalInterface
public interface MonitoringListener {
    public void onEvent(MonitoringEvent evt);
}
