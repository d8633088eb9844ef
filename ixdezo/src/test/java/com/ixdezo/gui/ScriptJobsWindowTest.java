package com.ixdezo.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.ixdezo.gui.TestWindow.click;
import static com.ixdezo.gui.TestWindow.find;

import com.ixdezo.api.plugins.TaskPluginRegistry;
import com.ixdezo.domain.config.Project;
import com.ixdezo.domain.config.SourceTask;
import com.ixdezo.domain.config.SourceVisualModel;
import com.ixdezo.domain.metamodel.ColumnInfo;
import com.ixdezo.domain.metamodel.TableInfo;
import com.ixdezo.domain.task.Step;
import com.ixdezo.domain.task.StepGroup;
import com.ixdezo.domain.task.Task;
import com.ixdezo.gui.modelling.ModelIssuesCtl;
import com.ixdezo.gui.modelling.VisualModelMaker;
import com.ixdezo.gui.modelling.diagram.VisualModel;
import com.ixdezo.gui.sql.SQLExecutor;
import com.ixdezo.gui.widgets.ribbon.config.Binding;
import com.ixdezo.gui.widgets.ribbon.UI;
import com.ixdezo.persistence.DomainObjectStorage;

import java.io.File;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Model scripts, the shipped check script and the shipped task plug-in from the main window (needs
 * an X display and, for the task, MariaDB) on a copy of app/.
 */
class ScriptJobsWindowTest {

	@TempDir
	Path tmp;

	private Project project;

	private Application start() throws Exception {
		TestWindow.baseDir(tmp);
		// the registry is static: read this base directory's plug-ins
		TaskPluginRegistry.load();
		Application app = new Application();

		project = new Project();
		project.setPath(tmp.resolve("demo.kdp").toString());
		return app;
	}

	/**
	 * Adds the JPA model "Shop" to the project: one table per name, each with a column "id" and
	 * no primary key.
	 */
	private VisualModel addModel(Application app, String... tables) throws Exception {
		VisualModel model = new VisualModelMaker().createModel(project, "JPA", "Shop");
		for (String name : tables) {
			TableInfo table = new TableInfo(null);
			table.setName(name);
			ColumnInfo id = new ColumnInfo(table);
			id.setName("id");
			id.setDataTypename("Long");
			id.setNullable(ColumnInfo.DB_NO);
			table.getColumns().add(id);
			model.getMetaModel().addObject(table);
		}
		new DomainObjectStorage(model.getPath()).save(model);
		SourceVisualModel source = new SourceVisualModel();
		source.setName("Shop");
		source.setModelFilePath("Shop.visualmodel");
		project.getModels().add(source);
		app.getServices().putProject(project);
		return model;
	}

	/**
	 * Runs the jobs on the UI thread, each posted when the one before has ended (so after what
	 * that one posted), then closes the window.
	 */
	private static List<Object> run(Application app, Job... jobs) {
		List<Object> seen = new ArrayList<>();
		// a dialog left open by a failure would otherwise keep the test waiting
		Runnable watchdog = () -> {
			for (Shell shell : Display.getDefault().getShells()) {
				shell.dispose();
			}
		};
		Display.getDefault().timerExec(60000, watchdog);
		post(app, seen, jobs, 0);
		app.open();
		Display.getDefault().timerExec(-1, watchdog);
		return seen;
	}

	private static void post(Application app, List<Object> seen, Job[] jobs, int i) {
		Display.getDefault().asyncExec(() -> {
			try {
				jobs[i].run(seen);
			} catch (Throwable ex) {
				seen.add(ex);
			}
			if (i + 1 < jobs.length) {
				post(app, seen, jobs, i + 1);
			} else {
				app.getShell().close();
			}
		});
	}

	private interface Job {
		void run(List<Object> seen) throws Throwable;
	}
	/** The texts of the Issues pane of the open model. */
	private static List<String> issues(Application app) {
		Tree tree = (Tree) ((Composite) find(app.getCurrentModelCtl(), ModelIssuesCtl.class)).getChildren()[0];
		List<String> res = new ArrayList<>();
		for (TreeItem group : tree.getItems()) {
			res.add(group.getText());
			for (TreeItem item : group.getItems()) {
				res.add(item.getText());
			}
		}
		return res;
	}

	/** Picks the issue and the entry of the Issues pane's context menu, e.g. "Ignore", "Selected issue". */
	private static void onIssue(Application app, int issue, String... entry) {
		Tree tree = (Tree) ((Composite) find(app.getCurrentModelCtl(), ModelIssuesCtl.class)).getChildren()[0];
		tree.setSelection(tree.getItem(0).getItem(issue));
		Menu menu = tree.getMenu();
		menu.notifyListeners(SWT.Show, new Event());
		MenuItem item = null;
		for (String text : entry) {
			item = Arrays.stream(menu.getItems()).filter(mi -> mi.getText().equals(text)).findFirst().get();
			menu = item.getMenu();
		}
		click(item);
	}

	@Test
	void newScriptKeepsItsJsNameAndRunsOnAModel() throws Exception {
		Application app = start();
		VisualModel model = addModel(app, "Customer", "Orders");

		List<Object> seen = run(app, s -> {
			app.openProject(project.getPath());
			// New script asks for a name in a dialog of its own
			Display.getDefault().timerExec(500, () -> {
				Shell dlg = Display.getDefault().getShells()[Display.getDefault().getShells().length - 1];
				((Text) find(dlg, Text.class)).setText("cols.js");
				click(dlg.getDefaultButton());
			});
			UI.Instance.trigger("cmd_project_script_new");
		}, s -> {
			SQLExecutor executor = (SQLExecutor) find(app.getShell(), SQLExecutor.class);
			// the script as saved (the editor, a Swing text area, is not written to from this
			// thread): with nothing selected a model script runs from its file
			FileUtils.writeStringToFile(new File(project.getContentDirectory(), "cols.js"), "var tables = current.getEntities();\n"
					+ "for (var i = 0; i < tables.size(); i++) current.addColumn(tables.get(i).getName(), \"note\", \"String\", true, 200, null);\n"
					+ "current.saveModel();\n", "UTF-8");
			Combo connections = (Combo) find(executor, Combo.class);
			connections.select(connections.indexOf("Shop"));
			click(connections);
			click(((ToolBar) find(executor, ToolBar.class)).getItem(0));
		});

		assertEquals(List.of(), seen);
		assertTrue(new File(project.getContentDirectory(), "cols.js").exists());
		VisualModel saved = (VisualModel) new DomainObjectStorage(model.getPath()).load();
		for (String table : new String[] { "customer", "orders" }) {
			assertNotNull(((TableInfo) saved.getMetaModel().getObjectsByName().get(table)).getColByName("note"), table);
		}
	}

	@Test
	void shippedCheckScriptListsATableWithoutKeyUntilFixedOrIgnored() throws Exception {
		Application app = start();
		VisualModel model = addModel(app, "Customer", "Orders");

		List<Object> seen = run(app, s -> {
			app.openProject(project.getPath());
			app.openSource(project.getModels().get(0));
			// the save runs the check scripts later on the UI thread
			app.getCurrentModelCtl().saveView();
		}, s -> {
			s.add(issues(app));
			onIssue(app, 0, "Autofix issue");
		}, s -> {
			s.add(issues(app));
			s.add(app.findTab(app.getCurrentModelCtl().getModel()).getText());
			onIssue(app, 0, "Ignore", "Selected issue");
		}, s -> {
			s.add(issues(app));
			// Ctrl+S, as its key binding runs it
			Binding save = UI.Instance.getBindingFromCommand("cmd_file_save");
			s.add(UI.Instance.inContext(save));
			UI.Instance.trigger(save.getCommand());
		});

		assertEquals(List.of(
				List.of("Warnings (2)", "Customer: table has no primary key", "Orders: table has no primary key"),
				List.of("Warnings (1)", "Orders: table has no primary key"), "Shop *",
				List.of(), true), seen);
		VisualModel saved = (VisualModel) new DomainObjectStorage(model.getPath()).load();
		assertTrue(((TableInfo) saved.getMetaModel().getObjectsByName().get("customer")).getColByName("id").isPrimaryKeyColumn());
	}

	@Test
	void shippedKeyAccessTaskWritesAClassPerTable() throws Exception {
		String db = "ixka_" + UUID.randomUUID().toString().substring(0, 8);
		sql("CREATE DATABASE " + db, "CREATE TABLE " + db + ".customer (id INT PRIMARY KEY, name VARCHAR(40))",
				"CREATE TABLE " + db + ".orders (id INT PRIMARY KEY, customer_id INT)");
		try {
			Application app = start();
			app.getServices().putProject(project);
			Task task = new Task();
			StepGroup group = new StepGroup();
			group.setName("Build");
			Step step = new Step();
			step.setTaskUid("com.ixdezo.tasks.keyaccess");
			step.getProperties().put("db.url", MARIADB + db + "?useCatalogTerm=Schema");
			step.getProperties().put("db.schema", db);
			group.getSteps().add(step);
			task.getStepGroups().add(group);
			String taskPath = new File(project.getContentDirectory(), "build.task").getPath();
			new DomainObjectStorage(taskPath).save(task);

			List<Object> seen = run(app, s -> {
				app.openProject(project.getPath());
				app.openSource(new SourceTask().setPath(taskPath));
				s.add(UI.Instance.trigger("cmd_task_run_all"));
			});

			assertEquals(List.of(true), seen);
			// the step keeps the plug-in's default out.dir: ${PATH_PROJECT_CONTENT}/autogenerated
			String[] classes = new File(project.getContentDirectory(), "autogenerated/sample").list();
			Arrays.sort(classes);
			assertEquals(List.of("customer.java", "orders.java"), List.of(classes));
		} finally {
			sql("DROP DATABASE IF EXISTS " + db);
		}
	}

	private static final String MARIADB = System.getProperty("test.mariadb.url", "jdbc:mariadb://127.0.0.1:3306/");

	private static void sql(String... statements) throws Exception {
		try (Connection conn = DriverManager.getConnection(MARIADB, "test", "test"); Statement stmt = conn.createStatement()) {
			for (String s : statements) {
				stmt.execute(s);
			}
		}
	}
}
