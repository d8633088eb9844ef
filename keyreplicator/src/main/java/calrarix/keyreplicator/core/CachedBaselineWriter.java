/*
 * Collects baseline entries in memory, sorted and unique by key, and writes them out in key order
 * through the BaselineWriter it extends. Entries come from loadEntries, which drains a
 * BaselineReader, or from addOrUpdate. writeEntries then streams them to the next file opened by
 * createNext. Each close method first finishes the file in the parent, then drops the cached set,
 * so an instance serves one file only.
 */
package calrarix.keyreplicator.core;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.TreeSet;

/**
 * CachedBaselineWriter
 */
public class CachedBaselineWriter extends BaselineWriter
{
    private TreeSet<BaselineEntry> entries;

    public CachedBaselineWriter(String localChannel)
            throws Exception
    {
        super(localChannel);
        this.entries = new TreeSet<BaselineEntry>();
    }

    /**
     * Demonstrates replacement. Ten entries with keys 10000 to 10009 are added, then an entry with
     * key 10006 and digest first byte 55 takes the old entry's place, leaving ten entries.
     */
    public static void main(String[] args)
    {
        TreeSet<BaselineEntry> entries = new TreeSet<BaselineEntry>();
        for (int i = 0; i < 10; i++) {
            byte[] md5 = new byte[MESSAGE_DIGEST_BYTELEN];
            md5[0] = (byte)(i + 1);
            ArrayList<Object> parr = new ArrayList<Object>();
            parr.add(new Integer(10000 + i));
            entries.add(new BaselineEntry(parr, md5));
        }

        byte[] md5 = new byte[MESSAGE_DIGEST_BYTELEN];
        md5[0] = 55;
        ArrayList<Object> parr = new ArrayList<Object>();
        parr.add(new Integer(10006));
        BaselineEntry baselineEntry = new BaselineEntry(parr, md5);
        entries.remove(baselineEntry);
        entries.add(baselineEntry);
    }

    public void loadEntries(BaselineReader reader) throws IOException
    {
        try
        {
            while (true) {
                ArrayList<Object> arrPkey = new ArrayList<Object>();
                byte[] md5 = new byte[MESSAGE_DIGEST_BYTELEN];
                reader.readEntry(arrPkey, md5);
                // A reader with no open stream returns an empty key list instead of throwing, so
                // this turns that case into the normal end.
                if (arrPkey.isEmpty()) {
                    throw new EOFException();
                }
                addOrUpdate(arrPkey, md5);
            }
        }
        catch (EOFException eofex)
        {
            reader.close();
        } catch (Exception ex) {
            this.replicator.getLog().error("Could not read baseline", ex);
            reader.close();
        }
    }

    public void addOrUpdate(ArrayList<Object> arrPkey, byte[] md5)
    {
        BaselineEntry baselineEntry = new BaselineEntry(arrPkey, md5);

        // TreeSet.add keeps an existing element that compares equal, so without this removal the
        // old digest would remain.
        this.entries.remove(baselineEntry);
        this.entries.add(baselineEntry);
    }

    public void writeEntries() throws Exception
    {
        writeEntries(true);
    }

    public void writeEntries(boolean visitedOnly) throws Exception
    {
        for (BaselineEntry entry : this.entries)
        {
            // Entries are created visited, so only ones later set unvisited are skipped.
            if ((visitedOnly) && (!entry.isVisited())) {
                continue;
            }
            write(entry.pkeys, entry.md5);
        }
    }

    public void closeAndRollback() throws Exception
    {
        super.closeAndRollback();
        cleanup();
    }

    public void closeAndCommit() throws Exception
    {
        super.closeAndCommit();
        cleanup();
    }

    public void closeAndKeepNext() throws Exception
    {
        super.closeAndKeepNext();
        cleanup();
    }

    private void cleanup()
    {
        this.entries.clear();
        // With the field null, any later add or write fails, so the writer can't be reused after
        // closing.
        this.entries = null;

        System.gc();
    }
}
