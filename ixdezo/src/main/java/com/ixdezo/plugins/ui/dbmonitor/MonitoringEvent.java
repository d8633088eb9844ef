package com.ixdezo.plugins.ui.dbmonitor;

import java.util.List;

/**
 * One row change seen by the monitor: when it was received, the table, the kind of statement
 * (UPDATE, INSERT, DELETE), the statement text and the changed rows.
 */
public class MonitoringEvent {

    private long timestamp;
    private long executionTime;
    private String tableName;
    private String queryType;
    private String query;
    private List<MonitoringEventRow> rows;

    public MonitoringEvent(long timestamp, long executionTime, String tableName, String queryType, String query,
            List<MonitoringEventRow> rows) {
        this.timestamp = timestamp;
        this.executionTime = executionTime;
        this.tableName = tableName;
        this.queryType = queryType;
        this.query = query;
        this.rows = rows;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getTableName() {
        return tableName;
    }

    public String getQueryType() {
        return queryType;
    }

    public String getQuery() {
        return query;
    }

    public List<MonitoringEventRow> getRows() {
        return rows;
    }

}
