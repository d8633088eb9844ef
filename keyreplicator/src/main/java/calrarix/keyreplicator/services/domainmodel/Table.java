/*
 * Describes one replicated table: its name, type, alias, where clause and SQL with their earlier
 * values, column list, pseudo primary keys, included columns, conflict resolution type, DDL hash
 * and boxed option flags. Both constructors create an empty column list, and since there is no
 * setter for columns, that list changes only through getColumns. toString returns the table name,
 * so a Table prints as its name in lists and logs.
 */
package calrarix.keyreplicator.services.domainmodel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Table extends DomainObject implements Serializable
{
   /**
    * Channel name kept as text, linking the table to its channel by name only.
    */
   private String owningChannel;
   
   private String tableName;
   private String type;
   private String where;
   /**
    * wherePrev and sqlPrev sit beside where and sql; setWhere and setSql leave them unchanged, so
    * each earlier value is set through its own setter.
    */
   private String wherePrev;
   private String sql;
   private String sqlPrev;
   /**
    * The Boolean flags are boxed and stay null until their setters run, so the is and has getters
    * return null for an unset option.
    */
   private Boolean emptyBaseline;
   private Boolean disallowDeletes;
   private Boolean truncateDate;
   private Boolean checkDeletes;
   private Boolean checkDeletesSkipRows;
   private Boolean hasTriggers;
   /**
    * Stored as given; nothing in this class computes or compares it.
    */
   private String ddlHash;
   private Boolean passive;
   
   private String conflictResolutionType;

   /**
    * Never replaced after construction, so a reference taken from getColumns stays the table's
    * live list.
    */
   private List<Column> columns;

   /**
    * Kept as one string; nothing here splits or checks it.
    */
   private String pseudoPrimaryKeys;

   private String alias;

   /**
    * Also a single string, stored and returned without parsing.
    */
   private String includedColumns;

   /**
    * Returns null when the table was built without a name and setTableName has not run.
    */
   public String toString()
   {
      return tableName;
   }

   /**
    * Leaves tableName null but still creates the column list, so getColumns never returns null.
    */
   public Table()
   {
      this.columns = new ArrayList<Column>();
   }

   public Table(final String tableName)
   {
      this.tableName = tableName;
      this.columns = new ArrayList<Column>();
   }

   public String getTableName()
   {
      return tableName;
   }

   public void setTableName(final String tableName)
   {
      this.tableName = tableName;
   }

   public String getType()
   {
      return type;
   }

   public void setType(final String type)
   {
      this.type = type;
   }

   public String getWhere()
   {
      return where;
   }

   public void setWhere(final String where)
   {
      this.where = where;
   }

   public String getSql()
   {
      return sql;
   }

   public void setSql(String sql)
   {
      this.sql = sql;
   }

   public Boolean isEmptyBaseline()
   {
      return emptyBaseline;
   }

   public void setEmptyBaseline(Boolean emptyBaseline)
   {
      this.emptyBaseline = emptyBaseline;
   }

   public Boolean isDisallowDeletes()
   {
      return disallowDeletes;
   }

   public void setDisallowDeletes(Boolean disallowDeletes)
   {
      this.disallowDeletes = disallowDeletes;
   }

   public Boolean isTruncateDate()
   {
      return truncateDate;
   }

   public void setTruncateDate(Boolean truncateDate)
   {
      this.truncateDate = truncateDate;
   }

   public String getAlias()
   {
      return alias;
   }

   public void setAlias(String alias)
   {
      this.alias = alias;
   }

   /**
    * Returns the live list, so callers add and remove columns through it.
    */
   public List<Column> getColumns()
   {
      return columns;
   }

   public String getPseudoPrimaryKeys()
   {
      return pseudoPrimaryKeys;
   }

   public void setPseudoPrimaryKeys(String pseudoPrimaryKeys)
   {
      this.pseudoPrimaryKeys = pseudoPrimaryKeys;
   }

   public void setOwningChannel(String owningChannel)
   {
      this.owningChannel = owningChannel;
   }

   public String getOwningChannel()
   {
      return owningChannel;
   }

   public String getIncludedColumns()
   {
      return includedColumns;
   }

   public void setIncludedColumns(String includedColumns)
   {
      this.includedColumns = includedColumns;
   }

   public String getConflictResolutionType()
   {
      return conflictResolutionType;
   }

   public void setConflictResolutionType(String conflictResolutionType)
   {
      this.conflictResolutionType = conflictResolutionType;
   }

   public Boolean isCheckDeletes()
   {
      return checkDeletes;
   }

   public void setCheckDeletes(Boolean checkDeletes)
   {
      this.checkDeletes = checkDeletes;
   }

   public Boolean isCheckDeletesSkipRows()
   {
      return checkDeletesSkipRows;
   }

   public void setCheckDeletesSkipRows(Boolean checkDeletesSkipRows)
   {
      this.checkDeletesSkipRows = checkDeletesSkipRows;
   }

   public String getDdlHash()
   {
      return ddlHash;
   }

   public void setDdlHash(String ddlHash)
   {
      this.ddlHash = ddlHash;
   }

   public String getSqlPrev()
   {
      return sqlPrev;
   }

   public void setSqlPrev(String sqlPrev)
   {
      this.sqlPrev = sqlPrev;
   }

   public String getWherePrev()
   {
      return wherePrev;
   }

   public void setWherePrev(String wherePrev)
   {
      this.wherePrev = wherePrev;
   }

   public Boolean isPassive()
   {
      return passive;
   }

   public void setPassive(Boolean passive)
   {
      this.passive = passive;
   }

   /**
    * Returns the boxed field, null until setHasTriggers runs.
    */
   public Boolean hasTriggers()
   {
      return hasTriggers;
   }

   public void setHasTriggers(Boolean hasTriggers)
   {
      this.hasTriggers = hasTriggers;
   }
}
