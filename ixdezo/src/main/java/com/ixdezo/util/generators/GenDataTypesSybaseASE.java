/*
 * Standalone tool that reads a test database's data types through DatabaseAnalyzer, drops the
 * "extended type" entry and flags the character types that take a column length. It also makes
 * sure a "numeric identity" type exists, links alias types to their root types and saves the list.
 * enrichSybaseASE runs before updateSynonyms, so a synthesized numeric identity is already in the
 * list when the alias map is built.
 */
package com.ixdezo.util.generators;

import com.ixdezo.analyzers.db.DatabaseAnalyzer;
import com.ixdezo.domain.config.DatabaseConnectionDefinition;
import com.ixdezo.domain.dialect.DataType;
import com.ixdezo.gui.modelling.ModellingConstants;
import com.ixdezo.persistence.DomainObjectStorage;
import com.thoughtworks.xstream.XStream;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Collectors;

public class GenDataTypesSybaseASE implements ModellingConstants {

	public static void main(String[] params) throws Exception {
		DomainObjectStorage ms = new DomainObjectStorage("sybase-ase-dsp.types");

		DatabaseConnectionDefinition db = new DatabaseConnectionDefinition();
		db.setDialectName("Sybase ASE");
		db.setServer("203.0.113.10");
		db.setPort("5000");
		db.setDatabaseName("metis");
		db.setUser("sa");
		db.setPassword("<password>");
		
		DatabaseAnalyzer dbAnalyzer = new DatabaseAnalyzer(db, null);
		List<DataType> types = dbAnalyzer.getDataTypes();
		types = types.stream().filter(type -> !type.getName().equalsIgnoreCase("extended type")).collect(Collectors.toList());
		enrichSybaseASE(types);
		updateSynonyms(types);
		ms.save(types);
	}
	
	private static void updateSynonyms(List<DataType> types) {
		// Same case-insensitive map as in the other generators; for example, NVARCHAR's aliasFor
		// is set to the VARCHAR object when both names exist.
		Map<String, DataType> map = new TreeMap<String, DataType>(String.CASE_INSENSITIVE_ORDER);
		map.putAll(types.stream().collect(Collectors.toMap(DataType::getName, Function.identity())));
		
		tryUpdateSynonym(map, "NCHAR", "CHAR");
		tryUpdateSynonym(map, "NVARCHAR", "VARCHAR");
		tryUpdateSynonym(map, "SYSNAME", "VARCHAR");
		tryUpdateSynonym(map, "LONGSYSNAME", "VARCHAR");
		tryUpdateSynonym(map, "TIMESTAMP", "VARBINARY");
	}
	
	/**
	 * Exceptions from the lookup or from setAliasFor are swallowed, so one failing pair does not
	 * stop the rest.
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
	
	private static void enrichSybaseASE(List<DataType> types) {
		// Both are found in a single pass; if a name appears twice, the later entry wins.
		DataType numericIdentity = null;
		DataType numeric = null;
		
		for (DataType t : types) {
			if (t.getName().equalsIgnoreCase("CHAR") ||
					t.getName().equalsIgnoreCase("VARCHAR") ||
					t.getName().equalsIgnoreCase("NCHAR") ||
					t.getName().equalsIgnoreCase("NVARCHAR")) {
				t.setHasColumnLength(true);
			}
			if (t.getName().equalsIgnoreCase("NUMERIC")) {
				numeric = t;
			}
			if (t.getName().equalsIgnoreCase("NUMERIC IDENTITY")) {
				numericIdentity = t;
			}
		}
		// When the database reports no NUMERIC IDENTITY, one is built from NUMERIC.
		if (numericIdentity == null) {
			// deep copy of NUMERIC via XML round trip
			XStream xstream = new XStream();
			numericIdentity = (DataType) xstream.fromXML(xstream.toXML(numeric));
			// Because the copy is independent, renaming it and making it non-nullable leave the
			// original NUMERIC entry untouched.
			numericIdentity.setName("numeric identity");
			numericIdentity.setNullable(false);
			// Added at the end of the list, after every type the database reported.
			types.add(numericIdentity);
		}
	}
}
