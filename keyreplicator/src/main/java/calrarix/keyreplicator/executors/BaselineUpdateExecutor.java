package calrarix.keyreplicator.executors;

import java.io.EOFException;
import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import calrarix.keyreplicator.core.BaselineReader;
import calrarix.keyreplicator.core.BaselineWriter;
import calrarix.keyreplicator.core.Constants;
import calrarix.keyreplicator.core.FileTransaction;
import calrarix.keyreplicator.core.Replicator;
import calrarix.keyreplicator.core.TransactionManager;
import calrarix.keyreplicator.metadata.ColumnInfo;
import calrarix.keyreplicator.metadata.TableInfo;
import calrarix.keyreplicator.util.Util;

/**
 * <p>
 * When this executor is in effect, table baselines are updated as changelog entries are being processed.
 * Baseline files (tableName.rep.baseline in the replicator's baseline directory) are only updated if they exist.
 * For example, if there is no baseline for 'customer', then no replicated baseline will be created or updated.
 * </p>
 * <p>
 * Baseline files that have been written to are enlisted in a file transaction. Usually, the major method
 * in this class, execute(), will be called on one or more tables, and the file transaction is committed
 * only after the baseline of the last table has been finalized.</p>
 *
 * <p>The old baseline file is merged with the changelog entries by primary key: baseline entries without
 * a change are copied unchanged, changed entries are written with their new MD5, and deleted entries are dropped.
 *
 */
public class BaselineUpdateExecutor implements IChangelogExecutor, Constants
{
    /**
     * It starts out empty, so the first execute always differs and triggers prepareTable, while
     * finalizeCurrentTable does nothing.
     */
    private String currentTable = "";

    private String localChannel;

    private BaselineReader blReader = null;
    private BaselineWriter blWriter = null;

    private FileTransaction fileTransaction=null;

    /**
     * Reset for every table; once true, the reader of the current baseline is exhausted.
     */
    private boolean baselineEOF = false;

	private TransactionManager txManager=null;
	private Replicator replicator=null;
	
	/**
	 * False when the table has no baseline file; execute then does nothing for that table.
	 */
	private boolean tableHasBaseline=false;

    public BaselineUpdateExecutor (String localChannel, TransactionManager txManager)
    {
        this.localChannel = localChannel;
        this.txManager=txManager;
		this.replicator = Replicator.getInstance (localChannel);
    }

    /**
     * Must run before execute, because prepareTable enlists each baseline file in this
     * transaction.
     */
    public void startTransaction() throws Exception
    {
        fileTransaction = FileTransaction.createTransaction(localChannel, txManager);
        fileTransaction.begin();
    }

    /**
     * The last table's remaining entries are copied and its writer committed before the file
     * transaction itself commits.
     */
    public void commitTransaction() throws Exception
    {
        finalizeCurrentTable();
        fileTransaction.commit();
    }

    public void rollbackTransaction() throws Exception
    {
        try
        {
            if ( currentTable.length() > 0 && tableHasBaseline )
            {
                try
                {
                    blReader.close();
                } finally
                {
                    blWriter.closeAndRollback();
                }
            }
        } finally
        {
            currentTable = "";
            tableHasBaseline = false;
            fileTransaction.rollback();
        }
    }

    public void onBeforeExecution(File file) throws Exception
    {

    }

    public void onAfterExecution(boolean success) throws Exception
    {

    }

    /**
     * Builds e.g. "SELECT 1 FROM t WHERE a = ? AND b = ?" from the table's primary key columns;
     * pKeys must match those columns in count and order. The table must be in the metadata map
     * under its lower-case name.
     */
    public boolean rowExists (String tableName, ArrayList<Object> pKeys) throws Exception
    {
        boolean existed = false;

        Connection conn = replicator.getConnection();
        String existCheck = "SELECT 1 FROM " + tableName + " WHERE ";

        TableInfo tinfo = replicator.getMetaDataMap().get(tableName.toLowerCase());
        ArrayList<ColumnInfo> pkeyCols = tinfo.getPkeys();
        for ( int j = 0; j < pkeyCols.size(); j++ )
        {
            ColumnInfo pkeyCol = pkeyCols.get(j);
            existCheck += pkeyCol.getColName() + " = ? ";
            if ( j + 1 < pkeyCols.size() )
            {
                existCheck += " AND ";
            }
        }
        PreparedStatement stmtExistCheck = conn.prepareStatement(existCheck);
        try
        {
            Object pKey;
            for (int paramIdx=0; paramIdx < pKeys.size(); paramIdx++)
            {
                pKey = pKeys.get(paramIdx);
               stmtExistCheck.setObject(paramIdx+1, pKey);
            }

            ResultSet rsExists = stmtExistCheck.executeQuery();
            // Any returned row counts as existing.
            if ( rsExists.next() )
            {
                existed = true;
            }
            rsExists.close();
        } catch (Exception ex2)
        {
            replicator.getLog().error("Could not check for existing row: " + existCheck + ":" + ex2.toString());
            throw ex2;
        } finally
        {
            stmtExistCheck.close();
        }
        return existed;
    }

	/**
	 * Entries must arrive grouped by table and, within a table, sorted by primary key in the
	 * baseline's order; the merge below assumes this. A table change always finalizes the previous
	 * table first.
	 */
	public void execute(String sql, int action, String tableName,
			ArrayList<Object> pkeys, ArrayList<Integer> pkeyTypes,
			ArrayList<Object> sqlParams, ArrayList<Integer> sqlTypes,
			byte[] md5)
    throws Exception
    {
        if ( !tableName.equalsIgnoreCase(currentTable) )
        {
            prepareTable(tableName);
        }
		if(tableHasBaseline)
		{
	        if ( baselineEOF )
	        {
	            // the baseline has been consumed; there is nothing left to compare against
	            writeCheckedUpdate(action, tableName, pkeys, md5);
	        }else
	        {
	            // Read the baseline file until (a) the baseline file EOF's or (b)
	            // the baseline pkeys are greater than the changelog pkeys
	            try {
	                // Baseline entries with smaller keys are copied through until an entry is
	                // found that equals or passes the change's key.
	                while(true)
	                {
	                    // mark the file's current position
	                    blReader.mark();

	                    // read the next baseline file record from the baseline.
	                    ArrayList<Object> arrPkeyBaseline = new ArrayList<Object>();
	                    byte[] md5baseline = new byte[MESSAGE_DIGEST_BYTELEN];
	                    blReader.readEntry(arrPkeyBaseline, md5baseline);

	                    // do the compare
	                    int pkeyComparison = Util.comparePKeys(pkeys, arrPkeyBaseline);

	                    // if the pkeys are equal, write the entry for this change to the baseline.
	                    if ( pkeyComparison == 0 )
	                    {
	                        // action 1 keeps the baseline MD5; other actions use the changelog MD5
	                        if ( action == CHANGELOG_ACTION_INSERT )
	                        {
	                            writeBaselineEntry(action, pkeys, md5baseline);
	                        } else
	                        {
	                            writeBaselineEntry(action, pkeys, md5);
	                        }
	                        // exit the loop; this changelog entry has been exhausted.
	                        break;
	                    } else if ( pkeyComparison < 0 )
	                    {
	                        // the changelog entry is not in the baseline
	                        writeCheckedUpdate(action, tableName, pkeys, md5);

	                        // this changelog entry has been exhausted; however, we read-ahead
	                        // past the baseline entry that we read above, which sorts after
	                        // the changelog entry. Reset the file position to re-read this record
	                        // the next call.
	                        blReader.reset();
	                        break;
	                    } else if ( pkeyComparison > 0 )
	                    {
	                        // the baseline file's record sorts before the changelog entry;
	                        // write the record to the new file unchanged.
	                        blWriter.write(arrPkeyBaseline, md5baseline);
	                    }

	                    // do not advance the changelog entry, but proceed (compare > 0).
	                }
	            } catch (EOFException eofex)
	            {
	                // From here on, later entries for this table skip the reader and go straight
	                // to writeCheckedUpdate.
	                baselineEOF = true;

	                // this changelog entry has been exhausted; the baseline has been 100% consumed.
	                writeCheckedUpdate(action, tableName, pkeys, md5);

	                blReader.close();
	            }
	        }
		}
    }

    /**
     * Used for changes whose key is not in the baseline. Only action 2 needs a database lookup;
     * other actions go straight to writeBaselineEntry.
     */
    private void writeCheckedUpdate (int action, String tableName, ArrayList<Object> pkeys,
                                     byte[] md5) throws Exception
    {
        // an entry for action 2 is only written if the row exists in the database
        boolean canAddEntry = true;


        if ( action == CHANGELOG_ACTION_UPDATE )
        {
            canAddEntry = rowExists(tableName, pkeys);
        }

        if ( canAddEntry )
        {
            writeBaselineEntry(action, pkeys, md5);
        } else
        {
            replicator.getLog().warning(
                    "Inbound update was ignored; the row didn't exist in the database.");
        }
    }

    /**
     * Only actions 1 and 2 produce an entry, so any other action drops the key from the new
     * baseline.
     */
    private void writeBaselineEntry(int action,
                                    ArrayList<Object> pkeys, byte[] md5) throws Exception
    {
        if ( action == CHANGELOG_ACTION_INSERT || action == CHANGELOG_ACTION_UPDATE )
        {
            blWriter.write(pkeys, md5);
        }

        // no addition for deletes!
    }

    private void prepareTable(String strTable) throws Exception
    {
        // close out the last baseline file first
        finalizeCurrentTable();

        baselineEOF = false;
		tableHasBaseline=true;		

        TableInfo tinfo = replicator.getMetaDataMap().get(strTable.toLowerCase());

        File baseline = new File(replicator.getBaselineDir());
        // Creates the baseline directory if needed; has no effect when it already exists.
        baseline.mkdirs();

        // the baseline is only updated if the current baseline file exists
        File fileCurrent = new File(baseline.getPath() + "/" + strTable.toLowerCase() + ".rep.baseline");
		if(!fileCurrent.exists())
		{
			tableHasBaseline=false;
			replicator.getLog().debug("Not updating baseline for "+strTable.toLowerCase()+" as it does not have a baseline file (one-way replicated?)");
		}else
		{
	        // add the file for transaction processing
	        fileTransaction.enlist(fileCurrent);

	        blReader = new BaselineReader(fileCurrent, tinfo.getPkeys());

	        blWriter = new BaselineWriter(localChannel);
	        // Starts a new baseline for the table; finalizeCurrentTable completes it with
	        // closeAndCommit.
	        blWriter.createNext(strTable);
		}
        // save the table
        currentTable = strTable;
    }

    /**
     * The changelog entries have run out, but the baseline should be copied.
     */
    private void finalizeCurrentTable () throws Exception
    {
        // test if this is an initialized file.
		if(currentTable.length()>0 && tableHasBaseline)
		{
            // Copies every remaining baseline entry unchanged, so keys with no changes are kept.
            while(!baselineEOF)
            {
                try{
                    ArrayList<Object> arrPkeyBaseline = new ArrayList<Object>();
                    byte[] md5baseline = new byte[MESSAGE_DIGEST_BYTELEN];
                    blReader.readEntry(arrPkeyBaseline, md5baseline);

                    blWriter.write(arrPkeyBaseline, md5baseline);
                } catch (EOFException eofex)
                {
                    baselineEOF = true;
                }
            }

            blReader.close();

            blWriter.closeAndCommit();
		}			
    }
    
    /**
     * Changelogs are kept after execution.
     */
    public boolean doDeleteChangelog()
    {
    	return false;
    }
}
