package com.ixdezo.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixdezo.domain.config.Project;
import com.ixdezo.domain.config.SourceVisualModel;
import com.ixdezo.domain.metamodel.ColumnInfo;
import com.ixdezo.domain.metamodel.ForeignKeyInfo;
import com.ixdezo.domain.metamodel.TableInfo;
import com.ixdezo.gui.command.diagram.CmdAddDrawable;
import com.ixdezo.gui.modelling.DiagramCanvas;
import com.ixdezo.gui.modelling.ModellingCtl;
import com.ixdezo.gui.modelling.VisualModelMaker;
import com.ixdezo.gui.modelling.diagram.Diagram;
import com.ixdezo.gui.modelling.diagram.Entity;
import com.ixdezo.gui.modelling.diagram.Relation;
import com.ixdezo.gui.modelling.diagram.VisualModel;
import com.ixdezo.gui.util.ClientUtil;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.eclipse.swt.widgets.Display;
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

	@Test
	void modelWithDiagramIsEditedSavedAndLoadedAgain(@TempDir Path tmp) throws Exception {
		Display.getDefault();
		File base = tmp.resolve("base").toFile();
		FileUtils.copyDirectory(new File("app"), base);
		ClientUtil.setBaseDir(base.getAbsolutePath());
		Application app = new Application();

		Project project = new Project();
		project.setPath(tmp.resolve("shop.kdp").toString());
		new VisualModelMaker().createModel(project, "MySQL", "Shop");
		SourceVisualModel source = new SourceVisualModel();
		source.setName("Shop");
		source.setModelFilePath("Shop.visualmodel");
		project.getModels().add(source);
		app.getServices().putProject(project);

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
		assertEquals(false, seen.get(4));
		VisualModel loaded = (VisualModel) seen.get(5);
		assertNotSame(seen.get(6), loaded);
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
}
