package com.ixdezo.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.ixdezo.gui.TestWindow.all;
import static com.ixdezo.gui.TestWindow.click;

import com.ixdezo.domain.config.Project;
import com.ixdezo.gui.modelling.DiagramCanvas;
import com.ixdezo.gui.util.ClientUtil;
import com.ixdezo.gui.widgets.ribbon.Overlay;
import com.ixdezo.gui.widgets.ribbon.UI;
import com.ixdezo.persistence.DomainObjectStorage;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.commons.io.FileUtils;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.internal.C;
import org.eclipse.swt.internal.gtk.GTK;
import org.eclipse.swt.internal.gtk.OS;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the main window (needs an X display, e.g. xvfb-run) on a copy of the shipped base
 * directory app/.
 */
class ApplicationTest {

	/** Runs the job on the UI thread of the open window, then closes the window. */
	private static List<Object> inWindow(Application app, Job job) {
		List<Object> seen = new ArrayList<>();
		Display.getDefault().asyncExec(() -> {
			try {
				job.run(seen);
			} catch (Throwable ex) {
				seen.add(ex);
			} finally {
				app.getShell().close();
			}
		});
		app.open();
		return seen;
	}

	private interface Job {
		void run(List<Object> seen) throws Throwable;
	}

	/** Acts on the dialog that the next command opens, once it is shown. */
	private static void onDialog(Consumer<Shell> action) {
		Display.getDefault().timerExec(500, () -> {
			Shell[] shells = Display.getDefault().getShells();
			action.accept(shells[shells.length - 1]);
		});
	}

	@Test
	void windowOpensAProjectAndItsModel(@TempDir Path tmp) throws Exception {
		Application app = TestWindow.start(tmp);
		Project project = TestWindow.project(app, tmp, "demo.kdp", "MySQL", "Sales");

		List<Object> seen = inWindow(app, s -> {
			Project opened = app.openProject(project.getPath());
			s.add(opened.getModels().size());
			s.add(app.getShell().getText());
			app.openSource(opened.getModels().get(0));
			s.add(app.getCurrentModelCtl().getModel().getName());
			s.add(app.getRibbonUI().getByKey("btn_diagram_add_table"));
		});

		assertEquals(1, seen.get(0), () -> seen.toString());
		assertTrue(((String) seen.get(1)).endsWith("demo.kdp"));
		assertEquals("Sales", seen.get(2));
		assertNotNull(seen.get(3));
		// Closing the window stores the window placement in the base directory's settings.
		assertTrue(FileUtils.readFileToString(new File(ClientUtil.getConfigDir(), "settings.config"), "UTF-8").contains("appWindowPlacement"));
	}

	@Test
	void missingProjectFileIsAnError(@TempDir Path tmp) throws Exception {
		Application app = TestWindow.start(tmp);
		String path = tmp.resolve("missing.kdp").toString();

		assertThrows(FileNotFoundException.class, () -> app.openProject(path));
		assertNull(app.getCurrentProject());
		assertNull(app.getProjectPath());
	}

	@Test
	void preferencesAreStoredInTheSettingsAndVariablesInTheProject(@TempDir Path tmp) throws Exception {
		Application app = TestWindow.start(tmp);
		Project project = TestWindow.project(app, tmp, "demo.kdp", "MySQL", "Sales");
		File settings = new File(ClientUtil.getConfigDir(), "settings.config");

		List<Object> seen = inWindow(app, s -> {
			onDialog(dlg -> {
				// the second field: the rows a query shows at most
				all(dlg, Text.class).get(1).setText("250");
				click(dlg, "&Save");
			});
			UI.Instance.trigger("cmd_app_preferences");
			// read now: closing the window stores the settings too
			s.add(FileUtils.readFileToString(settings, "UTF-8").contains("<sqlMaxResultRows>250</sqlMaxResultRows>"));

			app.openProject(project.getPath());
			onDialog(dlg -> {
				List<Text> fields = all(dlg, Text.class);
				fields.get(0).setText("SCHEMA");
				fields.get(1).setText("sales");
				click(dlg, "Add");
				click(dlg, "OK");
			});
			UI.Instance.trigger("cmd_project_variables");
		});

		assertEquals(List.of(true), seen);
		assertEquals(Map.of("SCHEMA", "sales"), ((Project) new DomainObjectStorage(project.getPath()).load()).getTaskVariables());
	}

	@Test
	void aDiagramIsPrintedToAFile(@TempDir Path tmp) throws Exception {
		Application app = TestWindow.start(tmp);
		Project project = TestWindow.project(app, tmp, "demo.kdp", "MySQL", "Sales");
		File pdf = tmp.resolve("Sales.pdf").toFile();

		List<Object> seen = inWindow(app, s -> {
			app.openProject(project.getPath());
			app.openSource(project.getModels().get(0));
			DiagramCanvas canvas = app.getCurrentModelCtl().getCurrentDiagramCanvas();
			// the screen paint finds the pages to print; the focused canvas takes the diagram commands
			canvas.update();
			canvas.forceFocus();
			// the Print button opens the print panel, whose print closes it again
			UI.Instance.trigger("cmd_diagram_print_show_panel");
			Field shellImage = Overlay.class.getDeclaredField("shellImage");
			shellImage.setAccessible(true);
			Image panelImage = (Image) shellImage.get(all(app.getShell(), Overlay.class).get(0));
			Display.getDefault().timerExec(500, () -> printToFile(pdf));
			s.add(UI.Instance.trigger("cmd_diagram_print"));
			s.add(panelImage.isDisposed());
			// the file is written while events are dispatched
			long end = System.currentTimeMillis() + 10000;
			while (!(pdf.exists() && FileUtils.readFileToString(pdf, "ISO-8859-1").contains("%%EOF")) && System.currentTimeMillis() < end) {
				if (!Display.getDefault().readAndDispatch()) Thread.sleep(20);
			}
		});

		assertEquals(List.of(true, true), seen);
		assertTrue(FileUtils.readFileToString(pdf, "ISO-8859-1").startsWith("%PDF"));
	}

	/**
	 * Chooses the printer "Print to File" writing to pdf in the print dialog (a GTK window, not a
	 * shell) and prints once the printer is selected.
	 */
	private static void printToFile(File pdf) {
		long list = GTK.gtk_window_list_toplevels();
		for (long item = list; item != 0; item = OS.g_list_next(item)) {
			long window = OS.g_list_data(item);
			long type = OS.G_OBJECT_TYPE_NAME(window);
			byte[] name = new byte[C.strlen(type)];
			C.memmove(name, type, name.length);
			if (new String(name).equals("GtkPrintUnixDialog")) {
				long settings = GTK.gtk_print_unix_dialog_get_settings(window);
				GTK.gtk_print_settings_set_printer(settings, "Print to File\0".getBytes());
				GTK.gtk_print_settings_set(settings, "output-uri\0".getBytes(), (pdf.toPath().toUri() + "\0").getBytes());
				GTK.gtk_print_unix_dialog_set_settings(window, settings);
				OS.g_object_unref(settings);
				printWhenSelected(window, 100);
			}
		}
		OS.g_list_free(list);
	}

	/** Prints, or cancels when no printer was selected after tries tenths of a second. */
	private static void printWhenSelected(long dialog, int tries) {
		if (GTK.gtk_print_unix_dialog_get_selected_printer(dialog) != 0 || tries == 0) {
			OS.g_signal_emit_by_name(dialog, "response\0".getBytes(), tries > 0 ? GTK.GTK_RESPONSE_OK : GTK.GTK_RESPONSE_CANCEL);
		} else {
			Display.getDefault().timerExec(100, () -> printWhenSelected(dialog, tries - 1));
		}
	}
}
