/*
 * Reads a binary baseline file entry by entry. The constructor loads the server configuration,
 * opens a buffered data stream on the file if it exists, and checks the magic number and format
 * version. readEntry then decodes each key value by its column's SQL type, followed by separator
 * markers, the digest and a row marker. mark and reset let a caller look ahead and step back, and
 * close releases the streams.
 */
package calrarix.keyreplicator.core;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import calrarix.keyreplicator.metadata.ColumnInfo;
import calrarix.keyreplicator.services.domainmodel.Server;
import calrarix.keyreplicator.util.IOHelper;
import calrarix.keyreplicator.util.Util;

/**
 * BaselineReader
 */
public class BaselineReader implements Constants
{
    private DataInputStream dis;
    private FileInputStream is;
    private BufferedInputStream bis;
    private IOHelper ioHelper;
    private static final int BUFFER_SIZE = 4096;
    private ArrayList<ColumnInfo> pkeyColInfo;

    public BaselineReader(File baseline, ArrayList<ColumnInfo> pkeyColInfo) throws Exception
    {
        Server server = Replicator.getServerConfiguration().load();

        if (server == null) {
            throw(new Exception("Invalid server configuration"));
        }
        this.pkeyColInfo = pkeyColInfo;
        // If the file is absent no stream is opened, so readEntry adds nothing and close does
        // nothing. CachedBaselineWriter.loadEntries treats that empty key list as end of data.
        if (baseline.exists())
        {
            this.is = new FileInputStream(baseline);
            try
            {
                this.bis = new BufferedInputStream(this.is, BUFFER_SIZE);
                this.dis = new DataInputStream(this.bis);
                // BufferedInputStream supports mark, so this check passes for the stream built
                // here.
                if (!this.dis.markSupported()) {
                    throw(new Exception("DataInputStream does not support mark/reset"));
                }
                boolean truncateDate = Util.convert(server.isTruncateDate(), false);

                this.ioHelper = new IOHelper(truncateDate);

                processHeader();
            }
            catch (Exception e)
            {
                // Closing the file stream on any setup failure keeps it from staying open when the
                // constructor throws.
                this.is.close();
                throw e;
            }
        }
    }

    protected void processHeader()
            throws Exception
    {
        try
        {
            int magic = this.dis.readInt();
            if (magic != BASELINE_MAGIC) {
                throw(new Exception("Not a valid baseline file: Invalid magic number"));
            }
            int version = this.dis.readInt();
            if (version != BASELINE_FORMAT_VERSION) {
                throw(new Exception("Unsupported baseline version: " + version + ", expected: " + BASELINE_FORMAT_VERSION));
            }
        }
        catch (EOFException ignored)
        {
        }
    }

    public void mark()
    {
        // reset only works while at most 1024 bytes have been read since this mark.
        this.dis.mark(1024);
    }

    public void reset() throws IOException {
        this.dis.reset();
    }

    /**
     * For two key columns the layout is value0, safety marker, value1, safety marker, digest, row
     * marker; with one column a single marker precedes the digest. Values are appended to arrPkey
     * and the digest fills md5.
     */
    public void readEntry(ArrayList<Object> arrPkey, byte[] md5)
            throws Exception
    {
        if (dis != null)
        {
            for (int i = 0; i < this.pkeyColInfo.size(); i++) {
                Object val = this.ioHelper.readObject(this.pkeyColInfo.get(i).getSqlDataType(), this.dis);

                arrPkey.add(val);
                if (i + 1 < this.pkeyColInfo.size())
                {
                    this.ioHelper.readSafetyMarkerChar(this.dis);
                }

            }

            this.ioHelper.readSafetyMarkerChar(this.dis);
            this.ioHelper.readMD5(this.dis, md5);
            this.ioHelper.readRowMarkerChar(this.dis);
        }
    }

    public void close() throws IOException
    {
        // Closes each layer in turn, outermost first.
        if (this.dis != null) {
            this.dis.close();
            this.bis.close();
            this.is.close();
        }
    }
}
