package calrarix.keyreplicator.core;

import java.io.File;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;

/**
 * This class keeps a copy of affected/updated files, in order to be able to roll
 * back the update in case an error.
 *
 */
public class FileTransaction implements Constants
{


    /**
     * A list of all the files stored in this Tx.
     */
    private ArrayList<File> txFiles;



    /**
     * A list of the files enlisted in this Tx that did not exist beforehand.
     */
    private ArrayList<File> newFiles;



    /**
     * A File object of the directory that holds all the files
     * enlisted in this transaction.
     */
    private File txDir;




    /**
     * The TransactionManager this transaction is part of.
     */
    private TransactionManager txManager = null;




    /**
     * The @Replicator instance that owns this transaction.
     */
    private Replicator replicator;




    /**
     * C'tor.
     *
     * @param localChannel
     *            The name of the current channel.
     * @param txManager
     *            The TransactionManager owner of this transaction.
     */
    private FileTransaction(String localChannel, TransactionManager txManager)
    {
        txFiles = new ArrayList<File>();
        newFiles = new ArrayList<File>();
        this.txManager = txManager;

        replicator = Replicator.getInstance(localChannel);
    }



    /**
     * The factory method used to create an instance for a TransactionManager object.
     *
     * @param channelName
     *            The name of the currently active channel.
     * @param txManager
     *            The TransactionManager owner of this transaction.
     *
     * @return The main instance of FileTransaction
     *
     * @throws Exception
     *             If it fails to create a transaction directory.
     */
    public static FileTransaction createTransaction(String channelName, TransactionManager txManager)
            throws Exception
    {
        FileTransaction tx = new FileTransaction(channelName, txManager);

        tx.txDir = new File(Replicator.getBaseDirectory()
                            + REPLICATION_DIRECTORY
                            + "/"
                            + channelName
                            + "/"
                            + TX_DIRECTORY
                            + "/"
                            + txManager.getTransactionID());

        if (tx.txDir.mkdirs() == false)
        {
            throw new Exception("Could not create transaction directory: "
                                + tx.txDir.getPath());
        }

        return tx;
    }




    /**
     * This method starts and prepares the transaction.
     *
     * @throws Exception
     *             Thrown if something went wrong during initialization of the transaction.
     */
    public void begin() throws Exception
    {
    }




    /**
     * This method commits the changes of this transaction.
     *
     * @throws Exception
     *             Thrown if the baseline copies could not be deleted.
     */
    public void commit() throws Exception
    {
        // Remove the backup copies of this transaction
        txManager.setActionAndState("apply.baseline.commit", "started");

        try
        {
            FileUtils.forceDelete(txDir);
            txManager.setActionAndState("apply.baseline.commit", "success");
        }
        catch(Exception ex)
        {
            txManager.setActionAndState("apply.baseline.commit", "failed");
            throw ex;
        }

    }




    /**
     * This method rolls the changes made to the enlisted files
     * back to its previous state.
     *
     * @throws Exception
     *            Thrown if at least one of the files could not be restored.
     */
    public void rollback() throws Exception
    {
        // Go ahead and copy all files back to their original locations
        txManager.setActionAndState("apply.baseline.rollback", "started");

        try
        {
            File baselineDir = new File(replicator.getBaselineDir());

            for (File txFile: txFiles)
            {
                File destFile = new File(baselineDir.getPath() + "/" + txFile.getName());
                replicator.getLog().warning("Rolling back " + txFile.getPath() + " to " + destFile.getPath());
                destFile.setWritable(true);
                FileUtils.copyFile(txFile, destFile);
                destFile.setWritable(false);
            }

            for (File newFile: newFiles)
            {
                File destFile = new File(baselineDir.getPath() + "/" + newFile.getName());
                if (destFile.exists())
                {
                    replicator.getLog().warning("Rolling back " + destFile.getPath() + " by removing it");
                    FileUtils.forceDelete(destFile);
                }
            }

            FileUtils.forceDelete(txDir);
            txManager.setActionAndState("apply.baseline.rollback", "success");
        }
        catch (Exception ex)
        {
            replicator.getLog().error("Rollback failed. Baselines files in "
                          + txDir.getName()
                          + " may not have been correctly restored.", ex);
            txManager.setActionAndState("apply.baseline.rollback", "failed");
            throw ex;
        }
    }




    /**
     * This method copies a file to the restore point directory so we
     * can restore it during a rollback if need be.
     *
     * @param sourceFile
     *            The source file to be copied to the backup directory.
     *
     * @throws Exception
     *            Thrown if the file could not be successfully copied to the
     *            restore point directory.
     */
    public void enlist(File sourceFile) throws Exception
    {
        // Make a backup copy of this file
        txManager.setActionAndState("apply.baseline.copy", "started");

        try
        {
            File destFile = new File(txDir.getPath() + "/" + sourceFile.getName());
            if (sourceFile.exists())
            {
                FileUtils.copyFile(sourceFile, destFile);
                // Only add this element in case the copy went fine
                txFiles.add(destFile);
            }
            else
            {
                newFiles.add(sourceFile);
            }

            txManager.setActionAndState("apply.baseline.copy", "success");
        }
        catch (Exception ex)
        {
            txManager.setActionAndState("apply.baseline.copy", "failed");
            throw ex;
        }
    }
}
