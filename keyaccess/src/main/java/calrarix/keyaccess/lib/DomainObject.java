/*
 * Maps a database row onto a subclass's fields by reflection, and builds SQL to read, insert,
 * update and delete that row. Subclasses supply the table name, key and column names, values and
 * SQL types through overridable getters, which all return null here. The static query methods
 * build SELECT statements, bind parameters through Util.setObjectOrNull, create each result object
 * by class name and call loadObject. loadObject picks matching column labels from the ResultSet
 * metadata and copies their values into fields of the same name. objectState starts as new,
 * becomes persistent on load and deleted on delete, and saveObject chooses INSERT or UPDATE from
 * it.
 */
package calrarix.keyaccess.lib;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.regex.Matcher;

public class DomainObject implements Serializable
{
  /**
   * Persistence states held in objectState; saveObject inserts for STATE_NEW, updates for
   * STATE_PERSISTENT and throws for any other value.
   */
  public final static int STATE_NEW = 1;
  public final static int STATE_PERSISTENT = 2;
  public final static int STATE_DELETED = 3;

  private int objectState;
  private static boolean debugMode = false; // Dumps every SQL statement with its parameters to stdout
  /**
   * Extra table name that tableMatches accepts besides getObjectTableName, so columns from a table
   * selected under another name are still picked up by loadObject.
   */
  private String objectTableAlias = null;
  /**
   * When true, getResultSetColumns stores each resolved column list in perClassCaches, and the
   * query methods purge that entry once their ResultSet is closed.
   */
  private static boolean cacheColumnMetadata = false;
  /**
   * Zero leaves the driver's fetch size untouched; any other value is passed to setFetchSize in
   * both queryObjects overloads.
   */
  private static int fetchSize = 0;

  // Column names resolved for a given ResultSet, ordered by the ResultSet's hash code
  private class ColumnCacheItem implements Comparable{
    String[] columns;
    ResultSet resultSet;

    ColumnCacheItem(String[] columns, ResultSet resultSet) {
      this.columns = columns;
      this.resultSet = resultSet;
    }

    public int compareTo(Object o) {
      // The skip-list set orders and deduplicates items only by comparing the ResultSet hash codes
      // as Integers.
      return new Integer(this.resultSet.hashCode()).compareTo(new Integer(((ColumnCacheItem)o).resultSet.hashCode()));
    }
  }
   /**
    * Column caches keyed by getObjectTableName(), each a set of ColumnCacheItems shared by every
    * instance and thread.
    */
   private static ConcurrentHashMap<String,ConcurrentSkipListSet<ColumnCacheItem>> perClassCaches = new ConcurrentHashMap<String,ConcurrentSkipListSet<ColumnCacheItem>>();


  public DomainObject()
  {
    // Each new instance starts as STATE_NEW, so saveObject inserts it until a load or an explicit
    // mark changes the state.
    objectState = STATE_NEW;
  }

  public String getObjectTableAlias() {
    return objectTableAlias;
  }

  public void setObjectTableAlias(String tableAlias) {
    objectTableAlias = tableAlias;
  }

  public static boolean isDebugMode() {
    return debugMode;
  }

  public static void setDebugMode(boolean debugMode) {
    DomainObject.debugMode = debugMode;
  }

  public static int getFetchSize() {
	return fetchSize;
  }

  public static void setFetchSize(int fetchSize) {
	DomainObject.fetchSize = fetchSize;
  }


  public int hashCode()
  {
    // Checks for the key first
    int hash = this.getClass().hashCode();
    // Key values are preferred; when the subclass returns none, all column values are hashed
    // instead, the same choice equals makes.
    Object[] values = getObjectKeyValues();
    if(values == null || values.length == 0)
      values = getObjectColumnValues();
    // Null values are skipped and the rest are added onto the class hash; e.g. key values 5 and
    // null give the class hash plus 5.
    for(Object value : values) {
      if( (value != null))
        hash += value.hashCode();
    }
    return hash;
  }

   public boolean equals(Object other)
   {
    // Checks for the key first
     boolean res = false;
     Object[] values = getObjectKeyValues();
     if(values == null || values.length == 0)
       values = getObjectColumnValues();

     // other is cast to DomainObject, and its values are chosen by the same key-then-columns rule.
     Object[] otherValues = ((DomainObject)other).getObjectKeyValues();
     if(otherValues == null || otherValues.length == 0)
       otherValues = ((DomainObject)other).getObjectColumnValues();

     // Arrays of different lengths leave res false. Elements are compared in order, a pair of
     // nulls counts as equal, and the first mismatch stops the loop. Two empty arrays also give
     // false because the loop never sets res.
     if(values.length == otherValues.length) {
       for(int i = 0; i < values.length; i++) {
        Object value = values[i];
        Object otherValue = otherValues[i];
        if((value == null) && (otherValue == null)) {
          res = true;
        } else if((value == null) || (otherValue == null)) {
          res = false;
          break;
        } else {
          res = value.equals(otherValue);
          if(!res)
            break;
        }
       }
     }
     return res;
  }

  /** Defaults key value */
  public String getObjectKey()
  {
    return null;
  }

  /** Defaults table name */
  public String getObjectTableName()
  {
    // Used in generated INSERT, UPDATE and DELETE statements, as the column-cache key, and by
    // tableMatches.
    return null;
  }

  /** Defaults key column names */
  public String[] getObjectKeyNames()
  {
    // updateObject needs either these names or a where clause, and deleteObject throws when they
    // are null or empty.
    return null;
  }

  /** Defaults key clause */
  public String getObjectKeyClause()
  {
    return null;
  }

  /** Defaults column names */
  public String[] getObjectColumnNames()
  {
    // updateObject throws when this is null and no explicit column list is passed.
    return null;
  }

  /** Defaults key values */
  public Object[] getObjectKeyValues()
  {
    // A null or empty result makes hashCode and equals fall back to getObjectColumnValues.
    return null;
  }

  /** Defaults column values */
  public Object[] getObjectColumnValues()
  {
    return null;
  }

  /** Defaults column SQL types */
  public Integer[] getObjectColumnTypes()
  {
    // Read by index alongside the columns being saved, so entry i is used as the SQL type of
    // column i in updateObject.
    return null;
  }

  /************************************************************************************************************************************/

  /** Finds the named field in the object class or its superclasses below DomainObject */
  protected Field findClassField(String fieldName)
  {

    Field res = null;
    Class current = this.getClass();

    // We parse the object classes and superclasses
    while ( (res == null) && !current.equals(DomainObject.class))
    {
        try
        {
            // getDeclaredField also sees private fields but only those of one class, so a miss
            // moves to the superclass. DomainObject and its ancestors are never searched, and a
            // name found nowhere returns null.
            res = current.getDeclaredField(fieldName);
        } catch (Exception ex) {
        // Not declared in this class, maybe it's in the parent
        current = current.getSuperclass();
	  }
    }
    return res;
  }

  /** Get the object value */
  protected Object getObjectFieldValue(String fieldName) throws Exception
  {
    // For an unknown name the field is null, so setAccessible throws NullPointerException.
    Field field = findClassField(fieldName);
    field.setAccessible(true);
    return field.get(this);
  }

  /************************************************************************************************************************************/

  /** Retrieve the total number of records that match
    * the where clause. The where clause is made up of
    * the optional params
    */
  protected static int queryCount(Connection conn, String tableName, String clause, Object... params) throws Exception
  {
    int res = 0;
    // The clause is appended as given, and WHERE is added only when the trimmed clause does not
    // already start with it, ignoring case; e.g. "ID > ?" yields "SELECT COUNT(*) AS
    // NUMBER_OF_ROWS FROM T WHERE   ID > ?".
    String sql = "SELECT COUNT(*) AS NUMBER_OF_ROWS FROM " + tableName;
    if(clause != null)
    {
      if(!(clause.trim().toUpperCase().startsWith("WHERE")))
        sql += " WHERE ";
      sql += " " + clause;
    }
    PreparedStatement stmt = conn.prepareStatement(sql);
    ArrayList<Object> paramValues = new ArrayList<Object>();
    if(params != null && params.length > 0)
    {
      int idx = 1;
      // When the first argument is a List, its elements are bound as the parameters and any
      // further arguments are ignored; otherwise each argument is bound in order from index 1.
      if (List.class.isAssignableFrom(params[0].getClass()))
      {
          List list = (List) params[0];
          for (Object param : list)
          {
            paramValues.add(param);
            Util.setObjectOrNull(stmt, idx++, param, 0);
          }
      } else
      {
          for(Object param : params)
          {
            paramValues.add(param);
            Util.setObjectOrNull(stmt, idx++, param, 0);
          }
      }
    }

    //Constant query dump
    if(isDebugMode())
    {
      // The debug dump replaces each ? in turn with the rendered parameter; quoteReplacement keeps
      // any $ or backslash in a value literal.
      String sqlDump = sql;
      sqlDump = sqlDump.replaceAll("\\?", "PARAM_REPLACE"); // There is a special char to replace ONCE again for each param
      for (int j = 0; j < paramValues.size(); j++)
        sqlDump = sqlDump.replaceFirst("PARAM_REPLACE", Matcher.quoteReplacement(dumpObjectAsString(paramValues.get(j))));

     System.out.println(sqlDump);
    }

    ResultSet rs = stmt.executeQuery();

    // If no row comes back, the result stays 0.
    if(rs.next())
      res = rs.getInt("NUMBER_OF_ROWS");

    rs.close();
    stmt.close();

    return res;
  }

  /** Retrieve the object based on the key set. */
  protected static Object queryObjectByKey(Connection conn, String tableName, String className, String[] cols, Object[] keys) throws Exception
  {
    /* The column names and the key values are expected
       to be in the same order.
    */
    Object res = null;
    StringBuilder sql = new StringBuilder("SELECT * FROM " + tableName + " WHERE ");
    // Columns and keys pair by index; null keys or a count mismatch throw instead of querying.
    if((keys != null) && (cols.length == keys.length))
    {
      for(int i=0; i<cols.length; i++)
      {
        if(i>0)
          sql.append(" AND ");
        // E.g. cols {A, B} build "SELECT * FROM T WHERE A = ?  AND B = ? ".
        sql.append(cols[i]).append(" = ? ");
      }
      PreparedStatement stmt = conn.prepareStatement(sql.toString());

      for(int i=0; i<keys.length; i++)
        Util.setObjectOrNull(stmt, i+1, keys[i], 0);


        //Constant query dump
     if(isDebugMode())
      {
        String sqlDump = sql.toString();
        sqlDump = sqlDump.replaceAll("\\?", "PARAM_REPLACE"); // There is a special char to replace ONCE again for each param
        for (int j = 0; j < keys.length; j++)
          sqlDump = sqlDump.replaceFirst("PARAM_REPLACE", Matcher.quoteReplacement(dumpObjectAsString(keys[j])));

       System.out.println(sqlDump);
      }

      ResultSet rs = stmt.executeQuery();

      if(rs.next())
      {
        // The result is created by class name through its no-argument constructor, so className
        // must name a DomainObject subclass that newInstance can construct.
        DomainObject rsObj = (DomainObject)Class.forName(className).newInstance();
        rsObj.loadObject(rs);
        res = rsObj;
      }

      // A second row means the key matched more than one record; the ResultSet and statement are
      // closed before throwing.
      if(rs.next()) // Should be unique record
        {
          rs.close();
          stmt.close();
          throw new Exception("queryObjectById: More than one row matches the key");
        }

      rs.close();
      // Removes the column list that loadObject cached for this ResultSet once the query is done.
      if(DomainObject.cacheColumnMetadata) {
        purgeCache(rs);
      }
      stmt.close();

    }
    else
      throw new Exception("queryObjectById: invalid key(s)");

    return res;
  }

  /** Retrieve the objects based on the where clause and parameters set */
  protected static List queryObjects(Connection conn, IObjectLoadHandler handler, String tableName, String className, String clause, Object... params) throws Exception
  {
    ArrayList res = new ArrayList();
    String sql = "SELECT * FROM " + tableName;
    if(clause != null)
    {
      // WHERE is added unless the clause already starts with WHERE or ORDER BY, so a clause that
      // only orders the rows can be passed.
      if(  !(clause.trim().toUpperCase().startsWith("WHERE")) &&
           !(clause.trim().toUpperCase().startsWith("ORDER BY")))
        sql += " WHERE ";
      sql += " " + clause;
    }
    PreparedStatement stmt = conn.prepareStatement(sql);
    if(getFetchSize() != 0) {
      stmt.setFetchSize(getFetchSize());
    }

    ArrayList<Object> paramValues = new ArrayList<Object>();
    if(params != null && params.length > 0)
    {
      int idx = 1;
      // Parameters are bound by the same List-or-arguments rule as in queryCount.
      if (List.class.isAssignableFrom(params[0].getClass()))
      {
          List list = (List) params[0];
          for (Object param : list)
          {
            paramValues.add(param);
            Util.setObjectOrNull(stmt, idx++, param, 0);
          }
      } else
      {
          for(Object param : params)
          {
            paramValues.add(param);
            Util.setObjectOrNull(stmt, idx++, param, 0);
          }
      }
    }

    //Constant query dump
    if(isDebugMode())
    {
      String sqlDump = sql;
      sqlDump = sqlDump.replaceAll("\\?", "PARAM_REPLACE"); // There is a special char to replace ONCE again for each param
      for (int j = 0; j < paramValues.size(); j++)
        sqlDump = sqlDump.replaceFirst("PARAM_REPLACE", Matcher.quoteReplacement(dumpObjectAsString(paramValues.get(j))));

     System.out.println(sqlDump);
    }

    ResultSet rs = stmt.executeQuery();
    while(rs.next())
    {
      final DomainObject rsObj = (DomainObject)Class.forName(className).newInstance();
      rsObj.loadObject(rs);
      // With a handler, each object goes to onLoad and is not kept, so the returned list stays
      // empty; without one, every row is collected.
      if (handler == null) {
          res.add(rsObj);
      } else {
         handler.onLoad(rsObj);
      }
    }

    rs.close();
    if(DomainObject.cacheColumnMetadata) {
      purgeCache(rs);
    }
    stmt.close();

    return res;
  }

  /**
   * A call with no trailing arguments resolves to this overload instead of the varargs one; it
   * binds nothing, so the clause must hold no placeholders, and the debug dump prints the SQL as
   * is.
   */
  protected static List queryObjects(Connection conn, IObjectLoadHandler handler, String tableName, String className, String clause) throws Exception
  {
    ArrayList res = new ArrayList();
    String sql = "SELECT * FROM " + tableName;
    if(clause != null)
    {
      if(  !(clause.trim().toUpperCase().startsWith("WHERE")) &&
           !(clause.trim().toUpperCase().startsWith("ORDER BY")))
        sql += " WHERE ";
      sql += " " + clause;
    }
    PreparedStatement stmt = conn.prepareStatement(sql);
    if(getFetchSize() != 0) {
      stmt.setFetchSize(getFetchSize());
    }

    //Constant query dump
    if(isDebugMode())
    {
     System.out.println(sql);
    }

    ResultSet rs = stmt.executeQuery();
    while(rs.next())
    {
      final DomainObject rsObj = (DomainObject)Class.forName(className).newInstance();
      rsObj.loadObject(rs);
      if (handler == null) {
          res.add(rsObj);
      } else {
         handler.onLoad(rsObj);
      }
    }

    rs.close();
    if(DomainObject.cacheColumnMetadata) {
      purgeCache(rs);
    }
    stmt.close();

    return res;
  }

  /************************************************************************************************************************************/

  /** Save the object */
  public void saveObject(Connection conn) throws Exception
  {
    saveObject(conn, (String[])null, (String)null, (Object[])null);
  }

  /**
   * Saves only the named columns; each must be a field of this object, and column i takes SQL type
   * i from getObjectColumnTypes.
   */
  public void saveObject(Connection conn, String... columns) throws Exception
  {
    saveObject(conn, columns, (String)null, (Object[])null);
  }

  /**
   * Updates the rows matched by whereClause and params instead of the key columns; for a new
   * object the clause is ignored and a row is inserted.
   */
  public void saveObject(Connection conn, String whereClause, Object[] params) throws Exception
  {
    saveObject(conn, (String[])null, whereClause, params);
  }

  public void saveObject(Connection conn, String[] columns, String whereClause, Object[] params) throws Exception
  {
    // Saving leaves objectState unchanged, so a new object stays new after its insert and a second
    // save inserts again.
    if(this.objectState == STATE_NEW)
      updateObject(conn, columns, true, whereClause, params);
    else if (this.objectState == STATE_PERSISTENT)
      updateObject(conn, columns, false, whereClause, params);
    else
      throw new Exception("Illegal persistence state");
  }

  private void updateObject(Connection conn, String[] columns,
          boolean insert, String whereClause, Object[] params) throws Exception
  {
    String[] keyNames = getObjectKeyNames();
    if(columns == null)
    {
      columns = getObjectColumnNames();
      if(columns == null)
        throw new Exception("Table " + getObjectTableName() + " does not have any columns");
    }
    // This check runs before the insert-or-update choice, so even an insert needs key names or a
    // where clause.
    if(whereClause == null && (keyNames == null || keyNames.length == 0))
      throw new Exception("Table " + getObjectTableName() + " does not have any primary keys and "
                          + "no where clause was specified");

    StringBuilder set = new StringBuilder();
    // Inserts list bare column names and updates list "col = ?"; e.g. columns {NAME, AGE} give
    // "NAME, AGE" or "NAME = ?, AGE = ?".
    for(String column : columns)
    {
      if(set.length() > 0)
        set.append(", ");
      if(insert)
        set.append(column);
      else
        set.append(column).append(" = ?");
    }

    // Construct the sql
    StringBuilder sql = new StringBuilder();
    if(insert)
    {
      StringBuilder values = new StringBuilder();
      for(String column : columns)
      {
        if(values.length() > 0)
          values.append(", ");
        values.append("?");
      }
      // E.g. "INSERT INTO T (NAME, AGE) VALUES (?, ?)".
      sql.append("INSERT INTO ").append(getObjectTableName())
        .append(" (").append(set).append(") VALUES (").append(values).append(")");
    }
    else
    {
      StringBuilder where = new StringBuilder();
      if(whereClause != null)
      {
        // Remove a leading WHERE keyword, it is appended below
        if(whereClause.toUpperCase().startsWith("WHERE"))
          whereClause = whereClause.replaceFirst("WHERE", "");
        where.append(whereClause);
      }
      else
      {
        for(String keyName : keyNames)
        {
          if(where.length() > 0)
            where.append(" AND ");
          where.append(keyName).append(" = ?");
        }
      }
      // E.g. key names {ID} give "UPDATE T SET NAME = ?, AGE = ? WHERE ID = ?".
      sql.append("UPDATE ").append(getObjectTableName()).append(" SET ")
        .append(set).append(" WHERE ").append(where);

    }
    PreparedStatement stmt = conn.prepareStatement(sql.toString());

    ArrayList<Object> paramValues = new ArrayList<Object>();
    int prmIdx = 1;
    // SET or VALUES placeholders are bound first, in column order, each with its SQL type from the
    // same index; WHERE parameters continue from prmIdx.
    for(int i=0; i<columns.length; i++)
    {
      paramValues.add(getObjectFieldValue(columns[i]));
      Util.setObjectOrNull(stmt, prmIdx++, getObjectFieldValue(columns[i]), getObjectColumnTypes()[i]);
    }

    if(!insert)
    {
      if(whereClause != null)
      {
        // Set the where clause specified parameters
        if(params != null && params.length > 0)
          for(Object param : params) {
            paramValues.add(param);
	    Util.setObjectOrNull(stmt, prmIdx++, param, 0);
	   }
      }
      else
      {
        // Key values come from the fields named by getObjectKeyNames and are bound with plain
        // setObject.
        for(String keyName : keyNames)
        {
          paramValues.add(getObjectFieldValue(keyName));
          stmt.setObject(prmIdx++, getObjectFieldValue(keyName));
        }
      }
    }

    //Constant query dump
    if(isDebugMode())
    {
      String sqlDump = sql.toString();
      sqlDump = sqlDump.replaceAll("\\?", "PARAM_REPLACE"); // There is a special char to replace ONCE again for each param
      for (int j = 0; j < paramValues.size(); j++)
        sqlDump = sqlDump.replaceFirst("PARAM_REPLACE", Matcher.quoteReplacement(dumpObjectAsString(paramValues.get(j))));

     System.out.println(sqlDump);
    }

    stmt.executeUpdate();
    stmt.close();
  }

  private static String dumpObjectAsString(Object obj)
  {
    String res = "<null>";
    if(obj != null)
    {
      // Strings and Date values are wrapped in single quotes for the dump, other values print
      // through toString, and null prints as <null>; e.g. "abc" shows as 'abc' and 42 as 42.
      if(obj.getClass().equals(String.class) || Date.class.isAssignableFrom(obj.getClass()))
        res = "'" + obj.toString() + "'";
      else
        res = obj.toString();
    }
    return res;
  }

  /** Populates the object properties for the specified ResultSet and
    * string column array. If a column cannot be located, it is ignored.
    */
  protected void populateObject(ResultSet rs, String[] columns, String relation) throws Exception
  {
    for(String column : columns)
    {
      try
      {
        // With a relation, its prefix is removed to find the field; e.g. relation ADDR and column
        // ADDR_CITY map to field CITY.
        String fieldName = relation == null ? column : column.replaceFirst(relation + "_", "");
        Field field = findClassField(fieldName);
        field.setAccessible(true);
        // Values are read by column label, so the names passed in must match the labels in the
        // ResultSet.
        Object obj = rs.getObject(column);

        /* If the field type is "byte[]" or the column value is a java.sql.Blob,
         * the Blob content is read into a byte array.
        */
        if(field.getType().equals(byte[].class) || (obj != null && obj.getClass().equals(Blob.class)))
        {
          Blob blob = rs.getBlob(column);
          // Blob positions start at 1 and the length is cast to int. A null Blob throws here, and
          // the catch below skips that column.
          byte[] bytes = blob.getBytes(1, (int)blob.length());
          field.set(this, bytes);
        }
        else
        {
          if(field.getType().equals(String.class)) {
            // A Clob bound for a String field is read in full; any other non-null value for a
            // String field is converted with toString.
            if(obj != null && Clob.class.isAssignableFrom(obj.getClass())) {
              obj = ((Clob)obj).getSubString(1, (int)((Clob)obj).length());
            }
          }
          if(field.getType().equals(String.class) && (obj != null)) {
            field.set(this, obj.toString());
          } else {
            field.set(this, obj);
          }
        }
      }
      catch(Exception nsf)
      {} // Columns that cannot be mapped are ignored
    }

    // The state becomes persistent even when no column could be mapped.
    markObjectPersistent();
  }

  public static boolean isCacheColumnMetadata() {
    return DomainObject.cacheColumnMetadata;
  }

  public static void setCacheColumnMetadata(boolean cacheColumnMetadata) {
    DomainObject.cacheColumnMetadata = cacheColumnMetadata;
  }

  public static void purgeCache(ResultSet rs) {
    if(!(DomainObject.cacheColumnMetadata) || rs == null)
      return;

    final Collection<ConcurrentSkipListSet<ColumnCacheItem>> caches = perClassCaches.values();
    // Each table's set is scanned, and in each one the first item whose ResultSet equals rs is
    // removed.
    for(final ConcurrentSkipListSet<ColumnCacheItem> cache : caches) {
      for(final ColumnCacheItem cacheItem : cache) {
        if(cacheItem.resultSet.equals(rs)) {
          cache.remove(cacheItem);
          break;
        }
      }
    }
  }

  /**
   * Returns the labels of this object's table columns, reusing a cached list for the same
   * ResultSet so its metadata is read once per query instead of once per row.
   */
  private String[] getResultSetColumns(ResultSet rs, String relationName) throws Exception {
    ConcurrentSkipListSet<ColumnCacheItem> tableCache = null;
    String[] cols = null;
    if(DomainObject.cacheColumnMetadata) {
      tableCache = perClassCaches.get(this.getObjectTableName());
      if(tableCache == null) {
        tableCache = new ConcurrentSkipListSet<ColumnCacheItem>();
        perClassCaches.put(this.getObjectTableName(), tableCache);
      } else {
        for(ColumnCacheItem cacheItem : tableCache) {
          // A cache hit needs the very same ResultSet instance.
          if(cacheItem.resultSet == rs) {
            cols = cacheItem.columns;
            break;
          }
        }
      }
    }

    if(cols == null) {
        ResultSetMetaData rsMD = rs.getMetaData();
        // Missing metadata or zero columns leave cols null; loadObject then populates nothing and
        // the state is unchanged.
        if(rsMD != null && rsMD.getColumnCount() > 0)
        {
          ArrayList<String> colNames = new java.util.ArrayList<String>();
          for(int i=1; i<=rsMD.getColumnCount(); i++)
          {
            // Labels are used instead of column names, so aliases that QueryBuilder writes, such
            // as ADDR_CITY, are kept.
            String columnName = rsMD.getColumnLabel(i);
            // Keep only columns of this object's table (or alias) and, if given, of the relation
            if(tableMatches(rsMD.getTableName(i)) && (relationName == null || columnName.startsWith(relationName)))
              colNames.add(columnName);
          }
          cols = new String[colNames.size()];
          cols = colNames.toArray(cols);
          // tableCache is non-null only when caching is on.
          if((DomainObject.cacheColumnMetadata) && (tableCache != null)) {
            ColumnCacheItem cacheItem = new ColumnCacheItem(cols, rs);
            tableCache.add(cacheItem);
          }
        }
    }
    return cols;
  }

  /** Load the object with the data for the current row pointed
    * to by the cursor ResultSet. This method is based on relation
    * as it only loads in the specified columns with the entity relation
    * prefix
    */
  public void loadObject(ResultSet rs, String relationName) throws Exception
  {
    String[] cols = getResultSetColumns(rs, relationName);
    if(cols != null && cols.length > 0)
    {
      populateObject(rs, cols, relationName);
    }
  }

  /** Populate the object with the data for the current row pointed to by the
    * cursor ResultSet. This populates the object (including key columns) using
    * the column names returned from the SQL cursor ResultSet
    */
  public void loadObject(ResultSet rs) throws Exception
  {
    String[] cols = getResultSetColumns(rs, null);
    if(cols != null && cols.length > 0)
    {
      populateObject(rs, cols, null);
    }
  }

    // Matches the table name against the object table name or its alias; an alias of "*" matches any table
  	private boolean tableMatches(String tableName) {
		// The table name and the alias are compared ignoring case, but the alias must be exactly
		// "*" to match every table.
		boolean res = (tableName != null && (tableName.equalsIgnoreCase(this.getObjectTableName()) || tableName.equalsIgnoreCase(this.objectTableAlias)));
		if (!res) {
			res = objectTableAlias != null && objectTableAlias.equals("*");
		}
  		return res;
  	}

  public void loadObjectKeys(ResultSet rs) throws Exception
  {
    // Reads only the key columns, by name, from the current row; populateObject also marks the
    // object persistent, so its next save runs an UPDATE.
    String[] objectKeyNames = getObjectKeyNames();
    if(objectKeyNames != null && objectKeyNames.length > 0)
    {
      populateObject(rs, objectKeyNames, null);
    }
  }

  /************************************************************************************************************************************/

  /** Delete the object */
  public void deleteObject(Connection conn) throws Exception
  {
    deleteObject(conn, null, null);
  }

  /** Delete the object based on the specified clause and params */
  public void deleteObject(Connection conn, String whereClause, Object[] params) throws Exception
  {
    String[] keyNames = getObjectKeyNames();
    // Key names are required even when a where clause is given; without them nothing is deleted
    // and an exception is thrown.
    if(keyNames != null && keyNames.length != 0)
    {
      StringBuilder where = new StringBuilder();
      if(whereClause == null)
      {
        for(String keyName : keyNames)
        {
          if(where.length() > 0)
            where.append(" AND ");
          where.append(keyName).append(" = ?");
        }
      }
      else
        where.append(whereClause);

      // A given clause follows WHERE as is; with key names {ID} the statement is "DELETE FROM T
      // WHERE ID = ?".
      String sql = "DELETE FROM " + getObjectTableName() + " WHERE " + where;
      // The debug output shows the SQL without its parameter values.
      if(isDebugMode()) System.out.println(sql);
      PreparedStatement stmt = conn.prepareStatement(sql);
      if(whereClause != null)
      {
        int prmIdx = 1;
        if(params != null && params.length > 0)
          for(Object param : params)
	    Util.setObjectOrNull(stmt, prmIdx++, param, 0);
      }
      else
        for(int i=0; i<keyNames.length; i++)
          stmt.setObject(i+1, getObjectFieldValue(keyNames[i]));

      // The state changes once executeUpdate returns, even when no row matched.
      stmt.executeUpdate();
      stmt.close();
      // Mark as delete
      markObjectDeleted();
    }
    else
      throw new Exception("Table " + getObjectTableName() + " does not have any primary keys");
  }

  public static void close(ResultSet resultSet) throws Exception {
    try {
      // The cache entry is purged first, and the finally block closes the ResultSet even if
      // purging throws.
      purgeCache(resultSet);
    } finally {
      resultSet.close();
    }
  }

  public boolean isObjectNew()
  {
    return (this.objectState == STATE_NEW);
  }

  public void markObjectNew()
  {
    this.objectState = STATE_NEW;
  }

  public boolean isObjectPersistent()
  {
    return (this.objectState == STATE_PERSISTENT);
  }

  public void markObjectPersistent()
  {
    this.objectState = STATE_PERSISTENT;
  }

  public boolean isObjectDeleted()
  {
    return (this.objectState == STATE_DELETED);
  }

  public void markObjectDeleted()
  {
    this.objectState = STATE_DELETED;
  }

}
