/*
 * Reads a live database's schema through JDBC metadata and builds a Model of tables, views,
 * columns, indices, primary keys, foreign keys, triggers and stored procedures. A constructor
 * looks up the dialect configuration, attaches the dialect to the connection definition and takes
 * a shared connection provider from PoolManager. analyze then borrows one connection, walks the
 * table list and lets the dialect adjust columns and supply view, trigger and procedure text. It
 * returns the connection in a finally block and stores the finished model in MetadataCache.
 * getDataTypes separately lists the driver's types, with a category for each JDBC type code.
 */
package com.ixdezo.analyzers.db;

import com.ixdezo.analyzers.AnalyzeUtil;
import com.ixdezo.analyzers.IAnalyzerProgress;
import com.ixdezo.analyzers.MetadataQuery;
import com.ixdezo.analyzers.SchemaAnalyzer;
import com.ixdezo.api.plugins.dialect.Dialect;
import com.ixdezo.domain.Model;
import com.ixdezo.domain.config.DatabaseConnectionDefinition;
import com.ixdezo.domain.config.SourceDatabase;
import com.ixdezo.domain.dialect.DataType;
import com.ixdezo.domain.dialect.DialectConfig;
import com.ixdezo.domain.metamodel.ColumnInfo;
import com.ixdezo.domain.metamodel.ForeignKeyInfo;
import com.ixdezo.domain.metamodel.IndexInfo;
import com.ixdezo.domain.metamodel.ObjectInfo;
import com.ixdezo.domain.metamodel.StoredProcedureInfo;
import com.ixdezo.domain.metamodel.TableInfo;
import com.ixdezo.domain.metamodel.TriggerInfo;
import com.ixdezo.gui.Application;
import com.ixdezo.gui.util.ClientUtil;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Instances keep state between calls: dbObjects and objMap are never cleared, so a second analyze
 * on the same analyzer adds to and reuses the objects of the first.
 */
public class DatabaseAnalyzer extends SchemaAnalyzer {

    /**
     * Never assigned, so every metadata call gets a null schema pattern, which JDBC treats as not
     * narrowing the search by schema.
     */
    private String schemaPattern = null;
    /**
     * Ordered list returned by getObjects; foreign-key target placeholders and the procedure
     * container are appended here too, and the list is sorted at the end of analyze.
     */
    private ArrayList<ObjectInfo> dbObjects = new ArrayList<ObjectInfo>();
    /**
     * The same objects keyed by lower-cased name, so a table reached first as a foreign-key target
     * and later in the table list ends up as one entry; the Model is built from this map.
     */
    private LinkedHashMap<String, ObjectInfo> objMap = new LinkedHashMap<>();
    private DatabaseConnectionDefinition config;
    private DialectConfig dialectConfig;
    private ConnectionProvider connectionProvider;

    /**
     * Command-line run that analyzes one fixed connection with a default query and dumps the
     * collected objects; the model's dialect name is set after the analysis.
     */
    public static void main(String[] args) throws Exception {
        DatabaseConnectionDefinition dbDef = new DatabaseConnectionDefinition();
        dbDef.setDialectName("Sybase ASE");
        dbDef.setServer("db-server.example");
        dbDef.setPort("4100");
        dbDef.setDatabaseName("sampledb");
        dbDef.setUser("sa");
        dbDef.setPassword("changeme");
        DatabaseAnalyzer dbAnalyzer = new DatabaseAnalyzer(dbDef, null);
        MetadataQuery query = new MetadataQuery();
        Model model = dbAnalyzer.analyze(query);
        model.setDialectName(dbDef.getDialectName());
        AnalyzeUtil.dump(dbAnalyzer.getObjects());
    }

    /**
     * Every constructor funnels into initialize, which must finish before getDataTypes, ping or
     * analyze because it sets the connection provider.
     */
    public DatabaseAnalyzer(DatabaseConnectionDefinition db,
            IAnalyzerProgress progressCallback) throws Exception {
        super(progressCallback);
        initialize(db);
    }

    /**
     * Uses the connection definition held by the source database.
     */
    public DatabaseAnalyzer(SourceDatabase sourceDatabase,
            IAnalyzerProgress progressCallback) throws Exception {
        super(progressCallback);
        initialize(sourceDatabase.getConfig());
    }

    /**
     * This is a convenience constructor to get the database metadata without
     * providing a progress callback
     */
    public DatabaseAnalyzer(SourceDatabase sourceDatabase) throws Exception {
        super(null);
        initialize(sourceDatabase.getConfig());
    }

    /**
     * Changes the passed definition itself: its driver name and dialect come from the dialect
     * configuration found by the definition's dialect name, and the dialect gets a back reference
     * to the definition.
     */
    private void initialize(DatabaseConnectionDefinition db) throws Exception {
        this.config = db;
        this.dialectConfig = Application.getInstance().getServices().getDialectConfig(db.getDialectName(), null);
        db.setDriverName(dialectConfig.getDriverName());
        db.setDialect(Dialect.getDialect(dialectConfig));
        db.getDialect().setConnectionDefinition(db);
        // Providers are shared per connection URL through PoolManager, so analyzers for the same
        // URL draw from one provider.
        this.connectionProvider = PoolManager.getConnectionProvider(db);
    }

    public Collection<ObjectInfo> getObjects() {
        return dbObjects;
    }

    /**
     * @return the config
     */
    public DatabaseConnectionDefinition getConfig() {
        return config;
    }

    /**
     * Builds one DataType per row of the driver's getTypeInfo result, on a connection that is
     * handed back in the finally block even when reading fails.
     */
    public List<DataType> getDataTypes() throws Exception {
        ArrayList<DataType> types = new ArrayList<>();
        Connection conn = connectionProvider.getConnection();
        try {
            DatabaseMetaData metadata = conn.getMetaData();
            ResultSet rsTypes = metadata.getTypeInfo();
            while (rsTypes.next()) {
                DataType type = new DataType();
                type.setName(rsTypes.getString("TYPE_NAME"));
                type.setJavaSqlType(rsTypes.getInt("DATA_TYPE"));
                type.setMaxPrecision(rsTypes.getInt("PRECISION"));
                type.setLiteralPrefix(rsTypes.getString("LITERAL_PREFIX"));
                type.setLiteralSuffix(rsTypes.getString("LITERAL_SUFFIX"));
                // getShort yields 0 for SQL NULL, so a type without scale limits reports 0 here
                // and is not marked as scaled below.
                type.setMinScale((int) rsTypes.getShort("MINIMUM_SCALE"));
                type.setMaxScale((int) rsTypes.getShort("MAXIMUM_SCALE"));
                type.setAutoIncrementable(rsTypes.getBoolean("AUTO_INCREMENT"));
                // "no nulls" and "unknown" both give false.
                type.setNullable(rsTypes.getShort("NULLABLE") == DatabaseMetaData.typeNullable);
                type.setCaseSensitive(rsTypes.getBoolean("CASE_SENSITIVE"));
                type.setCreateParams(ClientUtil.safeString(rsTypes.getString("CREATE_PARAMS")));
                // These flags come from the create-params text; for example "precision,scale
                // UNSIGNED ZEROFILL", once upper-cased, contains both words, so that type is
                // marked signable and zero-fillable.
                type.setIsSignable(type.getCreateParams().toUpperCase().contains("UNSIGNED"));
                type.setIsZeroFillable(type.getCreateParams().toUpperCase().contains("ZEROFILL"));
                type.setUnsignedType(rsTypes.getBoolean("UNSIGNED_ATTRIBUTE"));
                // Only a positive maximum scale or precision sets the matching flag; a 0 read from
                // a NULL column leaves it unset.
                if (type.getMaxScale() != null && type.getMaxScale() > 0) {
                    type.setScale(true);
                }
                if (type.getMaxPrecision() != null && type.getMaxPrecision() > 0) {
                    type.setPrecision(true);
                }
                // The category follows the JDBC type code; any code not listed, such as BLOB or
                // BOOLEAN, falls into Binary.
                int sqlType = type.getJavaSqlType();
                if (sqlType == Types.CHAR
                        || sqlType == Types.VARCHAR
                        || sqlType == Types.NCHAR
                        || sqlType == Types.NVARCHAR
                        || sqlType == Types.CLOB
                        || sqlType == Types.NCLOB
                        || sqlType == Types.LONGVARCHAR) {
                    type.setCategory("Character");
                } else if (sqlType == Types.BIT
                        || sqlType == Types.INTEGER
                        || sqlType == Types.TINYINT
                        || sqlType == Types.SMALLINT
                        || sqlType == Types.BIGINT
                        || sqlType == Types.REAL
                        || sqlType == Types.FLOAT
                        || sqlType == Types.DOUBLE
                        || sqlType == Types.NUMERIC
                        || sqlType == Types.DECIMAL) {
                    type.setCategory("Numeric");
                } else if (sqlType == Types.DATE
                        || sqlType == Types.TIME
                        || sqlType == Types.TIMESTAMP) {
                    type.setCategory("Date and time");
                } else {
                    type.setCategory("Binary");
                }

                types.add(type);
            }
            rsTypes.close();
            return types;
        } finally {
            connectionProvider.releaseConnection(conn);
        }
    }

    /**
     * Performs a simple check on the connection to the database. Throws an error if the check fail
     * @throws Exception
     */
    public void ping() throws Exception {
        // Success only means a connection could be obtained; any failure from the provider
        // propagates to the caller.
        Connection conn = null;
        try {
            conn = connectionProvider.getConnection();
            
        } finally {
            if (conn != null) conn.close();
        }
        
    }
        
    @Override
    public Model analyze(MetadataQuery query) throws Exception {
        // One connection serves the whole analysis and goes back to the provider in the finally
        // block, even when a step throws.
        Connection conn = connectionProvider.getConnection();

        try {
            DatabaseMetaData metadata = conn.getMetaData();
            // The connection's own database; some drivers read a null catalog as all databases.
            String catalog = conn.getCatalog();

            // Tables and views come from one getTables call; each row is then filtered by its
            // TABLE_TYPE against the query flags.
            if (query.isIncludeTables() || query.isIncludeViews()) {
                ResultSet rsTables = metadata.getTables(catalog, schemaPattern, query.getTablePattern(), new String[]{"TABLE", "VIEW"});
                // next() runs before the progress callback, so a false answer stops the walk after
                // one more row has been read but before that row is processed.
                while (rsTables.next() && getProgressCallback().onProgress(true, 0f)) {

                    String type = rsTables.getString("TABLE_TYPE");
                    if ((type.equals("VIEW") && !query.isIncludeViews())
                            || (type.equals("TABLE") && !query.isIncludeTables())) {
                        continue;
                    }

                    String tableName = rsTables.getString("TABLE_NAME");
                    // Reuses a placeholder created earlier as a foreign-key target and fills in
                    // its kind and name; the lookup ignores case.
                    TableInfo objInfo = (TableInfo) objMap.get(tableName.toLowerCase());
                    if (objInfo == null) {
                        objInfo = new TableInfo(null);
                        dbObjects.add(objInfo);
                        objMap.put(tableName.toLowerCase(), objInfo);
                    }

                    // Populate table or view information
                    objInfo.setKind(type);
                    objInfo.setName(tableName);
                    short keySeq = 1;


                    // Columns are fetched for the exact table name with a pattern matching every
                    // column.
                    ResultSet cols = metadata.getColumns(catalog, schemaPattern, tableName, "%");
                    ArrayList<ColumnInfo> colList = new ArrayList<ColumnInfo>();

                    while (cols.next()) {
                        String defValue = cols.getString("COLUMN_DEF");
                        // MariaDB reports a column without a default as the keyword NULL.
                        if ("NULL".equals(defValue)) defValue = null;
                        String colName = cols.getString("COLUMN_NAME");
                        String colType = cols.getString("DATA_TYPE");
                        String isNullable = cols.getString("IS_NULLABLE");
                        String typeName = cols.getString("TYPE_NAME");
                        int colSize = cols.getInt("COLUMN_SIZE");
                        // getObject keeps SQL NULL as null, where getInt would give 0. Drivers
                        // differ in the number class they return, so the value is read by getInt.
                        Integer decDigits = cols.getObject("DECIMAL_DIGITS") == null ? null : cols.getInt("DECIMAL_DIGITS");
                        Integer ordinal = cols.getInt("ORDINAL_POSITION");

                        ColumnInfo ci = new ColumnInfo(objInfo);
                        ci.setName(colName);
                        // DATA_TYPE holds the java.sql.Types code; it is read as text and parsed.
                        ci.setSqlDataType(Integer.parseInt(colType));
                        ci.setNullable(isNullable);
                        ci.setDefaultValue(defValue);
                        ci.setDataTypename(typeName);
                        ci.setOrdinal(ordinal!=null?ordinal:0);
                        config.getDialect().updateColumnProperties(config.getDatabaseName(), null, ci);
                        typeName = ci.getDataTypename(); // use the value possibly modified by the updateColumnProperties
                        
                        // A translated name replaces the driver's name both for the type lookup
                        // and on the column.
                        if (dialectConfig.getTypeTranslations() != null && dialectConfig.getTypeTranslations().containsKey(typeName)) {
                            typeName = dialectConfig.getTypeTranslations().get(typeName);
                            ci.setDataTypename(typeName);
                        }
                        
                        DataType datatype = dialectConfig.getDataTypeByName(typeName);
                        // An unknown type name aborts the whole analysis; the exception passes
                        // through the finally block that releases the connection.
                        if (datatype == null) {
                            throw new Exception("Column data type is not recognized by dialect: "+typeName);
                        }
                        // Size and decimal digits are stored only for types the dialect marks as
                        // having precision or scale; a column whose type has no scale keeps no
                        // decimal digits even when the driver reports them.
                        if (datatype.isPrecision()) {
                            ci.setColumnSize(colSize);
                        }
                        if (datatype.isScale()) {
                            ci.setDecimalDigits(decDigits);
                        }

                        colList.add(ci);
                    }
                    cols.close();

                    // Views take their definition text from the dialect and are marked as
                    // user-defined SQL; the columns collected above are attached only in the table
                    // branch.
                    if (type.equalsIgnoreCase("VIEW")) {
                        objInfo.setUserDefinedSql(true);
                        objInfo.setDefinition(config.getDialect().getViewDefinition(tableName));
                        config.getDialect().updateViewProperties(objInfo);
                    } else if (type.equalsIgnoreCase("TABLE")) {
                        if (!colList.isEmpty()) {
                            objInfo.getColumns().addAll(colList);
                        }
                        // Tables keep the collected columns first; the dialect can then add its
                        // own properties, looked up by database and table name.
                        config.getDialect().updateTableProperties(config.getDatabaseName(), null, objInfo.getName(), objInfo);
                        
                        if (query.isIncludeTriggers()) {
                            // Triggers come from the dialect by table name; each is re-parented to
                            // this table before it is attached.
                            ArrayList<TriggerInfo> triggers = config.getDialect().getTriggers(tableName);
                            if (triggers != null) {
                                for (TriggerInfo trigger: triggers) {
                                    trigger.setParent(objInfo);
                                }
                                objInfo.getTriggers().addAll(triggers);
                            }
                        }

                        if (query.isIncludeIndices()) {
                            // getIndexInfo returns one row per index column; passing false for
                            // unique-only includes non-unique indices as well.
                            ResultSet rsIndices = metadata.getIndexInfo(catalog, schemaPattern, tableName, false, false);
                            while (rsIndices.next() && getProgressCallback().onProgress(true, 0f)) {
                                short indexType = rsIndices.getShort("TYPE");
                                // Statistics rows describe the table, not an index, so they carry
                                // no index to record.
                                if (indexType == DatabaseMetaData.tableIndexStatistic) {
                                    continue; // skip table statistics rows
                                }
                                String indexName = rsIndices.getString("INDEX_NAME");
                                // Rows of the same index are grouped by name; uniqueness and
                                // clustering are taken from its first row only.
                                IndexInfo indexInfo = objInfo.getIndexByName(indexName);
                                if (indexInfo == null) {
                                    indexInfo = new IndexInfo(objInfo);
                                    indexInfo.setName(indexName);
                                    indexInfo.setUnique(!rsIndices.getBoolean("NON_UNIQUE"));
                                    indexInfo.setClustered(indexType == DatabaseMetaData.tableIndexClustered);
                                    objInfo.getIndices().add(indexInfo);
                                }

                                ColumnInfo col = new ColumnInfo(objInfo);
                                col.setName(rsIndices.getString("COLUMN_NAME"));

                                String ascOrDesc = rsIndices.getString("ASC_OR_DESC");
                                // ASC_OR_DESC is null when the driver does not support sort order;
                                // that case and "A" count as ascending, and anything else, such as
                                // "D", counts as descending.
                                if (ascOrDesc == null || ascOrDesc.equals("A")) {
                                    col.setAscending(true);
                                } else {
                                    col.setAscending(false);
                                }
                                indexInfo.getColumns().add(col);
                            }
                            rsIndices.close();
                        }

                        // Primary keys are read after the indices so that the index carrying the
                        // key, found by the key's name, can be removed from the index list and is
                        // not listed twice. This call passes null as the schema.
                        ResultSet pkeys = metadata.getPrimaryKeys(catalog, null, tableName);
                        while (pkeys.next() && getProgressCallback().onProgress(true, 0f)) {
                            String pkname = pkeys.getString("PK_NAME");
                            // Without a key name no index can be matched, so nothing is removed;
                            // the placeholder name is not used afterwards.
                            if (pkname == null) {
                                pkname = "(not set)";
                            } else { // find the index which implements the primary key constraint
                                IndexInfo indexInfo = objInfo.getIndexByName(pkname);
                                objInfo.getIndices().remove(indexInfo);
                            }

                            String colName = pkeys.getString("COLUMN_NAME");
                            // Each key column is marked on the table's own column list, which the
                            // table branch filled above.
                            ColumnInfo ci = objInfo.getColByName(colName);
                            ci.setPrimaryKeyColumn(true);
                        }
                        pkeys.close();


                        // A false answer from the progress callback here leaves the whole table
                        // loop, not just this table.
                        if (query.isIncludeForeignKeys()) {
                            if (!getProgressCallback().onProgress(true, 0f)) {
                                break;
                            }

                            // getImportedKeys yields one row per column of each foreign key this
                            // table holds.
                            ResultSet rsFK = metadata.getImportedKeys(catalog, schemaPattern, tableName);
                            ForeignKeyInfo fkInfo = null;
                            while (rsFK.next()) {

                                String fkName = rsFK.getString("FK_NAME");
                                String column = rsFK.getString("FKCOLUMN_NAME");
                                String otherTable = rsFK.getString("PKTABLE_NAME");
                                String otherColumn = rsFK.getString("PKCOLUMN_NAME");
                                short keySeqFK = rsFK.getShort("KEY_SEQ");

                                // An unnamed key is named after the referenced table, so a key to
                                // ORDERS becomes FK_ORDERS; two unnamed keys to the same table
                                // therefore share one entry.
                                if (fkName == null) {
                                    fkName = "FK_" + otherTable;
                                }

                                // Rows of one key are grouped by name; source and target columns
                                // are appended pairwise in row order.
                                fkInfo = objInfo.getFkeyByName(fkName);
                                if (fkInfo == null) {
                                    fkInfo = new ForeignKeyInfo(objInfo);
                                    fkInfo.setName(fkName);
                                    fkInfo.setSource(objInfo);

                                    // A referenced table not yet seen gets a placeholder holding
                                    // only its name, which the table loop fills in later if that
                                    // table is listed itself.
                                    ObjectInfo tiOther = objMap.get(otherTable.toLowerCase());
                                    if (tiOther == null) {
                                        tiOther = new TableInfo(null);
                                        tiOther.setName(otherTable);
                                        dbObjects.add(tiOther);
                                        objMap.put(tiOther.getName().toLowerCase(), tiOther);
                                    }

                                    fkInfo.setTarget(tiOther);
                                    objInfo.getFkeys().add(fkInfo);
                                }

                                fkInfo.getSourceColumns().add(column);
                                fkInfo.getTargetColumns().add(otherColumn);
                            }
                            rsFK.close();
                        }
                    }
                }
                rsTables.close();
            }

            // All procedures become children of one container object, which is added to both the
            // list and the map.
            if (query.isIncludeProcedures()) {
                StoredProcedureInfo procs = new StoredProcedureInfo(null);
                ResultSet rsProcs = metadata.getProcedures(catalog, schemaPattern, "%");
                while (rsProcs.next() && getProgressCallback().onProgress(true, 0f)) {
                    StoredProcedureInfo proc = new StoredProcedureInfo(procs);
                    proc.setName(rsProcs.getString("PROCEDURE_NAME"));
                    // replaceAll removes every occurrence of ";1", so for example "proc;1" becomes
                    // "proc".
                    proc.setName(proc.getName().replaceAll(";1", "")); // strip the ;1 suffix from procedure names
                    // The body text comes from the dialect, looked up by the stripped name.
                    proc.setDefinition(config.getDialect().getProcedureDefinition(proc.getName()));
                    proc.setOwner(rsProcs.getString("PROCEDURE_SCHEM"));
                    procs.getChildren().add(proc);
                }
                rsProcs.close();
                dbObjects.add(procs);
                objMap.put(procs.getName().toLowerCase(), procs);
            }

            // Sorts each object's children and, for tables, also its foreign keys, triggers,
            // indices and index columns; isTable guards the TableInfo casts.
            for (ObjectInfo ti : dbObjects) {
                AnalyzeUtil.sort(ti.getChildren());
                if (ti.isTable()) {
                    AnalyzeUtil.sort(((TableInfo) ti).getFkeys());
                    AnalyzeUtil.sort(((TableInfo) ti).getTriggers());
                    AnalyzeUtil.sort(((TableInfo) ti).getIndices());
                    ArrayList<IndexInfo> indices = ((TableInfo) ti).getIndices();
                    for (IndexInfo index : indices) {
                        AnalyzeUtil.sort(index.getColumns());
                    }

                }
            }

            // The list is sorted for getObjects, while the Model is built from objMap.
            AnalyzeUtil.sort(dbObjects);
            // objMap also holds the procedure container and any foreign-key placeholders, so these
            // are part of the model too.
            Model model = new Model(this.objMap, config.getDialectName());
            // Update cache
            MetadataCache.update(this.config, model);
            return model;

        } finally {
            connectionProvider.releaseConnection(conn);
        }

    }
}
