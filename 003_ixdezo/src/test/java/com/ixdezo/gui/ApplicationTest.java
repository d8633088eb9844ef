package com.ixdezo.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixdezo.domain.config.Project;
import com.ixdezo.domain.config.SourceVisualModel;
import com.ixdezo.gui.modelling.VisualModelMaker;
import com.ixdezo.gui.util.ClientUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the main window (needs an X display, e.g. xvfb-run) on a copy of the shipped base
 * directory app/.
 */
class ApplicationTest {

	private static Application start(Path tmp) throws Exception {
		Display.getDefault();
		File base = tmp.resolve("base").toFile();
		FileUtils.copyDirectory(new File("app"), base);
		ClientUtil.setBaseDir(base.getAbsolutePath());
		return new Application();
	}

	@Test
	void windowOpensAProjectAndItsModel(@TempDir Path tmp) throws Exception {
		Application app = start(tmp);
		Project project = new Project();
		project.setPath(tmp.resolve("demo.kdp").toString());
		new VisualModelMaker().createModel(project, "MySQL", "Sales");
		SourceVisualModel source = new SourceVisualModel();
		source.setName("Sales");
		source.setModelFilePath("Sales.visualmodel");
		project.getModels().add(source);
		app.getServices().putProject(project);

		List<Object> seen = new ArrayList<>();
		Display.getDefault().asyncExec(() -> {
			try {
				Project opened = app.openProject(project.getPath());
				seen.add(opened.getModels().size());
				seen.add(app.getShell().getText());
				app.openSource(opened.getModels().get(0));
				seen.add(app.getCurrentModelCtl().getModel().getName());
				seen.add(app.getRibbonUI().getByKey("btn_diagram_add_table"));
			} catch (Throwable ex) {
				seen.add(ex);
			} finally {
				app.getShell().close();
			}
		});
		app.open();

		assertEquals(1, seen.get(0), () -> seen.toString());
		assertTrue(((String) seen.get(1)).endsWith("demo.kdp"));
		assertEquals("Sales", seen.get(2));
		assertNotNull(seen.get(3));
		// Closing the window stores the window placement in the base directory's settings.
		assertTrue(FileUtils.readFileToString(new File(ClientUtil.getConfigDir(), "settings.config"), "UTF-8").contains("appWindowPlacement"));
	}

	@Test
	void missingProjectFileIsAnError(@TempDir Path tmp) throws Exception {
		Application app = start(tmp);
		String path = tmp.resolve("missing.kdp").toString();

		assertThrows(FileNotFoundException.class, () -> app.openProject(path));
		assertNull(app.getCurrentProject());
		assertNull(app.getProjectPath());
	}
}
