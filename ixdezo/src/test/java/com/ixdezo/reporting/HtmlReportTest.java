/*
 * Runs the "Export documentation" command through the real ReportDialog and checks the files it
 * writes. saveProjectWithTwoTables stores a model "Sales" with tables customer and orders, a
 * foreign key between them and a diagram "Main" holding both. The first test opens that project
 * and fills in the dialog. It then checks the per-table HTML pages, the diagram image and page,
 * single.html and index.js. Modal dialogs run their own event loops, so runnables queued with
 * asyncExec before a dialog opens run inside that dialog; both tests depend on this ordering. The
 * second test leaves the directory blank and expects a message box while the dialog stays open.
 */
package com.ixdezo.reporting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.ixdezo.gui.TestWindow.click;
import static com.ixdezo.gui.TestWindow.find;

import com.ixdezo.domain.Model;
import com.ixdezo.domain.config.Project;
import com.ixdezo.domain.config.SourceVisualModel;
import com.ixdezo.domain.metamodel.ColumnInfo;
import com.ixdezo.domain.metamodel.ForeignKeyInfo;
import com.ixdezo.domain.metamodel.TableInfo;
import com.ixdezo.gui.Application;
import com.ixdezo.gui.TestWindow;
import com.ixdezo.gui.modelling.diagram.Diagram;
import com.ixdezo.gui.modelling.diagram.Entity;
import com.ixdezo.gui.modelling.diagram.Folder;
import com.ixdezo.gui.modelling.diagram.Joint;
import com.ixdezo.gui.modelling.diagram.Relation;
import com.ixdezo.gui.modelling.diagram.VisualModel;
import com.ixdezo.gui.util.ClientUtil;
import com.ixdezo.gui.widgets.ribbon.UI;
import com.ixdezo.persistence.DomainObjectStorage;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The "Export documentation" command on a saved model, with the dialog filled in as a user would
 * (needs an X display, e.g. xvfb-run).
 */
class HtmlReportTest {

	@TempDir
	Path tmp;

	private Application start() throws Exception {
		return TestWindow.start(tmp);
	}

	@Test
	void reportOfAModelHoldsItsTablesAndItsDiagram() throws Exception {
		Application app = start();
		Project project = saveProjectWithTwoTables();
		File target = tmp.resolve("doc").toFile();
		List<String> errors = new ArrayList<>();

		Display display = Display.getDefault();
		// Runs once app.open() starts the event loop; the outer try collects exceptions as text so
		// the test can assert on them after the window closes.
		display.asyncExec(() -> {
			try {
				Project opened = app.openProject(project.getPath());
				app.openSource(opened.getModels().get(0));
				// Runs inside the dialog's own event loop.
				display.asyncExec(() -> {
					Shell dlg = findShell("Export Documentation");
					find(dlg, Text.class).setText(target.getPath());
					find(dlg, Button.class, b -> b.getText().equals("Open in browser when export is done")).setSelection(false);
					click(dlg, "Generate");
				});
				// Opens the export dialog modally, so this call returns only after the runnable
				// queued above has clicked Generate and the export has finished.
				UI.Instance.trigger("cmd_model_export_report");
			} catch (Throwable ex) {
				errors.add(ex.toString());
			} finally {
				// Queued after any error dialog of the export, so it runs inside that dialog's loop.
				display.asyncExec(() -> {
					closeOtherShells(app.getShell(), errors);
					app.getShell().close();
				});
			}
		});
		app.open();

		assertEquals(List.of(), errors);
		// Page names join model and table name, e.g. model "Sales" and table "customer" give
		// Sales_customer.html.
		String customer = FileUtils.readFileToString(new File(target, "html/Sales_customer.html"), "UTF-8");
		assertTrue(customer.contains("Table: customer") && customer.contains("<td>name</td><td>VARCHAR</td>"), customer);
		// a character outside the BMP is one entity
		assertTrue(customer.contains("People who buy &#x1f600;") && !customer.contains("&#xde00;"), customer);
		String orders = FileUtils.readFileToString(new File(target, "html/Sales_orders.html"), "UTF-8");
		assertTrue(orders.contains("<td>fk_orders_customer</td><td>customer_id</td><td>customer (id)</td>"), orders);
		// Fails if every pixel of the PNG has the same colour as its top-left pixel.
		assertTrue(hasDrawing(new ImageData(new File(target, "img/Sales_Main.png").getPath())), "diagram image is blank");
		String diagram = FileUtils.readFileToString(new File(target, "html/Sales_Main.png.html"), "UTF-8");
		assertTrue(diagram.contains("src='img/Sales_Main.png'") && diagram.contains("loadTarget(\"html/Sales_orders.html\")"), diagram);
		String single = FileUtils.readFileToString(new File(target, "single.html"), "UTF-8");
		assertTrue(single.startsWith("<!DOCTYPE html>") && single.contains("Model: Sales") && single.contains("Table: orders")
				&& single.trim().endsWith("</html>"), single);
		String index = FileUtils.readFileToString(new File(target, "index.js"), "UTF-8");
		assertTrue(index.contains("\"targeturl\":\"html/Sales_customer.html\""), index);
		// The skeleton in the base directory is left as shipped.
		assertFalse(new File(ClientUtil.getBasedir(), "report/html").exists());
	}

	@Test
	void emptyDirectoryIsRefusedAndTheDialogStaysOpen() throws Exception {
		start();
		Display display = Display.getDefault();
		Shell parent = new Shell(display);
		ReportDialog dialog = new ReportDialog(parent, SWT.NONE);
		dialog.setReportSettings(new ReportSettings());
		List<String> seen = new ArrayList<>();
		display.asyncExec(() -> {
			Shell dlg = findShell("Export Documentation");
			// Whitespace only, which the dialog must treat as no directory.
			find(dlg, Text.class).setText("   ");
			// Runs inside the message box's event loop.
			display.asyncExec(() -> closeOtherShells(parent, seen));
			click(dlg, "Generate");
			// Recorded after the message box is closed, so this entry comes last in seen.
			seen.add("open after Generate: " + !dlg.isDisposed());
			click(dlg, "Cancel");
		});
		ReportSettings result = dialog.open();
		parent.dispose();

		// Closing with Cancel makes open() return null.
		assertNull(result);
		// The first entry is the message box's text, taken from its first non-empty label; the
		// expected string keeps the dialog's spelling.
		assertEquals("Please specifiy a valid directory for the documentation export.", seen.get(0), seen::toString);
		assertEquals("open after Generate: true", seen.get(seen.size() - 1));
	}

	/**
	 * Stores the model file under the project's content directory and registers the project with
	 * the services, so the first test can open it by path and the export can find model "Sales"
	 * with diagram "Main".
	 */
	private Project saveProjectWithTwoTables() throws Exception {
		Model meta = new Model();
		meta.setDialectName("MySQL");
		TableInfo customer = table(meta, "customer");
		// This comment reaches the customer page and is checked there for a single entity.
		customer.setComment("People who buy \uD83D\uDE00");
		column(customer, "id", "INT");
		column(customer, "name", "VARCHAR");
		TableInfo orders = table(meta, "orders");
		column(orders, "id", "INT");
		column(orders, "customer_id", "INT");
		ForeignKeyInfo fk = new ForeignKeyInfo(orders);
		fk.setName("fk_orders_customer");
		fk.setSource(orders);
		fk.setTarget(customer);
		// The key links orders.customer_id to customer.id, which the orders page shows as
		// "customer (id)".
		fk.getSourceColumns().add("customer_id");
		fk.getTargetColumns().add("id");
		orders.getFkeys().add(fk);

		VisualModel model = new VisualModel("Sales");
		model.setFormatVersion(5);
		model.setMetaModel(meta);
		Folder folder = new Folder("Sales");
		model.getRootFolders().add(folder);
		Diagram diagram = new Diagram(folder, "Main");
		folder.getDiagrams().add(diagram);
		Entity e1 = entity(diagram, customer, 20);
		Entity e2 = entity(diagram, orders, 300);
		Relation rel = new Relation(new Joint(e2, (byte) 2), new Joint(e1, (byte) 1));
		rel.setUserData(fk);
		diagram.getDrawables().add(rel);

		Project project = new Project();
		project.setPath(tmp.resolve("demo.kdp").toString());
		new DomainObjectStorage(project.getContentDirectory() + "/Sales.visualmodel").save(model);
		SourceVisualModel source = new SourceVisualModel();
		source.setName("Sales");
		source.setModelFilePath("Sales.visualmodel");
		project.getModels().add(source);
		// The project must be known to the services before openProject is called on its path.
		Application.getInstance().getServices().putProject(project);
		return project;
	}

	private static TableInfo table(Model meta, String name) {
		TableInfo table = new TableInfo(null);
		table.setName(name);
		meta.addObject(table);
		return table;
	}

	private static void column(TableInfo table, String name, String type) {
		ColumnInfo col = new ColumnInfo(table);
		col.setName(name);
		col.setDataTypename(type);
		// Only "id" columns are primary key and non-null; all others are nullable.
		col.setNullable(name.equals("id") ? "NO" : "YES");
		col.setPrimaryKeyColumn(name.equals("id"));
		table.getColumns().add(col);
	}

	/**
	 * Customer is placed at x 20 and orders at x 300, both at y 20, so the exported image has
	 * drawn content.
	 */
	private static Entity entity(Diagram diagram, TableInfo table, int x) {
		Entity entity = new Entity();
		entity.setUserData(table);
		entity.setPosition(x, 20);
		diagram.getDrawables().add(entity);
		return entity;
	}

	/**
	 * Compares each pixel with the one at (0, 0) and stops at the first difference; a
	 * single-coloured image returns false.
	 */
	private static boolean hasDrawing(ImageData image) {
		for (int x = 0; x < image.width; x++) {
			for (int y = 0; y < image.height; y++) {
				if (image.getPixel(x, y) != image.getPixel(0, 0)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns the first open shell whose title matches exactly, and throws if none is open, so a
	 * missing dialog shows up as an error.
	 */
	private static Shell findShell(String text) {
		for (Shell shell : Display.getDefault().getShells()) {
			if (text.equals(shell.getText()) && !shell.isDisposed()) {
				return shell;
			}
		}
		throw new IllegalStateException("no window " + text);
	}

	/**
	 * Closes every window but keep and the export dialog (message boxes, error dialogs), noting their
	 * first text.
	 */
	private static void closeOtherShells(Shell keep, List<String> seen) {
		// Reads the first non-empty label as the window's message and falls back to the shell
		// title when none has text; hidden and disposed shells are skipped.
		for (Shell shell : Display.getDefault().getShells()) {
			if (shell != keep && !shell.isDisposed() && shell.isVisible() && !"Export Documentation".equals(shell.getText())) {
				Label heading = find(shell, Label.class, l -> !l.getText().isEmpty());
				seen.add(heading != null ? heading.getText() : shell.getText());
				shell.close();
			}
		}
	}
}
