/*
 * Turns compared schema objects into a Liquibase changelog and then into SQL text for the dialect
 * in use. generate resets the per-run state and routes each object, by type and compare state, to
 * an emit method. Most emit methods append numbered changesets to databaseChangelog, while stored
 * procedures and triggers go as raw text into ddlExtra. The changelog is marshalled with JAXB to
 * changelog-generated.xml under the base directory, the file initialize handed to an offline
 * Liquibase instance, and generateDDL runs an update that writes SQL for it instead of executing
 * it. That SQL is tidied, ddlExtra is appended and type placeholders are swapped back for the real
 * type strings; initialize must run first, which the constructor ensures.
 */
package com.ixdezo.analyzers.db;

import com.ixdezo.api.plugins.dialect.Dialect;
import com.ixdezo.domain.Model;
import com.ixdezo.domain.config.DatabaseConnectionDefinition;
import com.ixdezo.domain.dialect.DataType;
import com.ixdezo.domain.metamodel.ColumnInfo;
import com.ixdezo.domain.metamodel.DiffInfo;
import com.ixdezo.domain.metamodel.ForeignKeyInfo;
import com.ixdezo.domain.metamodel.IndexInfo;
import com.ixdezo.domain.metamodel.MetaInfo;
import com.ixdezo.domain.metamodel.ObjectRename;
import com.ixdezo.domain.metamodel.StoredProcedureInfo;
import com.ixdezo.domain.metamodel.TableInfo;
import com.ixdezo.domain.metamodel.TriggerInfo;
import com.ixdezo.generated.liquibase.AddAutoIncrement;
import com.ixdezo.generated.liquibase.AddColumn;
import com.ixdezo.generated.liquibase.AddDefaultValue;
import com.ixdezo.generated.liquibase.AddForeignKeyConstraint;
import com.ixdezo.generated.liquibase.AddNotNullConstraint;
import com.ixdezo.generated.liquibase.AddPrimaryKey;
import com.ixdezo.generated.liquibase.Column;
import com.ixdezo.generated.liquibase.Constraints;
import com.ixdezo.generated.liquibase.CreateIndex;
import com.ixdezo.generated.liquibase.CreateTable;
import com.ixdezo.generated.liquibase.DatabaseChangeLog;
import com.ixdezo.generated.liquibase.DropColumn;
import com.ixdezo.generated.liquibase.DropDefaultValue;
import com.ixdezo.generated.liquibase.DropForeignKeyConstraint;
import com.ixdezo.generated.liquibase.DropIndex;
import com.ixdezo.generated.liquibase.DropNotNullConstraint;
import com.ixdezo.generated.liquibase.DropPrimaryKey;
import com.ixdezo.generated.liquibase.DropTable;
import com.ixdezo.generated.liquibase.DropView;
import com.ixdezo.generated.liquibase.ModifyDataType;
import com.ixdezo.generated.liquibase.RenameColumn;
import com.ixdezo.generated.liquibase.RenameTable;
import com.ixdezo.generated.liquibase.RenameView;
import com.ixdezo.generated.liquibase.Sql;
import com.ixdezo.gui.util.ClientUtil;
import com.ixdezo.gui.util.CompareException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.Marshaller;
import javax.xml.namespace.QName;

import liquibase.Contexts;
import liquibase.LabelExpression;
import liquibase.Liquibase;
import liquibase.database.AbstractJdbcDatabase;
import liquibase.database.OfflineConnection;
import liquibase.database.core.MySQLDatabase;
import liquibase.resource.FileSystemResourceAccessor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance keeps its Liquibase session, quoting characters and changeset counter across
 * generate calls; the changelog, placeholder map, deferred foreign keys, extra DDL and source
 * model are replaced or cleared at the start of each generate call.
 */
public class LiquibaseGenerator {
    Logger logger = LoggerFactory.getLogger(LiquibaseGenerator.class);
    /**
     * Schema and catalog are put on every change that takes them; the catalog comes from the
     * connection's database name and is also added to the offline URL.
     */
    private String schemaName;
    private String catalogName;
    private DatabaseChangeLog databaseChangelog;
    /**
     * Numbers changeset ids and is never reset, so ids keep rising across generate calls on one
     * instance, e.g. a second run after three changesets starts at change_4.
     */
    private int changeSetCounter = 1;
    private Dialect dialect;
    /**
     * Raw SQL for stored procedures and triggers, which bypasses Liquibase and is appended after
     * its output by generateDDL.
     */
    private StringBuilder ddlExtra = new StringBuilder();
    private Liquibase liquibase;
    /**
     * Identifier quotes of the Liquibase database, read by reflection in initialize; emitIndex
     * needs them to find its quoted placeholder column names in the generated SQL.
     */
    private String quotingStartCharacter;
    private String quotingEndCharacter;
    private Model sourceModel;
    // Maps type placeholders handed to Liquibase to the real type strings;
    // the placeholders are expanded after Liquibase has been run.
    private HashMap<String,String> typePlaceholderMap;

    /**
     * Dialect, schema and catalog are stored before initialize runs because the offline URL it
     * builds reads the dialect config and the catalog.
     */
    public LiquibaseGenerator(Dialect dialect, DatabaseConnectionDefinition db) throws Exception {
        this.dialect = dialect;
        schemaName = db.getSchema();
        catalogName = db.getDatabaseName();
        initialize();
    }

    /**
     * Wraps a single object in a one-element list, so the result matches the collection form for
     * that object.
     */
    public String generate(Model sourceModel, Model targetModel, MetaInfo object) throws Exception {
        ArrayList<MetaInfo> list = new ArrayList<>();
        list.add(object);
        return generate(sourceModel, targetModel, list);
    }

    /**
     * Each call starts a fresh changelog, placeholder map, deferred key list and extra DDL buffer,
     * so only the changeset numbering carries over from earlier calls; sourceModel is kept for the
     * dialect's type lookups.
     */
    public String generate(Model sourceModel, Model targetModel, Collection<MetaInfo> objects) throws Exception {
        this.sourceModel = sourceModel;
        typePlaceholderMap = new HashMap<>();
        fkeys.clear();
        ddlExtra.setLength(0);
        new File("databasechangelog.csv").delete();
        JAXBContext jaxbContext = JAXBContext.newInstance(DatabaseChangeLog.class);
        Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
        jaxbMarshaller.setProperty(Marshaller.JAXB_SCHEMA_LOCATION,
            "http://www.liquibase.org/xml/ns/dbchangelog " +
                "http://www.liquibase.org/xml/ns/dbchangelog/dbchangelog-3.4.xsd " +
                "http://www.liquibase.org/xml/ns/dbchangelog-ext " +
                "http://www.liquibase.org/xml/ns/dbchangelog/dbchangelog-ext.xsd");
        jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
        databaseChangelog = new DatabaseChangeLog();
        // Dispatch is by object type and compare state; a table in any other state, a TableInfo
        // that is neither table nor view, and objects of unlisted types add nothing.
        for (MetaInfo object : objects) {
            if (object instanceof TableInfo) {
                if (((TableInfo) object).isTable()) {
                    TableInfo tinfo = (TableInfo) object;
                    if (tinfo.getCompareState() == MetaInfo.COMPARE_DROP) {
                        emitDrop(tinfo);
                    } else if (tinfo.getCompareState() == MetaInfo.COMPARE_RENAME) {
                        emitRename(tinfo);
                    } else if (tinfo.getCompareState() == MetaInfo.COMPARE_ADD) {
                        emitNewTable(tinfo);
                    } else if (tinfo.getCompareState() == MetaInfo.COMPARE_DIFFERENT) {
                        emitTableChanges(tinfo);
                    }
                } else if (((TableInfo) object).isView()){
                    emitView((TableInfo)object);
                }
            } else if (object instanceof ColumnInfo) {
                // A column passed on its own gets its own changeset, since no table changeset is
                // passed in.
                emitColumn(null, (ColumnInfo) object);
            } else if (object instanceof ForeignKeyInfo) {
                emitForeignKey((ForeignKeyInfo) object);
            } else if (object instanceof TriggerInfo) {
                emitTrigger((TriggerInfo) object);
            } else if (object instanceof IndexInfo) {
                emitIndex((IndexInfo) object);
            } else if (object instanceof StoredProcedureInfo) {
                emitProc((StoredProcedureInfo) object);
            }
        }
        // Foreign key constraints collected from changed tables are emitted at the end of the changelog.
        for(ForeignKeyInfo fk : fkeys) {
            emitForeignKey(fk);
        }
        // The changelog must be written before generateDDL runs, because Liquibase reads this same
        // file, the one named in initialize.
        jaxbMarshaller.marshal(databaseChangelog, new File(ClientUtil.getBasedir() + "/changelog-generated.xml" ));
        return generateDDL();
    }

    /**
     * Foreign keys of changed tables, queued by emitTableChanges and emitted after all other
     * objects of a run; cleared at the start of generate.
     */
    private ArrayList<ForeignKeyInfo> fkeys = new ArrayList<>();

    /**
     * Changesets for a changed table come in this order: rename, per-column changes, primary key
     * replacement, indices, then any appended SQL; foreign keys are only queued and triggers go to
     * ddlExtra.
     */
    private void emitTableChanges(TableInfo tinfo) throws Exception {
        if (tinfo.getRename() != null) {
            emitRename(tinfo);
        }
        for(ColumnInfo cinfo : tinfo.getColumns()) {
            emitColumn(null, cinfo);
        }
        // The primary key is rebuilt only when the comparison recorded a key difference for the
        // table.
        if (tinfo.findDiff(DiffInfo.DIFF_TABLE_PKEY_DIFFERENT) != null) {
            emitPKeyChange(tinfo);
        }
        for(IndexInfo idx : tinfo.getIndices()) {
            emitIndex(idx);
        }
        for(ForeignKeyInfo fk : tinfo.getFkeys()) {
            fkeys.add(fk);
        }
        for(TriggerInfo trigger : tinfo.getTriggers()) {
            emitTrigger(trigger);
        }

        // The table's append SQL becomes a changeset of its own after the table's other
        // changesets; null or empty text adds nothing.
        String appendStr = tinfo.getAppendSql();
        if (appendStr != null && appendStr.length() > 0) {
            // Add the SQL supplied for the table as a separate changeset
            DatabaseChangeLog.ChangeSet tableChangeSet = createChangeSet();
            Sql create = new Sql();
            create.getContent().add(appendStr);
            addComment(tableChangeSet, "Adding SQL added by plugin");
            tableChangeSet.getChangeSetChildren().add(create);
            databaseChangelog.getChangeSetOrIncludeOrIncludeAll().add(tableChangeSet);
        }
    }

    /**
     * Gives every changeset an id of the form change_N, unique within this instance; the counter
     * advances even when the caller later drops the changeset, which leaves gaps in the numbering.
     */
    private DatabaseChangeLog.ChangeSet createChangeSet() {
        DatabaseChangeLog.ChangeSet changeSet = new DatabaseChangeLog.ChangeSet();
        changeSet.setAuthor("KeyDeveloper");
        changeSet.setId("change_"+changeSetCounter++);
        return changeSet;
    }

    /**
     * All notes of a changeset share one comment element: the first call adds it and later calls
     * append to it on a new line. For example, notes A then B give the text NOTE: A followed by a
     * line NOTE: B. Every JAXBElement among the children is treated as that comment.
     */
    protected void addComment(DatabaseChangeLog.ChangeSet changeSet, String comment) {
        JAXBElement commentNode = null;
        for (Object obj : changeSet.getChangeSetChildren()) {
            if (obj instanceof JAXBElement) {
                commentNode = (JAXBElement)obj;
                String current = (String)commentNode.getValue();
                commentNode.setValue(current+"\nNOTE: "+comment);
            }
        }
        if (commentNode == null) {
            JAXBElement elem = new JAXBElement(new QName("http://www.liquibase.org/xml/ns/dbchangelog","comment"),String.class,"NOTE: "+comment);
            changeSet.getChangeSetChildren().add(elem);
        }
    }

    /**
     * Builds one changeset renaming a view, table or column from the old to the new name in the
     * object's rename record, which must not be null; a column rename names its parent as the
     * table. Any other kind throws before the changeset reaches the log, though its id number is
     * used up.
     */
    private void emitRename(MetaInfo obj) throws Exception {
        DatabaseChangeLog.ChangeSet changeSet = createChangeSet();
        ObjectRename renaming = obj.getRename();
        String oldName = renaming.getOldName();
        String newName = renaming.getNewName();
        addComment(changeSet, "Renaming " + obj.getName());
        if (obj instanceof TableInfo) {
            TableInfo table = (TableInfo) obj;
            if (table.isView()) {
                RenameView rename = new RenameView();
                rename.setCatalogName(catalogName);
                rename.setSchemaName(schemaName);
                rename.setNewViewName(newName);
                rename.setOldViewName(oldName);
                changeSet.getChangeSetChildren().add(rename);
            } else {
                RenameTable rename = new RenameTable();
                rename.setCatalogName(catalogName);
                rename.setSchemaName(schemaName);
                rename.setNewTableName(newName);
                rename.setOldTableName(oldName);
                changeSet.getChangeSetChildren().add(rename);
            }
        } else if (obj instanceof ColumnInfo) {
            RenameColumn rename = new RenameColumn();
            rename.setCatalogName(catalogName);
            rename.setSchemaName(schemaName);
            rename.setTableName(obj.getParent().getName());
            rename.setNewColumnName(newName);
            rename.setOldColumnName(oldName);
            changeSet.getChangeSetChildren().add(rename);
        } else {
            throw new Exception("Cannot rename " + newName + ", " + obj.getKind());
        }
        databaseChangelog.getChangeSetOrIncludeOrIncludeAll().add(changeSet);
    }

    /**
     * Builds one drop changeset for a foreign key, view, table, column or index; foreign keys are
     * dropped from their source table, columns and indices from their parent. Other types throw,
     * and the changeset is then not added.
     */
    protected void emitDrop(MetaInfo obj) throws Exception {
        DatabaseChangeLog.ChangeSet changeSet = createChangeSet();
        addComment(changeSet, "Dropping " + obj.getName());
        if (obj instanceof ForeignKeyInfo) {
            ForeignKeyInfo fki = (ForeignKeyInfo) obj;
            DropForeignKeyConstraint dropFK = new DropForeignKeyConstraint();
            dropFK.setBaseTableCatalogName(catalogName);
            dropFK.setBaseTableSchemaName(schemaName);
            dropFK.setBaseTableName(fki.getSource().getName());
            dropFK.setConstraintName(fki.getName());
            changeSet.getChangeSetChildren().add(dropFK);
        } else if (obj instanceof TableInfo) {
            TableInfo table = (TableInfo) obj;
            if (table.isView()) {
                DropView dropView = new DropView();
                dropView.setCatalogName(catalogName);
                dropView.setSchemaName(schemaName);
                dropView.setViewName(table.getName());
                changeSet.getChangeSetChildren().add(dropView);
            } else {
                DropTable dropTable = new DropTable();
                dropTable.setCatalogName(catalogName);
                dropTable.setSchemaName(schemaName);
                dropTable.setTableName(table.getName());
                changeSet.getChangeSetChildren().add(dropTable);
            }
        } else if (obj instanceof ColumnInfo) {
            ColumnInfo col = (ColumnInfo) obj;
            DropColumn dropCol = new DropColumn();
            dropCol.setCatalogName(catalogName);
            dropCol.setSchemaName(schemaName);
            dropCol.setTableName(col.getParent().getName());
            dropCol.setColumnName(col.getName());
            changeSet.getChangeSetChildren().add(dropCol);
        } else if (obj instanceof IndexInfo) {
            IndexInfo idx = (IndexInfo)obj;
            DropIndex dropIndex = new DropIndex();
            dropIndex.setCatalogName(catalogName);
            dropIndex.setSchemaName(schemaName);
            dropIndex.setTableName(idx.getParent().getName());
            dropIndex.setIndexName(idx.getName());
            changeSet.getChangeSetChildren().add(dropIndex);
        } else {
            throw new Exception("Not implemented drop for type " + obj.getClass().getName());
        }
        databaseChangelog.getChangeSetOrIncludeOrIncludeAll().add(changeSet);
    }

    /**
     * Drops the existing primary key and, if the table still has key columns, adds the new one in
     * the same changeset so that the drop runs first. A table whose key columns are all gone only
     * gets the drop.
     */
    private void emitPKeyChange(TableInfo tinfo) {
        DatabaseChangeLog.ChangeSet changeSet = createChangeSet();
        DropPrimaryKey drop = new DropPrimaryKey();
        drop.setCatalogName(catalogName);
        drop.setSchemaName(schemaName);
        drop.setTableName(tinfo.getName());
        changeSet.getChangeSetChildren().add(drop);
        if (tinfo.getPkeys().length > 0) {
            AddPrimaryKey pkey = new AddPrimaryKey();
            pkey.setCatalogName(catalogName);
            pkey.setSchemaName(schemaName);
            pkey.setTableName(tinfo.getName());
            pkey.setColumnNames(tinfo.getPkeysAsString(false));
            changeSet.getChangeSetChildren().add(pkey);
        }
        databaseChangelog.getChangeSetOrIncludeOrIncludeAll().add(changeSet);
    }

    /**
     * Stored procedures are written as raw text to ddlExtra rather than as changesets, so they
     * appear after all Liquibase output. A null drop statement from the dialect means it cannot
     * drop the procedure, and a warning comment is written instead; an unchanged procedure adds
     * only a blank line.
     */
    private void emitProc(StoredProcedureInfo object) {
        ddlExtra.append(System.lineSeparator());
        if (object.getCompareState() == MetaInfo.COMPARE_DROP) {
            String dropStmt = dialect.getDropStatement(object);
            if (dropStmt != null) {
                ddlExtra.append("/* Dropping stored procedure "+object.getName()+" */");
                ddlExtra.append(System.lineSeparator());
                ddlExtra.append(dialect.getDropStatement(object));
                ddlExtra.append(System.lineSeparator());
            } else {
                ddlExtra.append("/* WARNING: Not dropping stored procedure "+object.getName()+". The dialect plugin does not support this. */");
                ddlExtra.append(System.lineSeparator());
            }
        } else if (object.getCompareState() != MetaInfo.COMPARE_EQUAL) {
            ddlExtra.append("/* Add or replace stored procedure " +object.getName() + " */");
            ddlExtra.append(System.lineSeparator());
            ddlExtra.append(object.getDefinition());
            ddlExtra.append(System.lineSeparator());
            // The dialect's statement separator follows the definition on its own line so that the
            // definition runs as a separate statement.
            ddlExtra.append(dialect.getConfig().getStatementSeparator()).append(System.lineSeparator());
        }
    }

    /**
     * Triggers go to ddlExtra like stored procedures; a drop is written without a statement
     * separator, while an added or changed definition is followed by one.
     */
    private void emitTrigger(TriggerInfo object) {
        if (object.getCompareState() == MetaInfo.COMPARE_DROP) {
            String dropStmt = dialect.getDropStatement(object);
            if (dropStmt != null) {
                ddlExtra.append("/* Drop trigger "+object.getName()+" */");
                ddlExtra.append(System.lineSeparator());
                ddlExtra.append(dropStmt);
                ddlExtra.append(System.lineSeparator());
            } else {
                ddlExtra.append("/* WARNING: Not dropping trigger "+object.getName()+". The dialect plugin does not support this. */");
                ddlExtra.append(System.lineSeparator());
            }
        } else if (object.getCompareState() != MetaInfo.COMPARE_EQUAL || object.getParent().getCompareState() == MetaInfo.COMPARE_ADD) {
            // An unchanged trigger is written only with its new table; the statement ends on a
            // line of its own.
            ddlExtra.append(System.lineSeparator());
            ddlExtra.append(System.lineSeparator());
            ddlExtra.append("/* Add or update trigger " +object.getName() + " */").append(System.lineSeparator());
            ddlExtra.append(object.getDefinition()).append(System.lineSeparator());
            ddlExtra.append(dialect.getConfig().getStatementSeparator()).append(System.lineSeparator());
        }
    }

    /**
     * Skips a foreign key only when it is unchanged and either flagged to skip DDL or its table is
     * not new, so the unchanged keys of a new table are still created. A renamed key is dropped by
     * its old name first and then added under the new name.
     */
    protected void emitForeignKey(ForeignKeyInfo fki) throws Exception {
        if (fki.getCompareState() == MetaInfo.COMPARE_DROP) {
            emitDrop(fki);
        } else if ((fki.isSkipGenerateDDL() || fki.getParent().getCompareState() != MetaInfo.COMPARE_ADD) &&
            fki.getCompareState() == MetaInfo.COMPARE_EQUAL) {
            // Unchanged, skip this foreign key
        } else {
            if (fki.getRename() != null) {
                // The temporary key carries only the old name and the source table, the two values
                // emitDrop reads for a foreign key.
                ForeignKeyInfo drop = new ForeignKeyInfo(fki.getParent());
                drop.setName(fki.getRename().getOldName());
                drop.setSource(fki.getSource());
                emitDrop(drop);
            }
            DatabaseChangeLog.ChangeSet changeSet = createChangeSet();
            // Joins the source columns with a comma and a space, e.g. a and b become "a, b"; an
            // empty list gives an empty string.
            String sourceCols = "";
            for (int si=0; si < fki.getSourceColumns().size(); si++ ) {
                sourceCols += fki.getSourceColumns().get(si);
                if (si + 1 < fki.getSourceColumns().size()) {
                    sourceCols += ", ";
                }
            }
            String targetCols = "";
            for (int ti=0; ti < fki.getTargetColumns().size(); ti++ ) {
                targetCols += fki.getTargetColumns().get(ti);
                if (ti + 1 < fki.getTargetColumns().size()) {
                    targetCols += ", ";
                }
            }
            AddForeignKeyConstraint addFK = new AddForeignKeyConstraint();
            addFK.setBaseTableCatalogName(catalogName);
            addFK.setBaseTableSchemaName(schemaName);
            addFK.setBaseTableName(fki.getSource().getName());
            addFK.setBaseColumnNames(sourceCols);
            // The referenced table is given the same catalog and schema as the base table.
            addFK.setReferencedTableCatalogName(catalogName);
            addFK.setReferencedTableSchemaName(schemaName);
            addFK.setReferencedTableName(fki.getTarget().getName());
            addFK.setReferencedColumnNames(targetCols);
            addFK.setConstraintName(fki.getName());
            addComment(changeSet, "Adding foreign key " + fki.getName());
            changeSet.getChangeSetChildren().add(addFK);
            databaseChangelog.getChangeSetOrIncludeOrIncludeAll().add(changeSet);
        }
    }

    /**
     * An index in COMPARE_COMMENT state yields a changeset holding only its compare comment.
     * Otherwise the skip and rename rules match emitForeignKey: unchanged indices are skipped
     * unless their table is new and they are not flagged to skip DDL, and a renamed index is
     * dropped by its old name before it is created.
     */
    protected void emitIndex(IndexInfo idx) throws Exception {
        if (idx.getCompareState() == MetaInfo.COMPARE_DROP) {
            emitDrop(idx);
        } else if (idx.getCompareState() == MetaInfo.COMPARE_COMMENT) {
            DatabaseChangeLog.ChangeSet changeSet = createChangeSet();
            addComment(changeSet, idx.getCompareComment());
            databaseChangelog.getChangeSetOrIncludeOrIncludeAll().add(changeSet);
        } else if ((idx.isSkipGenerateDDL() || idx.getParent().getCompareState() != MetaInfo.COMPARE_ADD) &&
            idx.getCompareState() == MetaInfo.COMPARE_EQUAL) {
            // Unchanged, skip this index
        } else {
            if (idx.getRename() != null) {
                // The temporary index carries only the parent and the old name, which is all
                // emitDrop reads for an index.
                IndexInfo drop = new IndexInfo(idx.getParent());
                drop.setName(idx.getRename().getOldName());
                emitDrop(drop);
            }
            // The parent must be a TableInfo; the cast fails otherwise.
            TableInfo tinfo = (TableInfo)idx.getParent();
            DatabaseChangeLog.ChangeSet changeSet = createChangeSet();
            CreateIndex createIndex = new CreateIndex();
            createIndex.setCatalogName(catalogName);
            createIndex.setSchemaName(schemaName);
            createIndex.setTableName(tinfo.getName());
            createIndex.setTablespace(idx.getTableSpace());
            // The generated Liquibase classes take these flags as strings, so they are passed as
            // "true" or "false".
            createIndex.setUnique(Boolean.toString(idx.isUnique()));
            createIndex.setClustered(Boolean.toString(idx.isClustered()));
            createIndex.setIndexName(idx.getName());
            int colsIncluded=0;

            // Cycle through all the columns that comprise this index (as opposed to
            // the columns belonging to the parent table). Each one is added under a
            // placeholder name that ModifySql replaces with the quoted name and sort order.
            for(ColumnInfo indexCol : idx.getColumns()) {
                // Sort order is read from the index's own column before the variable is replaced
                // by the table's column of the same name, which supplies the type.
                String order = indexCol.isAscending() ? "ASC" : "DESC";
                indexCol = tinfo.getColByName(indexCol.getName());
                // Index columns with no column of that name in the table are left out.
                if (indexCol != null) {
                    colsIncluded++;
                    Column col = new Column();
                    col.setName("#REPLACE#" + indexCol.getName());
                    String type = getTypePlaceholder(dialect.getTypeString(sourceModel, indexCol, false), indexCol);
                    col.setType(type);
                    DatabaseChangeLog.ChangeSet.ModifySql mod = new DatabaseChangeLog.ChangeSet.ModifySql();
                    DatabaseChangeLog.ChangeSet.ModifySql.Replace replace = new DatabaseChangeLog.ChangeSet.ModifySql.Replace();
                    // For a column C in descending order, the quoted placeholder #REPLACE#C in the
                    // generated SQL becomes the quoted name C followed by DESC, using the
                    // database's own quoting characters.
                    replace.setReplace(quotingStartCharacter + "#REPLACE#" + indexCol.getName() + quotingEndCharacter);
                    replace.setWith(quotingStartCharacter + indexCol.getName() + quotingEndCharacter + " " + order);
                    mod.getModifySqlChildren().add(replace);
                    changeSet.getModifySql().add(mod);
                    createIndex.getColumn().add(col);
                }
            }
            // If no index column matched, nothing is added to the log, though the changeset id is
            // used up.
            if (colsIncluded > 0) {
                String comment = "Create index " + idx.getName();
                addComment(changeSet, comment);
                changeSet.getChangeSetChildren().add(createIndex);
                databaseChangelog.getChangeSetOrIncludeOrIncludeAll().add(changeSet);
            }
        }
    }

    /**
     * Replaces each placeholder token in the whole script by its type string through
     * String.replaceAll. The map is only created in generate, so this needs a prior generate call.
     */
    private String expandTypePlaceholders(String script) {
        for(Map.Entry<String,String> entry : typePlaceholderMap.entrySet()) {
            script = script.replaceAll(entry.getKey(), entry.getValue());
        }
        return script;
    }

    /**
     * Returns the type string unchanged for auto-incrementable types; otherwise it returns T
     * followed by the value ClientUtil.SHA1 gives for the string and records the pair for
     * expandTypePlaceholders. Equal type strings give the same token, so repeated calls overwrite
     * one map entry. A column whose data type name the dialect config does not know throws
     * CompareException.
     */
    private String getTypePlaceholder(String typeString, ColumnInfo col) {
        String res = typeString;
        DataType type = dialect.getConfig().getDataTypeByName(col.getDataTypename());
        if (type == null) {
            throw new CompareException("Unknown datatype: " + col.getDataTypename());
        }
        // Auto-incrementable types are handed to Liquibase without a placeholder.
        if (!ClientUtil.safeBool(type.isAutoIncrementable(), false)) {
            res = "T" + ClientUtil.SHA1(typeString);
            typePlaceholderMap.put(res, typeString);
        }
        return res;
    }

    /**
     * Drops and renames get changesets of their own; any other column walks its diff list and
     * gathers the resulting changes into one changeset. The callers in this class pass null, so
     * that changeset is created here and added to the log only if it ended up with children.
     */
    protected void emitColumn(DatabaseChangeLog.ChangeSet tableChangeSet, ColumnInfo cinfo) throws Exception {
        if (cinfo.getCompareState() == MetaInfo.COMPARE_DROP) {
            emitDrop(cinfo);
        } else if (cinfo.getCompareState() == MetaInfo.COMPARE_RENAME) {
            emitRename(cinfo);
        } else {
            boolean createdChangeSet = false;
            if (tableChangeSet == null) {
                createdChangeSet = true;
                tableChangeSet = createChangeSet();
            }
            ArrayList<DiffInfo> colDiffs = cinfo.getDiff();
            boolean seenModifyDataType = false;
            for (DiffInfo colDiff : colDiffs) {
                String tableName = cinfo.getParent().getName();
                // The diff's template column holds the desired state and most new values are read
                // from it, while cinfo supplies the name used in the notes.
                ColumnInfo colTemplate = (ColumnInfo) colDiff.getTemplate();

                if (colDiff.getDifference() == DiffInfo.DIFF_COL_AUTO_INC) {
                    if (colTemplate.isAutoIncrement()) {
                        AddAutoIncrement autoInc = new AddAutoIncrement();
                        autoInc.setCatalogName(catalogName);
                        autoInc.setSchemaName(schemaName);
                        autoInc.setTableName(tableName);
                        autoInc.setColumnName(colTemplate.getName());
                        String type = getTypePlaceholder(dialect.getTypeString(sourceModel, colTemplate), colTemplate);
                        autoInc.setColumnDataType(type);
                        // The added auto increment starts at 1 and steps by 1.
                        autoInc.setStartWith(1L);
                        autoInc.setIncrementBy(1L);
                        addComment(tableChangeSet, "Add autoincrement");
                        tableChangeSet.getChangeSetChildren().add(autoInc);
                    } else {
                        // Removing the auto increment flag is only noted as a comment in the changeset.
                        addComment(tableChangeSet, "Removing the autoincrement flag is not supported (column '" +
                                cinfo.getName() + "')");
                    }
                }

                if (colDiff.getDifference() == DiffInfo.DIFF_SQL) {
                    // Add the SQL supplied for the column as a separate changeset
                    String appendStr = cinfo.getAppendSql();
                    if (appendStr != null && appendStr.length() > 0) {
                        // This changeset is added to the log at once, so it comes before the
                        // column's own changeset, which is added only after the loop.
                        DatabaseChangeLog.ChangeSet colChangeSet = createChangeSet();
                        Sql create = new Sql();
                        create.getContent().add(appendStr);
                        colChangeSet.getChangeSetChildren().add(create);
                        databaseChangelog.getChangeSetOrIncludeOrIncludeAll().add(colChangeSet);
                    }
                }
                // Only issue one modify data type command, even if length and data type has changed
                if (colDiff.isModifyDataType() && !seenModifyDataType) {
                    seenModifyDataType = true;
                    ModifyDataType modifyColumn = new ModifyDataType();
                    modifyColumn.setCatalogName(catalogName);
                    modifyColumn.setSchemaName(schemaName);
                    modifyColumn.setTableName(tableName);
                    modifyColumn.setColumnName(colTemplate.getName());
                    // MySQL's MODIFY restates the whole column, so a NOT NULL column has to say so again.
                    boolean notNull = liquibase.getDatabase() instanceof MySQLDatabase && colTemplate.getNullable().equalsIgnoreCase(ColumnInfo.DB_NO);
                    // For example, on MySQL a non-null column of type VARCHAR(40) is sent as the
                    // placeholder of "VARCHAR(40) NOT NULL"; other databases get the type alone.
                    String type = getTypePlaceholder(dialect.getTypeString(sourceModel, colTemplate) + (notNull ? " NOT NULL" : ""), colTemplate);
                    modifyColumn.setNewDataType(type);
                    // The note names a data type change only for that diff; any other diff that
                    // asks for a type change is reported as a length change.
                    if (colDiff.getDifference() == DiffInfo.DIFF_COL_DATATYPE) {
                        addComment(tableChangeSet, "Changed data type of column " + cinfo.getName() + " to " + modifyColumn.getNewDataType());
                    } else {
                        addComment(tableChangeSet, "Changed data type's length of column " + cinfo.getName() + " to " + modifyColumn.getNewDataType());
                    }
                    tableChangeSet.getChangeSetChildren().add(modifyColumn);
                }
                if (colDiff.getDifference() == DiffInfo.DIFF_COL_NULLABILITY) {
                    // A nullability of YES drops the NOT NULL constraint and any other value adds
                    // it; both changes carry the column's type placeholder.
                    boolean allowNull = colTemplate.getNullable().equalsIgnoreCase(ColumnInfo.DB_YES);
                    if (allowNull) {
                        DropNotNullConstraint notNull = new DropNotNullConstraint();
                        notNull.setCatalogName(catalogName);
                        notNull.setSchemaName(schemaName);
                        notNull.setTableName(tableName);
                        notNull.setColumnName(colTemplate.getName());
                        String type = getTypePlaceholder(dialect.getTypeString(sourceModel, colTemplate), colTemplate);
                        notNull.setColumnDataType(type);
                        addComment(tableChangeSet, "Removing NOT NULL constraints on column " + cinfo.getName());
                        tableChangeSet.getChangeSetChildren().add(notNull);
                    } else {
                        AddNotNullConstraint notNull = new AddNotNullConstraint();
                        notNull.setCatalogName(catalogName);
                        notNull.setSchemaName(schemaName);
                        notNull.setTableName(tableName);
                        notNull.setColumnName(colTemplate.getName());
                        String type = getTypePlaceholder(dialect.getTypeString(sourceModel, colTemplate), colTemplate);
                        notNull.setColumnDataType(type);
                        addComment(tableChangeSet, "Adding NOT NULL constraints on column " + cinfo.getName());
                        tableChangeSet.getChangeSetChildren().add(notNull);
                    }
                }
                if (colDiff.getDifference() == DiffInfo.DIFF_OBJECT_ADD) {
                    AddColumn addCol = new AddColumn();
                    addCol.setCatalogName(catalogName);
                    addCol.setSchemaName(schemaName);
                    addCol.setTableName(tableName);
                    AddColumn.Column col = new AddColumn.Column();
                    col.setName(colTemplate.getName());
                    // The new column's default is copied from the template as it is, and no
                    // nullability constraint is set here.
                    col.setDefaultValue(colTemplate.getDefaultValue());
                    String type = getTypePlaceholder(dialect.getTypeString(sourceModel, colTemplate),colTemplate);
                    col.setType(type);
                    addCol.getColumn().add(col);
                    addComment(tableChangeSet, "Adding column " + cinfo.getName() +": "+col.getType());
                    tableChangeSet.getChangeSetChildren().add(addCol);
                }
                if (colDiff.getDifference() == DiffInfo.DIFF_COL_DEFAULT_VALUE) {
                    // Whether to set or drop the default is decided by the compared column's own
                    // default value, while the column name comes from the template.
                    if (ClientUtil.isValidString(cinfo.getDefaultValue())) {
                        AddDefaultValue setDefaultValue = new AddDefaultValue();
                        setDefaultValue.setCatalogName(catalogName);
                        setDefaultValue.setSchemaName(schemaName);
                        setDefaultValue.setTableName(tableName);
                        setDefaultValue.setColumnName(colTemplate.getName());
                        setDefaultValue.setDefaultValue(cinfo.getDefaultValue());
                        addComment(tableChangeSet, "Setting default value for " + cinfo.getName());
                        tableChangeSet.getChangeSetChildren().add(setDefaultValue);
                    } else {
                        DropDefaultValue dropDefaultValue  = new DropDefaultValue();
                        dropDefaultValue.setCatalogName(catalogName);
                        dropDefaultValue.setSchemaName(schemaName);
                        dropDefaultValue.setTableName(tableName);
                        dropDefaultValue.setColumnName(colTemplate.getName());
                        addComment(tableChangeSet, "Dropping default value from " + cinfo.getName());
                        tableChangeSet.getChangeSetChildren().add(dropDefaultValue);
                    }
                }
                // For TEXT columns, turn any LONGTEXT in the generated SQL back into TEXT via ModifySql.
                if (cinfo.getDataTypename().equalsIgnoreCase("TEXT")) {
                    DatabaseChangeLog.ChangeSet.ModifySql mod = new DatabaseChangeLog.ChangeSet.ModifySql();
                    DatabaseChangeLog.ChangeSet.ModifySql.Replace replace = new DatabaseChangeLog.ChangeSet.ModifySql.Replace();
                    replace.setReplace("LONGTEXT");
                    replace.setWith("TEXT");
                    mod.getModifySqlChildren().add(replace);
                    tableChangeSet.getModifySql().add(mod);
                }
            }
            // Comment elements count as children, so a changeset that only notes an unsupported
            // change is still written; a column with no diffs adds nothing but uses up an id.
            if (createdChangeSet) {
                if (tableChangeSet.getChangeSetChildren().size() > 0) {
                    databaseChangelog.getChangeSetOrIncludeOrIncludeAll().add(tableChangeSet);
                }
            }
        }
    }

    /**
     * Views are handled as raw SQL: an unchanged view adds nothing, a dropped or renamed view gets
     * the matching change, and a new or changed view is created from its stored definition text.
     */
    private void emitView(TableInfo object) throws Exception {
        if (object.getCompareState() == MetaInfo.COMPARE_EQUAL) {
            // No need to generate anything
        } else if (object.getCompareState() == MetaInfo.COMPARE_DROP) {
            emitDrop(object);
        } else if (object.getCompareState() == MetaInfo.COMPARE_RENAME) {
            emitRename(object);
        } else if (object.getCompareState() == MetaInfo.COMPARE_ADD || object.getCompareState() == MetaInfo.COMPARE_DIFFERENT)  {
            // A view that exists is dropped; then the view is created from its definition.
            if (object.getCompareState() == MetaInfo.COMPARE_DIFFERENT) {
                // A changed view is dropped first so that the create statement that follows does
                // not meet the old view.
                emitDrop(object);
            }
            Sql create = new Sql();
            create.getContent().add(object.getDefinition());
            DatabaseChangeLog.ChangeSet viewChangeSet = createChangeSet();
            addComment(viewChangeSet, "Adding view " + object.getName());
            viewChangeSet.getChangeSetChildren().add(create);
            databaseChangelog.getChangeSetOrIncludeOrIncludeAll().add(viewChangeSet);
        }
    }

    /**
     * Creates the table in one changeset holding every column with its type placeholder, default,
     * auto increment flag and nullability and primary key constraints. A table with no columns
     * gets no create changeset, but its indices, foreign keys and triggers are still processed.
     */
    protected void emitNewTable(TableInfo table) throws Exception {
        if (table.getColumns().size() > 0) {
            CreateTable create = new CreateTable();
            create.setTableName(table.getName());
            create.setSchemaName(schemaName);
            create.setCatalogName(catalogName);
            for (ColumnInfo cinfo : table.getColumns()) {
                Column col = new Column();
                col.setName(cinfo.getName());
                if (ClientUtil.isValidString(cinfo.getDefaultValue())) {
                    col.setDefaultValue(cinfo.getDefaultValue());
                }
                String type = getTypePlaceholder(dialect.getTypeString(sourceModel, cinfo), cinfo);
                col.setType(type);
                if (cinfo.isAutoIncrement()) {
                    col.setAutoIncrement("true");
                }
                Constraints constraints = new Constraints();
                // Only a nullable value of NO makes the column NOT NULL; any other value leaves it
                // nullable.
                constraints.setNullable(cinfo.getNullable().equalsIgnoreCase(ColumnInfo.DB_NO) ? "false" : "true");
                // Primary key membership is set column by column, so each column of a multi-column
                // key is marked.
                constraints.setPrimaryKey(Boolean.toString(cinfo.isPrimaryKeyColumn()));
                col.getContent().add(constraints);
                create.getColumn().add(col);
            }
            DatabaseChangeLog.ChangeSet tableChangeSet = createChangeSet();
            addComment(tableChangeSet, "Adding table " + table.getName());
            tableChangeSet.getChangeSetChildren().add(create);
            databaseChangelog.getChangeSetOrIncludeOrIncludeAll().add(tableChangeSet);
            // Hook up the append to table code via ModifySql to the creation above
            String appendStr = dialect.getTableCreateAppendString(table);
            // The dialect's append text is attached by ModifySql to this changeset only, so it is
            // added to the SQL Liquibase writes for this CREATE TABLE.
            if (appendStr != null) {
                DatabaseChangeLog.ChangeSet.ModifySql mod = new DatabaseChangeLog.ChangeSet.ModifySql();
                DatabaseChangeLog.ChangeSet.ModifySql.Append append = new DatabaseChangeLog.ChangeSet.ModifySql.Append();
                append.setValue(appendStr);
                mod.getModifySqlChildren().add(append);
                tableChangeSet.getModifySql().add(mod);
            }
        }
        // Unlike those of changed tables, a new table's foreign keys are emitted right away, just
        // after its CREATE TABLE and its indices (MySQL would make an index of a key's name itself).
        for(IndexInfo idx : table.getIndices()) {
            emitIndex(idx);
        }
        for(ForeignKeyInfo fk : table.getFkeys()) {
            emitForeignKey(fk);
        }
        for(TriggerInfo trigger : table.getTriggers()) {
            emitTrigger(trigger);
        }
    }

    /**
     * Runs the Liquibase update with a writer over the offline connection, which writes the SQL
     * for the changelog file instead of executing it, then reformats it. Each non-empty trimmed
     * line is kept and followed by a blank line, except comment lines other than the NOTE ones
     * from the changeset notes, and a GO directly after another kept GO. Example: lines GO, blank,
     * GO keep one GO, since blank lines do not reset prevLine.
     */
    public String generateDDL() throws Exception {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PrintWriter stream = new PrintWriter(baos);
        liquibase.update(new Contexts(""), new LabelExpression(""), stream);
        stream.flush();
        String ddl = baos.toString();
        String sep = System.lineSeparator();
        String lines[] = ddl.split(sep);
        StringBuilder buf = new StringBuilder();
        String prevLine = "";
        for(String line : lines) {
            line = line.trim();
            if (line.toUpperCase().equals("GO") && prevLine.toUpperCase().equals("GO")) {
                // Skip this line
            } else {
                // NOTE comments are kept with either one or two spaces after the dashes.
                if  (line.length() > 0 && (!line.startsWith("--") || line.startsWith("-- NOTE") || line.startsWith("--  NOTE"))) {
                    buf.append(line).append(sep).append(sep); // Empty line between instructions
                    prevLine = line.trim();
                }
            }
        }
        // ddlExtra follows the Liquibase output after one more line break, and placeholders are
        // expanded last, so those in ddlExtra are expanded too.
        buf.append(System.lineSeparator()).append(ddlExtra);
        String finalDDL = expandTypePlaceholders(buf.toString());
        return finalDDL;
    }

    /**
     * Builds an offline Liquibase session for the dialect's Liquibase type name, with optional
     * version and catalog parameters, that reads changelog-generated.xml from the base directory.
     * For a type name X and catalog C the URL reads offline:X?changeLogFile=, then the CSV path,
     * then &outputLiquibaseSql=false&catalog=C.
     */
    public void initialize() throws Exception {
        String clfile = ClientUtil.getBasedir() + "/databasechangelog.csv";
        String offlineURL = "offline:"+dialect.getConfig().getLiquibaseTypename()+"?changeLogFile="+clfile+"&outputLiquibaseSql=false";
        if (dialect.getConfig().getLiquibaseDatabaseVersion() != null) {
            offlineURL += "&version="+dialect.getConfig().getLiquibaseDatabaseVersion();
        }
        if (catalogName != null) {
            offlineURL += "&catalog="+catalogName;
        }
        OfflineConnection offlineConnection = new OfflineConnection(offlineURL,null);
        // The offline connection keeps its record of applied changesets in this CSV file; deleting
        // it means no changeset counts as already run.
        new File(clfile).delete();
        // On Java 9+ the class path also yields jar: roots of multi-release jars, which this
        // Liquibase version cannot turn into files; only file: roots are kept.
        liquibase = new Liquibase(ClientUtil.getBasedir() + "/changelog-generated.xml", new FileSystemResourceAccessor() {
            @Override
            protected void addRootPath(java.net.URL path) {
                if ("file".equals(path.getProtocol())) {
                    super.addRootPath(path);
                }
            }
        }, offlineConnection);
        // The quoting characters are private fields declared in the direct superclass of the
        // concrete database class, so they are read by reflection; if that superclass does not
        // declare them, getDeclaredField throws NoSuchFieldException.
        AbstractJdbcDatabase db = (AbstractJdbcDatabase)liquibase.getDatabase();
        Field fieldQuotingStart = db.getClass().getSuperclass().getDeclaredField("quotingStartCharacter");
        fieldQuotingStart.setAccessible(true);
        Field fieldQuotingEnd = db.getClass().getSuperclass().getDeclaredField("quotingEndCharacter");
        fieldQuotingEnd.setAccessible(true);
        this.quotingStartCharacter = ClientUtil.safeString((String)fieldQuotingStart.get(db));
        this.quotingEndCharacter = ClientUtil.safeString((String)fieldQuotingEnd.get(db));
    }

    /**
     * Writes a block comment holding the dialect name and the current local time in the pattern dd
     * MMM yyyy HH:mm, followed by a blank line.
     */
    protected void emitHeading(StringBuilder buf) {
        buf.append("/**" + System.lineSeparator() +
                "    " + dialect.getConfig().getDialectName() + " script generated " + new SimpleDateFormat("dd MMM yyyy HH:mm").format(new Date(System.currentTimeMillis())) + "." + System.lineSeparator() +
                "*/" + System.lineSeparator() + System.lineSeparator());
    }
}
