package com.ixdezo.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixdezo.domain.config.Project;
import com.ixdezo.gui.modelling.diagram.VisualModel;
import com.ixdezo.gui.widgets.ribbon.UI;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * "Model from XMI file" in the main window (needs an X display, e.g. xvfb-run): the file is picked
 * in the file dialog by typing its path, as a user would.
 */
class XmiImportTest {

	private static void post(int type, int keyCode, char character) {
		Event evt = new Event();
		evt.type = type;
		evt.keyCode = keyCode;
		evt.character = character;
		Display.getDefault().post(evt);
	}

	/** Types the path into the file dialog about to open (Ctrl+L opens its location field) and presses Enter. */
	private static void typeIntoFileDialog(String path) {
		Display.getDefault().timerExec(1500, () -> {
			post(SWT.KeyDown, SWT.CTRL, '\0');
			post(SWT.KeyDown, 0, 'l');
			post(SWT.KeyUp, 0, 'l');
			post(SWT.KeyUp, SWT.CTRL, '\0');
			Display.getDefault().timerExec(500, () -> {
				for (char c : path.toCharArray()) {
					post(SWT.KeyDown, 0, c);
					post(SWT.KeyUp, 0, c);
				}
				Display.getDefault().timerExec(500, () -> {
					post(SWT.KeyDown, SWT.CR, '\r');
					post(SWT.KeyUp, SWT.CR, '\r');
				});
			});
		});
	}

	@Test
	void anXmiFileBecomesALogicalModelAndAnotherFileAnError(@TempDir Path tmp) throws Exception {
		Application app = TestWindow.start(tmp);
		Project project = new Project();
		project.setPath(tmp.resolve("shop.kdp").toString());
		new File(project.getContentDirectory()).mkdirs();
		app.getServices().putProject(project);
		String xmi = Paths.get(getClass().getResource("/xmi/customer-order.xmi").toURI()).toString();
		String notXmi = Files.writeString(tmp.resolve("other.xmi"), "<project><name>x</name></project>").toString();

		List<Object> seen = new ArrayList<>();
		Display.getDefault().asyncExec(() -> {
			try {
				app.openProject(project.getPath());
				typeIntoFileDialog(xmi);
				UI.Instance.trigger("cmd_project_model_import_xmi");
				VisualModel model = app.getCurrentModelCtl().getModel();
				seen.add(model.getName() + " " + model.getMetaModel().getDialectName());
				seen.add(model.getRootFolders().get(0).getDiagrams().get(0).getDrawables().size());

				typeIntoFileDialog(notXmi);
				UI.Instance.trigger("cmd_project_model_import_xmi");
			} catch (Throwable ex) {
				seen.add(ex);
			}
			// runs inside the error dialog that the second import posted before: note its message,
			// close it, then the window
			Display.getDefault().asyncExec(() -> {
				for (Shell shell : Display.getDefault().getShells()) {
					if (shell != app.getShell() && shell.isVisible()) {
						for (Control c : shell.getChildren()) {
							if (c instanceof Label && !((Label) c).getText().isEmpty()) {
								seen.add(((Label) c).getText());
							}
						}
						shell.close();
					}
				}
				app.getShell().close();
			});
		});
		app.open();

		assertEquals(List.of("customer-order JPA", 3, "An error occured. Please see details below."), seen);
		// the project file lists the model, so the explorer offers it after a restart
		assertEquals("customer-order.visualmodel", app.getServices().openProject(project.getPath()).getModels().get(0).getModelFilePath());
	}
}
