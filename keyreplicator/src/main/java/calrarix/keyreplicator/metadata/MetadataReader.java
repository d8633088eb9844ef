/*
 * Reads JDBC metadata for the tables configured in a channel and orders them so that referenced
 * tables come before the tables that refer to them. readMetadata reloads the channel and builds
 * one TableInfo per configured table, with its columns, primary keys and foreign-key links. It
 * then passes these nodes to TopologicalSorter and rewrites tableSet in insert order. The lists
 * and map it fills are the same objects the getters return, so each readMetadata call replaces
 * what earlier callers hold.
 */
package calrarix.keyreplicator.metadata;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import calrarix.keyreplicator.core.Constants;
import calrarix.keyreplicator.core.Replicator;
import calrarix.keyreplicator.services.domainmodel.Channel;
import calrarix.keyreplicator.services.domainmodel.Table;

public class MetadataReader implements Constants {
  /**
   * Every table and view name the driver reports for the schema, whether it is configured or not.
   */
  private ArrayList<String> allTables;

  /**
   * Configured table names; after readMetadata they are reordered parent-first, using the driver's
   * spelling for tables it matched.
   */
  private ArrayList<String> tableSet;

  private ArrayList<String> cyclicTableSet;

  /**
   * Keyed by lower-cased table name, so the driver's case and the configured case still meet.
   */
  private HashMap<String, TableInfo> tinfoMap;

  private DatabaseMetaData metadata;

  private Replicator replicator;

  private Channel channel;

  public MetadataReader(Replicator replicator) throws Exception {
    this.channel = replicator.getChannelConfiguration().load();
    this.replicator = replicator;
    tinfoMap = new HashMap<String, TableInfo>();
    tableSet = new ArrayList<String>();
    allTables = new ArrayList<String>();
    cyclicTableSet = new ArrayList<String>();
    // Without a database section the table set stays empty until readMetadata fills it.
    if (channel.getDb() != null) {
      loadTableSet();
    }
  }

  public DatabaseMetaData getJdbcMetadata() {
    return metadata;
  }

  public HashMap<String, TableInfo> readMetadata(Connection conn)
      throws Exception {
    this.channel = replicator.getChannelConfiguration().load();
    allTables.clear();
    cyclicTableSet.clear();
    loadTableSet();
    String schemaPattern = channel.getDb().getSchemaPattern();
    // A blank pattern becomes null, so the driver does not narrow the tables by schema.
    if ((schemaPattern != null) && schemaPattern.trim().length() == 0) {
      schemaPattern = null;
    }

    metadata = conn.getMetaData();
    // "%" matches every table name, and only tables and views are requested.
    ResultSet rsTables = metadata.getTables(null, schemaPattern, "%",
        new String[] { "TABLE", "VIEW" });
    try {

    tinfoMap.clear();

    // Created before the driver is read, so configured tables missing from the database still
    // appear in the map and the graph, with no columns.
    for (String tableName : tableSet) {
      TableInfo tableInfo = new TableInfo();
      tableInfo.setTableName(tableName);
      tinfoMap.put(tableName.toLowerCase(), tableInfo);
    }

    List<Table> tables = channel.getDb().getTables();
    HashMap<String, Table> tablesByName = new HashMap<String, Table>();
    for(Table table : tables) {
    	tablesByName.put(table.getTableName().toLowerCase(), table);
    }
    
    // build tableset
    while (rsTables.next()) {
      String type = rsTables.getString("TABLE_TYPE");
      String tableName = rsTables.getString("TABLE_NAME");

      // Unconfigured tables are still recorded in allTables but get no metadata.
      TableInfo tableInfo = tinfoMap.get(tableName.toLowerCase());
      if (tableInfo == null) {
        allTables.add(tableName);
        continue;
      } else {
        allTables.add(tableName);
      }

      tableInfo.setTableName(tableName);
      tableInfo.setType(type);

      {
        replicator.getLog().debug("TABLE: " + tableName);
        
        Table table = tablesByName.get(tableName.toLowerCase());
        String pkeysString = table.getPseudoPrimaryKeys();
        
        ArrayList<String> pseudoKeys = null;
        if(pkeysString != null && pkeysString.trim().length() > 0) {
        	pseudoKeys = new ArrayList<String>();
        	// The key list is lower-cased and split on commas, so " Id , Code" gives "id" and
        	// "code".
        	String[] listElements = pkeysString.toLowerCase().split(",");
        	for(String listElement : listElements) {
        		pseudoKeys.add(listElement.trim());
        	}
        }
        
        short keySeq = 1;
        ResultSet cols = metadata.getColumns(null, schemaPattern, tableName, "%");
        while (cols.next()) {

          String defValue = cols.getString("COLUMN_DEF");
          String colName = cols.getString("COLUMN_NAME");
          String colType = cols.getString("DATA_TYPE");
          String isNullable = cols.getString("IS_NULLABLE");
          String typeName = cols.getString("TYPE_NAME");
          int colSize = cols.getInt("COLUMN_SIZE");
          // getInt returns 0 for SQL NULL, so getObject is checked first to keep null apart from
          // zero.
          Integer decDigits = cols.getObject("DECIMAL_DIGITS") == null ? null : cols.getInt("DECIMAL_DIGITS");

          ColumnInfo ci = new ColumnInfo();
          ci.setColName(colName);
          ci.setSqlDataType(Integer.parseInt(colType));
          ci.setNullable(isNullable);
          ci.setDefaultValue(defValue);
          ci.setTypeName(typeName);
          ci.setColumnSize(colSize);
          ci.setDecimalDigits(decDigits);
          tableInfo.getColumns().add(ci);
          
          // Sequence numbers follow column order, not list order: with keys "code,id" and columns
          // ID then CODE, ID gets 1 and CODE gets 2.
          if(pseudoKeys != null) {
        	  if(pseudoKeys.contains(colName.toLowerCase())) {
        		  ci.setPrimaryKeySequence(keySeq);
        		  keySeq++;
        		  tableInfo.getPkeys().add(ci);
        	  }
          }
        }
        
        cols.close();
        // Driver primary keys are used only when no configured pseudo key matched any column.
        if(tableInfo.getPkeys().size() == 0) {
          ResultSet pkeys = metadata.getPrimaryKeys(null, schemaPattern, tableName);
          while (pkeys.next()) {
              String pkname = pkeys.getString("PK_NAME");
              if (pkname == null)
                pkname = "(not set)";
              String colName = pkeys.getString("COLUMN_NAME");
              keySeq = pkeys.getShort("KEY_SEQ");

              // Looked up by the exact, case-sensitive name the driver reports.
              ColumnInfo ci = tableInfo.getColByName(colName);
              ci.setPrimaryKeySequence(keySeq);
              tableInfo.getPkeys().add(ci);
              replicator.getLog().debug("   PKEY: " + colName + " (SEQ: " + keySeq + "), NAME=" + pkname);
            }
          pkeys.close();
        }
        
        // Views are skipped here, so they never get foreign-key edges.
        if (type.equalsIgnoreCase("TABLE")) {

          ResultSet rsFK = metadata.getImportedKeys(null, schemaPattern,
              tableName);
          while (rsFK.next()) {
            rsFK.getString("FKCOLUMN_NAME");
            
            String otherTable = rsFK.getString("PKTABLE_NAME");
            rsFK.getString("PKCOLUMN_NAME");
            rsFK.getShort("KEY_SEQ");

            TableInfo other = tinfoMap.get(otherTable.toLowerCase());
            if (other != null) {
              // The referencing table becomes a predecessor of the referenced one. For example,
              // ORDER_LINE referencing ORDERS adds ORDER_LINE to the predecessors of ORDERS, and
              // adds ORDERS to the relations of ORDER_LINE.
              other.getPredecessors().add(tableInfo);
              
              tableInfo.getRelations().put(other.getTableName().toLowerCase(), other);
            } else {
              // Only references to tables outside the configured set are logged.
              if (!tableSet.contains(otherTable)) {
                replicator.getLog().debug("Referenced table '"
                    + otherTable
                    + "' is not part of the table set included in the channel configuration.");
              }
            }
          }
          rsFK.close();
        }

        replicator.getLog().debug(tableInfo.toDDLString(true));
      }
    }
    } finally {
      rsTables.close();
    }

    List<DirectedGraphNode> graph = new ArrayList<DirectedGraphNode>();
    // The graph is built from the configured names, so unconfigured tables reached through foreign
    // keys never enter the sort.
    for (String tableName : tableSet) {
      graph.add(tinfoMap.get(tableName.toLowerCase()));
    }
    // With cycles allowed, the sorter places every node and reports the cycle members instead of
    // stopping.
    TopologicalSorter sorter = new TopologicalSorter<>(graph, true);
    sorter.sort();
    sorter.dump(replicator.getLog());

    if (sorter.hadCycles()) {
      replicator.getLog().info("There were cycles in the table graph. Table(s) with cycles:");
      Set<TableInfo> withCycles = sorter.getWithCycles();
      for (Iterator iterator = withCycles.iterator(); iterator.hasNext();) {
        TableInfo tableInfo = (TableInfo) iterator.next();
        replicator.getLog().info("  " + tableInfo.getTableName());
        this.cyclicTableSet.add(tableInfo.getTableName());
      }
    }

    List<TableInfo> sorted = sorter.getSorted();
    // The sorter emits a node's predecessors before the node, so child tables come first;
    // reversing puts parents first, turning [ORDER_LINE, ORDERS] into [ORDERS, ORDER_LINE].
    Collections.reverse(sorted);
    replicator.getLog().debug("Reversed topologically sorted table set (order of inserts):");
    // The configured list is replaced in place, so references obtained from getTableSet see the
    // new order.
    tableSet.clear();
    for (TableInfo node : sorted) {
      replicator.getLog().debug("   " + node.getTableName());
      tableSet.add(node.getTableName());
    }

    return tinfoMap;
  }

  private void loadTableSet() {
    tableSet.clear();
    List<Table> tables = channel.getDb().getTables();
    for(Table table : tables) {
    	tableSet.add(table.getTableName());
    }
  }

  public ArrayList<String> getTableSet() {
    return this.tableSet;
  }
  
  public ArrayList<String> getAllTables() {
	    return this.allTables;
  }
  
  public ArrayList<String> getCyclicTableSet() {
    return this.cyclicTableSet;
  }

  public HashMap<String, TableInfo> getMetaMap() {
    return tinfoMap;
  }

}
