/*
 * Supplies Sybase-specific SQL: object source text through the sp_helptext procedure, drop
 * statements ending in GO batch separators, and triggers grouped by table. For trigger lookup it
 * first builds a map from table name to triggers. It lists every sysobjects row of type TR,
 * fetches each trigger's text through the same helper that procedures and views use, and parses
 * the table name out of that text. The map lasts as long as the dialect object and is filled on
 * the first getTriggers call.
 */
package com.ixdezo.plugins.sybase;

import com.ixdezo.api.plugins.dialect.Dialect;
import com.ixdezo.domain.dialect.DialectConfig;
import com.ixdezo.domain.metamodel.MetaInfo;
import com.ixdezo.domain.metamodel.StoredProcedureInfo;
import com.ixdezo.domain.metamodel.TriggerInfo;
import com.ixdezo.gui.viewedit.GenericViewInfo;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;

public class SybaseDialect extends Dialect {

	/**
	 * Keys are table names with the dbo. prefix removed; an empty map counts as not yet loaded, so
	 * it is rebuilt on each call while no triggers are found.
	 */
	private HashMap<String,ArrayList<TriggerInfo>> triggerMap = new HashMap<String,ArrayList<TriggerInfo>>();
	
	public SybaseDialect(DialectConfig config) {
		super(config);
	}
	
	private void cacheTriggers() throws Exception {

		// just query once
		if (triggerMap.size() == 0) {
			java.sql.Connection conn = getConnectionProvider().getConnection();
			Statement stmt = null;
			try {
				stmt = conn.createStatement();
				ResultSet rsTriggers = stmt.executeQuery("select * from sysobjects where type = 'TR'");
				while (rsTriggers.next()) {
					String triggerName = rsTriggers.getString("name");
					String def = getDefinition(triggerName);
					
					if (def != null && def.length() > 0) {
						
						String[] words = def.split("[\\s]+");
						
						// the definition returned by sp_helptext is the sql
						// of the trigger. Search/identify the associated table using
						// below simple algorithm
						
						for (int i = 0; words != null && i < words.length; i++) {
							try {
								// create trigger trg1 ON MOEWOE_96
								if (words[i].equalsIgnoreCase("CREATE") && words[i + 1].equalsIgnoreCase("TRIGGER")) {
									words[i + 2] = words[i + 2].replace("dbo.", "");
									if (words[i + 2].equalsIgnoreCase(triggerName)) {
										String tableName = words[i + 4];
										tableName = tableName.replace("dbo.", "");
										
										TriggerInfo ti = new TriggerInfo(null);
										ti.setName(triggerName);
										ti.setDefinition(def.trim());
										
										ArrayList<TriggerInfo> triggers = triggerMap.get(tableName);
										if (triggers == null) {
											triggers = new ArrayList<TriggerInfo>();
											triggerMap.put(tableName, triggers);
										}
										
										triggers.add(ti);
									}
								}
							} catch (IndexOutOfBoundsException ex) {
								// Text that ends right after CREATE or its trigger name pushes the
								// index past the array end, and that is reported as a general
								// failure.
								throw new Exception("Unable to obtain trigger information", ex);
							}
						}
						
					}
				}
				stmt.close();
				rsTriggers.close();
			} catch (Exception ex) {
				// Clearing the partly filled map makes the next call retry the whole scan instead
				// of serving incomplete results.
				triggerMap.clear();
				throw new Exception("Unable to obtain trigger information", ex);
			} finally {
				try {
					if (stmt != null) {
						stmt.close();
					}
				} finally {
					this.getConnectionProvider().releaseConnection(conn);
				}
			}
		}					
	}

	
	@Override
	public ArrayList<TriggerInfo> getTriggers(String tableName) throws Exception {
		cacheTriggers();
		// The cached list itself is returned, so changes a caller makes to it show up in later
		// calls for the same table.
		ArrayList<TriggerInfo> triggers = triggerMap.get(tableName);		
		if (triggers == null) {
			triggers = new ArrayList<TriggerInfo>();
		}
		return triggers;
	}


	@Override
	public String getProcedureDefinition(String procedureName) throws Exception {
		return getDefinition(procedureName);
	}
	
	@Override
	public String getViewDefinition(String viewName) throws Exception {
		return getDefinition(viewName);
	}	
	
	private String getDefinition(String objectName) throws Exception {
		StringBuilder definition = new StringBuilder();
		java.sql.Connection conn = getConnectionProvider().getConnection();
		CallableStatement stmt = null;
		try {
			stmt = conn.prepareCall("exec sp_helptext ?");
			stmt.setString(1, objectName);		
			stmt.executeQuery();
			// sp_helptext can return several result sets. Only those whose first column is named
			// text are appended, row after row with no separator, and the loop drains results
			// until neither a result set nor an update count remains.
			do
			{
				java.sql.ResultSet rs = stmt.getResultSet();
				if (rs != null) {
					String colName = rs.getMetaData().getColumnName(1);
					if (colName.equals("text")) {
						while (rs.next()) {
							definition.append(rs.getString(1));
						}
					}
				}
			} while (stmt.getMoreResults() || stmt.getUpdateCount() != -1);
		} catch (Exception e) {
			throw new Exception("Unable to obtain definition of " + objectName, e);
			
		} finally {
			if (stmt != null) {
				stmt.close();
			}
			this.getConnectionProvider().releaseConnection(conn);
		}
		// When no text rows arrive the result is an empty string, not null.
		return definition.toString().trim();
	}
	
	
	@Override
	public String getDropStatement(MetaInfo object) {		
		// Objects that are neither procedures nor triggers get an empty string.
		String ddl = "";
		if (object instanceof StoredProcedureInfo) {
			ddl += "DROP PROC " + object.getName() + System.lineSeparator() + "GO" + System.lineSeparator();
		} else if (object instanceof TriggerInfo) {
			ddl += "DROP TRIGGER " + object.getName() + System.lineSeparator() + "GO" + System.lineSeparator();		
		}
		return ddl;
	}
	
	@Override
	public Object createViewPluginObject() {		
		return new GenericViewInfo();
	}
	
}
