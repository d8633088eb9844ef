/*
 * Holds one table's name, type, columns, primary-key columns and the tables it references, as
 * MetadataReader fills them in, and serves as a node for TopologicalSorter. Its predecessors are
 * the tables that reference it. toDDLString renders a one-line description, and toMD5Hash turns
 * that text into a digest.
 */
package calrarix.keyreplicator.metadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Set;

import calrarix.keyreplicator.util.Util;

public class TableInfo implements DirectedGraphNode, Serializable {
  private String tableName;
  private String type;
  private ArrayList<ColumnInfo> columns;
  private ArrayList<ColumnInfo> pkeys;
  /**
   * Referenced tables, keyed by lower-cased name.
   */
  private HashMap<String, TableInfo> relations;
  private String ddl = null;
  
  /**
   * Keeps insertion order; adding the same node again, as happens when a table has two foreign
   * keys to one parent, leaves a single entry.
   */
  public Set<DirectedGraphNode> predecessors = new LinkedHashSet<DirectedGraphNode>();
  
  public TableInfo() {
    columns = new ArrayList<ColumnInfo>();
    pkeys = new ArrayList<ColumnInfo>();
    relations = new HashMap<String, TableInfo>();
  }

  /* Builds (and caches) something like:
   * TABLEDEF: TABLE_NAME (COL_A : 12 PRIMARY KEY, COL_B : 4)*/
  public String toDDLString(boolean lenient) {
    // Built once and cached, so columns or keys changed after the first call alter neither the
    // text nor the hash.
    if(ddl == null) {
      StringBuilder ddlb = new StringBuilder();
      ddlb.append("TABLEDEF: ");
      ddlb.append(tableName).append(" (");
      for(int i = 0 ; i < columns.size() ; i++) {
        ColumnInfo column = columns.get(i);
        ddlb.append(column.getColName()).append(" : ").append(column.getSqlDataType());
        // A column is marked as a key when its sequence is zero or more.
        if(column.getPrimaryKeySequence() >= 0) {
          ddlb.append(" PRIMARY KEY");
        }
        if(i+1 < columns.size()) ddlb.append(", ");
      }
      ddlb.append(")");
      ddl = ddlb.toString();
    }
    return ddl.toString();
  }
  
  public byte[] toMD5Hash(boolean lenient) throws Exception {
    // The digest covers only the name, column names, SQL type codes and key markers; lenient is
    // passed through, but the text does not depend on it.
    return Util.toMD5(this.toDDLString(lenient));
  }

  public HashMap<String, TableInfo> getRelations() {
    return relations;
  }

  /**
   * Returns the first column whose name matches exactly, case included, or null when none matches.
   */
  public ColumnInfo getColByName(String name) {
    ColumnInfo res = null;
    for (ColumnInfo col : columns) {
      if (col.getColName().equals(name)) {
        res = col;
        break;
      }
    }
    return res;
  }

  public String getTableName() {
    return tableName;
  }

  public void setTableName(String tableName) {
    this.tableName = tableName;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public ArrayList<ColumnInfo> getColumns() {
    return columns;
  }

  public void setColumns(ArrayList<ColumnInfo> columns) {
    this.columns = columns;
  }

  public ArrayList<ColumnInfo> getPkeys() {
    return pkeys;
  }

  /** {@inheritDoc} */
  @Override
  public Collection<DirectedGraphNode> getPredecessors() {
      return predecessors;
  }

  @Override
  public boolean equals(Object other) {
    // Equality rests on the table name alone, compared case-sensitively.
    return (other == null) ? false : this.tableName.equals(((TableInfo) other).tableName);
  }

  @Override
  public String toString() {
      // The sorter's dump prints nodes through this, giving the object identity followed by the
      // table name.
      return super.toString() + " = " + tableName;
  }
}
