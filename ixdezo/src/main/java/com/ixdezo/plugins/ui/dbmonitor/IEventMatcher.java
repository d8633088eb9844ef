/*
 * Decides whether a query text should be highlighted in the event list.
 */
package com.ixdezo.plugins.ui.dbmonitor;

@FunctionalInterface
public interface IEventMatcher {

    public boolean matches(String input);
}
