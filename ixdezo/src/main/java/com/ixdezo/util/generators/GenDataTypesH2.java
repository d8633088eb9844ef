/*
 * Standalone tool run through main that connects to a local test database of the dialect set below
 * and reads its data types through DatabaseAnalyzer. It marks the CHAR and VARCHAR types as taking
 * a column length and saves the list to the named DomainObjectStorage.
 */
package com.ixdezo.util.generators;

import com.ixdezo.analyzers.db.DatabaseAnalyzer;
import com.ixdezo.domain.config.DatabaseConnectionDefinition;
import com.ixdezo.domain.dialect.DataType;
import com.ixdezo.gui.modelling.ModellingConstants;
import com.ixdezo.persistence.DomainObjectStorage;

import java.util.List;

public class GenDataTypesH2  implements ModellingConstants {

	public static void main(String[] params) throws Exception {
		DomainObjectStorage ms = new DomainObjectStorage("h2.types");

		DatabaseConnectionDefinition db = new DatabaseConnectionDefinition();
		db.setDialectName("H2");
		db.setServer("localhost");
		db.setPort("0");
		db.setDatabaseName("h2test");
		db.setUser("sa");
		db.setPassword("");
		db.setSchema("INFORMATION_SCHEMA");
		
		DatabaseAnalyzer dbAnalyzer = new DatabaseAnalyzer(db, null);
		List<DataType> types = dbAnalyzer.getDataTypes();
		enrich(types);
		ms.save(types);
	}
	
	private static void enrich(List<DataType> types) {
		for (DataType t : types) {
			// The names are compared ignoring case, so "varchar" and "VarChar" are flagged just as
			// "VARCHAR" is.
			if (t.getName().equalsIgnoreCase("CHAR") || t.getName().equalsIgnoreCase("VARCHAR")) {
				t.setHasColumnLength(true);
			}
		}
	}
}
