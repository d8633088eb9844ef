/*
 * Writes an XML model file holding two table elements, a unique index, a foreign key connector and
 * two procedure elements, then reads it through the schema analyzer for an EA source and checks
 * the resulting model. Before the analysis it builds an empty shared library with gcc under
 * target/native, because the analyzer loads its native bridge from there.
 */
package com.ixdezo.analyzers.enterprisearchitect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixdezo.analyzers.MetadataQuery;
import com.ixdezo.analyzers.SchemaAnalyzer;
import com.ixdezo.domain.Model;
import com.ixdezo.domain.config.SourceEA;
import com.ixdezo.domain.metamodel.ForeignKeyInfo;
import com.ixdezo.domain.metamodel.IndexInfo;
import com.ixdezo.domain.metamodel.TableInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An EA source read through the org.sparx stand-in's file (the README's SampleModel.eap). The
 * analyzer loads the native bridge first: the build puts target/native on java.library.path and
 * this test puts an empty libSSJavaCOM.so there.
 */
class EAAnalyzerTest {

	/**
	 * The package GUID is written into the file and also set on the source, so the analyzer reads
	 * that package.
	 */
	private static final String GUID = "{D1E03DC8-D27A-4d30-87D8-6DE30E26275D}";

	@Test
	void tablesKeysForeignKeyAndIndexAreRead(@TempDir Path dir) throws Exception {
		File lib = new File("target/native/libSSJavaCOM.so");
		// mkdirs creates target/native when it does not yet exist.
		lib.getParentFile().mkdirs();
		// gcc compiles /dev/null as C into a shared object with no code; the test needs gcc on the
		// path and expects exit code 0.
		assertEquals(0, new ProcessBuilder("gcc", "-shared", "-o", lib.getPath(), "-x", "c", "/dev/null").inheritIO().start().waitFor());
		Path file = dir.resolve("SampleModel.eap");
		// Only the id attributes carry isStatic="true", and id is the key expected for both
		// tables; the connector's Name value "(customer_id = id)" pairs the orders column with the
		// column of supplier element 1.
		Files.write(file, ("<repository>\n  <package guid=\"" + GUID + "\">\n"
				+ "    <element id=\"1\" name=\"customer\" stereotype=\"table\">\n"
				+ "      <attribute name=\"id\" type=\"int\" allowDuplicates=\"true\" isStatic=\"true\"/>\n"
				+ "      <attribute name=\"name\" type=\"varchar\" length=\"80\" allowDuplicates=\"true\"/>\n"
				+ "      <method name=\"IX_customer_name\" stereotype=\"index\">\n"
				+ "        <parameter name=\"name\"/>\n        <tag name=\"property\" value=\"unique=1;sort=asc\"/>\n      </method>\n"
				+ "    </element>\n    <element id=\"2\" name=\"orders\" stereotype=\"table\">\n"
				+ "      <attribute name=\"id\" type=\"int\" allowDuplicates=\"true\" isStatic=\"true\"/>\n"
				+ "      <attribute name=\"customer_id\" type=\"int\" allowDuplicates=\"true\"/>\n"
				+ "      <method name=\"FK_orders_customer\" stereotype=\"FK\"/>\n"
				+ "      <connector clientRole=\"FK_orders_customer\" supplier=\"1\">\n"
				+ "        <property name=\"Name\" value=\"(customer_id = id)\"/>\n      </connector>\n"
				+ "    </element>\n    <element id=\"3\" name=\"Procs A\" stereotype=\"stored procedures\">\n"
				+ "      <method name=\"p1\" stereotype=\"proc\"><code>select 1</code></method>\n"
				+ "    </element>\n    <element id=\"4\" name=\"Procs B\" stereotype=\"stored procedures\">\n"
				+ "      <method name=\"p2\" stereotype=\"proc\"><code>select 2</code></method>\n"
				+ "    </element>\n  </package>\n</repository>\n").getBytes(StandardCharsets.UTF_8));
		SourceEA source = new SourceEA();
		source.setModelFilePath(file.toString());
		source.setPackageGUID(GUID);

		// Analyzes with a default MetadataQuery; the tables are then looked up by name.
		Model model = SchemaAnalyzer.getAnalyzer(source, null).analyze(new MetadataQuery());

		TableInfo customer = (TableInfo) model.getObjectsByName().get("customer");
		TableInfo orders = (TableInfo) model.getObjectsByName().get("orders");
		assertEquals("id", customer.getPkeysAsString(false));
		assertEquals("id", orders.getPkeysAsString(false));
		// The attribute's length="80" becomes the column size.
		assertEquals(80, customer.getColByName("name").getColumnSize());
		IndexInfo index = customer.getIndices().get(0);
		assertEquals("IX_customer_name", index.getName());
		// The index's property tag value "unique=1;sort=asc" is expected to make it unique.
		assertTrue(index.isUnique());
		assertEquals("name", index.getColumns().get(0).getName());
		ForeignKeyInfo fk = orders.getFkeys().get(0);
		// Key name, target table, source columns, then target columns, with each column list
		// printed in brackets.
		assertEquals("FK_orders_customer customer [customer_id] [id]",
				fk.getName() + " " + fk.getTarget().getName() + " " + fk.getSourceColumns() + " " + fk.getTargetColumns());
		// the procedures of every procedure element are gathered in one entry
		assertEquals(2, model.getObjectsByName().get("").getChildren().size());
	}
}
