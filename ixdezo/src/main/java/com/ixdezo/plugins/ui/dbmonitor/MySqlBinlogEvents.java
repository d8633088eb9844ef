/*
 * Streams MySQL or MariaDB binlog row changes for one configured database and turns them into
 * monitoring events for the GUI. The start method first checks that binary logging is enabled,
 * then opens a binlog client whose listener gets events in order. A statement event stores its SQL
 * in lastQuery, and a table-map event records which table an id refers to. The row events that
 * follow are matched to that table, filtered to the configured database, converted to string rows
 * and posted to the application event bus. The stop method disconnects the client.
 */
package com.ixdezo.plugins.ui.dbmonitor;

import com.github.shyiko.mysql.binlog.BinaryLogClient;
import com.github.shyiko.mysql.binlog.event.AnnotateRowsEventData;
import com.github.shyiko.mysql.binlog.event.DeleteRowsEventData;
import com.github.shyiko.mysql.binlog.event.Event;
import com.github.shyiko.mysql.binlog.event.EventData;
import com.github.shyiko.mysql.binlog.event.QueryEventData;
import com.github.shyiko.mysql.binlog.event.RowsQueryEventData;
import com.github.shyiko.mysql.binlog.event.TableMapEventData;
import com.github.shyiko.mysql.binlog.event.UpdateRowsEventData;
import com.github.shyiko.mysql.binlog.event.WriteRowsEventData;
import com.ixdezo.analyzers.db.ConnectionProvider;
import com.ixdezo.analyzers.db.PoolManager;
import com.ixdezo.domain.config.DatabaseConnectionDefinition;
import com.ixdezo.gui.Application;
import com.ixdezo.gui.util.MessageDialog;
import com.ixdezo.gui.util.UIExceptionHandler;

import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.stream.Collectors;

public class MySqlBinlogEvents {

	/**
	 * Holds what a table-map event says about a binlog table id, so that later row events, which
	 * carry only the id, can be given a table and database name.
	 */
	class TableRef {
		public TableRef(long id, String table, String database) {
			this.id = id;
			this.table = table;
			this.database = database;
		}
		long id;
		String table;
		String database;
	}

	private static final int CONNECT_TIMEOUT = 2000;
	/**
	 * Volatile because stop may run on a different thread from start; null means not connected.
	 */
	private volatile BinaryLogClient client = null;
	private DatabaseConnectionDefinition config;
	/**
	 * Set by the listener from the last statement event and attached to each row event after it;
	 * it is not cleared, so it keeps its value until the next statement event.
	 */
	private String lastQuery = null;
	
	public MySqlBinlogEvents(DatabaseConnectionDefinition config) {
		this.config = config;
	}
	
	public MySqlBinlogEvents() {
	}
	
	/**
	 * Uses the no-argument constructor, so start takes the branch with no configuration.
	 */
	public static void main(String args[]) throws Throwable {
		new MySqlBinlogEvents().start();
	}

	/**
	 * Turns a column value into display text: null becomes "null", byte arrays are decoded as
	 * UTF-8, so {0x61, 0x62} gives "ab", and all other values use toString.
	 */
	private String formatValue(Object value) {
		String res = value == null ? "null" : value.toString();
		if (value instanceof byte[])
			res = new String((byte[])value, Charset.forName("UTF-8"));
		return res; 
	}

	/**
	 * Returns false when the pool's connection provider is not valid or the server reports no
	 * binlog status, and true once the client has connected.
	 */
	public boolean start() throws Exception {
		// With no configuration, connects to a local server on port 3306 and monitors the database
		// named sample_db.
		if (this.config == null) {
			// Debug
			this.client = new BinaryLogClient("localhost", 3306, "root", "<password>");
			this.config = new DatabaseConnectionDefinition();
			this.config.setDatabaseName("sample_db");
		}
		else {
			final ConnectionProvider prov = PoolManager.getConnectionProvider(config);
			if (!prov.isValid())
				return false;
			final Connection conn = prov.getConnection();
			ResultSet rsStatus = null;
			Statement stStatus = null;
			try {
				stStatus = conn.createStatement();
				// An empty result means binary logging is off on the server, so the user is shown
				// the my.ini settings that enable it.
				rsStatus = stStatus.executeQuery("show master status");
				if (!rsStatus.next()) {
					MessageDialog.showMessage("Could not start monitoring", "", "The MySQL server does not have a binlog configuration.\n\nSet the values below in my.ini and restart the MySQL server. The path must have write permissions.", "log-bin = <path>\nbinlog_format = ROW\nbinlog-rows-query-log-events\nbinlog_row_image = full", MessageDialog.MESSAGETYPE_INFO);		
					return false;
				}
			}
			catch (Exception ex) {
				// An error during this check is only shown, and start goes on to create and
				// connect the client.
				UIExceptionHandler.showException(ex);
			}
			finally {
				if (rsStatus != null)
					rsStatus.close();
				if (stStatus != null)
					stStatus.close();
				// The pooled connection is released in every case, including the early return
				// above.
				prov.releaseConnection(conn);
			}
			// The port is kept as a string in the configuration, so a value that is not a number
			// throws NumberFormatException here.
			this.client = new BinaryLogClient(config.getServer(), Integer.parseInt(config.getPort()), config.getUser(), config.getPassword());
		}
		this.client.setKeepAliveConnectTimeout(10000L);
		this.client.setKeepAliveInterval(10000L);
		// MariaDB sends the statement of row events (its annotate event) only when asked.
		this.client.setUseSendAnnotateRowsEvent(true);
		// Local to this start call and used only by the listener, so each start begins with an
		// empty id-to-table map.
		final Map<Long, TableRef> tableMap = new HashMap<>();
		this.client.registerEventListener(new BinaryLogClient.EventListener() {
			@Override
			public void onEvent(final Event event) {
				final EventData data = event.getData();
				if (data instanceof RowsQueryEventData) {
					final RowsQueryEventData rqe = (RowsQueryEventData)data;
					lastQuery = rqe.getQuery();
				}
				else if (data instanceof AnnotateRowsEventData) {
					lastQuery = ((AnnotateRowsEventData)data).getRowsQuery();
				}
				else if (data instanceof TableMapEventData) {
					final TableMapEventData map = (TableMapEventData)data;
					tableMap.put(map.getTableId(), new TableRef(map.getTableId(), map.getTable(), map.getDatabase()));
				}
				else if (data instanceof UpdateRowsEventData) {
					final UpdateRowsEventData updateRows = (UpdateRowsEventData)data;
					final TableRef tableInfo = tableMap.get(updateRows.getTableId());
					// Row events for an id that no table-map event has named, or for another
					// database, are dropped; the database name is compared without regard to case.
					if (tableInfo != null && tableInfo.database.equalsIgnoreCase(config.getDatabaseName())) {
						final List<MonitoringEventRow> rows = new ArrayList<>();
						for (final Entry<Serializable[], Serializable[]> row: updateRows.getRows()) {
							final MonitoringEventRow eventRow = new MonitoringEventRow(
								Arrays.asList(row.getKey()).stream().map(s -> formatValue(s)).collect(Collectors.toList()), 
								Arrays.asList(row.getValue()).stream().map(s -> formatValue(s)).collect(Collectors.toList()));
							rows.add(eventRow);
						}
						final MonitoringEvent evt = new MonitoringEvent(System.currentTimeMillis(), 0L, tableInfo.table, "UPDATE", lastQuery, rows);
						// The listener runs on the binlog client's thread, so posting to the event
						// bus is handed to the application through asyncExec.
						Application.asyncExec(() -> Application.getInstance().getEventBus().post(evt));
					}
				}
				else if (data instanceof WriteRowsEventData) {
					final WriteRowsEventData writeRows = (WriteRowsEventData)data;
					final TableRef tableInfo = tableMap.get(writeRows.getTableId());
					if (tableInfo != null && tableInfo.database.equalsIgnoreCase(config.getDatabaseName())) {
						final List<MonitoringEventRow> rows = new ArrayList<>();
						for (final Serializable[] row: writeRows.getRows()) {
							final MonitoringEventRow eventRow = new MonitoringEventRow(
								Arrays.asList(row).stream().map(s -> formatValue(s)).collect(Collectors.toList()), 
								null);
							rows.add(eventRow);
						}
						final MonitoringEvent evt = new MonitoringEvent(System.currentTimeMillis(), 0L, tableInfo.table, "INSERT", lastQuery, rows);
						Application.asyncExec(() -> Application.getInstance().getEventBus().post(evt));
					}
				}
				else if (data instanceof DeleteRowsEventData) {
					final DeleteRowsEventData deleteRows = (DeleteRowsEventData)data;
					final TableRef tableInfo = tableMap.get(deleteRows.getTableId());
					if (tableInfo != null && tableInfo.database.equalsIgnoreCase(config.getDatabaseName())) {
						final List<MonitoringEventRow> rows = new ArrayList<>();
						for (final Serializable[] row: deleteRows.getRows()) {
							final MonitoringEventRow eventRow = new MonitoringEventRow(
								Arrays.asList(row).stream().map(s -> formatValue(s)).collect(Collectors.toList()), 
								null);
							rows.add(eventRow);
						}
						final MonitoringEvent evt = new MonitoringEvent(System.currentTimeMillis(), 0L, tableInfo.table, "DELETE", lastQuery, rows);
						Application.asyncExec(() -> Application.getInstance().getEventBus().post(evt));
					}
				}
				else if (data instanceof QueryEventData) {
					final QueryEventData qd = (QueryEventData)data;
					System.out.println("Query event: " + qd.getDatabase() + ":" + qd.getExecutionTime() + "ms: " + qd.getSql());
				}
				else {
					System.out.println("Other event: " + data + ", " + event);
				}
			}
		});
		// Waits at most CONNECT_TIMEOUT, 2000 ms, for the connection.
		this.client.connect(CONNECT_TIMEOUT);
		return true;				
	}

	/**
	 * Errors while disconnecting are ignored, and the field is set to null so that a second call
	 * does nothing.
	 */
	public void stop() throws IOException {
		if (this.client != null) {
			try {
				this.client.disconnect();
			}
			catch (final Exception ex) {}
			this.client = null;
		}		
	}
}
