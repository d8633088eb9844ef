package com.ixdezo.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixdezo.api.plugins.TaskPluginRegistry;
import com.ixdezo.domain.config.Project;
import com.ixdezo.domain.config.SourceTask;
import com.ixdezo.domain.config.SourceVisualModel;
import com.ixdezo.domain.metamodel.TableInfo;
import com.ixdezo.domain.task.Step;
import com.ixdezo.domain.task.StepGroup;
import com.ixdezo.domain.task.Task;
import com.ixdezo.gui.modelling.ModelIssuesCtl;
import com.ixdezo.gui.modelling.VisualModelMaker;
import com.ixdezo.gui.modelling.diagram.VisualModel;
import com.ixdezo.gui.util.ClientUtil;
import com.ixdezo.gui.widgets.ribbon.UI;
import com.ixdezo.persistence.DomainObjectStorage;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Check scripts and tasks from the main window (needs an X display) on a copy of app/ with the
 * test's task plug-in, and a project whose content directory holds the test's scripts.
 */
class ScriptJobsWindowTest {

	@TempDir
	Path tmp;

	private Project project;

	private Application start() throws Exception {
		// runnables that a window closed earlier in this JVM left behind may fail on its disposed
		// widgets: run them now
		boolean more = true;
		while (more) {
			try {
				more = Display.getDefault().readAndDispatch();
			} catch (SWTException ex) {
				// e.g. a focus request of a closed model tab
			}
		}
		File base = tmp.resolve("base").toFile();
		FileUtils.copyDirectory(new File("app"), base);
		File scripting = Paths.get(getClass().getResource("/scripting").toURI()).toFile();
		FileUtils.copyDirectory(new File(scripting, "tasks"), new File(base, "scripting/tasks"));
		ClientUtil.setBaseDir(base.getAbsolutePath());
		// the registry is static: read this base directory's plug-ins
		TaskPluginRegistry.load();
		Application app = new Application();

		project = new Project();
		project.setPath(tmp.resolve("demo.kdp").toString());
		project.getTaskVariables().put("WHO", "world");
		FileUtils.copyFileToDirectory(new File(scripting, "checkmodel.js"), new File(project.getContentDirectory()));
		return app;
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

	private static Control find(Control control, Class<?> type) {
		if (type.isInstance(control)) {
			return control;
		}
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				Control res = find(child, type);
				if (res != null) {
					return res;
				}
			}
		}
		return null;
	}

	@Test
	void projectCheckScriptIssueShowsAfterSave() throws Exception {
		Application app = start();
		VisualModel model = new VisualModelMaker().createModel(project, "JPA", "Shop");
		TableInfo customer = new TableInfo(null);
		customer.setName("Customer");
		model.getMetaModel().addObject(customer);
		new DomainObjectStorage(model.getPath()).save(model);
		SourceVisualModel source = new SourceVisualModel();
		source.setName("Shop");
		source.setModelFilePath("Shop.visualmodel");
		project.getModels().add(source);
		app.getServices().putProject(project);

		List<Object> seen = run(app, s -> {
			app.openProject(project.getPath());
			app.openSource(project.getModels().get(0));
			// the save runs the check scripts later on the UI thread
			app.getCurrentModelCtl().saveView();
		}, s -> {
			Tree tree = (Tree) ((Composite) find(app.getCurrentModelCtl(), ModelIssuesCtl.class)).getChildren()[0];
			for (TreeItem group : tree.getItems()) {
				s.add(group.getText());
				for (TreeItem item : group.getItems()) {
					s.add(item.getText());
				}
			}
		});

		assertEquals(List.of("Warnings (1)", "Customer: entity has no comment"), seen);
	}

	@Test
	void taskStepRunsItsPluginScriptWithVariables() throws Exception {
		Application app = start();
		app.getServices().putProject(project);
		Task task = new Task();
		StepGroup group = new StepGroup();
		group.setName("Build");
		Step step = new Step();
		step.setTaskUid("test.echo");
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
		assertEquals("hello world", FileUtils.readFileToString(new File(project.getContentDirectory(), "echo.txt"), "UTF-8"));
	}
}
