/*
 * Adapts the generic dialect to MySQL. It reads table and column properties from
 * information_schema into MySqlTableInfo and MySqlColumnInfo plugin objects, compares those
 * objects between two models, and turns them into MySQL DDL fragments for engine, character set,
 * collation, UNSIGNED and ZEROFILL. It also fetches trigger, routine, view and collation text
 * through SHOW statements. The collations field is shared state: getCollationInfo fills it once,
 * and both property loaders use it to map a collation name to its charset. Every query method
 * borrows a connection from the connection provider and releases it in a finally block. Charset
 * and collation lookups fall back from column to table to model defaults.
 */
package com.ixdezo.plugins.mysql;

import com.ixdezo.api.plugins.dialect.Dialect;
import com.ixdezo.domain.Model;
import com.ixdezo.domain.dialect.DataType;
import com.ixdezo.domain.dialect.DialectConfig;
import com.ixdezo.domain.metamodel.CollationInfo;
import com.ixdezo.domain.metamodel.ColumnInfo;
import com.ixdezo.domain.metamodel.DiffInfo;
import com.ixdezo.domain.metamodel.MetaInfo;
import com.ixdezo.domain.metamodel.TableInfo;
import com.ixdezo.domain.metamodel.TriggerInfo;
import com.ixdezo.gui.util.ClientUtil;
import com.ixdezo.gui.viewedit.GenericViewInfo;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Time;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.widgets.Composite;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MySQLDialect extends Dialect {

    Logger logger = LoggerFactory.getLogger(MySQLDialect.class);
    /**
     * This is filled on the first successful getCollationInfo call and reused for the life of this dialect
     * instance; it is never refreshed.
     */
    ArrayList<CollationInfo> collations = null;

    public MySQLDialect(DialectConfig config) {
        super(config);
    }

    /**
     * Fills the table's MySQL plugin data from its information_schema.tables row, creating the
     * plugin object first if none is attached. The database argument is matched against
     * TABLE_SCHEMA and the schema argument is not used. Null columns leave earlier values in
     * place, and no row means nothing changes.
     */
    @Override
    public void updateTableProperties(String database, String schema, String tableName, TableInfo tinfo) throws Exception {
        if (tinfo.getPluginData() == null) {
            tinfo.setPluginData(createTablePluginObject());
        }
        MySqlTableInfo mySqlInfo = (MySqlTableInfo)tinfo.getPluginData();

        Connection conn = this.getConnectionProvider().getConnection();
        PreparedStatement stmt = null;
        try {

            stmt = conn.prepareStatement("select * from information_schema.tables where TABLE_SCHEMA = ? and TABLE_NAME = ?");
            stmt.setString(1, database);
            stmt.setString(2, tableName);
            ResultSet rs = stmt.executeQuery();
            if (rs.next()) {
                // Errors while reading single columns are logged and swallowed, so properties
                // already set stay set; errors from preparing or running the query propagate to
                // the caller.
                try {
                    String engine = rs.getString("ENGINE");
                    if (engine != null) {
                        mySqlInfo.setEngine(engine);
                    }
                    String ver = rs.getString("VERSION");
                    if (ver != null) {
                        mySqlInfo.setVersion(ver);
                    }
                    String coll = rs.getString("TABLE_COLLATION");
                    if (coll != null) {
                        // The collation name is looked up case-insensitively in the cached list to
                        // find its charset; for example, TABLE_COLLATION "UTF8MB4_BIN" matches the
                        // entry "utf8mb4_bin" and stores that entry's spelling and charset. If
                        // nothing matches, charset and collation keep their previous values.
                        List<CollationInfo> collations = getCollationInfo(false);
                        for (CollationInfo collInfo: collations) {
                            if (collInfo.getCollation().equalsIgnoreCase(coll)) {
                                mySqlInfo.setCharset(collInfo.getCharset());
                                mySqlInfo.setCollation(collInfo.getCollation());
                                break;
                            }
                        }
                    }
                } catch (Exception ex) {
                    logger.warn("Unable to load meta data", ex);
                }
            }
            rs.close();
            stmt.close();
        } finally {
            if (stmt != null) {
                stmt.close();
            }
            // Runs in finally so the connection goes back to the provider even when the query
            // throws.
            this.getConnectionProvider().releaseConnection(conn);
        }
    }

    /**
     * Reports only UNSIGNED and ZEROFILL mismatches. A missing plugin object or a null flag counts
     * as false, so a column without plugin data equals one whose flags are both false. Each diff
     * carries col1, and the list is empty when both flags agree.
     */
    @Override
    public List<DiffInfo> compareColumns(ColumnInfo col1, ColumnInfo col2) {
        ArrayList<DiffInfo> diffs = new ArrayList<>();

        MySqlColumnInfo mySqlInfo1 = (MySqlColumnInfo)col1.getPluginData();
        MySqlColumnInfo mySqlInfo2 = (MySqlColumnInfo)col2.getPluginData();
        boolean col1Unsigned = mySqlInfo1 != null && ClientUtil.safeBool(mySqlInfo1.getIsUnsigned(), false);
        boolean col1ZeroFill = mySqlInfo1 != null && ClientUtil.safeBool(mySqlInfo1.getZeroFill(), false);
        boolean col2Unsigned = mySqlInfo2 != null && ClientUtil.safeBool(mySqlInfo2.getIsUnsigned(), false);
        boolean col2ZeroFill = mySqlInfo2 != null && ClientUtil.safeBool(mySqlInfo2.getZeroFill(), false);

        if (col1Unsigned != col2Unsigned) {
            diffs.add(new MySqlDiffInfo(MySqlDiffInfo.MYSQL_DIFF_COL_UNSIGNED, col1));
        }

        if (col1ZeroFill != col2ZeroFill) {
            diffs.add(new MySqlDiffInfo(MySqlDiffInfo.MYSQL_DIFF_COL_ZEROFILL, col1));
        }

        return diffs;
    }

    /**
     * Normalises the column's type name and fills its plugin data from the matching
     * information_schema.columns row, found by schema, parent table name and column name.
     * Per-column read errors are logged rather than thrown.
     */
    @Override
    public void updateColumnProperties(String database, String schema, ColumnInfo colInfo) throws Exception {
        if (colInfo.getPluginData() == null) {
            colInfo.setPluginData(createColumnPluginObject());
        }
        MySqlColumnInfo mySqlInfo = (MySqlColumnInfo)colInfo.getPluginData();

        Connection conn = this.getConnectionProvider().getConnection();
        try {

            String typeName = colInfo.getDataTypename();
            // The suffix is checked case-insensitively and then removed, so "int unsigned" becomes
            // "int" and sets the unsigned flag. Later steps in this method use the stripped name.
            if (typeName.toLowerCase().endsWith(" unsigned")) {
                typeName = typeName.replaceAll(" unsigned", "").replaceAll(" UNSIGNED", "");
                colInfo.setDataTypename(typeName);
                if (mySqlInfo != null) {
                    mySqlInfo.setIsUnsigned(true);
                }
            }

            PreparedStatement stmt = conn.prepareStatement("select * from information_schema.columns where TABLE_SCHEMA = ? and TABLE_NAME = ? and COLUMN_NAME = ?");
            stmt.setString(1, database);
            stmt.setString(2, colInfo.getParent().getName());
            stmt.setString(3, colInfo.getName());
            ResultSet rs = stmt.executeQuery();
            if (rs.next()) {
                try {
                    // For ENUM and SET, COLUMN_TYPE carries the allowed values. For
                    // "enum('a','b')", the length check confirms there is text beyond "enum()".
                    // The substring then drops "enum(" and the closing ")", and splitting
                    // "'a','b'" on commas gives "'a'" and "'b'", quotes kept, replacing any
                    // earlier values.
                    if (typeName.toLowerCase().equals("enum") || typeName.toLowerCase().equals("set")) {
                        String enumTypes = rs.getString("COLUMN_TYPE");
                        if (enumTypes.length() > typeName.length() + "()".length()) {
                            enumTypes = enumTypes.trim();
                            enumTypes = enumTypes.substring(typeName.length() + 1, enumTypes.length() - 1);
                            colInfo.getTypeValues().clear();
                            colInfo.getTypeValues().addAll(Arrays.asList(enumTypes.split(",")));
                        }
                    }
                    // The flag is only ever set to true here, never cleared, so a column loaded
                    // twice keeps an earlier auto-increment mark.
                    String extra = rs.getString("EXTRA");
                    if (extra != null && extra.toLowerCase().contains("auto_increment")) {
                        colInfo.setAutoIncrement(true);
                    }
                    // ZEROFILL is detected from the full type text, for example "int(5) unsigned
                    // zerofill", because the type name itself does not carry it.
                    String actualType = rs.getString("COLUMN_TYPE");
                    if (actualType.toLowerCase().contains("zerofill") && mySqlInfo != null) {
                        mySqlInfo.setZeroFill(true);
                    }

                    String coll = rs.getString("COLLATION_NAME");
                    if (coll != null) {
                        List<CollationInfo> collations = getCollationInfo(false);
                        for (CollationInfo collInfo: collations) {
                            if (collInfo.getCollation().equalsIgnoreCase(coll)) {
                                mySqlInfo.setCharset(collInfo.getCharset());
                                mySqlInfo.setCollation(collInfo.getCollation());
                                break;
                            }
                        }
                    }
                } catch (Exception ex) {
                    logger.warn("Unable to load meta data", ex);
                }

            }
            rs.close();
            stmt.close();
        } finally {
            this.getConnectionProvider().releaseConnection(conn);
        }

    }

    /**
     * Procedures and triggers get a MySQL "IF EXISTS" form ending in a semicolon and the platform
     * line separator; every other object keeps the base dialect's statement.
     */
    @Override
    public String getDropStatement(MetaInfo object) {
        String res = super.getDropStatement(object);
        if (object.isProcedure()) {
            res = "DROP PROCEDURE IF EXISTS " + object.getName() + ";" + System.lineSeparator();
        } else if (object.isTrigger()) {
            res = "DROP TRIGGER IF EXISTS " + object.getName() + ";" + System.lineSeparator();
        }
        return res;
    }

    @Override
    public Object createTablePluginObject() {
        return new MySqlTableInfo();
    }

    @Override
    public Object createColumnPluginObject() {
        return new MySqlColumnInfo();
    }

    /**
     * Runs SHOW TRIGGERS and keeps the rows whose Table value, lowercased, equals tableName
     * exactly, so a mixed-case tableName matches nothing. Each kept row is rebuilt into a CREATE
     * TRIGGER text.
     */
    @Override
    public ArrayList<TriggerInfo> getTriggers(String tableName) throws Exception {
        ArrayList<TriggerInfo> triggers = new ArrayList<>();

        Connection conn = this.getConnectionProvider().getConnection();
        PreparedStatement stmt = conn.prepareStatement("show triggers");
        try {
            stmt.executeQuery();
            ResultSet rs;
            // The do/while walks every result the statement produced and stops only when
            // getMoreResults is false and getUpdateCount is -1, which is the JDBC signal that no
            // results remain.
            do {
                rs = stmt.getResultSet();
                if (rs != null) {
                    while (rs.next()) {
                        if (rs.getString("Table").toLowerCase().equals(tableName)) {
                            TriggerInfo ti = new TriggerInfo(null);
                            ti.setName(rs.getString("Trigger"));
                            // The whole statement, built from the columns SHOW TRIGGERS gives.
                            String definition = "CREATE TRIGGER " + rs.getString("Trigger") + " " + rs.getString("Timing") + " " + rs.getString("Event")
                                    + " ON " + rs.getString("Table") + " FOR EACH ROW " + rs.getString("Statement");
                            ti.setDefinition(definition);
                            triggers.add(ti);
                        }
                    }
                }
            } while (stmt.getMoreResults() || stmt.getUpdateCount() != -1);
            stmt.close();
        } finally {
            if (stmt != null) {
                stmt.close();
            }
            this.getConnectionProvider().releaseConnection(conn);
        }
        return triggers;
    }

    @Override
    public String getProcedureDefinition(String objectName) throws Exception {
        return getProcedureDefinition(objectName, "procedure");
    }

    @Override
    public String getFunctionDefinition(String objectName) throws Exception {
        return getProcedureDefinition(objectName, "function");
    }

    /**
     * Serves both routine kinds: type is "procedure" or "function", as passed by the two
     * overrides. A name containing "-" skips the query and yields an empty string. Column 3 of
     * SHOW CREATE PROCEDURE or FUNCTION holds the CREATE text; all rows are concatenated and the
     * result is trimmed.
     */
    public String getProcedureDefinition(String objectName, String type) throws Exception {
        StringBuilder definition = new StringBuilder();
        if (!objectName.contains("-")) {
            Connection conn = this.getConnectionProvider().getConnection();
            PreparedStatement stmt = conn.prepareStatement("show create " + type + " " + objectName);
            try {
                stmt.executeQuery();
                ResultSet rs;
                do {
                    rs = stmt.getResultSet();
                    if (rs != null) {
                        while (rs.next()) {
                            definition.append(rs.getString(3));
                        }
                    }
                    rs.close();
                } while (stmt.getMoreResults() || stmt.getUpdateCount() != -1);
                stmt.close();
            } finally {
                if (stmt != null) {
                    stmt.close();
                }
                this.getConnectionProvider().releaseConnection(conn);
            }
        }
        return definition.toString().trim();
    }

    /**
     * Column 2 of SHOW CREATE VIEW holds the CREATE VIEW text. The view name is placed into the
     * statement as given, with no quoting added.
     */
    @Override
    public String getViewDefinition(String viewName) throws Exception {
        StringBuilder definition = new StringBuilder();

        Connection conn = this.getConnectionProvider().getConnection();
        PreparedStatement stmt = conn.prepareStatement("show create view " + viewName);
        try {
            stmt.executeQuery();
            ResultSet rs;
            do {
                rs = stmt.getResultSet();
                if (rs != null) {
                    while (rs.next()) {
                        definition.append(rs.getString(2));
                    }
                }
                rs.close();
            } while (stmt.getMoreResults() || stmt.getUpdateCount() != -1);
            stmt.close();
        } finally {
            if (stmt != null) {
                stmt.close();
            }
            this.getConnectionProvider().releaseConnection(conn);
        }

        return definition.toString().trim();
    }

    /**
     * Only the storage engine is compared. When both tables have plugin data and the engines
     * differ, the script alters the first table to its own engine, with foreign key checks turned
     * off around the ALTER. Otherwise the result is an empty string.
     */
    @Override
    public String getTableChanges(TableInfo table, TableInfo table2) {
        StringBuffer changes = new StringBuffer();

        MySqlTableInfo mysql = (MySqlTableInfo) table.getPluginData();
        MySqlTableInfo mysql2 = (MySqlTableInfo) table2.getPluginData();

        if (mysql != null && mysql2 != null && !ClientUtil.safeEquals(mysql.getEngine(), mysql2.getEngine())) {
            changes.append("/* Changing engine may not work for tables with data and foreign key constraints */\n");
            changes.append("SET foreign_key_checks = 0;\n");
            changes.append("ALTER TABLE " + table.getName() + " ENGINE = \"" + mysql.getEngine() + "\";\n");
            changes.append("SET foreign_key_checks = 1;\n");
        }

        return changes.toString();
    }

    /**
     * Builds the text that follows the type name. The data type's category comes from the dialect
     * config by type name, and unknown types or types without a category give an empty string. For
     * Numeric types with both flags set, the result is "ZEROFILL UNSIGNED". For Character types,
     * and only when a model is given, it emits a charset clause.
     */
    @Override
    protected String getTypeNamePostfix(Model model, ColumnInfo col) {
        StringBuffer res = new StringBuffer();
        MySqlColumnInfo ci = (MySqlColumnInfo)col.getPluginData();
        if (ci != null) {
            DataType dataType = this.getConfig().getDataTypeByName(col.getDataTypename());
            if (dataType != null && dataType.getCategory() != null) {
                if (dataType.getCategory().equalsIgnoreCase("Numeric")) {
                    if (ClientUtil.safeBool(ci.getZeroFill(), false)) {
                        res.append("ZEROFILL");
                    }
                    if (ClientUtil.safeBool(ci.getIsUnsigned(), false)) {
                        if (res.length() > 0) res.append(" ");
                        res.append("UNSIGNED");
                    }
                } else if (model != null && dataType.getCategory().equalsIgnoreCase("Character")) {
                    String collation = ci != null ? ci.getCollation() : null;
                    String charset = ci != null ? ci.getCharset() : null;
                    // The fallback is triggered only by a missing collation, so a column charset
                    // without a collation is replaced by the table's or the model's pair.
                    if (collation == null) {
                        MySqlTableInfo ti1 = (MySqlTableInfo)col.getParent().getPluginData();
                        if (ti1 != null) {
                            collation = ti1.getCollation();
                            charset = ti1.getCharset();
                        }
                        if (collation == null) {
                            MySqlModelInfo m1 = (MySqlModelInfo) model.getPluginData();
                            if (m1 != null) {
                                collation = m1.getDefaultCollation();
                                charset = m1.getDefaultCharset();
                            }
                        }
                    }

                    // No clause is written without a charset. For example, charset utf8mb4 with
                    // collation utf8mb4_bin gives "CHARACTER SET 'utf8mb4' COLLATE 'utf8mb4_bin'",
                    // and a known charset with no collation gives only the CHARACTER SET part.
                    if (charset != null ) {
                        res.append("CHARACTER SET '" + charset + "'");

                        if (collation != null) {
                            res.append(" COLLATE '" + collation + "'");
                        }
                    }
                }
            }
        }
        return res.toString();
    }

    /**
     * Finds col1's effective collation, trying the column first, then its table, then the master
     * model's default. Returns null rather than an empty string when there is nothing to change.
     */
    @Override
    public String getColumnChanges(Model master, ColumnInfo col1, ColumnInfo col2) {
        String res = null;

        MySqlColumnInfo ci1 = (MySqlColumnInfo) col1.getPluginData();
        MySqlColumnInfo ci2 = (MySqlColumnInfo) col2.getPluginData();

        String masterCollation = ci1 != null ? ci1.getCollation() : null;
        String masterCharset = ci1 != null ? ci1.getCharset() : null;

        if (masterCollation == null) {
            MySqlTableInfo ti1 = (MySqlTableInfo) col1.getParent().getPluginData();
            if (ti1 != null) {
                masterCollation = ti1.getCollation();
                masterCharset = ti1.getCharset();
            }
            if (masterCollation == null) {
                MySqlModelInfo m1 = (MySqlModelInfo) master.getPluginData();
                if (m1 != null) {
                    masterCollation = m1.getDefaultCollation();
                    masterCharset = m1.getDefaultCharset();
                }
            }
        }

        // A change is produced only when both collations are known and compare unequal. The MODIFY
        // statement redefines col1 using its full type string from the master model.
        if (masterCollation != null && ci2 != null && ci2.getCollation() != null && ClientUtil.safeCompare(masterCollation, ci2.getCollation()) != 0) {
            StringBuffer changes = new StringBuffer();
            changes.append("/* Character set and collation */\n");
            String preConstraint = "";
            changes.append("ALTER TABLE " + col1.getParent().getName() + " MODIFY " + col1.getName() + " " + getTypeString(master, col1, preConstraint, true, false));
            res = changes.toString();
        }
        return res;
    }

    /**
     * When plugin data exists, the base dialect's suffix is discarded and replaced. For example,
     * engine InnoDB with charset utf8mb4 and collation utf8mb4_bin gives " ENGINE=InnoDB CHARACTER
     * SET utf8mb4 COLLATE utf8mb4_bin". The charset clause needs both values, and an empty engine
     * is left out.
     */
    @Override
    public String getTableCreateAppendString(TableInfo table) {
        String res = super.getTableCreateAppendString(table);

        if (table.getPluginData() != null) {
            res = "";
            MySqlTableInfo mysqlInfo = (MySqlTableInfo)table.getPluginData();
            if (mysqlInfo.getEngine() != null && mysqlInfo.getEngine().length() > 0) {
                res = " ENGINE=" + mysqlInfo.getEngine();
            }

            if (mysqlInfo.getCharset() != null && mysqlInfo.getCollation() != null) {
                res += " CHARACTER SET " + mysqlInfo.getCharset() + " COLLATE "  + mysqlInfo.getCollation();
            }
        }

        return res;
    }

    @Override
    public Object createViewPluginObject() {
        return new GenericViewInfo();
    }

    @Override
    public Composite getModelInfoEditor(Composite parent, int style) {
        return new MySqlModelInfoEditor(parent, style);
    }

    @Override
    public Object createModelInfoPluginObject() {
        return new MySqlModelInfo();
    }

    /**
     * Loads SHOW COLLATION once. Each row becomes a CollationInfo holding charset, collation,
     * false and a default flag that is true when the Default column reads "Yes". charsetOnly does
     * not change what is returned, and callers get the cached list object itself.
     */
    @Override
    public List<CollationInfo> getCollationInfo(boolean charsetOnly) throws Exception {
        if (collations == null) {
            ArrayList<CollationInfo> loaded = new ArrayList<>();
            Connection conn = this.getConnectionProvider().getConnection();
            PreparedStatement stmt = conn.prepareStatement("show collation");
            try {
                stmt.executeQuery();
                ResultSet rs;
                do {
                    rs = stmt.getResultSet();
                    if (rs != null) {
                        while (rs.next()) {
                            rs.getObject("Default");
                            CollationInfo info = new CollationInfo(rs.getString("Charset"),
                                    rs.getString("Collation"), false,
                                    ClientUtil.safeEquals(rs.getString("Default"), "Yes"));
                            loaded.add(info);
                        }
                    }
                    rs.close();
                } while (stmt.getMoreResults() || stmt.getUpdateCount() != -1);
                // The cache is assigned only after every result set has been read, so a failure
                // partway through leaves it null and the next call queries again.
                collations = loaded;
                stmt.close();
            } finally {
                if (stmt != null) {
                    stmt.close();
                }
                this.getConnectionProvider().releaseConnection(conn);
            }
        }
        return collations;
    }

    /**
     * Emits script text that copies the template column's UNSIGNED or ZEROFILL flag onto the
     * matching column plugin data of a model named current. For table t, column c and an unsigned
     * template, it writes the getColumnPluginData("t", "c") lookup, a null guard and
     * setIsUnsigned(true). Other diff kinds are ignored, columns without plugin data produce an
     * empty string, and each diff template must be a ColumnInfo.
     */
    @Override
    public String generateModelUpdateStatement(ColumnInfo col) {
        StringBuilder res = new StringBuilder();
        MySqlColumnInfo ci = (MySqlColumnInfo)col.getPluginData();

        if (ci != null) {
            for (DiffInfo di: col.getDiff()) {
                MySqlColumnInfo ciTemplate = (MySqlColumnInfo)((ColumnInfo)di.getTemplate()).getPluginData();
                if (di.getDifference() == MySqlDiffInfo.MYSQL_DIFF_COL_UNSIGNED) {
                    boolean unsigned = ciTemplate != null && ClientUtil.safeBool(ciTemplate.getIsUnsigned(), false);
                    res.append("mySqlColumn = current.getColumnPluginData(\"" + col.getParent().getName() + "\", \"" + col.getName() + "\");\n");
                    res.append("if (mySqlColumn != null)\n");
                    res.append("    mySqlColumn.setIsUnsigned(" + unsigned + ");\n\n");
                }
                if (di.getDifference() == MySqlDiffInfo.MYSQL_DIFF_COL_ZEROFILL) {
                    boolean zerofill = ciTemplate != null && ClientUtil.safeBool(ciTemplate.getZeroFill(), false);
                    res.append("mySqlColumn = current.getColumnPluginData(\"" + col.getParent().getName() + "\", \"" + col.getName() + "\");\n");
                    res.append("if (mySqlColumn != null)\n");
                    res.append("    mySqlColumn.setZeroFill(" + zerofill + ");\n\n");
                }
            }
        }
        return res.toString();
    }

    /**
     * java.sql.Time and java.sql.Date both extend java.util.Date, so they are tested first;
     * otherwise a Time would be printed with the full date-time pattern. Values are quoted, for
     * example a Time as 'HH:mm:ss', and are formatted in the JVM default time zone.
     */
    @Override
    public String formatParameterObject(Object object) {
        String res = null;
        if (object instanceof Time) {
            res = "'" + new SimpleDateFormat("HH:mm:ss").format(object) + "'";
        } else if (object instanceof Date) {
            res = "'" + new SimpleDateFormat("yyyy-MM-dd").format(object) + "'";
        } else if (object instanceof java.util.Date) {
            res = "'" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(object) + "'";
        } else {
            res = super.formatParameterObject(object);
        }
        return res;
    }

    @Override
    public String getDisableForeignKeyChecksStatement() {
        // These affect only the current session of this connection. Both statements
        // are empty when the config flag is off, and that flag must not be null because it is
        // unboxed.
        return this.getConfig().getDisableForeignKeyChecks().booleanValue() ? "SET FOREIGN_KEY_CHECKS=0" : "";
    }

    /**
     * Uses the same disable flag as the statement above, so the two statements are either both
     * produced or both empty.
     */
    @Override
    public String getEnableForeignKeyChecksStatement() {
        return this.getConfig().getDisableForeignKeyChecks().booleanValue() ? "SET FOREIGN_KEY_CHECKS=1" : "";
    }

}
