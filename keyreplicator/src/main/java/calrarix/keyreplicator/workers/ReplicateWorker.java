/*
 * Builds an outbound changelog for a channel by comparing each captured table's current rows with
 * the previous run's baseline, and writes a new baseline as it goes. For every table it reads rows
 * ordered by primary key, hashes each row, and writes key plus hash to a new baseline file. It
 * walks the old baseline in the same key order to classify each row as insert, update or delete.
 * Baseline files are enlisted in one file transaction that is committed only after every table and
 * the changelog are finished, and rolled back on any failure. Progress and totals are recorded
 * through the transaction manager.
 */
package calrarix.keyreplicator.workers;

import java.io.EOFException;
import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import calrarix.keyreplicator.core.BaselineCleaner;
import calrarix.keyreplicator.core.BaselineReader;
import calrarix.keyreplicator.core.BaselineWriter;
import calrarix.keyreplicator.core.ChangelogWriter;
import calrarix.keyreplicator.core.Constants;
import calrarix.keyreplicator.core.FileTransaction;
import calrarix.keyreplicator.core.Replicator;
import calrarix.keyreplicator.core.TransactionManager;
import calrarix.keyreplicator.metadata.ColumnInfo;
import calrarix.keyreplicator.metadata.TableInfo;
import calrarix.keyreplicator.services.KeyReplicatorServices;
import calrarix.keyreplicator.services.domainmodel.Channel;
import calrarix.keyreplicator.services.domainmodel.Server;
import calrarix.keyreplicator.services.domainmodel.Table;
import calrarix.keyreplicator.transformations.IOutboundChangelogTransformation;
import calrarix.keyreplicator.util.RowHasher;
import calrarix.keyreplicator.util.Util;

/**
 * Runs one replication pass for a single channel; the fields below are filled once per run and
 * shared between replicate() and its logging helpers.
 */
public class ReplicateWorker extends AbstractWorker implements Constants {
    /**
     * Channel name passed to every collaborator (transaction manager, writers, cleaner,
     * transformers) so they all act on the same channel's files.
     */
    private String localChannel;
    private Replicator instance;
    /**
     * Server-wide default for date truncation when hashing rows; a table's own truncateDate
     * setting overrides it.
     */
    private boolean globalTruncateDate;
    /**
     * When non-null, a successful run also starts the changelog sender and reports its outcome in
     * the replicator's worker-status map under this ID; when null, neither happens.
     */
    private String correlationID;
    /**
     * Channel configuration loaded at the start of replicate(); its tables get the DDL hash and
     * previous SQL or where clause stored on them and are saved back for later runs.
     */
    private Channel channel;
    private RowHasher rowHasher;
    /**
     * Groups every baseline file written in this run so they are all committed together, or all
     * rolled back if any table fails.
     */
    private FileTransaction fileTransaction;

    /**
     * Writer for the outbound changelog produced by this run.
     */
    private ChangelogWriter clogWriter = null;

    /**
     * Resolves the replicator for the channel and reads the server-wide date-truncation default;
     * if no server configuration loads, globalTruncateDate stays false.
     */
    public ReplicateWorker(String localChannel, String correlationID) throws Exception {
        super(localChannel, "Create changelog and update baseline");
        this.localChannel = localChannel;
        this.instance = Replicator.getInstance(localChannel);
        this.rowHasher = new RowHasher();
        this.correlationID = correlationID;

        Server server = Replicator.getServerConfiguration().load();
        if (server != null) {
            globalTruncateDate = Util.convert(server.isTruncateDate(), false);
        }
    }

    /**
     * Entry point used by the worker framework; any Throwable from replicate(), including Errors,
     * is wrapped in a checked Exception with the original as cause.
     */
    @Override
    public void execute() throws Exception {
        try {
            replicate();
        } catch (Throwable ex) {
            throw new Exception("Could not execute analyze worker", ex);
        }
    }

    /**
     * Processes every non-passive table in metadata order, then finalizes the changelog and
     * commits the file transaction. Any failure rolls back the baseline files, finalizes the
     * changelog as unsuccessful, records the exception and marks the transaction state failed
     * before rethrowing. The database connection is closed in all cases once it has been opened.
     */
    public void replicate() throws Throwable {

        TransactionManager txManager = null;
        Connection conn = null;

        try {
            instance.getLog().info("Analyze started");
            // Compare mode skips the backup step.
            if (!Replicator.isCompareMode()) {
                // Back up the baseline
                BackupWorker backupWorker = new BackupWorker(localChannel);
                backupWorker.execute();
            }

            // Marked running only after the backup, so a failed backup leaves the status as it
            // was.
            getWorkerStatus().setRunning();

            txManager = new TransactionManager(localChannel);
            // The transaction manager must be initialized before the file transaction is created
            // from it and before any action state is set.
            txManager.initialize(true);

            fileTransaction = FileTransaction.createTransaction(localChannel, txManager);
            fileTransaction.begin();

            txManager.setActionAndState("replicate.baseline.create", "started");

            channel = instance.getChannelConfiguration().load();

            // --- TABLE LIST TO CAPTURE ---
            List<Table> tables = channel.getDb().getTables();
            // Configured tables are indexed by lower-cased name so that metadata table names match
            // regardless of case.
            HashMap<String, Table> tablesByName = new HashMap<>();
            for (Table table : tables) {
                tablesByName.put(table.getTableName().toLowerCase(), table);
            }

            boolean verboseSQL = Util.convert(channel.getDb().isVerboseSQL(), false);

            conn = instance.getConnection();
            // Replication only reads from the source database, so the connection is set read-only.
            conn.setReadOnly(true);

            ArrayList<String> tableSet = instance.getMetadataReader().getTableSet();
            ArrayList<String> cyclicTableSet = instance.getMetadataReader().getCyclicTableSet();

            // Cycles in the table graph stop the run unless allowCycles is set. Each cyclic table
            // is logged first so the operator can see which ones caused the deactivation.
            if (cyclicTableSet.size() > 0 && !Util.convert(channel.getDb().isAllowCycles(), false)) {
                for (String cyclicTable : cyclicTableSet) {
                    instance.getLog().error("CYCLES:" + cyclicTable);
                }
                instance.deactivateAndThrow("There were cycles in the table graph and 'allowCycles' is false. "
                        + "The channel will deactivate. See log for list of tables with cycles.");
            }

            List transformerList = channel.getTransformers();
            ArrayList<IOutboundChangelogTransformation> columnFilters = new ArrayList<>();
            ArrayList<IOutboundChangelogTransformation> tableNameTransformers = new ArrayList<>();

            // The transformer list holds class names; it is processed only when it is non-empty
            // and its first entry is a non-empty string.
            if (transformerList != null && transformerList.size() > 0
                    && ((String) transformerList.get(0)).length() > 0) {
                for (Object transformer : transformerList) {
                    try {
                        // Each transformer is created through its no-argument constructor. A class
                        // that cannot be loaded, instantiated or cast deactivates the channel.
                        IOutboundChangelogTransformation transformerInstance = (IOutboundChangelogTransformation) Class
                                .forName((String) transformer).newInstance();
                        transformerInstance.setChannelName(localChannel);
                        instance.getLog().debug("Loaded transformer: " + transformer);

                        // Does this transformer support column filtering?
                        if ((transformerInstance.getTransformationSupportFlags() & IOutboundChangelogTransformation.SUPPORT_INCLUDECOLUMNS) != 0) {
                            columnFilters.add(transformerInstance);
                        }
                        // Does this transformer support table name transformation?
                        if ((transformerInstance.getTransformationSupportFlags() & IOutboundChangelogTransformation.SUPPORT_TRANSFORM_TABLENAME) != 0) {
                            tableNameTransformers.add(transformerInstance);
                        }

                    } catch (Exception ex) {
                        instance.deactivateAndThrow("Could not load or instantiate transformer class '" + transformer
                                + "':" + ex.toString());
                    }
                }
            }

            // A single outbound changelog collects the changes for all tables in this run.
            clogWriter = ChangelogWriter.createNewChangelog(localChannel, "outbound");

            long start = System.currentTimeMillis();
            long totRowCounter = 0;
            long totChangeCounter = 0;
            long totSkippedDeletes = 0;

            for (int i = 0; i < tableSet.size(); i++) {
                String tableName = tableSet.get(i);

                Table table = tablesByName.get(tableName.toLowerCase());
                // Passive tables get no SQL, no baseline and no changelog entries.
                if (Util.convert(table.isPassive(), false)) {
                    // If table is marked as passive, completely skip.
                    continue;
                }

                // With no previous baseline, rows are emitted as inserts only when this is set;
                // otherwise the first run only builds the baseline.
                boolean generateInsertsOnEmptyBaseline = Util.convert(table.isEmptyBaseline(), false);
                boolean truncateDate = Util.convert(table.isTruncateDate(), globalTruncateDate);
                boolean disallowDeletes = Util.convert(table.isDisallowDeletes(), false);

                // Verify that if 'ddlHash' is set, it matches the table as currently in DB,
                // then store the current DDL hash for the table.
                TableInfo tinfo = instance.getMetaDataMap().get(tableName.toLowerCase());
                // The lenient flag is passed to the DDL hash, so verification and the stored hash
                // are computed the same way.
                boolean lenient = Util.convert(channel.getDb().isVerifyDDLLenient(), true);

                boolean ddlVerify = Util.convert(channel.getDb().isVerifyDDL(), true);
                if (ddlVerify) {
                    String prevMd5 = Util.convert(table.getDdlHash(), null);
                    // The check runs only when a hash was stored earlier; a table seen for the
                    // first time passes, and its current hash is recorded below for the next run.
                    if (Util.hasValue(prevMd5) && !Util.toHexString(tinfo.toMD5Hash(lenient)).equals(prevMd5)) {
                        instance.deactivateAndThrow("The DDL for table " + tableName + " has changed. "
                                + "Please remove the current baseline and remove the following setting in <table>: ddlHash");
                    }
                }
                // The hash is stored even when verification is off. It is persisted with the
                // channel configuration saved further down.
                table.setDdlHash(Util.toHexString(tinfo.toMD5Hash(lenient)));

                // The transformed name is used only in changelog entries; all SQL below still runs
                // against the original table name.
                String transformedTableName = tableName;
                if (tableNameTransformers.size() > 0) {
                    // Only use first one for this
                    transformedTableName = tableNameTransformers.get(0).transformTablename(tableName);
                }

                // Get the definitions for the primary keys; without any, the channel is deactivated.
                ArrayList<ColumnInfo> pkeyCols = tinfo.getPkeys();

                // The merge and the delete check both depend on primary keys, so a table without
                // any deactivates the channel.
                if (pkeyCols.size() == 0) {
                    instance.deactivateAndThrow("Table '" + tableName + "' does not have a primary key, "
                            + "and no pseudo-primary key is specified in the configuration file.");
                }

                ArrayList<ColumnInfo> columns = tinfo.getColumns();
                ArrayList<ColumnInfo> included = new ArrayList<>();

                // Each column filter chooses the columns to include; a leading "-"
                // means the listed columns are excluded instead.
                for (IOutboundChangelogTransformation colFilter : columnFilters) {
                    included.clear();
                    String[] includedCols = colFilter.getColumnFilter(tableName);
                    if (includedCols == null || includedCols.length <= 0) {
                        // Filter does not care about columns in this table
                        continue;
                    }
                    if (includedCols[0].startsWith("-")) {
                        for (ColumnInfo column : columns) {
                            boolean excluded = false;
                            for (String includedCol : includedCols) {
                                if (column.getColName().equalsIgnoreCase(includedCol.trim().replace("-", ""))) {
                                    excluded = true;
                                    break;
                                }
                            }
                            if (!excluded) {
                                included.add(column);
                            }
                        }
                    } else {
                        for (ColumnInfo column : columns) {
                            for (String includedCol : includedCols) {
                                if (column.getColName().equalsIgnoreCase(includedCol.trim())) {
                                    included.add(column);
                                    break;
                                }
                            }
                        }
                    }
                }

                // An empty result, whether no filter applied, nothing matched or everything was
                // excluded, keeps all columns.
                if (included.size() > 0) {
                    // Overwrite columns with any filtered columns
                    columns = included;
                }

                // --- BASELINE CLEAN START ---
                if (!Replicator.isCompareMode()) {
                    try {
                        long cleanerStart = System.currentTimeMillis();

                        BaselineCleaner cleaner = new BaselineCleaner(localChannel, tableName);
                        cleaner.cleanBaseline(true);

                        long cleanerEnd = System.currentTimeMillis();
                        long duration = cleanerEnd - cleanerStart;

                        // Minutes and the remaining seconds are split from the duration; for
                        // example, 125000 ms gives 2 min and 125 - 120 = 5 sec.
                        String statusMsg = String.format("Verifying baseline integrity for %s took %d min, %d sec.",
                                tableName, TimeUnit.MILLISECONDS.toMinutes(duration),
                                TimeUnit.MILLISECONDS.toSeconds(duration)
                                        - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration)));

                        instance.getLog().info(statusMsg);
                    } catch (Throwable ex) {
                        instance.deactivateAndThrow(
                                "Unable to verify the integrity of the baseline for '" + tableName + " :" + ex);
                    }
                }
                // --- BASELINE CLEAN END ---

                BaselineWriter blWriter = new BaselineWriter(localChannel);
                // The return value tells the merge below whether an old baseline exists to compare
                // against.
                boolean hasPreviousBaseline = blWriter.createNext(tableName);

                // Enlist the new baseline in the file transaction.
                fileTransaction.enlist(blWriter.getFileCurrentBaseline());
                // The reader is opened on the file the writer reports as its current baseline,
                // using the same primary key columns to decode entries.
                BaselineReader blReader = new BaselineReader(blWriter.getFileCurrentBaseline(), pkeyCols);

                String sql = "select * from " + tableName;
                // existCheck becomes a parameterized lookup by primary key, used to confirm that a
                // row missing from the query result is really gone.
                String existCheck = "SELECT 1 FROM " + tableName;

                // See if SQL override is used for this table.
                String sqlOverride = Util.convert(table.getSql(), null);
                // An SQL override replaces the generated query entirely. The merge assumes
                // ascending primary key order, so the override must supply that ordering itself.
                if (Util.hasValue(sqlOverride)) {
                    String prevSql = table.getSqlPrev();
                    // A changed override means the stored baseline was built from different rows,
                    // so the writer is rolled back and the channel deactivated. The first run with
                    // an override only records it.
                    if (Util.hasValue(prevSql) && !prevSql.equals(sqlOverride)) {
                        blReader.close();
                        blWriter.closeAndRollback();
                        instance.deactivateAndThrow("The SQL for table " + tableName + " has changed. "
                                + "Please remove the current baseline and remove the following setting in <table>: sqlPrev");
                    }
                    table.setSqlPrev(sqlOverride);
                    sql = sqlOverride;

                    if (pkeyCols.size() > 0) {
                        existCheck += " WHERE ";
                        for (int j = 0; j < pkeyCols.size(); j++) {
                            ColumnInfo pkeyCol = pkeyCols.get(j);
                            // Parameters follow pkeyCols order, which matches the order of key
                            // values read from the baseline; this produces e.g. "SELECT 1 FROM T
                            // WHERE A = ?  AND B = ? ".
                            existCheck += pkeyCol.getColName() + " = ? ";
                            if (j + 1 < pkeyCols.size()) {
                                existCheck += " AND ";
                            }
                        }
                    }
                } else {
                    // Create SQL query from columns, plus a where clause if specified.
                    String where = Util.convert(table.getWhere(), null);
                    // As with the override, a where clause that differs from the recorded one
                    // deactivates the channel, since the old baseline covered a different row set.
                    if (Util.hasValue(where)) {
                        String prevSql = Util.convert(table.getWherePrev(), null);
                        if (Util.hasValue(prevSql) && !prevSql.equals(where)) {
                            blReader.close();
                            blWriter.closeAndRollback();
                            instance.deactivateAndThrow("The where clause for table " + tableName + " has changed. "
                                    + "Please remove the current baseline and remove the following setting in <table>: wherePrev");
                        }

                        table.setWherePrev(where);

                        // The WHERE keyword is added only if the clause lacks it
                        // (case-insensitive); "status = 1" yields "select * from T WHERE status =
                        // 1 ORDER BY ID".
                        if (!where.toUpperCase().startsWith("WHERE"))
                            sql += " WHERE ";
                        else
                            sql += " ";
                        sql += where;
                    }

                    if (pkeyCols.size() > 0) {
                        // Ordering by the primary key columns in pkeyCols order is what allows the
                        // single-pass merge against the key-sorted baseline.
                        sql += " ORDER BY ";

                        existCheck += " WHERE ";
                        for (int j = 0; j < pkeyCols.size(); j++) {
                            ColumnInfo pkeyCol = pkeyCols.get(j);
                            sql += pkeyCol.getColName();
                            existCheck += pkeyCol.getColName() + " = ? ";
                            if (j + 1 < pkeyCols.size()) {
                                sql += ", ";
                                existCheck += " AND ";
                            }
                        }
                    }
                }

                // Saves the DDL hash and the previous SQL or where clause recorded above, so the
                // next run can verify them.
                instance.getChannelConfiguration().save(channel);

                instance.getLog().debug("Query: " + sql);

                // For doing the deletion check
                PreparedStatement stmtDeleteCheck = conn.prepareStatement(existCheck);

                PreparedStatement stmt = conn.prepareStatement(sql);
                // With no configured fetch size, 0 is passed, which in JDBC leaves the fetch size
                // to the driver.
                stmt.setFetchSize(Util.convert(channel.getDb().getFetchSize(), 0));

                long counter = 0;
                // Everything from query execution to committing this table's baseline runs under
                // this try, so that any failure releases the table's statements, reader and
                // writer.
                try {
                ResultSet idRes = stmt.executeQuery();

                // ----------------------------------------------------------
                // Presort the columns
                // ----------------------------------------------------------
                String[] sortedCols = new String[columns.size()];

                // Column names are sorted so the row hash does not depend on the order of columns
                // in metadata. Only the included columns feed the hash, so changes in filtered-out
                // columns never produce updates.
                for (int colIdx = 0; colIdx < columns.size(); colIdx++) {
                    ColumnInfo column = columns.get(colIdx);
                    sortedCols[colIdx] = column.getColName();
                }

                Arrays.sort(sortedCols);

                // advanceRS false means the current database row is kept for another comparison
                // instead of fetching the next row. baselineEOF records that the old baseline has
                // no more entries.
                boolean advanceRS = true;
                boolean baselineEOF = false;

                // Keep track of previous primary key from baseline,
                // so we can verify baseline is sorted properly.
                ArrayList<Object> arrPkeyBaselinePrev = null;

                // Iterate through all the rows in the table, written to changelog.
                while (!advanceRS || idRes.next()) {
                    // Array to hold the primary key values of the current resultset.
                    ArrayList<Object> arrPkeyCurr = new ArrayList<>();
                    // Array to hold the primary key values of the baseline resultset.
                    ArrayList<Object> arrPkeyBaseline = new ArrayList<>();

                    // Collect keys in order they appear in the table
                    for (ColumnInfo colInfo : pkeyCols) {
                        String colName = colInfo.getColName();
                        // Key values are collected in pkeyCols order, the same order
                        // Util.comparePKeys uses against baseline keys; a NULL key deactivates the
                        // channel.
                        Object obj = idRes.getObject(colName);

                        if (obj == null) {
                            instance.deactivateAndThrow("Primary key column was NULL: " + colName);
                            continue;
                        }
                        arrPkeyCurr.add(obj);
                    }

                    // Compute a row-wide MD5 hash over the sorted columns.
                    byte[] newMD5 = null;
                    try {
                        // A hashing failure rolls back this table's new baseline before the
                        // exception propagates.
                        newMD5 = rowHasher.computeMD5(truncateDate, idRes, sortedCols);
                    } catch (Exception ex) {
                        blReader.close();
                        blWriter.closeAndRollback();
                        throw ex;
                    }

                    // Write primary key and new hash to baseline.
                    if (advanceRS)
                        blWriter.write(arrPkeyCurr, newMD5);

                    // Every 50000 iterations a progress line is logged and the thread pauses for
                    // 100 ms.
                    if (counter > 0 && counter % 50000 == 0) {
                        instance.getLog().debug("Progress: processed 50000 rows...");
                        Thread.sleep(100);
                    }

                    getStatus().setRowsProcessed(counter);

                    // Do we have a previous baseline? No baseline is handled further below.
                    if (hasPreviousBaseline) {
                        // Buffer sized to one stored hash, filled by readEntry alongside the key
                        // values.
                        byte[] md5baseline = new byte[MESSAGE_DIGEST_BYTELEN];

                        if (!baselineEOF) {
                            try {
                                // Marking before each read lets the insert branch rewind, so the
                                // same baseline entry is compared again with the next database
                                // row.
                                blReader.mark();
                                blReader.readEntry(arrPkeyBaseline, md5baseline);

                                if (arrPkeyBaselinePrev != null) {
                                    int pkeyBaselineComparison = Util.comparePKeys(arrPkeyBaselinePrev,
                                            arrPkeyBaseline);
                                    // A result of 1 means the previous baseline key sorts after
                                    // the current one; the merge cannot work on an unsorted
                                    // baseline, so the new baseline is rolled back and both keys
                                    // are logged.
                                    if (pkeyBaselineComparison == 1) {
                                        // The previous baseline key is greater than the current one,
                                        // so the baseline is out of order
                                        blReader.close();
                                        blWriter.closeAndRollback();
                                        dumpPKeysWarning(arrPkeyBaselinePrev);
                                        dumpPKeysWarning(arrPkeyBaseline);
                                        instance.deactivateAndThrow("Baseline corruption: keys appear out of order. "
                                                + "This may occur if a manually started analysis runs concurrently "
                                                + "either with another manual replication, or with a scheduled tasks.");
                                    }
                                }
                                // Store current pkey for later iterations
                                arrPkeyBaselinePrev = new ArrayList<>();
                                arrPkeyBaselinePrev.addAll(arrPkeyBaseline);

                            } catch (EOFException eofex) {
                                // End of the old baseline is detected only through EOFException
                                // from readEntry.
                                baselineEOF = true;
                            }
                        }

                        // Once the old baseline is exhausted, every remaining database row is new
                        // and is emitted as an insert.
                        if (baselineEOF) {
                            advanceRS = true;

                            if (verboseSQL) {
                                instance.getLog().debug("--- BASELINE EXHAUSTION: DETECTED INSERT, PKEY: ");
                                dumpPKeys(idRes, pkeyCols);
                                instance.getLog().debug("");
                            }

                            clogWriter.emitInsertOrUpdate(CHANGELOG_ACTION_INSERT, transformedTableName, columns, idRes,
                                    newMD5);
                            totChangeCounter++;
                        } else {
                            // Compare the current primary key to the baseline pkey
                            int pkeyComparison = Util.comparePKeys(arrPkeyCurr, arrPkeyBaseline);

                            // If true, advance current resultset
                            advanceRS = true;

                            // Equal keys with equal hashes fall through every branch: the row is
                            // unchanged and nothing is emitted.
                            if (pkeyComparison == 0 && !Arrays.equals(newMD5, md5baseline)) {
                                // Same primary key but a different hash: the row was updated.
                                if (verboseSQL) {
                                    instance.getLog().debug("--- DETECTED ROW UPDATE IN " + tableName + ", PKEY: ");
                                    dumpPKeys(idRes, pkeyCols);
                                    instance.getLog().debug("");
                                }
                                clogWriter.emitInsertOrUpdate(CHANGELOG_ACTION_UPDATE, transformedTableName, columns, idRes,
                                        newMD5);

                                totChangeCounter++;
                            } else if (pkeyComparison < 0) {
                                // Primary key in current resultset is lower than what is in
                                // the baseline. It appears to have been recently inserted.
                                if (verboseSQL) {
                                    instance.getLog().debug("--- DETECTED ROW INSERT IN " + tableName + ", PKEY: ");
                                    dumpPKeys(idRes, pkeyCols);
                                    instance.getLog().debug("");
                                }
                                clogWriter.emitInsertOrUpdate(CHANGELOG_ACTION_INSERT, transformedTableName, columns, idRes,
                                        newMD5);
                                totChangeCounter++;
                                // The baseline entry just read still has to be matched against
                                // later rows, so the reader goes back to the mark.
                                blReader.reset();
                            } else if (pkeyComparison > 0) {
                                // Primary key in current resultset is higher than what is in
                                // the baseline, this indicates a deletion.

                                if (verboseSQL) {
                                    instance.getLog()
                                            .debug("--- DETECTED ROW DELETION IN " + tableName + ", PKEY: ");
                                    dumpPKeys(arrPkeyBaseline);
                                    instance.getLog().debug("");
                                }
                                // Before emitting a delete, the database is queried by the
                                // baseline key; the delete is emitted only if no row comes back.
                                if (!disallowDeletes) {

                                    // Check that the row is really gone from the database.
                                    boolean deletedRowExists = false;
                                    for (int deleteParamIdx = 0; deleteParamIdx < arrPkeyBaseline
                                            .size(); deleteParamIdx++) {
                                        stmtDeleteCheck.setObject(deleteParamIdx + 1,
                                                arrPkeyBaseline.get(deleteParamIdx));
                                    }
                                    ResultSet rsDelCheck = stmtDeleteCheck.executeQuery();
                                    if (rsDelCheck.next())
                                        deletedRowExists = true;
                                    rsDelCheck.close();

                                    // A row that exists but was absent from the ordered query
                                    // means the result and the baseline disagree. That cannot be
                                    // resolved safely, so the table's work is rolled back and the
                                    // channel deactivated.
                                    if (!deletedRowExists) {
                                        clogWriter.emitDelete(transformedTableName, pkeyCols, arrPkeyBaseline);
                                        totChangeCounter++;
                                    } else {
                                        // Row still exists, but is not in result, designate as unrecoverable error
                                        blReader.close();
                                        blWriter.closeAndRollback();
                                        idRes.close();
                                        stmt.close();
                                        stmtDeleteCheck.close();

                                        // Prepare to throw an exception by writing offending pkeys to log
                                        dumpPKeysWarning(arrPkeyBaseline);
                                        instance.deactivateAndThrow(
                                                "Compared to the current baseline, a delete from '" + tableName
                                                        + "' was detected, but the row exist in the database.");
                                    }

                                } else {

                                    // Deletes are disallowed, this causes a stop of the channel
                                    blReader.close();
                                    blWriter.closeAndRollback();
                                    idRes.close();
                                    stmt.close();
                                    stmtDeleteCheck.close();

                                    // Prepare to throw an exception by writing offending pkeys to log
                                    dumpPKeysWarning(arrPkeyBaseline);
                                    instance.deactivateAndThrow("Deletions from " + tableName
                                            + " are not allowed. Primary key of the row is logged above.");

                                }
                                // The current database row has not been matched yet, so the next
                                // iteration reuses it and compares it with the next baseline
                                // entry.
                                advanceRS = false;
                            }
                        }
                    } else if (generateInsertsOnEmptyBaseline) {
                        // If there is no baseline and the table is marked with emptyBaseline,
                        // treat all rows as newly inserted.
                        clogWriter.emitInsertOrUpdate(CHANGELOG_ACTION_INSERT, transformedTableName, columns, idRes,
                                newMD5);
                        totChangeCounter++;
                    }

                    counter++;

                }

                idRes.close();
                stmt.close();

                // Remaining baseline entries were deleted from the table.
                while (hasPreviousBaseline) {
                    try {
                        ArrayList<Object> arrPkey = new ArrayList<>();
                        byte[] md5baseline = new byte[MESSAGE_DIGEST_BYTELEN];
                        blReader.readEntry(arrPkey, md5baseline);

                        if (verboseSQL) {
                            instance.getLog().debug("-- DETECTED DELETE DUE TO EOF DELETE, PKEY:");
                            dumpPKeys(arrPkey);
                            instance.getLog().debug("");
                        }

                        if (!disallowDeletes) {
                            // Check that the row is really gone from the database.
                            boolean deletedRowExists = false;
                            // The same existence check as in the merge loop, binding the baseline
                            // key values in pkeyCols order.
                            for (int deleteParamIdx = 0; deleteParamIdx < arrPkey.size(); deleteParamIdx++) {
                                stmtDeleteCheck.setObject(deleteParamIdx + 1, arrPkey.get(deleteParamIdx));
                            }
                            ResultSet rsDelCheck = stmtDeleteCheck.executeQuery();
                            if (rsDelCheck.next())
                                deletedRowExists = true;
                            rsDelCheck.close();

                            if (!deletedRowExists) {
                                clogWriter.emitDelete(transformedTableName, pkeyCols, arrPkey);
                                totChangeCounter++;
                            } else {
                                blReader.close();
                                blWriter.closeAndRollback();
                                stmtDeleteCheck.close();
                                // Row still exists, but is not in result, designate as unrecoverable error
                                dumpPKeysWarning(arrPkey);
                                // The stored hash of the conflicting entry is logged in hex next
                                // to its key to help diagnose the mismatch.
                                instance.getLog().info(Util.toHexString(md5baseline));
                                instance.deactivateAndThrow("Compared to the current baseline, a delete from '"
                                        + tableName + "' was detected, but the row exist in the database.");
                            }
                        } else {
                            blReader.close();
                            blWriter.closeAndRollback();
                            stmtDeleteCheck.close();
                            instance.deactivateAndThrow("Deletions from " + tableName + " are not allowed");
                        }
                    } catch (EOFException eofex) {
                        // End of baseline reached
                        break;
                    }

                }

                stmtDeleteCheck.close();
                blReader.close();
                // This table's new baseline is committed only after the merge and the trailing
                // delete pass have both completed.
                blWriter.closeAndCommit();
                } catch (Throwable tableEx) {
                    // Release the table's statements, reader and writer before the failure propagates.
                    try {
                        stmtDeleteCheck.close();
                        stmt.close();
                    } catch (Throwable closeEx) {
                        instance.getLog().error("Could not close statements for " + tableName, closeEx);
                    }
                    try {
                        blReader.close();
                    } catch (Throwable closeEx) {
                        instance.getLog().error("Could not close baseline reader for " + tableName, closeEx);
                    }
                    try {
                        blWriter.closeAndRollback();
                    } catch (Throwable closeEx) {
                        instance.getLog().error("Could not close baseline writer for " + tableName, closeEx);
                    }
                    throw tableEx;
                }

                instance.getLog().debug("Processed " + counter + " rows from " + tableName);
                // Totals accumulate across tables for the summary and the transaction properties.
                totRowCounter += counter;
            }

            // The changelog is finalized as successful only after every table has been processed.
            clogWriter.closeAndFinalize(true);

            long end = System.currentTimeMillis();
            long duration = end - start;

            // Same minute and second split as the per-table message, here over the whole run.
            String statusMsg = String.format("Analyzing " + totRowCounter + " rows took %d min, %d sec." + " Detected "
                    + totChangeCounter + " changes. ", TimeUnit.MILLISECONDS.toMinutes(duration),
                    TimeUnit.MILLISECONDS.toSeconds(duration)
                            - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration)));

            if (totSkippedDeletes > 0) {
                statusMsg += totSkippedDeletes + " invalid deletes were skipped.";
            }
            this.getStatus().getEvents().add(statusMsg);

            instance.getLog().info(statusMsg);
            txManager.setActionAndState("replicate.baseline.create", "success");
            txManager.setPropertyValue("replicate.rows.processed", Long.toString(totRowCounter));
            txManager.setPropertyValue("replicate.rows.changesdetected", Long.toString(totChangeCounter));
            txManager.setPropertyValue("replicate.rows.skippeddeletes", Long.toString(totSkippedDeletes));
            // Time spent is stored in fractional minutes; for example, 90000 ms is stored as "1.5
            // minutes".
            txManager.setPropertyValue("replicate.rows.timespent",
                    Double.toString(((end - start) / 1000.0) / 60.0) + " minutes");

            // Successfully completed, commit file changes to disk
            fileTransaction.commit();
            txManager.clearAction();

            // With a correlation ID, the changelog sender runs immediately, and its result decides
            // both this worker's status and the value stored in the status map.
            if (correlationID != null) {
                instance.getLog().debug("Correlation ID : " + correlationID + ". Compressing changelogs");
                ChangelogSenderWorker compressWorker = new ChangelogSenderWorker(localChannel, true);
                compressWorker.execute();
                if (compressWorker.getStatus().hasFailed()) {
                    getWorkerStatus().setFailed();
                } else {
                    updateWorkerStatus(KeyReplicatorServices.WORKER_STATUS_SUCCEEDED);
                    getWorkerStatus().setCompletedSuccessfully();
                }
            } else {
                getWorkerStatus().setCompletedSuccessfully();
            }
        } catch (Throwable ex) {
            try {
                // Something went wrong - roll back all enlisted file changes.
                instance.getLog().error("Replication failed, rolling back baseline files", ex);

                if (fileTransaction != null) {
                    try {
                        fileTransaction.rollback();
                    } catch (Exception e) {
                        instance.getLog().error(
                                "An exception in ReplicateWorker occurred, but could not roll back baseline files", e);
                        // If rollback fails, that exception propagates instead of the original
                        // one; the original was already logged above.
                        throw e;
                    }
                }
                getWorkerStatus().setException(ex.toString());

                // The changelog is closed only if still open; a close error is logged and does not
                // replace the original failure.
                if (clogWriter != null && !clogWriter.isClosed()) {
                    try {
                        clogWriter.closeAndFinalize(false);
                    } catch (Exception ex2) {
                        instance.getLog().error("Could not close changelog writer", ex2);
                    }
                }
                if (correlationID != null) {
                    try {
                        updateWorkerStatus(KeyReplicatorServices.WORKER_STATUS_FAILED);
                    } catch (Exception ex2) {
                        instance.getLog().error("Could not notify target with correlation-id " + correlationID, ex2);
                    }
                }
                throw ex;
            } finally {
                if (txManager != null) {
                    // Runs on every failure path, including a failed rollback, so the recorded
                    // state becomes "failed".
                    txManager.setActionAndState("replicate.baseline.create", "failed");
                }
            }
        } finally {
            // The connection is closed through the replicator only if one was obtained, on both
            // success and failure.
            if (conn != null)
                instance.closeConnection();
        }
    }

    /**
     * Returns the changelog file written by the last run, or null if replicate() has not reached
     * changelog creation.
     */
    public File getChangelog() {
        return clogWriter == null ? null : clogWriter.getFileChangelog();
    }

    /**
     * Publishes this run's outcome in the replicator's shared status map under the correlation ID.
     */
    private void updateWorkerStatus(Integer status) {
        instance.getWorkerStatus().put(this.correlationID, status);
    }

    /**
     * Logs each key value at debug level on its own line, with ", " lines in between.
     */
    public void dumpPKeys(ArrayList<Object> arrPkeyBaseline) {
        for (int i = 0; i < arrPkeyBaseline.size(); i++) {
            Object key = arrPkeyBaseline.get(i);
            instance.getLog().debug(key.toString());
            if (i + 1 < arrPkeyBaseline.size()) {
                instance.getLog().debug(", ");
            }
        }
    }

    /**
     * Like dumpPKeys but at warning level, so offending keys appear in the log right before the
     * channel is deactivated; a null or empty list logs an error instead.
     */
    public void dumpPKeysWarning(ArrayList<Object> arrPkeyBaseline) {

        if (arrPkeyBaseline == null || arrPkeyBaseline.size() == 0) {
            instance.getLog().error("Unable to log primary keys: no primary keys found");
            return;
        }
        for (int i = 0; i < arrPkeyBaseline.size(); i++) {
            Object key = arrPkeyBaseline.get(i);
            instance.getLog().warning(key.toString());
            if (i + 1 < arrPkeyBaseline.size()) {
                instance.getLog().warning(", ");
            }
        }

    }

    /**
     * Reads the primary key values of the current result-set row by column name and logs them at
     * debug level; the caller must have the cursor positioned on a row.
     */
    public void dumpPKeys(ResultSet idRes, ArrayList<ColumnInfo> colInfo) throws SQLException {

        for (int k = 0; k < colInfo.size(); k++) {
            String key = colInfo.get(k).getColName();
            Object obj = idRes.getObject(key);
            instance.getLog().debug(obj.toString());
            if (k + 1 < colInfo.size()) {
                instance.getLog().debug(", ");
            }
        }
    }

}
