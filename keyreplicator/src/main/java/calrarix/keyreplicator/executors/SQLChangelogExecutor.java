/*
 * Applies each changelog item's SQL to the local database on one JDBC connection with auto-commit
 * off, and passes each item that was applied or tolerated, with its row hash, to a
 * BaselineUpdateExecutor that opens, commits and rolls back together with it. Callers must call
 * startTransaction first (onBeforeExecution throws otherwise), then execute per item, then
 * commitTransaction or rollbackTransaction. Both of those close the cached hash-select statements
 * before ending the connection. Per-table conflict, hash and date settings come from the channel
 * configuration. The counters tally items by action.
 */
package calrarix.keyreplicator.executors;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import calrarix.keyreplicator.core.Constants;
import calrarix.keyreplicator.core.Replicator;
import calrarix.keyreplicator.core.TransactionManager;
import calrarix.keyreplicator.metadata.ColumnInfo;
import calrarix.keyreplicator.metadata.TableInfo;
import calrarix.keyreplicator.services.domainmodel.Channel;
import calrarix.keyreplicator.services.domainmodel.Server;
import calrarix.keyreplicator.services.domainmodel.Table;
import calrarix.keyreplicator.transformations.IOutboundChangelogTransformation;
import calrarix.keyreplicator.util.RowHasher;
import calrarix.keyreplicator.util.Util;

/**
 * Applies changelog items to the local database and forwards every
 * item that was applied (or tolerated) to a {@link BaselineUpdateExecutor}.
 * 
 * A failed INSERT is tolerated when the conflict resolution of the
 * related table is 'keepexisting' and a row with the same primary key
 * already exists.
 */
public class SQLChangelogExecutor implements IChangelogExecutor, Constants {

	/**
	 * Pairs a cached select-by-primary-key with the alphabetically sorted column names whose
	 * values are hashed from the fetched row. It lives in selectMap until commitTransaction or
	 * rollbackTransaction closes it.
	 */
	class CacheEntry {
		PreparedStatement stmt;
		String[] sortedCols;
		
		CacheEntry(PreparedStatement stmt, String[] sortedCols) {
			this.stmt=stmt;
			this.sortedCols = sortedCols;
		}
	}
	
	private Connection conn = null;
	/**
	 * Keyed by the table name exactly as passed to execute, not lower-cased.
	 */
	private HashMap<String, CacheEntry> selectMap;
	private boolean txStarted = false;
	private boolean wasSuccessfull = false;
	private boolean verboseSQL = false;
	private Replicator instance;
	private TransactionManager txManager;
	private String prevTable;
	private boolean failfastPerTable;
	/**
	 * Holds "fail" for tables missing from the channel configuration; "keepexisting" enables the
	 * duplicate-insert tolerance in execute.
	 */
	private String conflictResolution;
	private boolean recomputeRowHash = false;
	/**
	 * Keys are lower-cased so lookups from execute ignore the case of the changelog's table name.
	 */
	private HashMap<String, Table> tablesByName;
	private long insertCount;
	private long updateCount;
	private long deleteCount;
	private long keepExistingCount;
	private Channel channel;
	private boolean globalTruncateDate;
	private boolean truncateDate;
	private RowHasher rowHasher = new RowHasher();
	
	private BaselineUpdateExecutor updateExecutor;
	
	/**
	 * Throws when no server configuration loads. Failfast defaults to true when the channel leaves
	 * it unset; verboseSQL and server-wide date truncation default to false.
	 */
	public SQLChangelogExecutor(String localChannel, TransactionManager txManager) throws Exception {
		
		this.txManager = txManager;
		selectMap = new HashMap<String, CacheEntry>();
		instance = Replicator.getInstance(localChannel);
		Server server = Replicator.getServerConfiguration().load();
		if (server==null)
			throw new Exception("Invalid server configuration");
		
		updateExecutor = new BaselineUpdateExecutor(localChannel, txManager);
		
		// Serves as the default for any configured table that does not set its own truncateDate.
		globalTruncateDate = Util.convert(server.isTruncateDate(), false);
		channel = instance.getChannelConfiguration().load();
		List<Table> tables = channel.getDb().getTables();
		tablesByName = new HashMap<String, Table>();
		for (Table table : tables)
		{
			tablesByName.put(table.getTableName().toLowerCase(), table);
		}
		
		failfastPerTable = Util.convert(channel.getDb().isFailfast(), true);
		conflictResolution = "";
		verboseSQL =  Util.convert(channel.getDb().isVerboseSQL(), false);
		prevTable = "";
		insertCount =0;
		updateCount = 0;
		deleteCount = 0;
		keepExistingCount = 0;
	}
	
	/**
	 * Cached statements belong to the current connection, so they are closed and forgotten before
	 * it is committed or rolled back and closed. A later transaction then prepares fresh ones.
	 */
	private void closeStatements() throws Exception
	{	
		Collection<CacheEntry> stmts = selectMap.values();
		for (CacheEntry entry: stmts)
		{
			if (entry.stmt!=null)
				entry.stmt.close();
		}
		selectMap.clear();
	}
	
	
	public boolean wasSuccessfull() {
		return wasSuccessfull;
	}
	
	
	@Override
	public void startTransaction() throws Exception {

		txStarted = true;

		txManager.setActionAndState("apply.updatedb", "started");
		conn = instance.getConnection();
		// With auto-commit off, every item executed until commitTransaction forms one unit that a
		// rollback can undo.
		conn.setAutoCommit(false);
		conn.setReadOnly(false);

		updateExecutor.startTransaction();
	}
	
	@Override
	public void commitTransaction() throws Exception {
		
		closeStatements();
	
		// A failure to close after a successful commit is ignored because the data is already
		// committed.
		conn.commit();
		try
		{
			conn.close();
		}
		catch (SQLException ex)
		{}
		
		// Runs only if the local commit did not throw, so the baseline is never committed ahead of
		// the database.
		updateExecutor.commitTransaction();
		
		txManager.setActionAndState("apply.updatedb", "success");
	
		txStarted = false;
	}

	@Override
	public void rollbackTransaction() throws Exception {
		// The connection is only touched if startTransaction ran. The finally rolls back the
		// baseline executor even when the local rollback throws, and the state becomes "failed" in
		// every case.
		if (txStarted)
		{
			try
			{
				closeStatements();
			
				conn.rollback();
				try
				{
					conn.close();
				}
				catch (SQLException ex)
				{}
			}
			finally
			{
				updateExecutor.rollbackTransaction();
			}
		}
			
		txStarted = false;
		txManager.setActionAndState("apply.updatedb", "failed");
		

	}

	
	@Override
	public void onBeforeExecution(File changelog) throws Exception {
		
		if (!txStarted)
		{
			throw new Exception(getClass().getSimpleName() + "#startTransaction must be called prior to processing the changelog");
		}
		
		updateExecutor.onBeforeExecution(changelog);
	}

	@Override
	public void onAfterExecution(boolean success) throws Exception
	{
		updateExecutor.onAfterExecution(success);
		wasSuccessfull = success;
	}

	/**
	 * Counts the item before running it, so the counters include items that later fail. Parameters
	 * are bound by position from 1, each with the JDBC type at the same index of sqlTypes. In the
	 * finally, only items marked OK are forwarded, so a rethrown failure forwards nothing.
	 */
	@Override
	public void execute(String sql, int action, String tableName, ArrayList<Object> pKeys,
						ArrayList<Integer> sqlPkeyTypes,
						ArrayList<Object> sqlParams,
						ArrayList<Integer> sqlTypes,
						byte[] md5val) throws Exception {
		
		if (action==CHANGELOG_ACTION_INSERT)
		{
			insertCount++;
		}
		else if (action==CHANGELOG_ACTION_UPDATE)
		{
			updateCount++;
		}
		else if (action==CHANGELOG_ACTION_DELETE)
		{
			deleteCount++;
		}
		if (!prevTable.equals(tableName))
		{
			// Unknown tables fall back to "fail" with no hash recomputation.
			Table table = tablesByName.get(tableName.toLowerCase());
			if (table!=null)
			{
				conflictResolution = Util.convert(table.getConflictResolutionType(), "fail");
				recomputeRowHash =  Util.convert(table.hasTriggers(),false);
				truncateDate = Util.convert(table.isTruncateDate(), globalTruncateDate);
			}
			else
			{
				conflictResolution = "fail";
				recomputeRowHash = false;
			}
		}
		
		boolean isOK = false;
		
		// Prepared anew for each item and closed in the finally, unlike the cached hash selects.
		PreparedStatement stmt = conn.prepareStatement(sql);
		
		stmt.clearParameters();
		for (int i=0;i<sqlParams.size();i++)
		{
			Util.setObjectOrNull(stmt,i + 1, sqlParams.get(i), sqlTypes.get(i).intValue());
			
		}
		
		
		if (verboseSQL)
			instance.getLog().debug("EXECUTING: " + sql);
		
		try {		
			stmt.executeUpdate();
			
			// For tables flagged by hasTriggers, the hash forwarded is read back from the stored
			// row instead of taken from the changelog.
			if (recomputeRowHash)
			{
				md5val = recomputeMD5(tableName, pKeys, md5val);
			}
			isOK = true;
		}
		
		catch (SQLException ex) {
			isOK = false;
			// Builds, for primary key columns id and ver, "SELECT 1 FROM t WHERE id = ?  AND ver =
			// ? ". It binds pKeys in order, so their order must match the metadata's key order. A
			// found row turns the failure into success and counts toward keepExistingCount.
			if (action==CHANGELOG_ACTION_INSERT && conflictResolution.equals("keepexisting"))
			{
				// check whether a row with the same primary key already exists
				String existCheck = "SELECT 1 FROM " + tableName + " WHERE " ;				
				TableInfo tinfo = instance.getMetaDataMap().get(tableName.toLowerCase());
				ArrayList<ColumnInfo> pkeyCols = tinfo.getPkeys();
				for (int j=0;j<pkeyCols.size();j++)
				{
					ColumnInfo pkeyCol = pkeyCols.get(j);
					
					existCheck += pkeyCol.getColName() + " = ? ";
					if (j+1 < pkeyCols.size())
						existCheck += " AND ";
				}
				
				PreparedStatement stmtDuplicateCheck = conn.prepareStatement(existCheck);
				try
				{

					for (int paramIdx = 0; paramIdx < pKeys.size(); paramIdx++)
					{
						Object pKey = pKeys.get(paramIdx);
						stmtDuplicateCheck.setObject(paramIdx + 1, pKey);
					}
					
					ResultSet rsDupCheck = stmtDuplicateCheck.executeQuery();
					if (rsDupCheck.next())
					{
						isOK = true;
						keepExistingCount++;
						instance.getLog().info("An INSERT failed; a row with the primary key already exists; conflict resolution is 'keepexisting'");
						instance.getLog().info(ex.toString());
					}
					rsDupCheck.close();
				}
				catch (Exception ex2)
				{
					// A failure of the check itself rethrows that error, not the original insert
					// failure.
					instance.getLog().error("Could not check for duplicates: " + sql + ":" + ex2.toString() + ", " + ex.toString());
					instance.getLog().info("SQL, existCheck = " + existCheck);
					instance.getLog().info("Pkey count in metadata: " + tinfo.getPkeys().size());
					instance.getLog().info( "Pkey count in changelog: " + pKeys.size());
					throw ex2;
				}
				finally
				{
					stmtDuplicateCheck.close();
				}
			}
			// Without failfast the failure is logged and the item is still treated as OK, so it
			// reaches the baseline executor.
			if (!isOK)
			{	
				if (failfastPerTable)
				{
					if (pKeys != null)
					{
						for (int pkeyIdx = 0; pkeyIdx < pKeys.size(); pkeyIdx++)
						{
							Object pKey = pKeys.get(pkeyIdx);
							instance.getLog().error(Util.objectToDebugString(pKey));
						}
					}
					instance.getLog().error("Could not execute changelog item: " + sql + ":" + ex.toString());
					throw ex;
				}
				else
				{
					isOK = true;
					instance.getLog().info("Could not execute changelog update (continuing, failfast is off): " + sql + ":" + ex.toString());
				}
			}
		}
		finally
		{
			try
			{
				stmt.close();
			}
			catch (SQLException ex)
			{}
			if (isOK)
			{
					updateExecutor.execute(sql, action, tableName,pKeys, sqlPkeyTypes, sqlParams, sqlTypes, md5val);
				
			}
		}
	}

	/**
	 * Returns currentMD5 unchanged when no row matches the keys. Otherwise it hashes the fetched
	 * row over entry.sortedCols, with truncateDate taken from the table settings current at the
	 * call.
	 */
	private byte[] recomputeMD5(String tableName, ArrayList<Object> pKeys, byte[] currentMD5) throws Exception {
		
		byte[] md5 = currentMD5;
		CacheEntry entry = selectMap.get(tableName);

		if (entry==null)
		{
			String query =  "select * from " + tableName + " where " ;				
			TableInfo tinfo = instance.getMetaDataMap().get(tableName.toLowerCase());
			ArrayList<ColumnInfo> pkeyCols = tinfo.getPkeys();
			for (int j=0;j<pkeyCols.size();j++)
			{
				ColumnInfo pkeyCol = pkeyCols.get(j);
				
				query += pkeyCol.getColName() + " = ? ";
				if (j+1 < pkeyCols.size())
					query += " AND ";
			}

			List transformerList = channel.getTransformers();
			List<IOutboundChangelogTransformation> columnFilters = new ArrayList<IOutboundChangelogTransformation>();

			// Transformer entries are class names; an empty first entry means none are configured.
			// Each is instantiated by reflection, and only those with SUPPORT_INCLUDECOLUMNS are
			// kept. A load failure goes to deactivateAndThrow.
			if (transformerList !=null && transformerList.size()> 0 && ((String)transformerList.get(0)).length() > 0)
			{
				for (Object transformer : transformerList)
				{
					try
					{
						IOutboundChangelogTransformation transformerInstance = (IOutboundChangelogTransformation)(Class.forName((String)transformer)).newInstance();
						transformerInstance.setChannelName(instance.getChannelName());
						if ((transformerInstance.getTransformationSupportFlags() & IOutboundChangelogTransformation.SUPPORT_INCLUDECOLUMNS) != 0)
						{
							columnFilters.add(transformerInstance);
						}
					}
					catch (Exception ex)
					{
						instance.deactivateAndThrow("Could not load or instantiate transformer class '" + transformer + "':" +ex.toString());
					}
				}
			}
			
			ArrayList<ColumnInfo> columns = tinfo.getColumns();
			ArrayList<ColumnInfo> included = new ArrayList<ColumnInfo>();
			// The first entry's leading "-" picks exclusion mode. Example: columns ID, NAME, TS
			// with filter {"-TS"} gives ID, NAME; {"ID"} gives ID only. Matching ignores case.
			// Because included is cleared for each filter, the last filter decides; an empty
			// result hashes all columns.
			for (IOutboundChangelogTransformation colFilter : columnFilters) {
				included.clear();
				String[] includedCols = colFilter.getColumnFilter(tableName);
				if (includedCols !=null && includedCols.length > 0)  {
					if (includedCols[0].startsWith("-")) 
					{
						for (ColumnInfo column : columns) 
						{
							boolean ignored = false;
							for (String includedCol : includedCols) 
							{
								if (column.getColName().equalsIgnoreCase(includedCol.replace("-", "")))
								{
									ignored = true;
									break;
								}
							}
							if (!ignored)
								included.add(column);
						}
					}
					else 
					{
						for (ColumnInfo column : columns) 
						{
							boolean found = false;
							for (String includedCol : includedCols) 
							{
								if (column.getColName().equalsIgnoreCase(includedCol))
								{
									found = true;
									break;
								}
							}
							if (found)
								included.add(column);
						}
					}
				}
			}
			if (included.size() > 0)
				columns = included;
			
			String[] sortedCols = new String[columns.size()];
			for (int colIdx=0; colIdx < columns.size(); colIdx++)
			{
				ColumnInfo column = columns.get(colIdx);
				sortedCols[colIdx] = column.getColName();
				
			}
			// Sorting fixes the hash input order regardless of the metadata's column order.
			Arrays.sort(sortedCols);
			
			PreparedStatement stmt = conn.prepareStatement(query);
			entry = new CacheEntry(stmt, sortedCols);
			selectMap.put(tableName, entry);
		}

		for (int paramIdx = 0; paramIdx < pKeys.size(); paramIdx++)
		{
			Object pKey = pKeys.get(paramIdx);
			entry.stmt.setObject(paramIdx + 1, pKey);
		}

		ResultSet rs = entry.stmt.executeQuery();

		try
		{
			if (rs.next())
			{
				md5 = rowHasher.computeMD5(truncateDate, rs, entry.sortedCols);
			}
		}
		finally
		{
			try{
				rs.close();
			}
			catch (Exception ex) 
			{
				instance.getLog().warning("Could not close recordset");
			}
		}
		// Clears bindings so the cached statement starts unbound on its next reuse.
		entry.stmt.clearParameters();
		
		return md5;
	}

	@Override
	public boolean doDeleteChangelog() {
		return true;
	}

	public final long getDeleteCount() {
		return deleteCount;
	}

	public final long getUpdateCount() {
		return updateCount;
	}

	public final long getInsertCount() {
		return insertCount;
	}

	public long getKeepExistingCount() {
		return keepExistingCount;
	}

	/**
	 * Counts changelog items by action, not JDBC update counts; tolerated inserts are already
	 * among the inserts.
	 */
	public final long getRowsAffected() {
		return getInsertCount() + getUpdateCount() + getDeleteCount();
	}
	
}
