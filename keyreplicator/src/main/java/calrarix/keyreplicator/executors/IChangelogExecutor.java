package calrarix.keyreplicator.executors;

import java.io.File;
import java.util.ArrayList;

/**
 * Defines the contract for a executor used by the Replicator engine.
 * 
 * Processors that implement this interface perform 
 * operations on the DB based on changelog definitions.
 */
public interface IChangelogExecutor
{
    /**
     * BaselineUpdateExecutor needs startTransaction before execute, and in commitTransaction it
     * finishes the pending table before committing.
     */
    public void startTransaction() throws Exception;
    public void commitTransaction() throws Exception;
    public void rollbackTransaction() throws Exception;
    
    /**
     * Called just before execution starts on a file
     * 
     * @param file the changelog file
     * @throws Exception
     */
    public void onBeforeExecution (File file) throws Exception;
    /**
     * success is false when processing of the file failed; LoggingChangelogExecutor then prints
     * FAILED.
     */
    public void onAfterExecution (boolean success) throws Exception;
    
    /**
     * Implementer of method can take parameters to insert, or just output, or anything.
     * Note that implementer could insert row(s) into the database for a single delete.
     * 
     * @param sql SQL statement for replication
     * @param tableName The table tied to this change, if any
     * @param sqlParams Parameter values for replication
     * @param sqlTypes Parameter types (from java.sql.Types)
     * @param md5val md5 sum for the record
     * @throws Exception
     */
    public void execute(String sql, int action, String tableName, ArrayList<Object> pkeys,  ArrayList<Integer> pkeyTypes, 
    		  ArrayList<Object> sqlParams, ArrayList<Integer> sqlTypes, byte[] md5val) throws Exception;
    
    /**
     * Implementer should return TRUE if change logs are to be deleted after execute() returns
     * 
     * @return TRUE if change logs are to be deleted
     */
    public boolean doDeleteChangelog();    
}
