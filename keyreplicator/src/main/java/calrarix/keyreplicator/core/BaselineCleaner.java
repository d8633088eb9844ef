/*
 * Rewrites one table's baseline file. It reads every entry, lets a sorted set keep a single entry
 * per key, and writes the result to a fresh next-baseline file. The constructor resolves the
 * channel's replicator. cleanBaseline then streams the table's file through a BaselineReader into
 * a CachedBaselineWriter, and either commits the rewritten file over the old one or leaves it
 * beside it.
 */
package calrarix.keyreplicator.core;

import java.io.File;
import java.io.FilenameFilter;

import calrarix.keyreplicator.metadata.TableInfo;

public class BaselineCleaner implements Constants
{
    private Replicator instance;
    private String tableToFix;

    public BaselineCleaner(String localChannel, String table)
    {
        instance = Replicator.getInstance(localChannel);
        tableToFix = table;
    }

    public void cleanBaseline(boolean commit) throws Throwable
    {
        File baselineDir = new File(this.instance.getBaselineDir());
        File[] baselineFiles = new File[0];

        if ((baselineDir.exists()) && (baselineDir.isDirectory()))
        {
            baselineFiles = baselineDir.listFiles(new FilenameFilter()
            {
                public boolean accept(File file, String fileName)
                {
                    return fileName.endsWith(".baseline");
                }
            });
        }

        // Only non-empty files count, and the loop stops at the first one whose name before the
        // first dot matches the table ignoring case. For example, "orders.rep.baseline" gives
        // "orders", which matches "Orders".
        for (File baseline : baselineFiles) {
            if (baseline.length() > 0L)
            {
                String name = baseline.getName(); String tableName = name.split("\\.")[0];
                if (tableName.equalsIgnoreCase(tableToFix))
                {
                    TableInfo tinfo = this.instance.getMetaDataMap().get(tableName.toLowerCase());
                    BaselineReader blReader = new BaselineReader(baseline, tinfo.getPkeys());
                    CachedBaselineWriter blWriter = new CachedBaselineWriter(this.instance.getChannelName());
                    blWriter.createNext(tableName);
                    blWriter.loadEntries(blReader);

                    blWriter.writeEntries();
                    // With commit the next file replaces the current baseline; otherwise it stays
                    // beside it as a separate .rep.nextbaseline file.
                    if (commit)
                    {
                        blWriter.closeAndCommit();
                    }
                    else
                    {
                        blWriter.closeAndKeepNext();
                    }

                    blReader.close();
                    return;
                }
            }
        }
    }
}
