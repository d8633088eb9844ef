/*
 * Tests the activity monitor plugin in two ways. The first test switches the plugin on, opens a
 * project connected to a new MariaDB database, starts monitoring, inserts a row and reads the
 * event tree. The second stores filter choices in config/filterdlg.conf, lets FilterDlg build its
 * matcher on OK, and tries statements against that matcher. baseDir() must run first so every
 * config file is written under the temporary directory.
 */
package com.ixdezo.plugins.ui.dbmonitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.ixdezo.gui.TestWindow.find;

import com.ixdezo.domain.config.GenericConfigMap;
import com.ixdezo.domain.config.Project;
import com.ixdezo.gui.Application;
import com.ixdezo.gui.TestWindow;
import com.ixdezo.gui.util.ClientUtil;
import com.ixdezo.gui.widgets.ribbon.UI;
import com.ixdezo.gui.widgets.ribbon.tabs.TabFolderEx;
import com.ixdezo.gui.widgets.ribbon.tabs.TabItemEx;
import com.ixdezo.persistence.DomainObjectStorage;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The activity monitor plugin in the window on MariaDB (binary log in ROW format) and its highlight
 * filter; needs an X display.
 */
class ActivityMonitorTest {

	@TempDir
	Path dir;

	@BeforeEach
	void baseDir() throws Exception {
		// Creates the display on the test thread before any widget or Application is built.
		Display.getDefault();
		Files.createDirectories(dir.resolve("config"));
		ClientUtil.setBaseDir(dir.toString());
	}

	@Test
	void theSwitchedOnPluginShowsAnInsertAsAnEvent() throws Exception {
		// The server URL can be overridden with -Dtest.mariadb.url; the database name gets a
		// nanoTime suffix, so separate runs don't collide, and the finally block drops it.
		String url = System.getProperty("test.mariadb.url", "jdbc:mariadb://127.0.0.1:3306/");
		String db = "dbmonitor_" + System.nanoTime();
		try (Connection conn = DriverManager.getConnection(url, "test", "test")) {
			conn.createStatement().execute("CREATE DATABASE " + db);
			conn.createStatement().execute("CREATE TABLE " + db + ".customer (id INT PRIMARY KEY, name VARCHAR(40))");
			try {
				File base = TestWindow.baseDir(dir);
				// switched on as the plugin manager stores it, next to the plugin's definition
				GenericConfigMap active = new GenericConfigMap();
				active.getMap().put("active", true);
				// Writing the "active" flag before the Application is built switches the plugin on
				// when the window starts.
				new DomainObjectStorage(base + "/scripting/plugins/dbmonitor/dbmonitor.plugin.config").save(active);
				Application app = new Application();

				Project project = TestWindow.project(app, dir.resolve("monitor.kdp"), TestWindow.connection("MySQL", url, db, "test"));

				List<Object> seen = new ArrayList<>();
				Display display = Display.getDefault();
				// Queued now and run once app.open() below starts the event loop, so all widget
				// access happens on the UI thread.
				display.asyncExec(() -> {
					try {
						app.openProject(project.getPath());
						TabItemEx tab = Arrays.stream(find(app.getShell(), TabFolderEx.class).getItems())
								.filter(ti -> ti.getText().equals("Activity monitor")).findFirst().get();
						Combo connections = find(tab.getControl(), Combo.class);
						// Combo.select does not fire a Selection event, so the listener that picks
						// the connection is notified by hand.
						connections.select(0);
						connections.notifyListeners(SWT.Selection, new Event());
						UI.Instance.trigger("cmd_plugin_dbmonitor_start");
						PreparedStatement insert = conn.prepareStatement("INSERT INTO " + db + ".customer VALUES (?, ?)");
						insert.setInt(1, 7);
						insert.setString(2, "Ann");
						insert.executeUpdate();
						Tree events = find(tab.getControl(), Tree.class);
						// Polls for up to 10 s, dispatching events so the tree can fill, and
						// sleeps 20 ms whenever the queue is empty.
						long end = System.currentTimeMillis() + 10000;
						while (events.getItemCount() == 0 && System.currentTimeMillis() < end) {
							if (!display.readAndDispatch()) Thread.sleep(20);
						}
						for (TreeItem item : events.getItems()) {
							// Column 1 of each row holds the statement text; the assertion expects
							// exactly one row, for the single insert.
							seen.add(item.getText(1));
						}
						UI.Instance.trigger("cmd_plugin_dbmonitor_start");
					} catch (Throwable ex) {
						seen.add(ex);
					} finally {
						app.getShell().close();
					}
				});
				app.open();
				assertEquals(List.of("INSERT INTO " + db + ".customer VALUES (7, 'Ann')"), seen);
			} finally {
				conn.createStatement().execute("DROP DATABASE " + db);
			}
		}
	}

	/**
	 * The matcher the dialog builds on OK from the choices stored in config/filterdlg.conf.
	 */
	private IEventMatcher matcher(Map<String, Object> choices) throws Exception {
		GenericConfigMap conf = new GenericConfigMap();
		conf.getMap().putAll(choices);
		new DomainObjectStorage(dir.resolve("config/filterdlg.conf").toString()).save(conf);
		// onOK is queued before open(), so it runs inside the dialog's own event loop, builds the
		// matcher from the stored choices and closes the dialog.
		FilterDlg dlg = new FilterDlg(new Shell(), SWT.DIALOG_TRIM);
		Display.getDefault().asyncExec(dlg::onOK);
		dlg.open();
		return dlg.getMatcher();
	}

	@Test
	void aRegularExpressionMustMatchTheWholeStatementAndTextMatchesAnywhere() throws Exception {
		// "id=12" is refused even though the pattern occurs inside it, because the whole statement
		// has to match.
		IEventMatcher regex = matcher(Map.of("regularexpression", true, "match", "UPDATE .* WHERE id=1"));
		assertTrue(regex.matches("UPDATE customer SET city='Paris' WHERE id=1"));
		assertFalse(regex.matches("UPDATE customer SET city='Paris' WHERE id=12"));

		// The keys are spelled "caseInsenitive" and "caseSenitive" here, matching the names that
		// filterdlg.conf is expected to hold.
		IEventMatcher anyCase = matcher(Map.of("caseInsenitive", true, "match", "PARIS"));
		assertTrue(anyCase.matches("UPDATE customer SET city='Paris' WHERE id=1"));
		IEventMatcher sameCase = matcher(Map.of("caseSenitive", true, "match", "PARIS"));
		assertFalse(sameCase.matches("UPDATE customer SET city='Paris' WHERE id=1"));

		// With "off" chosen the dialog builds no matcher at all.
		assertNull(matcher(Map.of("off", true, "match", "PARIS")));
	}
}
