package com.ixdezo.gui;

import com.ixdezo.domain.config.DatabaseConnectionDefinition;
import com.ixdezo.domain.config.Project;
import com.ixdezo.domain.config.SourceDatabase;
import com.ixdezo.domain.config.SourceVisualModel;
import com.ixdezo.gui.modelling.VisualModelMaker;
import com.ixdezo.gui.util.ClientUtil;

import java.io.File;
import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.apache.commons.io.FileUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Widget;

/**
 * What the window tests share (they need an X display, e.g. xvfb-run): the program started on a
 * copy of the shipped base directory app/, and its controls found and used as a user would.
 */
public final class TestWindow {

	private TestWindow() {
	}

	/**
	 * Runs what a window closed earlier in this JVM left for the display, e.g. a focus request of
	 * a closed model tab, which fails on its disposed widgets.
	 */
	public static void runLeftovers() {
		boolean more = true;
		while (more) {
			try {
				more = Display.getDefault().readAndDispatch();
			} catch (SWTException ex) {
				// a runnable on a disposed widget
			}
		}
	}

	/**
	 * Runs the leftovers, then makes a copy of app/ in dir/base the program's base directory.
	 */
	public static File baseDir(Path dir) throws Exception {
		runLeftovers();
		File base = dir.resolve("base").toFile();
		FileUtils.copyDirectory(new File("app"), base);
		ClientUtil.setBaseDir(base.getAbsolutePath());
		return base;
	}

	/**
	 * The window on a copy of app/ in dir/base.
	 */
	public static Application start(Path dir) throws Exception {
		baseDir(dir);
		return new Application();
	}

	/**
	 * A project dir/name holding one empty model of the dialect, made known to the program.
	 */
	public static Project project(Application app, Path dir, String name, String dialect, String model) throws Exception {
		Project project = new Project();
		project.setPath(dir.resolve(name).toString());
		new VisualModelMaker().createModel(project, dialect, model);
		SourceVisualModel source = new SourceVisualModel();
		source.setName(model);
		source.setModelFilePath(model + ".visualmodel");
		project.getModels().add(source);
		app.getServices().putProject(project);
		return project;
	}

	/**
	 * A project at the path with its content directory and a connection per definition, made
	 * known to the program.
	 */
	public static Project project(Application app, Path path, DatabaseConnectionDefinition... connections) throws Exception {
		Project project = new Project();
		project.setPath(path.toString());
		new File(project.getContentDirectory()).mkdirs();
		for (DatabaseConnectionDefinition def : connections) {
			SourceDatabase source = new SourceDatabase();
			source.setConfig(def);
			project.getConnections().add(source);
		}
		app.getServices().putProject(project);
		return project;
	}

	/**
	 * A connection as the connection dialog stores it: server, port and database name, for user
	 * test on the server of the JDBC url.
	 */
	public static DatabaseConnectionDefinition connection(String dialect, String url, String db, String password) {
		URI server = URI.create(url.substring("jdbc:".length()));
		DatabaseConnectionDefinition def = new DatabaseConnectionDefinition();
		def.setDialectName(dialect);
		def.setServer(server.getHost());
		def.setPort(Integer.toString(server.getPort()));
		def.setDatabaseName(db);
		def.setUser("test");
		def.setPassword(password);
		return def;
	}

	/**
	 * The controls of the type under control, itself included, depth first.
	 */
	public static <T> List<T> all(Control control, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(control)) {
			found.add(type.cast(control));
		}
		for (Control child : control instanceof Composite ? ((Composite) control).getChildren() : new Control[0]) {
			found.addAll(all(child, type));
		}
		return found;
	}

	/**
	 * The first of those that passes the test, or null.
	 */
	public static <T> T find(Control control, Class<T> type, Predicate<? super T> test) {
		return all(control, type).stream().filter(test).findFirst().orElse(null);
	}

	public static <T> T find(Control control, Class<T> type) {
		return find(control, type, c -> true);
	}

	/**
	 * Selects the widget (a button, a menu item, a combo or a tool item) as a click would.
	 */
	public static void click(Widget widget) {
		widget.notifyListeners(SWT.Selection, new Event());
	}

	/**
	 * Clicks the button with this text under control.
	 */
	public static void click(Control control, String button) {
		click(find(control, Button.class, b -> b.getText().equals(button)));
	}
}
