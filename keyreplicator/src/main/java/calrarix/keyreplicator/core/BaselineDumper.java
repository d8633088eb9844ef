/*
 * Writes a readable text copy of each non-empty baseline file in the channel's baseline directory.
 * For each file it takes the table name from the part before the first dot and looks up that
 * table's key columns. It then reads entries through a BaselineReader until end of file and writes
 * one line per entry to tableName.rep.baseline.txt beside it. A line holds the key values joined
 * by ", ", then ", MD5 = [" and the digest bytes in hex separated by commas.
 */
package calrarix.keyreplicator.core;

import java.io.EOFException;
import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;

import calrarix.keyreplicator.metadata.TableInfo;

/**
 * Baseline dumper
 */
public class BaselineDumper implements Constants
{
    private Replicator instance;

    public BaselineDumper(String localChannel) {
        instance = Replicator.getInstance(localChannel);
    }

    public void dump() throws Exception
    {
        File baselineDir = new File(instance.getBaselineDir());
        File[] baselineFiles = new File[0];

        if ((baselineDir.exists()) && (baselineDir.isDirectory()))
        {
            // Dump files end in ".txt", so this filter skips them on later runs.
            baselineFiles = baselineDir.listFiles(new FilenameFilter()
            {
                public boolean accept(File file, String fileName)
                {
                    return fileName.endsWith(".baseline");
                }
            });
        }

        for (File baseline : baselineFiles) {
            if (baseline.length() > 0L)
            {
                String name = baseline.getName();
                String tableName = name.split("\\.")[0];

                TableInfo tinfo = instance.getMetaDataMap().get(tableName.toLowerCase());
                BaselineReader blReader = new BaselineReader(baseline, tinfo.getPkeys());

                File dump = new File(instance.getBaselineDir() + "/" + tableName + ".rep.baseline.txt");

                // Any earlier dump of this table is removed before a fresh file is created.
                dump.delete();
                dump.createNewFile();

                FileWriter out = new FileWriter(dump);
                try
                {
                    // The loop has no exit condition. An EOFException from the reader ends it as
                    // the normal finish, and any other error is logged and ends the dump of this
                    // table only.
                    while (true)
                    {
                        ArrayList<Object> arrPkey = new ArrayList<Object>();
                        byte[] md5 = new byte[MESSAGE_DIGEST_BYTELEN];
                        blReader.readEntry(arrPkey, md5);

                        dumpPKeys(arrPkey, out);

                        out.write(", MD5 = [");
                        for (int i = 0; i < md5.length; i++)
                        {
                            // %x prints a byte without padding and prints negative bytes as their
                            // unsigned value, so bytes 10 and -1 appear as "a,ff".
                            out.write(String.format("%x", new Object[] { Byte.valueOf(md5[i]) }));
                            if (i + 1 < md5.length)
                            {
                                out.write(",");
                            }
                        }
                        out.write("]\n");
                    }
                }
                catch (EOFException eofex) {
                    blReader.close();
                }
                catch (Exception ex) {
                    instance.getLog().error("Could not dump baseline", ex);
                    blReader.close();
                }
                out.close();
            }
        }
    }

    /**
     * Writes each key's toString with ", " between keys and nothing after the last, e.g. keys 42
     * and "eu" give "42, eu". Keys must be non-null.
     */
    public static void dumpPKeys(ArrayList<Object> arrPkeyBaseline, FileWriter out) throws IOException
    {
        for (int i = 0; i < arrPkeyBaseline.size(); i++) {
            Object key = arrPkeyBaseline.get(i);
            out.write(key.toString());
            if (i + 1 < arrPkeyBaseline.size())
            {
                out.write(", ");
            }
        }
    }
}
