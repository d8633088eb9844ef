/*
 * Writes a table's baseline to a temporary next-baseline file, then promotes, keeps or discards
 * it. createNext must run first. It names the table's .rep.baseline and .rep.nextbaseline files,
 * recreates the next file with the magic number and format version, and loads the table's key
 * columns. write appends one entry per call in the layout BaselineReader expects, and one of the
 * three close methods ends the file and decides its fate.
 */
package calrarix.keyreplicator.core;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import calrarix.keyreplicator.metadata.ColumnInfo;
import calrarix.keyreplicator.metadata.TableInfo;
import calrarix.keyreplicator.services.domainmodel.Server;
import calrarix.keyreplicator.util.IOHelper;
import calrarix.keyreplicator.util.Util;

/**
 * BaselineWriter
 */
public class BaselineWriter implements Constants
{
    private FileOutputStream fos;
    private BufferedOutputStream bos;
    private DataOutputStream dosNewBaseline;
    private ArrayList<ColumnInfo> pkeyCols;
    private File fileCurrentBaseline;
    private File fileNext;
    protected Replicator replicator;
    private IOHelper ioHelper;
    /**
     * Whether the current baseline file existed when createNext ran; createNext returns this
     * value.
     */
    private boolean currentExists;
    private static final int BUFFER_SIZE = 4096;

    public BaselineWriter(String localChannel) throws Exception
    {
        Server server = Replicator.getServerConfiguration().load();

        if (server == null) {
            throw(new Exception("Invalid server configuration"));
        }
        this.replicator = Replicator.getInstance(localChannel);
        boolean truncateDate = Util.convert(server.isTruncateDate(), false);

        this.ioHelper = new IOHelper(truncateDate);
        this.currentExists = false;
    }

    public boolean createNext(String tableName) throws Exception {
        File baselineDir = new File(this.replicator.getBaselineDir());
        // Names use the lower-cased table name, e.g. "Orders" gives orders.rep.nextbaseline and
        // orders.rep.baseline in the channel's baseline directory.
        String nextBaselineFileName = baselineDir.getPath() + "/" + tableName.toLowerCase() + ".rep.nextbaseline";
        String baselineFileName = baselineDir.getPath() + "/" + tableName.toLowerCase() + ".rep.baseline";

        this.fileCurrentBaseline = new File(baselineFileName);
        this.currentExists = this.fileCurrentBaseline.exists();
        this.fileNext = new File(nextBaselineFileName);

        // A next file left from an earlier run is removed so that createNewFile can succeed.
        if ((this.fileNext.exists()) && (!this.fileNext.delete())) {
            this.replicator.getLog().errorAndThrow(nextBaselineFileName + " could not be removed.");
        }
        if (!this.fileNext.createNewFile()) {
            this.replicator.getLog().errorAndThrow(nextBaselineFileName + " could not be created.");
        }
        this.fos = new FileOutputStream(this.fileNext);
        this.bos = new BufferedOutputStream(this.fos, BUFFER_SIZE);
        this.dosNewBaseline = new DataOutputStream(this.bos);

        // header: magic number and format version
        this.dosNewBaseline.writeInt(BASELINE_MAGIC);

        this.dosNewBaseline.writeInt(BASELINE_FORMAT_VERSION);
        // Flushed so the header reaches the file even if no entries follow.
        this.dosNewBaseline.flush();

        TableInfo tinfo = this.replicator.getMetaDataMap().get(tableName.toLowerCase());
        this.pkeyCols = tinfo.getPkeys();
        return this.currentExists;
    }

    public File getFileCurrentBaseline() {
        return this.fileCurrentBaseline;
    }

    /**
     * objs must hold at least one value per key column, in key column order. Each value is written
     * using its column's Java type, with a safety marker between values and one more before the
     * digest and row marker.
     */
    public void write(ArrayList<Object> objs, byte[] md5)
            throws Exception
    {
        for (int k = 0; k < this.pkeyCols.size(); k++) {
            ColumnInfo colInfo = this.pkeyCols.get(k);

            this.ioHelper.writeObject(this.dosNewBaseline, colInfo.getJavaType(), objs.get(k), null);

            if (k + 1 < this.pkeyCols.size())
            {
                this.ioHelper.writeSafetyMarkerChar(this.dosNewBaseline);
            }

        }

        this.ioHelper.writeSafetyMarkerChar(this.dosNewBaseline);
        this.ioHelper.writeMD5(this.dosNewBaseline, md5);
        this.ioHelper.writeRowMarkerChar(this.dosNewBaseline);
    }

    /**
     * Closes the file and deletes the next file, leaving the current baseline as it was.
     */
    public void closeAndRollback()
            throws Exception
    {
        closeAndFinalize(false, false);
    }

    /**
     * Closes the file and replaces the current baseline with the next file.
     */
    public void closeAndCommit()
            throws Exception
    {
        closeAndFinalize(true, false);
    }

    /**
     * Closes the file and leaves both the next file and the current baseline in place.
     */
    public void closeAndKeepNext()
            throws Exception
    {
        closeAndFinalize(true, true);
    }

    private void closeAndFinalize(boolean commit, boolean keepNext)
            throws Exception
    {
        // Streams are closed before any delete or rename so the file is complete and released.
        this.dosNewBaseline.flush();
        this.dosNewBaseline.close();
        this.bos.close();
        this.fos.close();

        if (commit)
        {
            if (!keepNext) {
                // The next file is made read-only and renamed over the current baseline only after
                // the old baseline is deleted or was absent. If the delete fails, errorAndThrow
                // reports it and the rename branch is skipped.
                if (this.fileNext.exists()) {
                    if ((this.fileCurrentBaseline.exists()) && (!this.fileCurrentBaseline.delete())) {
                        this.replicator.getLog().errorAndThrow("BaselineWriter#closeAndFinalize: Could not delete " + this.fileCurrentBaseline.getPath());
                    }
                    else
                    {
                        this.fileNext.setWritable(false);
                        if (!this.fileNext.renameTo(this.fileCurrentBaseline))
                            this.replicator.getLog().errorAndThrow("BaselineWriter#closeAndFinalize: Could not rename " + this.fileNext.getPath() + " to " + this.fileCurrentBaseline.getPath());
                    }
                }
                else {
                    // With no next file there is nothing to promote, so the existing baseline is
                    // only marked read-only.
                    this.fileCurrentBaseline.setWritable(false);
                }
            }

        }
        else if ((this.fileNext.exists()) && (!this.fileNext.delete())) {
            this.replicator.getLog().error("Could not delete " + this.fileNext.getPath());
        }
    }
}
