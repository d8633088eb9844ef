package com.ixdezo.api;

import com.ixdezo.api.plugins.dialect.Dialect;
import com.ixdezo.domain.metamodel.ColumnInfo;
import com.ixdezo.domain.metamodel.MetaInfo;
import com.ixdezo.domain.metamodel.ObjectInfo;
import com.ixdezo.domain.metamodel.TableInfo;
import com.ixdezo.gui.modelling.diagram.VisualModel;

import java.util.List;
import java.util.Properties;

/**
 *	Main interface to the model API.
 */
public interface IModelAPI extends OptionConstants
{
  // Diagram and file access
  /**
   * Return the active visual diagram.
   * @return Instance of the active model.
   */
  public VisualModel getVisualModel();

  /**
   * Instructs the model handling pieces to set the active model.
   * @param diagramName Name of the diagram to be made active. Can be user-customized as well as the original name.
   * @return The set diagram.
   */
  public VisualModel setActiveModel(String diagramName);

  /**
   * Returns the Generator API object. Tasks can use this to test
   * references or items in the generated code, it doesn't actually extend the
   * generator API, which though still used to populate the templates (perhaps in a different manner).
   * @return
   */
  public IGeneratorAPI getGenerator();

  /**
   * Returns the verifier API object. Tasks can use this to test
   * references or items. You should test basic issues such as references and data.
   * @return
   */
  public IModelVerifierAPI getVerifier();

  /**
   * Returns the task executor API object. This must only be retrieved once the
   * script task is actually running.
   * @return
   */
  public ITaskExecutionAPI getTaskExecutor();

  /**
   * Returns the template engine object. This provides access to the default and
   * custom templating functionality via java code, and may also be used alongside module
   * generation, if that is in use.
   * @return
   */
  public ITemplateEngine getTemplateEngine();

  /**
   * Returns the selected dialect.
   * @return
   */
  public Dialect getDialect();

  /**
   * Returns the paths container.
   * @return
   */
  public PathInfo getPaths();

  // Global task-related commands
  public void saveModel();

  /**
   * Sets the "autosave after every model change" state.
   * @param enabled
   */
  public void setAutosave(boolean enabled);

  /**
   * Returns the "autosave after every model change" state.
   * @return
   */
  public boolean isAutosave();

  /** Returns the last result. */
  public String getLastResult();

  /** Redraws all diagrams. Thiss is already called after a task has finished. */
  public void redrawDiagrams();

  // Model access methods
  /** Writes a line to the output view. */
  public void writeOutput(String text);

  /**
   * Returns a list of objects with the given name (may be useful to do some logic on). Will also return columns, since all ModelObject
   * have a name.
   * @param name Name to search for
   * @return If none, then the list is empty
   */
  public List<ObjectInfo> findObjectsContaining(String name);

  /**
   * Returns a list of objects with the given prefix.  Will also return columns, since all ModelObject
   * have a name.
   * @param prefix Name prefix to search for
   * @return If none, then the list is empty
   */
  public List<ObjectInfo> findObjectsStartingWith(String prefix);

  /**
   * Returns a collection of all entities defined in the EA model, if any.
   * @param includeViews Whether to include views or not.
   * @return Copy of the group as list, unmodifiable.
   */
  public List<TableInfo> getEntities(boolean includeViews);

  /**
   * Returns a collection of all entities defined in the EA model, if any.
   * @return Copy of the group as list, unmodifiable.
   */
  public List<TableInfo> getEntities();

  /**
   * Finds the named object and returns it, or null, if none.
   * @param name Name of the Table or View to search for
   * @return If none, returns null
   */
  public ObjectInfo findObject(String name);

  /**
   * Collapse a list of objects into a string by their "friendly name" property (not the internal name), in a single line, separated by comma and space.
   * @param objects List of objects to include
   * @return Readable string such as "Table1,Table2,Table3"
   */
  public String toNameList(List<MetaInfo> objects);

  // DDL Methods

  /**
   * Rename an existing table.
   * @param tableName Name of the table to rename
   * @param newName New name for the table
   */
  public void renameTable(String tableName, String newName);

  /**
   * Rename an existing column.
   * @param tableName Name of the table where the column is located
   * @param oldName Name of the column to rename
   * @param newName New name for the column
  */
  public void renameColumn(String tableName, String oldName, String newName);

  /**
   * Add a new Entity table to the ERD.
   * @param tableName Name of desired table
   */
  public void addEntity(String tableName);

  /**
   * Add a new database view to the model.
   * @param viewName Name of the view to add
   * @param definition DDL of the view
   */
  public void addView(String viewName, String definition);

  /**
   * Set a column on a given table to NOT NULL.
   * @param tableName Name of existing table where the column is located
   * @param columnName Name of column to change
   */
  public void setNotNull(String tableName, String columnName);

  /**
   * Set a column on a given table to NULLABLE.
   * @param tableName Name of existing table where the column is located
   * @param columnName Name of column to change
   */
  public void setNullable(String tableName, String columnName);

  /**
   * Add a new stored procedure to the EA model.
   * @param procName Name of the new procedure.
   * @param body declaration and body of the new procedure.
   */
  public void addStoredProcedure(String procName, String body);

  /**
   * Add a new trigger to the EA model.
   * @param boundTableName Name of the table the trigger is associated with.
   * @param procName Name of the new procedure.
   * @param body declaration and body of the new procedure.
   */
  public void addTrigger(String boundTableName, String procName, String body);

  /**
   * Add a foreign key between an existing table and another one.
   * @param localTableName Name of the table containing the key columns
   * @param fkName Name of the foreign key object to create
   * @param refTableName Name of the already existing table that will be referenced (regardless of whether it is an Entity or view).
   * @param columnNames Array of column names that will comprise this side of the relationship
   * @param refColumnNames Array of column names that will comprise the other side of the relationship
   * @param deleteOnDelete Either of NONE, RESTRICT, CASCADE, SET NULL, SET DEFAULT
   * @param deleteOnUpdate Either of NONE, RESTRICT, CASCADE, SET NULL, SET DEFAULT (often ignored by dialects)
   */
  public void addForeignKey(String localTableName, String fkName, String refTableName, String[] columnNames, String[] refColumnNames, int deleteOnDelete, int deleteOnUpdate);

  /**
   * Adds a standalone index to a Entity.
   * @param tableName Name of the table to which the index should be added
   * @param indexName Name of the index to add
   * @param unique Produce a UNIQUE index
   * @param clustered Produce a CLUSTERED index (if supported)
   * @param columnNames Columns at the top of the list will be stored first, followed by the less sorted, etc.
   */
  public void addIndex(String tableName, String indexName, boolean unique, boolean clustered, String[] columnNames);

  /**
   * Adds a column such as "VARCHAR(31), NULL". This may fail depending on the rules of the dialect and the vast world of permutations.
   * <p>Example:<br>
   * <br>
   * addColumn("SchoolClass", "Name", "VARCHAR", true, 32, null); // Column will be "Name VARCHAR(32), NULL" for MySQL<br>
   * addColumn("SchoolClass", "Presentation", "CLOB", false, -1, null); // Column will be "Presentation TEXT, NOT NULL" for MySQL</p>
   * @param tableName Name of the table to modify
   * @param columnName Name of the new column
   * @param type Generic name of the type of the column
   * @param nullable Whether this column should be nullable or not
   * @param length Length if applicable, or -1 else
   * @param scale Scale if applicable, or -1 else
   */
  public void addColumn(String tableName, String columnName, String type, Boolean nullable, Integer length, Integer scale);

  /**
   * Changes a column's type and options such as "VARCHAR(31), NULL". This may fail depending on the rules of the dialect and the vast world of permutations.
   * <p>Example:<br>
   * <br>
   * Assume the column SchoolClass.Name is defined VARCHAR(64), NOT NULL and SchoolClass.Presentation is TEXT, NOT NULL<br>
   * changeColumn("SchoolClass", "Name", "VARCHAR", true, 32, null); // Column will be "Name VARCHAR(32), NULL" for MySQL<br>
   * changeColumn("SchoolClass", "Presentation", "CLOB", false, -1, null); // Column will be "Presentation TEXT, NOT NULL" for MySQL</p>
   * @param tableName Name of the table to modify
   * @param columnName Name of the column to modify
   * @param type Generic name of the type of the column
   * @param nullable Whether this column should be nullable or not
   * @param length Length if applicable, or -1 else
   * @param scale Scale if applicable, or -1 else
   */
  public void changeColumn(String tableName, String columnName, String type, Boolean nullable, Integer length, Integer scale);

  /**
   * Sets the auto increment value on/off for a column on the given side.
   * @param tableName Name of the table to modify
   * @param columnName Name of the column to modify
   * @param autoInc Whether the column auto-increments (true) or not (false)
   */
  public void setAutoIncrement(String tableName, String columnName, Boolean autoInc);

  /**
   * Drops a column if found. If more than one column is found with the same
   * name, the first is used.
   * @param tableName Name of the table where the column resides
   * @param columnName Name of the column to drop
   */
  public void dropColumn(String tableName, String columnName);

  /**
   * Returns a ColumnInfo instance from the EA model if found, or throws an APIException if not. The ColumnInfo instance should be hashed
   * and reused as often as possible.
   * @param tableName
   * @param columnName
   * @return
   */
  public ColumnInfo getColumnInfo(String tableName, String columnName);

  /**
   * Returns the plugin data, if any, for the given column.
   * @param tableName Name of the table containing the column
   * @param columnName Column in the table
   * @return
   */
  public Object getColumnPluginData(String tableName, String columnName);

  /**
   * Drops a table, if found. If more than one table is found with the same name, the first is used.
   * @param qualifiedOrPlainTableName Name of the table, optionally including a fully qualified package name
   */
  public void dropTable(String qualifiedOrPlainTableName);

  /**
   * Drops a foreign key from the given table.
   * @param localTableName Name of the table containing the key columns
   * @param fkName Name of the foreign key object to drop
   */
  public void dropForeignKey(String localTableName, String fkName);

  /**
   * Drops a view, if found, from the EA model.
   * @param viewName Name of the view to drop
   */
  public void dropView(String viewName);

  /**
   * Drops an index by its name only from the given table.
   * @param tableName Name of the table containing the index
   * @param indexName Name of the index to drop
   */
  public void dropIndex(String tableName, String indexName);

  /**
   * Drops a stored procedure, if present.
   * @param procName Name of the stored procedure
   */
  public void dropStoredProcedure(String procName);

  /**
   * Drops primary key, if present.
   * @param tableName Name of the table having the key and columns
   */
  public void dropPrimaryKey(String tableName);

  /**
   * Ensure that the primary key is build from the given set of columns.
   * @param tableName Name of the table having the key and columns
   * @param columnNames Columns to include, in order
   */
  public void setPrimaryKey(String tableName, String[] columnNames);

  // Filesystem
  /**
   * Returns the absolute path of the current project's content directory.
   * @return
   */
  public String getContentDirectory();

  /**
   * Allows to load project properties at runtime like in Spring applications. Spring is not used at runtime,
   * but instead this method can load properties in relation to the project content directory, if the path
   * is relative, with the directory derived from the current location of the project.
   * @param path
   * @return
   */
  public Properties loadProjectPropertyFile(String path);

  /**
   * Tells whether the text file at path has a line equal to value. With cache set, the lines read
   * by an earlier call for the same path are reused. With caseSensitive false, case is ignored.
   * A file that cannot be read has no lines.
   */
  public boolean fileHasLine(String path, String value, boolean cache, boolean caseSensitive);

  /**
   * Generate an API source code class allowing strongly typed access to HQL or JPQL query keys. This is useful
   * for developers to have a compile-time advantage when referencing query strings, although it can get somewhat messy
   * depending on how you use it. You should add every QueryInfo object in the diagram to a dictionary before starting
   * generating the class. For this, it may help to use the HQL plugin information for doing the heavy lifting.
   * <p><b>WARNING</b>: This method should only be called after ensuring the diagram is clean.
   * <p><b>NOTE</b>: getTaskExecutor().getProperties() has to contain at least the method javagen.rootpackage and another property
   * for overloaded types that returns a map — see below!</p>
   * <p>
   * <H3>Overloaded JPA types</H3><br>
   * You can alias JPA types to other types that replace the JPA specifications, for example using:</p>
   * <p><code>
   * getTaskExecutor().getProperties().put("javagen.access.type.VARCHAR", "CHAR");<br>
   * getTaskExecutor().getProperties().put("javagen.access.type.CHAR", "VARCHAR");<br>
   * </code><br>
   * <p><b>Note:</b> Supported classes for parsing (<code>HQL</code>) or returning strongly typed parameters
   * are restricted ONLY to the Java primitives and what is contained in <code>java.lang.*</code>.
   * <p>
   * @param properties Properties that affect JPA to Java data type mappings
   */
  public void generateKeyAccess(Properties properties);

  // Default value handling
  public void dropDefaultValue(String qualifiedOrPlainTableName, String columnName);
  /**
   * As with dropTable, the table may be named plainly or qualified with a package name. The value
   * is passed as text whatever the column type, and dropDefaultValue removes it again.
   */
  public void setDefaultValue(String qualifiedOrPlainTableName, String columnName, String value);
}
