/*
 * Standalone tool run through main that connects to a local test database of the dialect and
 * schema set below and reads its data types through DatabaseAnalyzer. It marks the CHAR and
 * VARCHAR types as taking a column length and saves the list to the named DomainObjectStorage.
 */
package com.ixdezo.util.generators;

import com.ixdezo.analyzers.db.DatabaseAnalyzer;
import com.ixdezo.domain.config.DatabaseConnectionDefinition;
import com.ixdezo.domain.dialect.DataType;
import com.ixdezo.gui.modelling.ModellingConstants;
import com.ixdezo.persistence.DomainObjectStorage;

import java.util.List;

public class GenDataTypesPostgresql  implements ModellingConstants {

	public static void main(String[] params) throws Exception {
		DomainObjectStorage ms = new DomainObjectStorage("postgresql.types");

		DatabaseConnectionDefinition db = new DatabaseConnectionDefinition();
		db.setDialectName("Postgresql");
		db.setServer("localhost");
		db.setPort("5432");
		db.setDatabaseName("postgres");
		db.setUser("postgres");
		db.setPassword("<password>");
		db.setSchema("public");
		
		DatabaseAnalyzer dbAnalyzer = new DatabaseAnalyzer(db, null);
		List<DataType> types = dbAnalyzer.getDataTypes();
		enrich(types);
		ms.save(types);
	}
	
	private static void enrich(List<DataType> types) {
		for (DataType t : types) {
			// The names are compared ignoring case, so a lower-case "char" from the catalog gets
			// the length flag as well.
			if (t.getName().equalsIgnoreCase("CHAR") || t.getName().equalsIgnoreCase("VARCHAR")) {
				t.setHasColumnLength(true);
			}
		}
	}
}
