/*
 * Integration tests that build small schemas on live MariaDB and PostgreSQL servers, import them
 * into a model through VisualModelMaker, and check the tables, keys, index, view and model tree.
 * Two further tests check how DatabaseAnalyzer fails on an empty password and on an unreachable
 * port. Each test first starts the test window on its own temporary directory and loads the ribbon
 * configuration. The import tests create a randomly named database and drop it in finally, so a
 * failing assertion still removes it.
 */
package com.ixdezo.analyzers.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.ixdezo.gui.TestWindow.connection;

import com.ixdezo.analyzers.MetadataQuery;
import com.ixdezo.api.BailoutException;
import com.ixdezo.domain.Model;
import com.ixdezo.domain.config.DatabaseConnectionDefinition;
import com.ixdezo.domain.config.ImportDefinition;
import com.ixdezo.domain.config.Project;
import com.ixdezo.domain.metamodel.ForeignKeyInfo;
import com.ixdezo.domain.metamodel.TableInfo;
import com.ixdezo.gui.Application;
import com.ixdezo.gui.TestWindow;
import com.ixdezo.gui.dbloader.DatabaseNodeLoader;
import com.ixdezo.gui.modelling.VisualModelMaker;
import com.ixdezo.gui.modelling.diagram.VisualModel;
import com.ixdezo.gui.util.ClientUtil;
import com.ixdezo.gui.widgets.ribbon.UI;

import java.io.File;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Creates a model from a small schema on MariaDB (MySQL dialect) and on PostgreSQL, the way the
 * "Model from database" dialog does, on a copy of app/ (needs an X display).
 */
class DatabaseImportTest {

	/**
	 * System properties can override the server addresses; the database name is appended directly,
	 * so a URL must end with "/".
	 */
	static final String MARIADB = System.getProperty("test.mariadb.url", "jdbc:mariadb://127.0.0.1:3306/");
	static final String POSTGRESQL = System.getProperty("test.postgresql.url", "jdbc:postgresql://127.0.0.1:5432/");

	/**
	 * JUnit supplies a fresh directory per test; it is passed to TestWindow.start and holds the
	 * project file.
	 */
	@TempDir
	Path tmp;

	/**
	 * Must run before any UI use; the ribbon file is read from the configuration directory that
	 * ClientUtil reports after TestWindow.start.
	 */
	static void start(Path tmp) throws Exception {
		TestWindow.start(tmp);
		UI.Instance.load(ClientUtil.getConfigDir() + File.separator + Application.RIBBON_FILE);
	}

	static void sql(String url, String... statements) throws Exception {
		// Runs every statement in order on one connection with the test/test credentials, so later
		// statements can use objects made by earlier ones; the first failing statement throws and
		// the rest are skipped.
		try (Connection conn = DriverManager.getConnection(url, "test", "test"); Statement stmt = conn.createStatement()) {
			for (String s : statements) {
				stmt.execute(s);
			}
		}
	}

	private VisualModel importModel(DatabaseConnectionDefinition def) throws Exception {
		Project project = new Project();
		project.setPath(tmp.resolve("shop.kdp").toString());
		ImportDefinition imp = new ImportDefinition();
		imp.setModelName("Shop");
		imp.setConnection(def);
		imp.setImportTables(true);
		imp.setImportViews(true);
		imp.setImportTriggers(true);
		imp.setImportProcedures(true);
		// Imports with tables, views, triggers and procedures enabled, then confirms that
		// Shop.visualmodel was written to the project's content directory.
		VisualModel vm = new VisualModelMaker().importModel(project, imp, true);
		assertTrue(new File(project.getContentDirectory(), "Shop.visualmodel").isFile());
		return vm;
	}

	/**
	 * Tables with keys, a foreign key, an index and a view, laid out on the default diagram, and
	 * the foreign key as the model tree shows it.
	 */
	private void checkShop(VisualModel vm) throws Exception {
		Model model = vm.getMetaModel();
		TableInfo customer = (TableInfo) model.getObjectsByName().get("customer");
		TableInfo orders = (TableInfo) model.getObjectsByName().get("orders");
		// id, name and email make three columns; VARCHAR(50) on name must come back as size 50.
		assertEquals(3, customer.getColumns().size());
		assertTrue(customer.getColByName("id").isPrimaryKeyColumn());
		assertEquals(Integer.valueOf(50), customer.getColByName("name").getColumnSize());
		ForeignKeyInfo fk = orders.getFkeyByName("fk_orders_customer");
		assertEquals(customer, fk.getTarget());
		assertEquals("[id]", fk.getTargetColumns().toString());
		assertNotNull(orders.getIndexByName("ix_orders_created"));
		assertTrue(model.getObjectsByName().get("v_customer_orders").isView());
		// Three entities and one relation.
		assertEquals(4, vm.getRootFolders().get(0).getDiagrams().get(0).getDrawables().size());

		Shell shell = new Shell();
		try {
			Tree tree = new Tree(shell, SWT.NONE);
			DatabaseNodeLoader loader = new DatabaseNodeLoader();
			loader.loadModelIntoTree(model, tree, true, new MetadataQuery());
			// Finds the orders node the loader created, then takes its second child and that
			// child's first child as the fk_orders_customer node; the first child of that node
			// shows the column mapping.
			TreeItem fkNode = loader.getLoadInfo().getTreeElements().get(orders).getItem(1).getItem(0);
			assertEquals("customer_id => customer#id", fkNode.getItem(0).getText());
		} finally {
			// Disposed in finally so the shell and its tree are freed even when an assertion
			// fails.
			shell.dispose();
		}
	}

	@Test
	void modelFromMariaDB() throws Exception {
		start(tmp);
		// An eight-character random suffix such as conn_1a2b3c4d keeps runs from colliding with
		// each other or with databases left behind.
		String db = "conn_" + UUID.randomUUID().toString().substring(0, 8);
		// Created through the server URL without a database; the schema is then built by
		// connecting to MARIADB + db.
		sql(MARIADB, "CREATE DATABASE " + db);
		try {
			sql(MARIADB + db,
					"CREATE TABLE customer (id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(50) NOT NULL, email VARCHAR(100))",
					"CREATE TABLE orders (id INT PRIMARY KEY, customer_id INT NOT NULL, created DATETIME, KEY ix_orders_created (created),"
							+ " CONSTRAINT fk_orders_customer FOREIGN KEY (customer_id) REFERENCES customer(id))",
					"CREATE VIEW v_customer_orders AS SELECT c.name, o.created FROM customer c JOIN orders o ON o.customer_id = c.id",
					"CREATE TRIGGER trg_orders BEFORE INSERT ON orders FOR EACH ROW SET NEW.created = NOW()",
					"CREATE PROCEDURE add_customer(IN p_name VARCHAR(50)) INSERT INTO customer(name) VALUES (p_name)");
			VisualModel vm = importModel(connection("MySQL", MARIADB, db, "test"));
			checkShop(vm);
			Model model = vm.getMetaModel();
			TableInfo orders = (TableInfo) model.getObjectsByName().get("orders");
			// Triggers and procedures are checked only here, because only the MariaDB schema
			// creates them.
			assertEquals("trg_orders", orders.getTriggers().get(0).getName());
			// The assertion expects lower-case select in the stored view definition, although it
			// was written in upper case.
			assertTrue(model.getObjectsByName().get("v_customer_orders").getDefinition().contains("select"));
			// The procedure is looked for among the children of every model object, not under a
			// fixed parent.
			assertTrue(model.getObjectsByName().values().stream()
					.anyMatch(o -> o.getChildren().stream().anyMatch(p -> p.getName().equals("add_customer"))));
		} finally {
			sql(MARIADB, "DROP DATABASE " + db);
		}
	}

	@Test
	void modelFromPostgreSQL() throws Exception {
		start(tmp);
		String db = "conn_" + UUID.randomUUID().toString().substring(0, 8);
		// CREATE and DROP go through the postgres database, since the new database does not exist
		// yet and cannot be dropped while a session is connected to it.
		sql(POSTGRESQL + "postgres", "CREATE DATABASE " + db);
		try {
			sql(POSTGRESQL + db,
					"CREATE TABLE customer (id SERIAL PRIMARY KEY, name VARCHAR(50) NOT NULL, email VARCHAR(100))",
					"CREATE TABLE orders (id INT PRIMARY KEY, customer_id INT NOT NULL CONSTRAINT fk_orders_customer REFERENCES customer(id), created TIMESTAMP)",
					"CREATE INDEX ix_orders_created ON orders(created)",
					"CREATE VIEW v_customer_orders AS SELECT c.name, o.created FROM customer c JOIN orders o ON o.customer_id = c.id");
			checkShop(importModel(connection("Postgresql", POSTGRESQL, db, "test")));
		} finally {
			// WITH (FORCE) ends sessions still open on the database, which would otherwise block
			// the drop.
			sql(POSTGRESQL + "postgres", "DROP DATABASE " + db + " WITH (FORCE)");
		}
	}

	@Test
	void emptyPasswordIsRefusedWithAMessage() throws Exception {
		start(tmp);
		List<String> shown = new ArrayList<>();
		// Scheduled before the constructor runs, because the message it opens is modal and blocks
		// until it is closed.
		closeDialogLater(shown);
		assertThrows(BailoutException.class, () -> new DatabaseAnalyzer(connection("MySQL", MARIADB, "mysql", ""), null));
		assertTrue(shown.stream().anyMatch(s -> s.startsWith("The password has not been specified")), shown::toString);
	}

	@Test
	void wrongServerFails() throws Exception {
		start(tmp);
		DatabaseConnectionDefinition def = connection("Postgresql", POSTGRESQL, "postgres", "test");
		// Nothing is expected to listen on port 1, so the connection attempt must end in an
		// SQLException.
		def.setPort("1");
		assertThrows(java.sql.SQLException.class, () -> new DatabaseAnalyzer(def, null));
	}

	/**
	 * Closes the modal message the code opens, after noting its label texts.
	 */
	static void closeDialogLater(List<String> shown) {
		Display display = Display.getDefault();
		// The check runs on the UI thread after 500 ms, once the display dispatches events, as it
		// does while the modal message is open.
		display.timerExec(500, new Runnable() {
			@Override
			public void run() {
				boolean closed = false;
				for (Shell shell : display.getShells()) {
					// Every visible shell is taken to be the message: its label texts are
					// recorded, then it is closed.
					if (shell.isVisible()) {
						for (Control c : shell.getChildren()) {
							if (c instanceof Label) {
								shown.add(((Label) c).getText());
							}
						}
						shell.close();
						closed = true;
					}
				}
				// With no visible shell yet, the check reschedules itself every 500 ms until one
				// appears.
				if (!closed) {
					display.timerExec(500, this);
				}
			}
		});
	}
}
