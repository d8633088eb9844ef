package com.ixdezo.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixdezo.domain.Model;
import com.ixdezo.domain.config.DatabaseConnectionDefinition;
import com.ixdezo.domain.config.GlobalSettings;
import com.ixdezo.domain.config.Project;
import com.ixdezo.domain.config.SourceDatabase;
import com.ixdezo.domain.config.SourceVisualModel;
import com.ixdezo.domain.dialect.DialectConfig;
import com.ixdezo.domain.metamodel.ColumnInfo;
import com.ixdezo.domain.metamodel.TableInfo;
import com.ixdezo.gui.modelling.diagram.Folder;
import com.ixdezo.gui.modelling.diagram.VisualModel;
import com.ixdezo.plugins.mysql.MySQLDialect;
import com.ixdezo.plugins.mysql.MySqlModelInfo;
import com.ixdezo.plugins.mysql.MySqlTableInfo;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DomainObjectStorageTest {

	@TempDir
	Path dir;

	@Test
	void projectIsSavedUnderItsAliasesAndLoadsBack() throws Exception {
		Project project = new Project();
		project.setPath(dir.resolve("demo.kdp").toString());
		DatabaseConnectionDefinition def = new DatabaseConnectionDefinition();
		def.setDialectName("MySQL");
		def.setServer("dbhost");
		def.setPort("3306");
		def.setDatabaseName("shop");
		def.setUser("shopuser");
		SourceDatabase db = new SourceDatabase();
		db.setConfig(def);
		project.getConnections().add(db);
		SourceVisualModel model = new SourceVisualModel();
		model.setName("Shop");
		model.setModelFilePath("shop.visualmodel");
		project.getModels().add(model);
		project.getTaskVariables().put("OUT_DIR", "/tmp/out");

		new DomainObjectStorage(project.getPath()).save(project);
		String xml = new String(Files.readAllBytes(Path.of(project.getPath())), StandardCharsets.UTF_8);
		assertTrue(xml.startsWith("<project "), xml);
		assertTrue(xml.contains("<dbsource ") && xml.contains("<visualmodelsource "), xml);

		Project loaded = (Project) new DomainObjectStorage(project.getPath()).load();
		assertEquals(project.getPath() + ".content", loaded.getContentDirectory());
		DatabaseConnectionDefinition loadedDef = loaded.getConnections().get(0).getConfig();
		assertEquals("dbhost", loadedDef.getServer());
		assertEquals("shop", loadedDef.getDatabaseName());
		assertEquals("shopuser", loadedDef.getUser());
		assertEquals("shop.visualmodel", loaded.getModels().get(0).getModelFilePath());
		assertEquals("/tmp/out", loaded.getTaskVariables().get("OUT_DIR"));
	}

	@Test
	void modelKeepsIdsPluginDataAndSharedReferences() throws Exception {
		Model meta = new Model();
		meta.setDialectName("MySQL");
		MySqlModelInfo modelInfo = new MySqlModelInfo();
		modelInfo.setDefaultCharset("utf8mb4");
		meta.setPluginData(modelInfo);
		TableInfo table = new TableInfo(null);
		table.setName("orders");
		table.setComment("Customer orders");
		MySqlTableInfo tableInfo = new MySqlTableInfo();
		tableInfo.setEngine("InnoDB");
		table.setPluginData(tableInfo);
		ColumnInfo col = new ColumnInfo(table);
		col.setName("id");
		table.getColumns().add(col);
		meta.addObject(table);
		VisualModel model = new VisualModel("Shop");
		model.setMetaModel(meta);
		model.getRootFolders().add(new Folder("Main"));

		String path = dir.resolve("shop.visualmodel").toString();
		new DomainObjectStorage(path).save(model);
		VisualModel loaded = (VisualModel) new DomainObjectStorage(path).load();

		TableInfo loadedTable = (TableInfo) loaded.getMetaModel().getObjectsByName().get("orders");
		assertNotSame(table, loadedTable);
		assertEquals(table.getUniqueID(), loadedTable.getUniqueID());
		assertEquals("Customer orders", loadedTable.getComment());
		assertEquals("InnoDB", ((MySqlTableInfo) loadedTable.getPluginData()).getEngine());
		assertEquals("utf8mb4", ((MySqlModelInfo) loaded.getMetaModel().getPluginData()).getDefaultCharset());
		assertSame(loadedTable, loadedTable.getColByName("id").getParent());
		assertEquals("Main", loaded.getRootFolders().get(0).getName());
	}

	@Test
	void settingsColourLoadsBackWithTheSameRgb() throws Exception {
		Display display = Display.getDefault();
		GlobalSettings settings = new GlobalSettings();
		settings.setDiagramBackground(new Color(display, 10, 20, 30));

		String path = dir.resolve("settings.config").toString();
		new DomainObjectStorage(path).save(settings);
		GlobalSettings loaded = (GlobalSettings) new DomainObjectStorage(path).load();

		assertEquals(new RGB(10, 20, 30), loaded.getDiagramBackground().getRGB());
	}

	@Test
	void connectionUrlIsBuiltFromTheDialectTemplateUnlessGiven() throws Exception {
		DialectConfig config = (DialectConfig) new DomainObjectStorage(null).fromXML(
				"<dialectconfig><dialectName>MySQL</dialectName>"
						+ "<url>jdbc:mysql://$SERVER$:$PORT$/$DATABASENAME$</url></dialectconfig>");
		DatabaseConnectionDefinition def = new DatabaseConnectionDefinition();
		def.setDialect(new MySQLDialect(config));
		def.setServer("dbhost");
		def.setPort("3306");
		def.setDatabaseName("shop");
		assertEquals("jdbc:mysql://dbhost:3306/shop", def.getUrl());
		def.setServer("otherhost");
		assertEquals("jdbc:mysql://otherhost:3306/shop", def.getUrl());

		DatabaseConnectionDefinition given = new DatabaseConnectionDefinition("org.mariadb.jdbc.Driver",
				"jdbc:mariadb://127.0.0.1:3306/x", "test", "test");
		given.setDialect(new MySQLDialect(config));
		assertEquals("jdbc:mariadb://127.0.0.1:3306/x", given.getUrl());
	}
}
