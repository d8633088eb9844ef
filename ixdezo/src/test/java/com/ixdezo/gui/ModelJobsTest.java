package com.ixdezo.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.ixdezo.gui.TestWindow.click;
import static com.ixdezo.gui.TestWindow.find;

import com.ixdezo.domain.config.Project;
import com.ixdezo.domain.metamodel.ColumnInfo;
import com.ixdezo.domain.metamodel.ForeignKeyInfo;
import com.ixdezo.domain.metamodel.InterfaceInfo;
import com.ixdezo.domain.metamodel.TableInfo;
import com.ixdezo.domain.metamodel.TriggerInfo;
import com.ixdezo.gui.command.diagram.CmdAddDrawable;
import com.ixdezo.gui.command.model.CmdDeleteFromMetaModel;
import com.ixdezo.gui.modelling.DiagramCanvas;
import com.ixdezo.gui.modelling.ModellingCtl;
import com.ixdezo.gui.modelling.diagram.Diagram;
import com.ixdezo.gui.modelling.diagram.Entity;
import com.ixdezo.gui.modelling.diagram.Relation;
import com.ixdezo.gui.modelling.diagram.VisualModel;
import com.ixdezo.gui.sql.SQLExecutor;
import com.ixdezo.gui.widgets.ribbon.UI;
import com.ixdezo.persistence.DomainObjectStorage;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Models in the running window (needs an X display, e.g. xvfb-run): an empty model is created,
 * opened, edited through the model and diagram commands, saved, and loaded again from its file.
 */
class ModelJobsTest {

	private static TableInfo table(String name) {
		TableInfo table = new TableInfo(null);
		table.setName(name);
		ColumnInfo id = new ColumnInfo(table);
		id.setName("id");
		id.setDataTypename("INT");
		id.setPrimaryKeyColumn(true);
		table.getColumns().add(id);
		return table;
	}

	private static Entity entity(TableInfo table, int x) {
		Entity entity = new Entity();
		entity.setUserData(table);
		entity.setPosition(x, 40);
		return entity;
	}

	private interface Job {
		void run(Application app, ModellingCtl ctl, List<Object> seen) throws Throwable;
	}

	/**
	 * Starts the window on a copy of app/ with a project holding one empty model "Shop" of the
	 * dialect, opens the model, runs the job in the window and closes it.
	 */
	private static List<Object> inModel(Path tmp, String dialect, Job job) throws Exception {
		Application app = TestWindow.start(tmp);
		Project project = TestWindow.project(app, tmp, "shop.kdp", dialect, "Shop");

		List<Object> seen = new ArrayList<>();
		// a dialog left open by a failure would otherwise keep the test waiting
		Runnable watchdog = () -> {
			for (Shell shell : Display.getDefault().getShells()) {
				shell.dispose();
			}
		};
		Display.getDefault().timerExec(60000, watchdog);
		Display.getDefault().asyncExec(() -> {
			try {
				app.openSource(app.openProject(project.getPath()).getModels().get(0));
				job.run(app, app.getCurrentModelCtl(), seen);
				// saved, so that closing the window does not ask
				app.getCurrentModelCtl().saveView();
			} catch (Throwable ex) {
				seen.add(ex);
			} finally {
				app.getShell().close();
			}
		});
		app.open();
		Display.getDefault().timerExec(-1, watchdog);
		return seen;
	}

	/**
	 * Runs the action on the dialog that the next step opens over the window, once the dialog
	 * waits for input: seen open twice, since opening it may already run the event loop.
	 */
	private static void onDialog(Application app, Consumer<Shell> action) {
		Display.getDefault().timerExec(300, new Runnable() {
			private Shell seen;

			@Override
			public void run() {
				for (Shell shell : app.getShell().getShells()) {
					if (shell.isVisible() && shell == seen) {
						action.accept(shell);
						return;
					}
					seen = shell.isVisible() ? shell : seen;
				}
				Display.getDefault().timerExec(300, this);
			}
		});
	}

	@Test
	void modelWithDiagramIsEditedSavedAndLoadedAgain(@TempDir Path tmp) throws Exception {
		Application app = TestWindow.start(tmp);
		Project project = TestWindow.project(app, tmp, "shop.kdp", "MySQL", "Shop");

		List<Object> seen = new ArrayList<>();
		Display.getDefault().asyncExec(() -> {
			try {
				Project opened = app.openProject(project.getPath());
				app.openSource(opened.getModels().get(0));
				ModellingCtl ctl = app.getCurrentModelCtl();
				DiagramCanvas canvas = ctl.getCurrentDiagramCanvas();
				Diagram diagram = canvas.getDiagram();

				// Two tables through the model commands, the second with a key to the first.
				TableInfo customer = table("customer");
				ctl.saveTable(ctl.getModel().getMetaModel(), customer, customer);
				TableInfo orders = table("orders");
				ForeignKeyInfo fk = new ForeignKeyInfo(orders);
				fk.setName("fk_orders_customer");
				fk.setSource(orders);
				fk.setTarget(customer);
				orders.getFkeys().add(fk);
				ctl.saveTable(ctl.getModel().getMetaModel(), orders, orders);

				// Placing both on the diagram draws the relation; undo takes the second table and
				// its relation away, redo brings both back.
				canvas.getCommander().execute(new CmdAddDrawable(canvas, entity(customer, 40)));
				canvas.getCommander().execute(new CmdAddDrawable(canvas, entity(orders, 300)));
				seen.add(diagram.getDrawables().size());
				canvas.getCommander().undo();
				seen.add(diagram.getDrawables().size());
				canvas.getCommander().redo();
				seen.add(diagram.getDrawables().size());
				seen.add(ctl.isDirty());

				// Zooming in at the top step does nothing, and undoing it keeps the scale.
				diagram.setScale(1.25f);
				canvas.zoomIn();
				canvas.getCommander().undo();
				seen.add(diagram.getScale());
				diagram.setScale(1f);

				ctl.saveView();
				seen.add(ctl.isDirty());
				app.onCloseTab();

				// Loaded again from the file, since no tab shows it any more.
				VisualModel loaded = app.findOrLoadVisualModel(opened.getModels().get(0));
				seen.add(loaded);
				seen.add(ctl.getModel());
			} catch (Throwable ex) {
				seen.add(ex);
			} finally {
				app.getShell().close();
			}
		});
		app.open();

		assertEquals(3, seen.get(0), () -> seen.toString());
		assertEquals(1, seen.get(1));
		assertEquals(3, seen.get(2));
		assertEquals(true, seen.get(3));
		assertEquals(1.25f, (float) seen.get(4), 1e-4);
		assertEquals(false, seen.get(5));
		VisualModel loaded = (VisualModel) seen.get(6);
		assertNotSame(seen.get(7), loaded);
		assertEquals(5, loaded.getFormatVersion());
		TableInfo orders = (TableInfo) loaded.getMetaModel().getObjectsByName().get("orders");
		assertSame(loaded.getMetaModel().getObjectsByName().get("customer"), orders.getFkeys().get(0).getTarget());

		Diagram diagram = loaded.getRootFolders().get(0).getDiagrams().get(0);
		assertEquals(3, diagram.getDrawables().size());
		Relation rel = (Relation) diagram.getDrawables().stream().filter(d -> d instanceof Relation).findFirst().get();
		assertSame(orders.getFkeys().get(0), rel.getUserData());
		// Fields that only the constructor or an initialiser sets are there after the load.
		assertNotNull(diagram.getDefaultStyles());
		diagram.positionRelations();
		assertTrue(new File(project.getContentDirectory(), "Shop.visualmodel").length() > 0);
	}

	@Test
	void tableAndViewEditorsSaveIntoTheModel(@TempDir Path tmp) throws Exception {
		String sql = "CREATE VIEW v_names AS SELECT name FROM customer WHERE id > 10";
		List<Object> seen = inModel(tmp, "MySQL", (app, ctl, s) -> {
			TableInfo customer = table("customer");
			customer.getColumns().get(0).setNullable(ColumnInfo.DB_NO);
			ctl.saveTable(ctl.getModel().getMetaModel(), customer, customer);
			onDialog(app, shell -> {
				find(shell, Text.class, t -> t.getText().isEmpty()).setText("Our customers");
				click(shell, "OK");
			});
			ctl.showTableEditDialog(customer, null);

			// A view with hand-written SQL and the user-defined box ticked, no columns chosen.
			TableInfo view = new TableInfo(null);
			view.setKind("VIEW");
			view.setName("v_names");
			onDialog(app, shell -> {
				SQLExecutor editor = find(shell, SQLExecutor.class, e -> true);
				editor.setScriptText(sql);
				Button userDefined = find(editor, Button.class, b -> b.getText().contains("User defined SQL"));
				userDefined.setSelection(true);
				userDefined.notifyListeners(SWT.Selection, new Event());
				click(shell, "OK");
			});
			ctl.showTableEditDialog(view, null);
			s.add(ctl.getModel().getMetaModel().getObjectsByName().get("customer"));

			// Opened again, a change of the stored SQL alone enables OK.
			onDialog(app, shell -> {
				s.add(find(shell, Button.class, b -> b.getText().equals("OK")).getEnabled());
				SQLExecutor editor = find(shell, SQLExecutor.class);
				try {
					// typed: the Swing editor changes on its own thread
					SwingUtilities.invokeAndWait(() -> editor.appendScriptText(" ORDER BY name"));
				} catch (Exception ex) {
					s.add(ex);
				}
				Display.getDefault().asyncExec(() -> {
					s.add(find(shell, Button.class, b -> b.getText().equals("OK")).getEnabled());
					click(shell, "OK");
				});
			});
			ctl.showTableEditDialog((TableInfo) ctl.getModel().getMetaModel().getObjectsByName().get("v_names"), null);
			s.add(ctl.getModel().getPath());
		});

		assertEquals(List.of(false, true), seen.subList(1, 3));
		assertEquals("Our customers", ((TableInfo) seen.get(0)).getComment(), () -> seen.toString());
		// as saved and read again
		VisualModel saved = (VisualModel) new DomainObjectStorage((String) seen.get(3)).load();
		TableInfo view = (TableInfo) saved.getMetaModel().getObjectsByName().get("v_names");
		assertTrue(view.getUserDefinedSql());
		assertEquals(sql + " ORDER BY name", view.getDefinition());
	}

	@Test
	void droppedServiceMarksTheModelChanged(@TempDir Path tmp) throws Exception {
		List<Object> seen = inModel(tmp, "JPA", (app, ctl, s) -> {
			DiagramCanvas canvas = ctl.getCurrentDiagramCanvas();
			// as the ribbon's service button starts its drag
			app.getDragDropManager().startDrag(new InterfaceInfo(null), true);
			onDialog(app, shell -> click(shell, "Done"));
			// SWT's drop event class is not public
			Constructor<?> dropEvent = Class.forName("org.eclipse.swt.dnd.DNDEvent").getDeclaredConstructor();
			dropEvent.setAccessible(true);
			Event drop = (Event) dropEvent.newInstance();
			drop.x = canvas.toDisplay(200, 150).x;
			drop.y = canvas.toDisplay(200, 150).y;
			((DropTarget) canvas.getData(DND.DROP_TARGET_KEY)).notifyListeners(DND.Drop, drop);
			s.add(canvas.getDiagram().getDrawables().size());
			s.add(ctl.isDirty());
		});

		assertEquals(List.of(1, true), seen);
	}

	@Test
	void modelHistoryButtonsStepBackAndForth(@TempDir Path tmp) throws Exception {
		List<Object> seen = inModel(tmp, "MySQL", (app, ctl, s) -> {
			for (String name : new String[] { "customer", "orders" }) {
				TableInfo table = table(name);
				ctl.saveTable(ctl.getModel().getMetaModel(), table, table);
			}
			for (String button : new String[] { "undo", "undo", "redo" }) {
				UI.Instance.trigger(app.getRibbonUI().getByKey("btn_model_history_" + button).getCommand());
				s.add(ctl.getModel().getMetaModel().getObjectsByName().size());
			}
			// a deleted trigger comes back to its table
			TableInfo customer = (TableInfo) ctl.getModel().getMetaModel().getObjectsByName().get("customer");
			TriggerInfo trigger = new TriggerInfo(customer);
			trigger.setName("trg_customer");
			customer.getTriggers().add(trigger);
			ctl.getActionLog().getModelCommander().execute(new CmdDeleteFromMetaModel(ctl, trigger, true));
			s.add(customer.getTriggers().size());
			UI.Instance.trigger(app.getRibbonUI().getByKey("btn_model_history_undo").getCommand());
			s.add(customer.getTriggers().contains(trigger));
		});

		assertEquals(List.of(1, 0, 1, 0, true), seen);
	}
}
