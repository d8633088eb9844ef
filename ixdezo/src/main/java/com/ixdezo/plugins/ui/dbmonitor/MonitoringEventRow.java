/*
 * Holds the before and after column values of one changed row as two lists indexed by column
 * position, which ActivityMonitorComposite compares value by value.
 */
package com.ixdezo.plugins.ui.dbmonitor;

import java.util.ArrayList;
import java.util.List;

public class MonitoringEventRow {

    private List<String> original;
    private List<String> updated;

    public MonitoringEventRow() {
        original = new ArrayList<>();
        updated = new ArrayList<>();
    }

    /**
     * Keeps the given lists as they are, without copying them.
     */
    public MonitoringEventRow(List<String> original, List<String> updated) {
        super();
        this.original = original;
        this.updated = updated;
    }

    public List<String> getOriginalColumnValues() {
        return original;
    }

    public List<String> getUpdatedColumnValues() {
        return updated;
    }

}
