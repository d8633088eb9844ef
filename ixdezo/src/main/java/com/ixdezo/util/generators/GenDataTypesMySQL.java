/*
 * Standalone tool that reads a local test database's data types through DatabaseAnalyzer and drops
 * the unsigned variants and the SET and ENUM types. It then flags the types that take a column
 * length, links alias types to their root types, and saves the list. Afterwards it saves the
 * dialect's collation list to a second store, but only when that list is non-empty. enrichMySQL
 * and updateSynonyms change the same DataType objects in place, so both must run before the save
 * to be stored.
 */
package com.ixdezo.util.generators;

import com.ixdezo.analyzers.db.DatabaseAnalyzer;
import com.ixdezo.domain.config.DatabaseConnectionDefinition;
import com.ixdezo.domain.dialect.DataType;
import com.ixdezo.domain.metamodel.CollationInfo;
import com.ixdezo.gui.modelling.ModellingConstants;
import com.ixdezo.persistence.DomainObjectStorage;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Collectors;

public class GenDataTypesMySQL implements ModellingConstants {

	public static void main(String[] params) throws Exception {
		DomainObjectStorage typeStore = new DomainObjectStorage("mysql.types");

		DatabaseConnectionDefinition db = new DatabaseConnectionDefinition();
		db.setDialectName("MySQL");
		db.setServer("localhost");
		db.setPort("3306");
		db.setDatabaseName("testdb");
		db.setUser("root");
		db.setPassword("<password>");
		
		DatabaseAnalyzer dbAnalyzer = new DatabaseAnalyzer(db, null);
		List<DataType> types = dbAnalyzer.getDataTypes();
		// The filter compares case-insensitively, so names such as "int unsigned" or "Enum" are
		// removed too.
		types = types.stream()
				.filter(type -> !type.getName().toLowerCase().endsWith(" unsigned")
						&& !type.getName().equalsIgnoreCase("set")
						&& !type.getName().equalsIgnoreCase("enum"))
				.collect(Collectors.toList());
		enrichMySQL(types);
		updateSynonyms(types);
		typeStore.save(types);
		
		DomainObjectStorage collationStore = new DomainObjectStorage("mysql.collations");
		List<CollationInfo> collations = dbAnalyzer.getConfig().getDialect().getCollationInfo(false);
		// A null or empty collation list skips the second save entirely.
		if (collations != null && collations.size() > 0) { 
			collationStore.save(collations);
		}
	}
	
	private static void updateSynonyms(List<DataType> types) {
		// The case-insensitive TreeMap lets the lookups below use upper-case names whatever case
		// the database reports. Collectors.toMap throws IllegalStateException if two types share a
		// name, which would end main before anything is saved.
		Map<String, DataType> map = new TreeMap<String, DataType>(String.CASE_INSENSITIVE_ORDER);
		map.putAll(types.stream().collect(Collectors.toMap(DataType::getName, Function.identity())));
		
		tryUpdateSynonym(map, "DOUBLE", "DOUBLE PRECISION");
		tryUpdateSynonym(map, "REAL", "DOUBLE PRECISION");
		tryUpdateSynonym(map, "INT", "INTEGER");
		// For example, when both BOOL and TINYINT are present, BOOL's aliasFor is set to the
		// TINYINT object. If either name is missing, that pair is skipped.
		tryUpdateSynonym(map, "BOOL", "TINYINT");
	}
	
	/**
	 * Any exception from the lookup or from setAliasFor is swallowed, so one failing pair does not
	 * stop the remaining pairs.
	 */
	private static void tryUpdateSynonym(Map<String, DataType> map, String alias, String rootType) {
		try {
			DataType dtAlias = map.get(alias);
			DataType dtRoot = map.get(rootType);
			if (dtAlias != null && dtRoot != null) {
				dtAlias.setAliasFor(dtRoot);
			}
		} catch (Exception e) {
		}
	}
	
	private static void enrichMySQL(List<DataType> types) {
		for (DataType t : types) {
			// CHAR and VARCHAR get the length flag here; the larger list below adds the integer,
			// binary and TIMESTAMP types, all matched ignoring case.
			if (t.getName().equalsIgnoreCase("CHAR") || t.getName().equalsIgnoreCase("VARCHAR")) {
				t.setHasColumnLength(true);
			}
			if (t.getName().equalsIgnoreCase("TINYINT") ||
					t.getName().equalsIgnoreCase("TINYINT UNSIGNED") ||
					t.getName().equalsIgnoreCase("BIGINT") ||
					t.getName().equalsIgnoreCase("VARBINARY") ||
					t.getName().equalsIgnoreCase("BINARY") ||
					t.getName().equalsIgnoreCase("INTEGER") ||
					t.getName().equalsIgnoreCase("INT") ||
					t.getName().equalsIgnoreCase("INT UNSIGNED") ||
					t.getName().equalsIgnoreCase("MEDIUMINT") ||
					t.getName().equalsIgnoreCase("SMALLINT") ||
					t.getName().equalsIgnoreCase("TIMESTAMP")) {
				t.setHasColumnLength(true);
			}
		}
	}
}
