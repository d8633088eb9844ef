package com.ixdezo.gui.diff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.ixdezo.gui.TestWindow.all;
import static com.ixdezo.gui.TestWindow.find;

import com.ixdezo.domain.config.Project;
import com.ixdezo.domain.metamodel.MetaInfo;
import com.ixdezo.gui.Application;
import com.ixdezo.gui.TestWindow;
import com.ixdezo.gui.sql.SQLExecutor;
import com.ixdezo.gui.widgets.ribbon.UI;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Compare schemas and compare contents from the main window (needs an X display) on a copy of
 * app/, with two MariaDB (or PostgreSQL) databases made by the test as master and target.
 */
class CompareJobsTest {

	private static final String URL = System.getProperty("test.mariadb.url", "jdbc:mariadb://127.0.0.1:3306/");
	private static final String PG_URL = System.getProperty("test.postgresql.url", "jdbc:postgresql://127.0.0.1:5432/");

	@TempDir
	Path tmp;

	private final String suffix = UUID.randomUUID().toString().substring(0, 8);
	private final String master = "cmpa_" + suffix;
	private final String target = "cmpb_" + suffix;
	private String dialect = "MySQL";
	private String url = URL;
	private String script;

	private static void sql(String url, String... statements) throws Exception {
		try (Connection conn = DriverManager.getConnection(url, "test", "test"); Statement stmt = conn.createStatement()) {
			for (String s : statements) {
				stmt.execute(s);
			}
		}
	}

	@AfterEach
	void dropDatabases() throws Exception {
		if (url.equals(PG_URL)) {
			sql(PG_URL + "postgres", "DROP DATABASE IF EXISTS " + master + " WITH (FORCE)", "DROP DATABASE IF EXISTS " + target + " WITH (FORCE)");
		} else {
			sql(URL, "DROP DATABASE IF EXISTS " + master, "DROP DATABASE IF EXISTS " + target);
		}
	}

	/**
	 * Starts the window on a project holding the master and the target connection, runs the job
	 * on the UI thread, and returns the script the job left in the tab's editor.
	 */
	private String runInWindow(Job job) throws Exception {
		Application app = TestWindow.start(tmp);
		Project project = TestWindow.project(app, tmp.resolve("compare.kdp"),
				TestWindow.connection(dialect, url, master, "test"), TestWindow.connection(dialect, url, target, "test"));

		List<Object> seen = new ArrayList<>();
		Display display = Display.getDefault();
		display.asyncExec(() -> {
			try {
				app.openProject(project.getPath());
				seen.add(job.run(app.getShell()));
			} catch (Throwable ex) {
				seen.add(ex);
			} finally {
				// dispose, not close: the script tab is dirty and closing would ask to save it;
				// posted, so that what the job posted runs first
				display.asyncExec(() -> app.getShell().dispose());
			}
		});
		// an error dialog would wait for an answer; the window and any dialog are taken down after
		// two minutes
		Runnable watchdog = () -> List.of(display.getShells()).forEach(Shell::dispose);
		display.timerExec(120000, watchdog);
		app.open();
		display.timerExec(-1, watchdog);
		assertEquals(1, seen.size());
		assertTrue(seen.get(0) instanceof String, () -> seen.toString());
		return (String) seen.get(0);
	}

	private interface Job {
		String run(Composite shell) throws Throwable;
	}

	/**
	 * Picks master and target in the two drop-downs as a user would.
	 */
	private static void choose(Composite ctl) {
		for (int i = 0; i < 2; i++) {
			CCombo combo = all(ctl, CCombo.class).get(i);
			combo.select(i);
			combo.notifyListeners(SWT.Selection, new Event());
		}
	}

	/**
	 * Opens a schema compare, picks master and target, analyzes and scripts all differences.
	 */
	private static CompareCtl scriptAll(Composite shell) {
		UI.Instance.trigger("cmd_project_compare_schema");
		CompareCtl ctl = find(shell, CompareCtl.class);
		choose(ctl);
		UI.Instance.trigger("cmd_compare_schema_analyze");
		UI.Instance.trigger("cmd_compare_schema_scriptall");
		return ctl;
	}

	@Test
	void schemaCompareOfDatabasesDifferingByAColumnScriptsTheColumn() throws Exception {
		sql(URL, "CREATE DATABASE " + master, "CREATE DATABASE " + target,
				"CREATE TABLE " + master + ".customer (id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(50) NOT NULL, email VARCHAR(100))",
				"CREATE TABLE " + target + ".customer (id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(50) NOT NULL)");

		String script = runInWindow(shell -> {
			CompareCtl ctl = scriptAll(shell);
			return find(ctl, SQLExecutor.class).getScriptText();
		});

		assertTrue(script.contains("ALTER TABLE " + target + ".customer ADD email VARCHAR(100)"), script);
		assertEquals(1, script.split("ALTER TABLE").length - 1, script);
		assertTrue(!script.contains("DEFAULT"), script);
	}

	@Test
	void contentsCompareScriptsTheInsertUpdateAndDelete() throws Exception {
		String table = " (id INT PRIMARY KEY, name VARCHAR(40) NOT NULL, qty INT)";
		sql(URL, "CREATE DATABASE " + master, "CREATE DATABASE " + target,
				"CREATE TABLE " + master + ".item" + table, "CREATE TABLE " + target + ".item" + table,
				"INSERT INTO " + master + ".item VALUES (1, 'bolt', 10), (2, 'nut$1', 25), (4, 'washer', 7)",
				"INSERT INTO " + target + ".item VALUES (1, 'bolt', 10), (2, 'nut', 20), (3, 'screw', 5)");

		String script = runInWindow(shell -> {
			UI.Instance.trigger("cmd_project_compare_contents");
			CompareContentsCtl ctl = find(shell, CompareContentsCtl.class);
			choose(ctl);
			TreeItem item = find(ctl, Tree.class).getItem(0);
			item.setChecked(true);
			Event check = new Event();
			check.detail = SWT.CHECK;
			check.item = item;
			find(ctl, Tree.class).notifyListeners(SWT.Selection, check);
			UI.Instance.trigger("cmd_compare_contents_analyze");
			// a second analysis replaces the script
			UI.Instance.trigger("cmd_compare_contents_analyze");
			return find(ctl, SQLExecutor.class).getScriptText();
		});

		assertTrue(script.startsWith("/* item */\n"
				+ "UPDATE item SET name='nut$1', qty=25 WHERE id=2;\n"
				+ "DELETE FROM item WHERE id = 3;\n"
				+ "INSERT INTO item (id, name, qty) VALUES (4, 'washer', 7);\n"), script);
		assertEquals(script.indexOf("/* item */"), script.lastIndexOf("/* item */"), script);
	}

	/**
	 * The master has two tables with a foreign key, an index, triggers (not read for PostgreSQL), a
	 * view and a procedure; the target has only the first table, with a shorter NOT NULL column
	 * and its trigger, and one table more. After "Script all" has run on the target, a second
	 * compare finds no difference.
	 */
	@ParameterizedTest
	@ValueSource(strings = { "MySQL", "Postgresql" })
	void scriptAllRunOnTheTargetLeavesNoDifferences(String dialectName) throws Exception {
		dialect = dialectName;
		String view = "CREATE VIEW v_customer_orders AS SELECT c.name, o.created FROM customer c JOIN orders o ON o.customer_id = c.id";
		if (dialect.equals("MySQL")) {
			String trigger = "CREATE TRIGGER trg_customer BEFORE INSERT ON customer FOR EACH ROW SET NEW.email = LOWER(NEW.email)";
			sql(URL, "CREATE DATABASE " + master, "CREATE DATABASE " + target);
			sql(URL + master, "CREATE TABLE customer (id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(50) NOT NULL, email VARCHAR(100))",
					"CREATE TABLE orders (id INT PRIMARY KEY, customer_id INT NOT NULL, created DATETIME, KEY ix_orders_created (created),"
							+ " CONSTRAINT fk_orders_customer FOREIGN KEY (customer_id) REFERENCES customer(id))",
					view, trigger, "CREATE TRIGGER trg_orders BEFORE INSERT ON orders FOR EACH ROW SET NEW.created = NOW()",
					"CREATE PROCEDURE add_customer(IN p_name VARCHAR(50)) INSERT INTO customer(name) VALUES (p_name)");
			sql(URL + target, "CREATE TABLE customer (id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(40) NOT NULL, email VARCHAR(100))",
					trigger, "CREATE TABLE note (id INT PRIMARY KEY)");
		} else {
			url = PG_URL;
			sql(PG_URL + "postgres", "CREATE DATABASE " + master, "CREATE DATABASE " + target);
			sql(PG_URL + master, "CREATE TABLE customer (id SERIAL PRIMARY KEY, name VARCHAR(50) NOT NULL, email VARCHAR(100))",
					"CREATE TABLE orders (id INT PRIMARY KEY, customer_id INT NOT NULL CONSTRAINT fk_orders_customer REFERENCES customer(id), created TIMESTAMP)",
					"CREATE INDEX ix_orders_created ON orders(created)", view,
					"CREATE PROCEDURE add_customer(p_name VARCHAR) LANGUAGE SQL AS $$INSERT INTO customer(name) VALUES (p_name)$$");
			sql(PG_URL + target, "CREATE TABLE customer (id SERIAL PRIMARY KEY, name VARCHAR(40) NOT NULL, email VARCHAR(100))",
					"CREATE TABLE note (id INT PRIMARY KEY)");
		}

		String differences = runInWindow(shell -> {
			CompareCtl ctl = scriptAll(shell);
			SQLExecutor executor = find(ctl, SQLExecutor.class);
			script = executor.getScriptText();
			executor.selectConnection(Application.getInstance().getCurrentProject().getConnections().get(1));
			// the editor reads the target's tables for completion in the background first
			for (Thread thread : Thread.getAllStackTraces().keySet()) {
				if (thread.getName().equals("Get database")) {
					thread.join();
				}
			}
			executor.executeSQL(script);
			UI.Instance.trigger("cmd_compare_schema_analyze");
			List<TreeItem> items = new ArrayList<>(List.of(find(ctl, Tree.class).getItems()));
			StringBuilder found = new StringBuilder();
			for (int i = 0; i < items.size(); i++) {
				items.addAll(List.of(items.get(i).getItems()));
				Object info = items.get(i).getData();
				if (info instanceof MetaInfo && ((MetaInfo) info).getCompareState() != MetaInfo.COMPARE_EQUAL) {
					found.append(items.get(i).getText()).append(' ');
				}
			}
			return found.toString();
		});

		assertEquals("", differences, script);
	}
}
