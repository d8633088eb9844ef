package com.ixdezo.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixdezo.domain.config.Project;
import com.ixdezo.domain.metamodel.ForeignKeyInfo;
import com.ixdezo.gui.modelling.DiagramCanvas;
import com.ixdezo.gui.modelling.diagram.VisualModel;
import com.ixdezo.gui.widgets.ribbon.UI;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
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
		Project project = TestWindow.project(app, tmp.resolve("shop.kdp"));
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

	/** The ends of each relation of the open model: class and role. */
	private static Set<Set<String>> relations(Application app) {
		Set<Set<String>> res = new HashSet<>();
		for (Object o : app.getCurrentModelCtl().getModel().getMetaModel().getForeignKeys()) {
			ForeignKeyInfo fk = (ForeignKeyInfo) o;
			res.add(Set.of(fk.getSource().getName() + " " + fk.getSourceRole(), fk.getTarget().getName() + " " + fk.getTargetRole()));
		}
		return res;
	}

	/** The open diagram as it stands on the screen. */
	private static byte[] shown(Application app) {
		DiagramCanvas canvas = app.getCurrentModelCtl().getCurrentDiagramCanvas();
		Image image = new Image(canvas.getDisplay(), canvas.getSize().x, canvas.getSize().y);
		GC gc = new GC(canvas);
		gc.copyArea(image, 0, 0);
		gc.dispose();
		byte[] data = image.getImageData().data;
		image.dispose();
		return data;
	}

	/** Notes whether the open diagram stands on the screen as a new paint draws it, then runs next. */
	private static void notePaintedAsNow(Application app, List<Object> seen, Runnable next) {
		byte[] shown = shown(app);
		app.getCurrentModelCtl().getCurrentDiagramCanvas().redraw();
		Display.getDefault().timerExec(500, () -> {
			seen.add(Arrays.equals(shown, shown(app)));
			next.run();
		});
	}

	@Test
	void relationsOfAnImportedModelJoinTheirClassesInEitherOrder(@TempDir Path tmp) throws Exception {
		Application app = TestWindow.start(tmp);
		Project project = TestWindow.project(app, tmp.resolve("stock.kdp"));
		Path itemFirst = Paths.get(getClass().getResource("/xmi/stock.xmi").toURI());
		// the same file with class Supplier before Item
		List<String> lines = Files.readAllLines(itemFirst);
		int item = lines.indexOf(lines.stream().filter(l -> l.contains("name=\"Item\"")).findFirst().get());
		Collections.swap(lines, item, item + 1);
		Path supplierFirst = Files.write(tmp.resolve("stock-supplier-first.xmi"), lines);

		List<Object> seen = new ArrayList<>();
		Project[] opened = new Project[1];
		Display.getDefault().asyncExec(() -> {
			try {
				opened[0] = app.openProject(project.getPath());
				for (Path xmi : List.of(itemFirst, supplierFirst)) {
					typeIntoFileDialog(xmi.toString());
					UI.Instance.trigger("cmd_project_model_import_xmi");
					seen.add(relations(app));
				}
			} catch (Throwable ex) {
				seen.add(ex);
			}
			// once the window has painted the new model: then once more after closing and
			// opening it again
			Display.getDefault().timerExec(1000, () -> notePaintedAsNow(app, seen, () -> {
				app.onCloseTab();
				app.openSource(opened[0].getModels().get(1));
				Display.getDefault().timerExec(1000, () -> notePaintedAsNow(app, seen, () -> app.getShell().close()));
			}));
		});
		app.open();

		Set<Set<String>> relations = Set.of(Set.of("Warehouse null", "Item stock 1..*"), Set.of("Supplier supplier 0..1", "Item catalogue 0..*"));
		assertEquals(List.of(relations, relations, true, true), seen);
	}
}
