package com.ixdezo.analyzers.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixdezo.gui.Application;

import java.io.StringReader;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs scripts through the SQL runner of the SQL editor on MariaDB with the MySQL dialect
 * configuration of app/ (needs an X display).
 */
class SQLRunnerTest {

	@TempDir
	Path tmp;

	private final String db = "conn_" + UUID.randomUUID().toString().substring(0, 8);
	private Connection conn;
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
				StringBuilder rows = new StringBuilder("rows:");
				while (rs.next()) {
					rows.append(rs.getString(1)).append(",");
				}
				events.add(rows.toString());
			} catch (Exception ex) {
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
			events.add("error:" + error);
		}
	};

	@BeforeEach
	void createDatabase() throws Exception {
		DatabaseImportTest.start(tmp);
		DatabaseImportTest.sql(DatabaseImportTest.MARIADB, "CREATE DATABASE " + db);
		conn = DriverManager.getConnection(DatabaseImportTest.MARIADB + db, "test", "test");
	}

	@AfterEach
	void dropDatabase() throws Exception {
		conn.close();
		DatabaseImportTest.sql(DatabaseImportTest.MARIADB, "DROP DATABASE " + db);
	}

	private void run(String script) throws Exception {
		SQLRunner runner = new SQLRunner(conn, callback, true, Application.getInstance().getServices().getDialectConfig("MySQL", null));
		runner.runScript(new StringReader(script));
	}

	@Test
	void runsStatementsOneByOne() throws Exception {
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
		run("DELIMITER $$\n"
				+ "CREATE PROCEDURE two()\n"
				+ "BEGIN SELECT 2; END$$\n"
				+ "DELIMITER ;\n");
		run("CALL two();\n");
		assertTrue(events.contains("rows:2,"), events::toString);
	}

	@Test
	void stopsAtTheFirstErrorAndNeedsADelimiter() throws Exception {
		run("SELECT * FROM missing_table;\nCREATE TABLE never (id INT);\n");
		assertTrue(events.get(1).startsWith("error:SQL error executing command: SELECT * FROM missing_table"), events::toString);
		assertFalse(conn.getMetaData().getTables(db, null, "never", null).next());

		events.clear();
		run("SELECT 1");
		assertEquals("error:No commands found. Forgot delimiter?", events.get(1));
	}
}
