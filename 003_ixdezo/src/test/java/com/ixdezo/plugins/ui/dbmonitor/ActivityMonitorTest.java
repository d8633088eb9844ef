package com.ixdezo.plugins.ui.dbmonitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.eventbus.Subscribe;
import com.ixdezo.domain.config.DatabaseConnectionDefinition;
import com.ixdezo.domain.config.GenericConfigMap;
import com.ixdezo.gui.Application;
import com.ixdezo.gui.util.ClientUtil;
import com.ixdezo.persistence.DomainObjectStorage;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The activity monitor on MariaDB (binary log in ROW format) and its highlight filter; needs an X
 * display.
 */
class ActivityMonitorTest {

	@TempDir
	Path dir;

	@BeforeEach
	void baseDir() throws Exception {
		Display.getDefault();
		Files.createDirectories(dir.resolve("config"));
		ClientUtil.setBaseDir(dir.toString());
	}

	@Test
	void anInsertReachesTheListenerAsAMonitoringEvent() throws Exception {
		List<MonitoringEvent> events = new ArrayList<>();
		new Application().getEventBus().register(new Object() {
			@Subscribe
			public void onEvent(MonitoringEvent evt) {
				events.add(evt);
			}
		});
		String url = System.getProperty("test.mariadb.url", "jdbc:mariadb://127.0.0.1:3306/");
		URI server = URI.create(url.substring("jdbc:".length()));
		String db = "dbmonitor_" + System.nanoTime();
		try (Connection conn = DriverManager.getConnection(url, "test", "test")) {
			conn.createStatement().execute("CREATE DATABASE " + db);
			conn.createStatement().execute("CREATE TABLE " + db + ".customer (id INT PRIMARY KEY, name VARCHAR(40))");
			DatabaseConnectionDefinition def = new DatabaseConnectionDefinition("org.mariadb.jdbc.Driver", url + db, "test", "test");
			def.setServer(server.getHost());
			def.setPort(String.valueOf(server.getPort()));
			def.setDatabaseName(db);
			MySqlBinlogEvents monitor = new MySqlBinlogEvents(def);
			try {
				assertTrue(monitor.start());
				PreparedStatement insert = conn.prepareStatement("INSERT INTO " + db + ".customer VALUES (?, ?)");
				insert.setInt(1, 7);
				insert.setString(2, "Ann");
				insert.executeUpdate();
				// The event is posted on the UI thread.
				long end = System.currentTimeMillis() + 10000;
				while (events.isEmpty() && System.currentTimeMillis() < end) {
					if (!Display.getDefault().readAndDispatch()) Thread.sleep(20);
				}
			} finally {
				monitor.stop();
				conn.createStatement().execute("DROP DATABASE " + db);
			}
		}
		assertEquals(1, events.size());
		MonitoringEvent evt = events.get(0);
		assertEquals("INSERT customer", evt.getQueryType() + " " + evt.getTableName());
		assertEquals(List.of("7", "Ann"), evt.getRows().get(0).getOriginalColumnValues());
	}

	/**
	 * The matcher the dialog builds on OK from the choices stored in config/filterdlg.conf.
	 */
	private IEventMatcher matcher(Map<String, Object> choices) throws Exception {
		GenericConfigMap conf = new GenericConfigMap();
		conf.getMap().putAll(choices);
		new DomainObjectStorage(dir.resolve("config/filterdlg.conf").toString()).save(conf);
		FilterDlg dlg = new FilterDlg(new Shell(), SWT.DIALOG_TRIM);
		Display.getDefault().asyncExec(dlg::onOK);
		dlg.open();
		return dlg.getMatcher();
	}

	@Test
	void aRegularExpressionMustMatchTheWholeStatementAndTextMatchesAnywhere() throws Exception {
		IEventMatcher regex = matcher(Map.of("regularexpression", true, "match", "UPDATE .* WHERE id=1"));
		assertTrue(regex.matches("UPDATE customer SET city='Paris' WHERE id=1"));
		assertFalse(regex.matches("UPDATE customer SET city='Paris' WHERE id=12"));

		IEventMatcher anyCase = matcher(Map.of("caseInsenitive", true, "match", "PARIS"));
		assertTrue(anyCase.matches("UPDATE customer SET city='Paris' WHERE id=1"));
		IEventMatcher sameCase = matcher(Map.of("caseSenitive", true, "match", "PARIS"));
		assertFalse(sameCase.matches("UPDATE customer SET city='Paris' WHERE id=1"));

		assertNull(matcher(Map.of("off", true, "match", "PARIS")));
	}
}
