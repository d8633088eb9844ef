package com.ixdezo.api.plugins.dialect;

import com.ixdezo.analyzers.db.ConnectionProvider;
import com.ixdezo.analyzers.db.PoolManager;
import com.ixdezo.api.plugins.IPlugin;
import com.ixdezo.domain.Model;
import com.ixdezo.domain.annotations.AnnotationContainer;
import com.ixdezo.domain.config.DatabaseConnectionDefinition;
import com.ixdezo.domain.dialect.DataType;
import com.ixdezo.domain.dialect.DialectConfig;
import com.ixdezo.domain.metamodel.CollationInfo;
import com.ixdezo.domain.metamodel.ColumnInfo;
import com.ixdezo.domain.metamodel.DiffInfo;
import com.ixdezo.domain.metamodel.MetaInfo;
import com.ixdezo.domain.metamodel.TableInfo;
import com.ixdezo.domain.metamodel.TriggerInfo;
import com.ixdezo.gui.util.ClientUtil;
import com.ixdezo.gui.util.FatalException;
import com.ixdezo.gui.util.UIExceptionHandler;
import com.ixdezo.gui.viewedit.GenericViewInfo;

import java.sql.Connection;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import liquibase.util.StringUtils;

import org.eclipse.swt.widgets.Composite;

/**
 * The base class for database dialect definitions
 * <p>
 * Defines capabilities and knowledge about database metamodels and provides
 * type definitions and script generation for a specific database.
 * 
 * @see {@link DialectConfig}
 */
public abstract class Dialect implements IPlugin {

	/**
	 * Month first, 24-hour clock, with milliseconds. Used by formatParameterObject for Date
	 * values.
	 */
	protected static final String dateFormat = "MM/dd/yyyy HH:mm:ss.SSS";
	private DatabaseConnectionDefinition connectionDefinition;
	private ConnectionProvider provider;
	
	private DialectConfig config;

	/**
	 * Constructor accepting a dialect configuration
	 * 
	 * @param config
	 */
	public Dialect(DialectConfig config) {
		this.config = config;
	}

	/**
	 * Return this dialects configuration
	 * 
	 * @return
	 */
	public DialectConfig getConfig() {
		return config;
	}

	/**
	 * Major version of this plugin (1)
	 * 
	 * @return
	 */
	@Override
	public int getPluginVersionMajor() {
		return 1;
	}

	/**
	 * Minor version of this plugin (0)
	 * 
	 * @return
	 */
	@Override
	public int getPluginVersionMinor() {
		return 0;
	}

	/** (sub-)Dialect plugins may implement their own Model info editors.
	 * 
	 * @param parent
	 * @param style
	 * @return
	 */
	public Composite getModelInfoEditor(Composite parent, int style) {
		return null;
	}

	/**
	 * (Sub-)dialects may implement their own view definition handling. Create the appropriate related
	 * plugin objects here.
	 * 
	 * @return
	 */
	public Object createViewPluginObject() {
		// The default object is a GenericViewInfo, which is the type generateViewScript casts
		// pluginData to.
		return new GenericViewInfo();
	}

	/**
	 * (Sub-)dialects may implement their own plugin objects for tables.
	 * 
	 * @return
	 */
	public Object createTablePluginObject() {
		return null;
	}

	/**
	 * (Sub-)dialects may implement their own plugin objects for columns.
	 * 
	 * @return
	 */
	public Object createColumnPluginObject() {
		return null;
	}

	/**
	 * (Sub-)dialects may implement their own plugin objects for Model
	 * 
	 * @return
	 */
	public Object createModelInfoPluginObject() {
		return null;
	}

	/**
	 * (Sub-)dialects may implement their own annotationcontainer implementation
	 * 
	 * @see AnnotationContainer
	 * @return
	 */
	public AnnotationContainer createAnnotationContainer() {
		return null;
	}

	/**
	 * Return this DB definition connection definition for this dialect
	 * 
	 * @return
	 */
	public DatabaseConnectionDefinition getConnectionDefinition() {
		return connectionDefinition;
	}

	/**
	 * Set connection definition for this dialect and create a connection provider instance for it
	 * 
	 * @param connectionDefinition
	 * @throws Exception
	 */
	public void setConnectionDefinition(DatabaseConnectionDefinition connectionDefinition) throws Exception {
		this.connectionDefinition = connectionDefinition;
		// The provider is replaced each time a definition is set. It stays null until this is
		// called.
		this.provider = PoolManager.getConnectionProvider(this.connectionDefinition);
	}

	/**
	 * Return connection provider if available
	 * 
	 * @return
	 * @throws Exception
	 */
	public ConnectionProvider getConnectionProvider() throws Exception {
		return provider;
	}

	/**
	 * Creates a new dialect instance for the provided configuration
	 * 
	 * @param config dialect configuration file
	 * @return a new dialect instance
	 * @throws Exception
	 */
	public static Dialect getDialect(DialectConfig config) throws Exception {
		// The implementation class must be a Dialect with a public constructor taking a
		// DialectConfig. A load failure is shown to the user and null is returned. A missing class
		// name throws FatalException instead.
		Dialect res = null;
		String implClass = config.getImplementationClass();
		if (implClass != null) {
			try {
				res = (Dialect) Class.forName(implClass)
						.getConstructor(new Class[] { DialectConfig.class })
						.newInstance(new Object[] { config });
			} catch (Exception ex) {
				UIExceptionHandler.showException(ex, "Load dialect",
						"Could not load dialect class " + implClass);
			}
		} else {
			throw new FatalException(
					"Invalid implementationClass in dialect configuration");
		}
		
		return res;
	}

	/**
	 * Return the create statement for adding a database to the server
	 * 
	 * @param databasename
	 *            the database
	 * @return create database script statement
	 */
	public String getCreateDatabaseStatement(String databasename) {
		// Every occurrence of $DATABASENAME$ is replaced literally, not as a regex. For example,
		// "CREATE DATABASE $DATABASENAME$" with "shop" gives "CREATE DATABASE shop". A null name
		// returns the template unchanged.
		String ddl = config.getCreateDDL();
		// literal placeholder replacement
		return databasename == null ? ddl : ddl.replace("$DATABASENAME$", databasename);
	}

	/**
	 * Return the database names for this dialect
	 * 
	 * @param conn
	 *            a JDBC connection
	 * @return database names
	 * @throws Exception
	 *             Exception
	 */
	public ArrayList<String> getDatabaseNames(Connection conn) throws Exception {
		ArrayList<String> names = new ArrayList<String>();

		// A null connection yields an empty list instead of an exception.
		if (conn != null) {
			ResultSet rsSchemas = conn.getMetaData().getCatalogs();

			try {
				while (rsSchemas.next()) {
					// TABLE_CAT is the catalog name column of the getCatalogs result set.
					names.add(rsSchemas.getString("TABLE_CAT"));
				}
			} finally {
				rsSchemas.close();
			}
		} else {
			return names;
		}

		return names;
	}

	/**
	 * Return the auto increment keyword definition for this dialect
	 * 
	 * @return
	 */
	public String getAutoIncrementKeyword() {
		// Appended after NULL/NOT NULL, and only for columns where isAutoIncrement is true.
		return "AUTO_INCREMENT";
	}

	/**
	 * Return the java type string for the dialect column type
	 * 
	 * @param col
	 *            the dialect specific column type
	 * @return java type string
	 */
	public String getJavaTypeString(ColumnInfo col) {
		return null;
	}

	/**
	 * Return the java type for the provided type expression
	 * 
	 * @param typeExpression
	 * @return java type
	 */
	public String getJavaTypeString(String typeExpression) {
		return typeExpression;
	}

	/**
	 * Return optional prefix for type definition
	 * 
	 * @param col
	 * @return
	 */
	protected String getTypeNamePrefix(Model model, ColumnInfo col) {
		return "";
	}

	/**
	 * Return optional postfix for type definition
	 * 
	 * @param col
	 * @return
	 */
	protected String getTypeNamePostfix(Model model, ColumnInfo col) {
		return "";
	}

	/**
	 * Return optional type parameters for this column type
	 * 
	 * @param col
	 * @return
	 */
	protected String getTypeNameParameters(ColumnInfo col) {
		return "";
	}

	/**
	 * Default getTypeString
	 * 
	 * @param col
	 * @return
	 */
	public String getTypeString(Model model, ColumnInfo col) {
		return getTypeString(model, col, false, false);
	}

	/**
	 * Convenience method for creating type definitions for the provided column
	 * using this dialect
	 * 
	 * @param col
	 * @param addConstraints
	 * @return
	 */
	public String getTypeString(Model model, ColumnInfo col, boolean addConstraints) {
		return getTypeString(model, col, null, addConstraints, false);
	}

	/**
	 * Convenience method for creating type definitions for the provided column
	 * using this dialect
	 * 
	 * @param model
	 * @param col
	 * @param addConstraints
	 * @param abbreviateForDisplay
	 * @return
	 */
	public String getTypeString(Model model, ColumnInfo col, boolean addConstraints,
			boolean abbreviateForDisplay) {
		return getTypeString(model, col, null, addConstraints, abbreviateForDisplay);
	}

	/**
	 * Create and return the appropriate dialect specific type definition for
	 * the provided column
	 * 
	 * @param col
	 *            column information
	 * @param preConstraint
	 *            constraint text added before the null / not null constraint
	 * @param addConstraints
	 *            add null / not null and auto increment
	 * @param abbreviateForDisplay
	 *            skip enum values
	 * @return the appropriate type definition
	 */
	public String getTypeString(Model model, ColumnInfo col,
			String preConstraint, boolean addConstraints, boolean abbreviateForDisplay) {
		StringBuilder res = new StringBuilder();

		// The type is looked up by the column's type name. When nothing matches, the else branch
		// emits the qualified type name with nullability and ignores addConstraints and
		// preConstraint.
		DataType type = config.getDataTypeByName(col.getDataTypename());

		if (type != null) {
			String prefix = getTypeNamePrefix(model, col);

			if (ClientUtil.isValidString(prefix)) {
				res.append(prefix).append(" ");
			}

			res.append(col.getDataTypename());
			res.append(getTypeNameParameters(col));

			// enum and set list their values instead of a size. For example, values a and b give
			// "enum(a,b) ". With abbreviateForDisplay set, the output is just "enum".
			if (col.getDataTypename().equalsIgnoreCase("enum")
					|| col.getDataTypename().equalsIgnoreCase("set")) {
				if (!abbreviateForDisplay) {
					res.append("(")
							.append(StringUtils.join(col.getTypeValues(), ","))
							.append(") ");
				}
			} else {
				// Size and scale appear together only when both are positive. For example, size 10
				// with 2 digits gives "(10,2) ", while 0 digits falls back to "(10) ".
				if (type.isPrecision() && type.isScale()
						&& col.getColumnSize() != null
						&& col.getColumnSize() > 0
						&& col.getDecimalDigits() != null
						&& col.getDecimalDigits() > 0) {
					res.append("(").append(col.getColumnSize()).append(",")
							.append(col.getDecimalDigits()).append(") ");
				} else if (type.isPrecision() && col.getColumnSize() != null
						&& col.getColumnSize() > 0) {
					res.append("(").append(col.getColumnSize()).append(") ");
				}
			}

			String postfix = getTypeNamePostfix(model, col);

			if (ClientUtil.isValidString(postfix)) {
				res.append(" ").append(postfix);
			}

			// Output order is prefix, name, parameters, size, postfix, preConstraint, NULL/NOT
			// NULL, then auto increment. Fragments pad themselves, so doubled spaces can appear.
			if (addConstraints) {
				if (preConstraint != null) {
					res.append(" ").append(preConstraint).append(" ");
				}

				// Any nullable value other than ColumnInfo.DB_YES gives NOT NULL. getNullable must
				// not return null here.
				if (col.getNullable().equals(ColumnInfo.DB_YES)) {
					res.append(" NULL ");
				} else {
					res.append(" NOT NULL ");
				}

				if (col.isAutoIncrement()) {
					res.append(" ").append(getAutoIncrementKeyword());
				}

			}
		} else {
			// No matching DataType: use the fully qualified type name as is
			if (col.getFullyQualifiedTypeName() != null) {
				// The null check is on the fully qualified name, but the simple form is what gets
				// appended.
				res.append(col.getFullyQualifiedSimpleTypeName());

				if (col.getNullable().equals(ColumnInfo.DB_YES)) {
					res.append(" NULL ");
				} else {
					res.append(" NOT NULL ");
				}
			}
		}

		return res.toString();
	}

	/**
	 * Generate dialect specific view script for the provided view
	 * 
	 * @param tInfo
	 *            view to generate script for
	 * 
	 * @return view script
	 */
	public String generateViewScript(TableInfo tInfo) {
		// Parent tables are collected in first-seen column order without duplicates, and the FROM
		// list follows that order.
		ArrayList<MetaInfo> fromTables = new ArrayList<MetaInfo>();
		StringBuilder createStr = new StringBuilder();
		StringBuilder selectStr = new StringBuilder();

		if (tInfo != null) {
			// pluginData must be null or a GenericViewInfo. Any other type throws
			// ClassCastException.
			GenericViewInfo genericInfo = (GenericViewInfo) tInfo
					.getPluginData();
			createStr.append("CREATE VIEW ").append(tInfo.getName())
					.append(" ( ");
			createStr.append(System.getProperty("line.separator"));
			selectStr.append("SELECT ");

			if ((genericInfo != null) && (genericInfo.getSelectType() != null)) {
				selectStr.append(genericInfo.getSelectType().toUpperCase())
						.append(" ");
			}

			int nofCols = 0;

			for (ColumnInfo col : tInfo.getColumns()) {
				if (!fromTables.contains(col.getParent())) {
					fromTables.add(col.getParent());
				}

				if (nofCols > 0) {
					createStr.append(", ");
					selectStr.append(", ");
				}

				// The alias, if set, names the view column, while the select uses table.column.
				// For example, column id of users with alias user_id gives "user_id" and
				// "users.id".
				createStr.append(
						col.getAlias() == null ? col.getName() : col.getAlias());
				selectStr.append(col.getParent().getName()).append(".")
						.append(col.getName());
				nofCols++;
			}

			createStr.append(" ) AS ");
			createStr.append(System.getProperty("line.separator"));
			selectStr.append(System.getProperty("line.separator"));
			selectStr.append("FROM ");

			int nofTables = 0;

			for (MetaInfo table : fromTables) {
				if (nofTables > 0) {
					selectStr.append(", ");
				}

				selectStr.append(table.getName());
				nofTables++;
			}

			if (genericInfo != null) {
				if ((genericInfo.getWhereClause() != null)
						&& (genericInfo.getWhereClause().length() > 0)) {
					selectStr.append(System.getProperty("line.separator"));
					selectStr.append("WHERE ");
					selectStr.append(genericInfo.getWhereClause());
				}

				if ((genericInfo.getGroupByClause() != null)
						&& (genericInfo.getGroupByClause().length() > 0)) {
					selectStr.append(System.getProperty("line.separator"));
					selectStr.append("GROUP BY ");
					selectStr.append(genericInfo.getGroupByClause());
				}

				if ((genericInfo.getHavingClause() != null)
						&& (genericInfo.getHavingClause().length() > 0)) {
					selectStr.append(System.getProperty("line.separator"));
					selectStr.append("HAVING ");
					selectStr.append(genericInfo.getHavingClause());
				}

				// The restriction type is appended uppercased on its own line, after WHERE, GROUP
				// BY and HAVING.
				if ((genericInfo.getRestrictionType() != null)) {
					selectStr.append(System.getProperty("line.separator"));
					selectStr.append(genericInfo.getRestrictionType()
							.toUpperCase());
				}
			}
		}

		// A null tInfo yields an empty string.
		return createStr.toString() + selectStr.toString();
	}

	/**
	 * Update plugin properties on table in specified database
	 * 
	 * @param database
	 *            name
	 * @param schema
	 *            (optional)
	 * @param tableName
	 *            the table name
	 * @param tinfo
	 *            the tableinfo
	 * @throws Exception
	 */
	public void updateTableProperties(String database, String schema,
			String tableName, TableInfo tinfo) throws Exception {
	}

	/**
	 * Update plugin properties on column in specified database
	 * 
	 * @param databaseName
	 *            name
	 * @param schema
	 *            (optional)
	 * @param colInfo
	 *            the column info
	 * @throws Exception
	 */
	public void updateColumnProperties(String databaseName, String schema,
			ColumnInfo colInfo) throws Exception {
	}

	/**
	 * Update view plugin properties
	 * 
	 * @param tinfo
	 * @throws Exception
	 */
	public void updateViewProperties(TableInfo tinfo) throws Exception {
		// pluginData is filled only when absent, so existing view settings are kept.
		if (tinfo.getPluginData() == null) {
			tinfo.setPluginData(createViewPluginObject());
		}
	}

	/**
	 * Return triggers for specified table
	 * 
	 * @param tableName
	 * @return triggers
	 * @throws Exception
	 */
	public ArrayList<TriggerInfo> getTriggers(String tableName)
			throws Exception {
		return null;
	}

	public String getProcedureDefinition(String procedureName) throws Exception {
		return null;
	}

	public String getFunctionDefinition(String procedureName) throws Exception {
		return null;
	}

	/**
	 * Return a string describing this view (i.e. the select statement).
	 * 
	 * @return view description
	 */
	public String getViewDefinition(String viewName) throws Exception {
		return null;
	}

	/**
	 * Return an appropriate drop statement for this object.
	 * 
	 * @param object
	 *            to create drop statement for
	 * @return drop statement for this object
	 */
	public String getDropStatement(MetaInfo object) {
		// The default is an SQL line comment, so a generated script still runs.
		return "-- Dropping this object is not supported by dialect";
	}

	/**
	 * Return dialect specific table creation ending definition.
	 * 
	 * E.g., <code>"ENGINE=InnoDB"</code>
	 * 
	 * @param table
	 * @return
	 */
	public String getTableCreateAppendString(TableInfo table) {
		return null;
	}

	/**
	 * Return any dialect specific table change.
	 * 
	 * @param info1
	 * @param info2
	 * @return
	 */
	public String getTableChanges(TableInfo info1, TableInfo info2) {
		return null;
	}

	/**
	 * Return any dialect specific column change.
	 * 
	 * @param master
	 * @param col1
	 * @param col2
	 * @return
	 */
	public String getColumnChanges(Model master, ColumnInfo col1,
			ColumnInfo col2) {
		return null;
	}

	/**
	 * Return available Collations for this dialect
	 * 
	 * @param charsetOnly
	 *            only include character sets
	 * @return
	 * @throws Exception
	 */
	public List<CollationInfo> getCollationInfo(boolean charsetOnly)
			throws Exception {
		return null;
	}

	/**
	 * Compare the column definitions and return the differences found.
	 * 
	 * @param col1
	 * @param col2
	 * @return
	 */
	public List<DiffInfo> compareColumns(ColumnInfo col1, ColumnInfo col2) {
		return new ArrayList<DiffInfo>();
	}

	/**
	 * Generate model update statement
	 * 
	 * @param col
	 * @return
	 */
	public String generateModelUpdateStatement(ColumnInfo col) {
		return "";
	}

	/**
	 * Format a parameter object for use in a SQL statement. Basic support for
	 * String, Date and Boolean.
	 * 
	 * @param object
	 *            to format
	 * @return the SQL string representation of the object
	 */
	public String formatParameterObject(Object object) {
		String res = null;

		// null becomes the unquoted keyword NULL.
		if (object == null) {
			res = "NULL";
		} else if (object instanceof String) {
			res = "'" + escapeString((String) object) + "'";
		} else if (object instanceof Date) {
			res = "'"
					+ new SimpleDateFormat(dateFormat)
							.format((Date) object) + "'";
		} else if (object instanceof Boolean) {
			// Booleans are written as 0 or 1, not TRUE/FALSE.
			if (!((Boolean) object)) {
				res = "0";
			} else {
				res = "1";
			}
		} else {
			// Other objects, such as numbers, are written unquoted via toString.
			res = object.toString();
		}

		return res;
	}

	String escapeString(String in) {
		StringBuilder out = new StringBuilder();

		int length = in.length();

		for (int i = 0; i < length; i++) {
			char c = in.charAt(i);

			// Each single quote is doubled inside the literal, so it's becomes it''s.
			if (c == '\'') {
				out.append(c);
			}

			out.append(c);
		}

		return out.toString();
	}

	/**
	 * If supported returns true
	 * 
	 * @return
	 */
	public boolean supportExtraColumnDoc() {
		return false;
	}

	/**
	 * Can be used to add extra information to the column description.
	 * 
	 * @param col
	 * @return
	 */
	public String extraColumnDoc(Model model, ColumnInfo col) {
		return "";
	}

	/**
	 * Return database specific default database command before script runs (e.g., to disable key checks or create temp tables) 
	 * @return
	 */
	public String getPreRunScriptStatement() {
		String res = "";
		
		// pre statement from configuration
		if(ClientUtil.isValidString(this.getConfig().getPreStatement())) {
			// The configured statement is returned trimmed. When isValidString rejects it, an
			// empty string is returned.
			res = this.getConfig().getPreStatement().trim();
		}
		
		return res;
	}
	
	/**
	 * Return default database command after script has run (e.g., to enable key checks or drop temp tables) 
	 * @return
	 */
	public String getPostRunScriptStatement() {
		String res = "";
		
		// post statement from configuration
		if(ClientUtil.isValidString(this.getConfig().getPostStatement())) {
			res = this.getConfig().getPostStatement().trim();
		}
		
		return res;
	}
	
	/**
	 * Return procedure definition template
	 * 
	 * @param name the procedure name
	 * @return
	 */
	public String getProcedureDefinitionTemplate(String name) {
		// The name is inserted as given, without quoting.
		return "\nCREATE PROCEDURE " + name + " ...\n";
	}
	
	/**
	 * Return the command for disabling database foreign key checks. Empty if not supported.
	 * 
	 * @return
	 */
	public String getDisableForeignKeyChecksStatement() {
		return "";
	}
	
	/**
	 * Return the command for enabling database foreign key checks. Empty if not supported.
	 * 
	 * @return
	 */
	public String getEnableForeignKeyChecksStatement() {
		return "";
	}

}
