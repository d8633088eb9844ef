/*
 * Feeds XMI files to the schema analyzer. The first test saves a base directory holding only a JPA
 * dialect config through DomainObjectStorage and creates the Application on it. It then analyzes a
 * bundled customer-order XMI resource and expects two entities and one relation between them. The
 * second test checks that a file which is not XML makes the parser throw ParsingException.
 */
package com.ixdezo.analyzers.xmi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ixdezo.analyzers.MetadataQuery;
import com.ixdezo.analyzers.SchemaAnalyzer;
import com.ixdezo.domain.Model;
import com.ixdezo.domain.config.SourceXMI;
import com.ixdezo.domain.dialect.DialectConfig;
import com.ixdezo.domain.metamodel.ForeignKeyInfo;
import com.ixdezo.gui.Application;
import com.ixdezo.gui.util.ClientUtil;
import com.ixdezo.persistence.DomainObjectStorage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import nu.xom.ParsingException;

import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XmiAnalyzerTest {

	@TempDir
	Path dir;

	@Test
	void twoClassesAndAnAssociationBecomeTwoEntitiesAndARelation() throws Exception {
		// The analyzer takes the JPA dialect from the application's services: a base directory
		// holding only that dialect's config, and the application object without its window.
		Display.getDefault();
		DialectConfig jpa = new DialectConfig();
		jpa.setDialectName("JPA");
		jpa.setLogical(true);
		jpa.setImplementationClass("com.ixdezo.plugins.jpa.JPADialect");
		Files.createDirectories(dir.resolve("config"));
		new DomainObjectStorage(dir.resolve("config/dialect.jpa.config").toString()).save(jpa);
		// Set before new Application(), so the application reads its configuration from dir.
		ClientUtil.setBaseDir(dir.toString());
		new Application();

		SourceXMI source = new SourceXMI();
		// The resource is turned into a file path, so it must lie on disk rather than inside a
		// jar.
		source.setModelFilePath(Paths.get(getClass().getResource("/xmi/customer-order.xmi").toURI()).toString());
		Model model = SchemaAnalyzer.getAnalyzer(source, null).analyze(new MetadataQuery());

		List<String> entities = new ArrayList<>();
		model.getObjects().forEach(o -> entities.add(o.getKind() + " " + o.getName() + " " + o.getColumns().size()));
		// Each entry is kind, name and column count: Customer has 2 columns and Order has 1.
		assertEquals(List.of("TABLE Customer 2", "TABLE Order 1"), entities);
		List<ForeignKeyInfo> relations = new ArrayList<>(model.getForeignKeys());
		assertEquals(1, relations.size());
		ForeignKeyInfo rel = relations.get(0);
		// The target role's name and its low and high cardinality are printed as the role returns
		// them, 0 and -1.
		assertEquals("Customer -> Order, orders 0..-1", rel.getSource().getName() + " -> " + rel.getTarget().getName() + ", "
				+ rel.getTargetRole().getName() + " " + rel.getTargetRole().getCardinalityLow() + ".." + rel.getTargetRole().getCardinalityHigh());
	}

	@Test
	void aFileThatIsNotXmiIsRejected() throws Exception {
		Display.getDefault();
		Path text = Files.writeString(dir.resolve("notes.xmi"), "not xml at all\n");
		// The parser is called directly with the arguments shown; the content is plain text, so
		// parsing fails.
		assertThrows(ParsingException.class, () -> new XmiParser().load(text.toString(), "", "domainmodel", "services"));
	}
}
