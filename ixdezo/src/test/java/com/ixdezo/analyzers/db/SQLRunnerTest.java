/*
 * Runs SQL scripts against a live MariaDB database that is made fresh for each test and dropped
 * after it. Each script goes through run(), which builds a runner on the test's connection with
 * the MySQL dialect config and the recording callback. Every event the runner reports is added to
 * events in order, and the assertions read it by position. The last test drives the application
 * window's SQL editor and result grid on the UI thread, answers its dialogs from a timer, then
 * checks the table through the test's own connection.
 */
package com.ixdezo.analyzers.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.ixdezo.gui.TestWindow.find;

import com.ixdezo.domain.config.Project;
import com.ixdezo.domain.config.SourceDatabase;
import com.ixdezo.gui.Application;
import com.ixdezo.gui.TestWindow;
import com.ixdezo.gui.sql.SQLExecutor;
import com.ixdezo.gui.widgets.datalist.DatalistCtl;

import java.io.StringReader;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs scripts through the SQL runner of the SQL editor on MariaDB with the MySQL dialect
 * configuration of app/, and edits a result in the editor's grid (needs an X display).
 */
class SQLRunnerTest {

	@TempDir
	Path tmp;

	/**
	 * Eight characters of a random UUID give each test its own database, so two tests never share
	 * tables.
	 */
	private final String db = "conn_" + UUID.randomUUID().toString().substring(0, 8);
	private Connection conn;
	/**
	 * Filled by the callback in report order: "start" first, then one entry per statement, then
	 * "completed"; the tests index into it.
	 */
	private final List<String> events = new ArrayList<>();

	/**
	 * Notes what the runner reports, result sets as "rows:" and their first column.
	 */
	private final SQLRunnerResult callback = new SQLRunnerResult() {
		@Override
		public void onRunnerStart() {
			events.add("start");
		}

		@Override
		public void onCompleted() {
			events.add("completed");
		}

		@Override
		public boolean onStatementCompleted(Connection conn, ResultSet rs, String command, String message) {
			try {
				// Reads every row of the result, so "rows:a,b," means two rows whose first columns
				// were a and b.
				StringBuilder rows = new StringBuilder("rows:");
				while (rs.next()) {
					rows.append(rs.getString(1)).append(",");
				}
				events.add(rows.toString());
			} catch (Exception ex) {
				// A failed read is recorded as the exception's text rather than thrown out of the
				// callback.
				events.add(ex.toString());
			}
			return true;
		}

		@Override
		public boolean onStatementCompleted(String message) {
			events.add(message);
			return true;
		}

		@Override
		public void onError(String error) {
			// The "error:" prefix lets tests tell errors apart from statement messages, as the
			// foreign key test does when it scans for it.
			events.add("error:" + error);
		}
	};

	@BeforeEach
	void createDatabase() throws Exception {
		DatabaseImportTest.start(tmp);
		// MARIADB is a JDBC URL prefix that takes a database name appended, as getConnection shows
		// with db.
		DatabaseImportTest.sql(DatabaseImportTest.MARIADB, "CREATE DATABASE " + db);
		conn = DriverManager.getConnection(DatabaseImportTest.MARIADB + db, "test", "test");
	}

	@AfterEach
	void dropDatabase() throws Exception {
		conn.close();
		// Dropping the database removes every table and procedure a test made, so the next test
		// starts empty.
		DatabaseImportTest.sql(DatabaseImportTest.MARIADB, "DROP DATABASE " + db);
	}

	private void run(String script) throws Exception {
		// A new runner is built for each script, but always on the same connection, so a procedure
		// made by one run can be called by the next.
		SQLRunner runner = new SQLRunner(conn, callback, true, Application.getInstance().getServices().getDialectConfig("MySQL", null));
		runner.runScript(new StringReader(script));
	}

	@Test
	void runsStatementsOneByOne() throws Exception {
		// After "start" the test expects the CREATE's message, then the INSERT's message reporting
		// 2 rows even though its values span two lines, then the SELECT's rows and "completed";
		// the comment line adds no entry.
		run("CREATE TABLE item (id INT PRIMARY KEY, name VARCHAR(20));\n"
				+ "-- a comment line is skipped\n"
				+ "INSERT INTO item VALUES (1, 'a'),\n  (2, 'b');\n"
				+ "SELECT name FROM item ORDER BY id;\n");
		assertEquals("start", events.get(0));
		assertTrue(events.get(2).contains("Updated: 2"), events::toString);
		assertEquals("rows:a,b,", events.get(3));
		assertEquals("completed", events.get(4));
	}

	@Test
	void delimiterLineSwitchesTheSeparatorForAProcedure() throws Exception {
		// Between the DELIMITER lines a statement ends at $$, so the BEGIN ... END body with its
		// inner semicolon stays one CREATE PROCEDURE; "DELIMITER ;" switches back before SELECT 7.
		run("DELIMITER $$\n"
				+ "CREATE PROCEDURE two()\n"
				+ "BEGIN SELECT 2; END$$\n"
				+ "DELIMITER ;\n"
				+ "SELECT 7;\n");
		assertTrue(events.contains("rows:7,"), events::toString);
		// The second run calls the procedure made by the first, and its SELECT 2 shows up as
		// "rows:2,".
		run("CALL two();\n");
		assertTrue(events.contains("rows:2,"), events::toString);
	}

	@Test
	void foreignKeyChecksAreOffWhileTheScriptRuns() throws Exception {
		// Inserting pid 1 while p holds no row would break the foreign key, yet the test expects
		// no error and one row in c.
		run("CREATE TABLE p (id INT PRIMARY KEY);\n"
				+ "CREATE TABLE c (pid INT, FOREIGN KEY (pid) REFERENCES p (id));\n"
				+ "INSERT INTO c VALUES (1);\n");
		assertFalse(events.stream().anyMatch(e -> e.startsWith("error:")), events::toString);
		ResultSet rs = conn.createStatement().executeQuery("SELECT COUNT(*) FROM c");
		rs.next();
		assertEquals(1, rs.getInt(1));
	}

	@Test
	void stopsAtTheFirstErrorAndNeedsADelimiter() throws Exception {
		// The SELECT fails, so the CREATE TABLE after it must not run; entry 1, right after
		// "start", is that error.
		run("SELECT * FROM missing_table;\nCREATE TABLE never (id INT);\n");
		assertTrue(events.get(1).startsWith("error:SQL error executing command: SELECT * FROM missing_table"), events::toString);
		// Asks the JDBC metadata for a table named never in this database and expects none.
		assertFalse(conn.getMetaData().getTables(db, null, "never", null).next());

		events.clear();
		// With no closing semicolon the script holds no command at all, and the runner reports an
		// error instead of running SELECT 1.
		run("SELECT 1");
		assertEquals("error:No commands found. Forgot delimiter?", events.get(1));
	}
	@Test
	void gridEditAppliesToATableMadeInTheSession() throws Exception {
		// Made through a separate connection before the editor opens, so the metadata cache reads
		// item; the last assertion checks it is still cached after t4 was made in the session.
		DatabaseImportTest.sql(DatabaseImportTest.MARIADB + db, "CREATE TABLE item (id INT PRIMARY KEY)");
		Project project = new Project();
		project.setPath(tmp.resolve("p.kdp").toString());
		SourceDatabase source = new SourceDatabase();
		source.setConfig(TestWindow.connection("MySQL", DatabaseImportTest.MARIADB, db, "test"));
		project.getConnections().add(source);
		Application app = Application.getInstance();
		app.getServices().putProject(project);
		// read here once, since the editor's background thread would read them alongside
		app.getServices().getDialectConfigs();
		Display display = Display.getDefault();
		List<Object> seen = new ArrayList<>();
		// Answers the confirmation with Yes and the message that follows with OK, each once it
		// waits for input: seen open twice.
		Runnable answer = new Runnable() {
			// The visible dialog seen on the previous tick; a button is pressed only when the same
			// shell is seen again 300 ms later.
			private Shell open;

			@Override
			public void run() {
				for (Shell shell : display.getShells()) {
					if (shell != app.getShell() && shell.isVisible()) {
						// On a first sighting the loop gets an empty array, so nothing is clicked
						// until the shell has stayed open for a full tick.
						for (Control c : shell == open ? shell.getChildren() : new Control[0]) {
							if (c instanceof Button && List.of("Yes", "OK").contains(((Button) c).getText())) {
								c.notifyListeners(SWT.Selection, new Event());
								break;
							}
						}
						open = shell;
					}
				}
				// Reschedules itself every 300 ms until timerExec(-1, answer) cancels it after the
				// window closes.
				display.timerExec(300, this);
			}
		};
		// Queued before app.open(), so the job runs on the UI thread once the window's event loop
		// runs; the checks after open() rely on the job having finished.
		display.asyncExec(() -> {
			try {
				app.openSource(app.openProject(project.getPath()).getConnections().get(0));
				// The SQL editor reads the database's tables in the background once the connection
				// is chosen.
				while (!MetadataCache.isCached(source.getConfig())) {
					// Dispatches pending events while waiting, so the editor's background read can
					// finish; it sleeps 20 ms only when nothing was queued.
					if (!display.readAndDispatch()) {
						Thread.sleep(20);
					}
				}
				SQLExecutor editor = find(app.getShell(), SQLExecutor.class);
				editor.executeSQL("CREATE TABLE t4 (id INT PRIMARY KEY, name VARCHAR(20));\n"
						+ "INSERT INTO t4 VALUES (1, 'a');\nSELECT name, id FROM t4;\n");
				DatalistCtl grid = find(editor, DatalistCtl.class);
				// The SELECT lists name before id, so column 0 of the first row is name, changed
				// here from a to b.
				grid.updateColumnText(find(grid, Table.class).getItem(0), 0, "b");
				// a new row, its columns in the result's order
				tool(grid, "New row").notifyListeners(SWT.Selection, new Event());
				// The new row is item 1: name "c" in column 0 and id "2" in column 1, which should
				// give the stored row "2 c".
				grid.updateColumnText(find(grid, Table.class).getItem(1), 0, "c");
				grid.updateColumnText(find(grid, Table.class).getItem(1), 1, "2");
				// Started just before Apply changes, so that the answerer is already running when
				// the confirmation and the message after it open.
				display.timerExec(300, answer);
				tool(grid, "Apply changes").notifyListeners(SWT.Selection, new Event());
			} catch (Throwable ex) {
				// A failure on the UI thread is collected here and fails the test through the
				// assertEquals(List.of(), seen) check.
				seen.add(ex);
			} finally {
				app.getShell().close();
			}
		});
		app.open();
		display.timerExec(-1, answer);

		assertEquals(List.of(), seen);
		ResultSet rs = conn.createStatement().executeQuery("SELECT id, name FROM t4 ORDER BY id");
		List<String> rows = new ArrayList<>();
		while (rs.next()) {
			rows.add(rs.getInt(1) + " " + rs.getString(2));
		}
		// "1 b" comes from the edited cell, "2 c" from the new row.
		assertEquals(List.of("1 b", "2 c"), rows);
		// the cache still holds the tables it read before
		assertTrue(MetadataCache.get(source.getConfig()).getObjectsByName().containsKey("item"));
	}

	private static ToolItem tool(DatalistCtl grid, String text) {
		// Finds the grid's toolbar item by its exact text; get() throws when no item matches.
		return Arrays.stream(find(grid, ToolBar.class).getItems()).filter(i -> i.getText().equals(text)).findFirst().get();
	}
}
