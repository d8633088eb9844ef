/*
 * Runs JavaScript and template resources against an in-memory JPA model without opening a window.
 * Before each test the shipped JPA dialect config is copied into a temporary base directory, the
 * Application is created on it, and an empty model named shop is wrapped in a VisualModel. Each
 * test then reads the model's meta model or the rendered text to check what the script or template
 * did.
 */
package com.ixdezo.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixdezo.domain.Model;
import com.ixdezo.domain.metamodel.ColumnInfo;
import com.ixdezo.domain.metamodel.TableInfo;
import com.ixdezo.gui.Application;
import com.ixdezo.gui.modelling.diagram.VisualModel;
import com.ixdezo.gui.util.ClientUtil;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Scripts against a JPA model, run without the window: a base directory holding the shipped JPA
 * dialect config and the application object.
 */
class ScriptEngineTest {

	@TempDir
	Path dir;

	private VisualModel model;

	@BeforeEach
	void start() throws Exception {
		Display.getDefault();
		// copyFileToDirectory creates dir/config when it does not exist.
		FileUtils.copyFileToDirectory(new File("app/config/dialect.jpa.config"), dir.resolve("config").toFile());
		// The base directory is set before the Application is created, so it finds the copied
		// config.
		ClientUtil.setBaseDir(dir.toString());
		new Application();
		model = new VisualModel("shop", new Model(new LinkedHashMap<>(), "JPA"));
	}

	private static String resource(String name) throws Exception {
		// Resolves a classpath resource under /scripting/ to a file path; Paths.get on the URI
		// needs the resource to be a file on disk.
		return Paths.get(ScriptEngineTest.class.getResource("/scripting/" + name).toURI()).toString();
	}

	@Test
	void modelScriptAddsAnEntity() throws Exception {
		IModelAPI api = ScriptRunner.execute(resource("add-customer.js"), model);

		// The script's last result is the text it produced.
		assertEquals("entities: Customer\n", api.getLastResult());
		// The result lists Customer while the entity is found under the key "customer".
		TableInfo customer = (TableInfo) model.getMetaModel().getObjectsByName().get("customer");
		assertEquals(2, customer.getColumns().size());
		assertEquals("id", customer.getPkeysAsString(false));
		assertEquals("YES", customer.getColByName("name").getNullable());
	}

	@Test
	void entityTemplateRendersEachEntity() throws Exception {
		TableInfo order = new TableInfo(null);
		order.setName("Order");
		ColumnInfo total = new ColumnInfo(order);
		total.setName("total");
		// The "Long" type name shows up as java.lang.Long in the rendered class.
		total.setDataTypename("Long");
		order.getColumns().add(total);
		model.getMetaModel().addObject(order);
		ModelAPIImpl api = new ModelAPIImpl(null, model);

		List<String> results = new ArrayList<>();
		// The callback gets each entity with its rendered text; the one entity added above gives
		// exactly one result.
		api.getTemplateEngine().applyToEntities(model.getMetaModel(), resource("entity.stg"),
				(entity, result) -> results.add(entity.getName() + ": " + result));

		assertEquals(1, results.size());
		// The model has no package name, so the template renders "package ;".
		assertTrue(results.get(0).startsWith("Order: package ;"), results.get(0));
		assertTrue(results.get(0).endsWith("class Order {java.lang.Long total;}"), results.get(0));
	}
}
