package calrarix.keyreplicator.core;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import calrarix.keyreplicator.crypto.zip.AesZipFileDecrypter;
import calrarix.keyreplicator.crypto.zip.impl.AESDecrypter;
import calrarix.keyreplicator.crypto.zip.impl.AESDecrypterBC;
import calrarix.keyreplicator.crypto.zip.impl.ExtZipEntry;
import calrarix.keyreplicator.executors.IChangelogExecutor;
import calrarix.keyreplicator.services.domainmodel.Channel;
import calrarix.keyreplicator.util.IOHelper;
import calrarix.keyreplicator.util.Util;

/**
 * <p>This class is used to apply incoming changelogs on the target machine.
 * The format of the changelogs is discussed in ChangelogWriter. After
 * building the DML command from the incoming changelog, ChangelogProcessor
 * passes it to the given executor.
 * </p>
 *
 */
public class ChangelogProcessor implements Constants
{

    /**
     * The name of the current channel.
     */
    private String localChannel;


    /**
     * (Singleton) instance of Replicator running in the current channel.
     */
    private Replicator replicator;


    /**
     * An instance of a helper class that is used to read serialized data types from the changelog.
     */
    private IOHelper ioHelper;


    /**
     * The size of the internal in/out buffers.
     */
    private static final int BUFFER_SIZE = 4096;


    /**
     * The instance of the "Channel" class that describes this channel.
     */
    private Channel channel;




    /**
     * Constructs a ChangelogProcessor object.
     *
     * @param localChannel
     *            The name of the active channel.
     */
    public ChangelogProcessor(String localChannel)
    {

        try
        {
            this.localChannel = localChannel;
            replicator = Replicator.getInstance(localChannel);
            channel = replicator.getChannelConfiguration().load();
            ioHelper = new IOHelper();
        }
        catch (Exception e)
        {
            throw new RuntimeException("Couldn't load channel properties");
        }
    }




    /**
     * This method applies the incoming changelogs to the target database.
     *
     *
     * @param direction
     *            Indicates the direction of the replication, either "inbound"
     *            or "outbound".
     *
     * @param executor
     *            An instance of the actual executor class that will receive the
     *            data read off of the changelog files.
     *
     * @return Always true.
     *
     * @throws Exception
     *             Thrown if an error was encountered during processing of the
     *             changelog, such as forwarding it to the processor or reading
     *             from disk.
     */
    public boolean processChangelogs(String direction, IChangelogExecutor executor) throws Exception
    {

        unzipInboundFiles(localChannel);   // unzip any inbound changelogs first

        final File[] changelogFiles = getChangeLogFiles(localChannel, direction);


        for (File changelog: changelogFiles)
        {
            boolean success = false;
            // A zero-length file holds no changes. Remove it.
            //
            if (changelog.exists() && changelog.length() == 0)
            {
                changelog.delete();
                continue;
            }


            final FileInputStream is = new FileInputStream(changelog);
            final BufferedInputStream bis = new BufferedInputStream(is, BUFFER_SIZE);
            final DataInputStream dis = new DataInputStream(bis);

            try
            {
                executor.onBeforeExecution(changelog);

                int magic = dis.readInt();
                if (magic != CHANGELOG_MAGIC)
                    replicator.getLog().errorAndThrow("Not a valid changelog: Invalid magic number");
                else
                {
                    final int version = dis.readInt();
                    if (version != CHANGELOG_FORMAT_VERSION)
                        replicator.getLog().errorAndThrow("Unsupported changelog version: "
                                                          + version
                                                          + ", expected: "
                                                          + CHANGELOG_FORMAT_VERSION );

                    boolean inEntry = false;
                    try
                    {
                        while (true)
                        {
                            inEntry = false;
                            boolean lowerCase = Util.convert(channel.getDb().isLowercaseTableNames(), false);
                            StringBuilder sql = new StringBuilder();

                            // A clean end has no byte of a further entry; any byte after it starts one.
                            dis.mark(1);
                            if (dis.read() < 0)
                                throw new EOFException();
                            dis.reset();
                            inEntry = true;
                            final int action = dis.readInt();
                            ioHelper.readSafetyMarker(dis);

                            String tableName = ioHelper.readLenPrefixedString(dis);
                            if (lowerCase)
                                tableName = tableName.toLowerCase();

                            if (action == CHANGELOG_ACTION_DELETE)
                            {
                                sql.append("DELETE FROM ").append(tableName).append(" WHERE ");

                                final int pkeyCount = dis.readInt();
                                ArrayList<Object> sqlParams      = new ArrayList<Object>();
                                ArrayList<Integer> sqlTypes      = new ArrayList<Integer>();

                                for (int i=0; i < pkeyCount; i++)
                                {
                                    final int sqlType = dis.readInt();

                                    String colName = ioHelper.readLenPrefixedString(dis);
                                    if (lowerCase)
                                        colName = colName.toLowerCase();

                                    sql.append(colName).append(" = ? ");

                                    ioHelper.readSafetyMarker(dis);

                                    Object pkey = ioHelper.readObject(sqlType, dis);
                                    sqlParams.add(pkey);
                                    sqlTypes.add(sqlType);

                                    ioHelper.readSafetyMarker(dis);

                                    if (i+1 < pkeyCount)
                                        sql.append(" AND ");
                                }

                                ioHelper.readEntryTerminator(dis);
                                // Process this action by passing it to the given executor
                                executor.execute(sql.toString(), action, tableName,
                                        sqlParams, sqlTypes, sqlParams, sqlTypes, null);
                            }
                            else if (action == CHANGELOG_ACTION_INSERT || action == CHANGELOG_ACTION_UPDATE)
                            {
                                if (action == CHANGELOG_ACTION_INSERT)
                                    sql.append("INSERT INTO ").append(tableName).append(" ");
                                else
                                    sql.append("UPDATE ").append(tableName).append(" SET ");

                                final int colCount = dis.readInt();
                                ArrayList<Object> sqlParams      = new ArrayList<Object>();
                                ArrayList<Object> sqlPkeyParams  = new ArrayList<Object>();
                                ArrayList<String> sqlPkeyColNames= new ArrayList<String>();
                                ArrayList<Integer> sqlTypes      = new ArrayList<Integer>();
                                ArrayList<Integer> sqlPkeyTypes  = new ArrayList<Integer>();


                                StringBuilder insertColumnList = new StringBuilder("(");
                                StringBuilder insertParamList = new StringBuilder("(");
                                StringBuilder updateSetList = new StringBuilder("");

                                for (int i=0; i < colCount; i++)
                                {
                                    final int sqlType = dis.readInt();

                                    String colName = ioHelper.readLenPrefixedString(dis);
                                    if (lowerCase)
                                        colName = colName.toLowerCase();

                                    short pkeySequence = dis.readShort();

                                    ioHelper.readSafetyMarker(dis);

                                    Object value = ioHelper.readObject(sqlType, dis);

                                    if (action == CHANGELOG_ACTION_INSERT || (action == CHANGELOG_ACTION_UPDATE && pkeySequence == -1))
                                    {
                                        sqlParams.add(value);
                                        sqlTypes.add(sqlType);
                                    }

                                    if (pkeySequence > 0)
                                    {
                                        sqlPkeyParams.add(value);
                                        sqlPkeyColNames.add(colName);
                                        sqlPkeyTypes.add(sqlType);
                                    }
                                    else
                                    {
                                        if (updateSetList.length() > 0)
                                            updateSetList.append(", ");
                                        updateSetList.append(colName).append("=?");
                                    }


                                    insertColumnList.append(colName);
                                    insertParamList.append("?");

                                    if (i+1 < colCount)
                                    {
                                        insertColumnList.append(", ");
                                        insertParamList.append(", ");
                                    }

                                    ioHelper.readSafetyMarker(dis);
                                }

                                insertColumnList.append(")");
                                insertParamList.append(")");

                                if (action == CHANGELOG_ACTION_UPDATE)
                                {
                                    // Append the key in the WHERE clause, also add it to the end
                                    // of the parameter list. Allows us to pass it to the given
                                    // executor for preparing.
                                    sqlParams.addAll(sqlPkeyParams);
                                    sqlTypes.addAll(sqlPkeyTypes);

                                    StringBuilder whereClause = new StringBuilder(" WHERE ");
                                    for (int i=0; i < sqlPkeyColNames.size(); i++)
                                    {
                                        whereClause.append(sqlPkeyColNames.get(i)).append("=?");
                                        if (i+1 < sqlPkeyColNames.size())
                                            whereClause.append(" AND ");
                                    }

                                    sql.append(updateSetList).append(whereClause);
                                }
                                else
                                    sql.append(insertColumnList).append(" VALUES ").append(insertParamList);


                                final byte[] md5 = new byte[MESSAGE_DIGEST_BYTELEN];
                                ioHelper.readMD5(dis, md5);

                                ioHelper.readEntryTerminator(dis);
                                // Process this action by passing it to the given executor
                                executor.execute(sql.toString(), action, tableName,
                                        sqlPkeyParams, sqlPkeyTypes, sqlParams, sqlTypes, md5);

                            }
                            else
                                replicator.getLog().errorAndThrow("Invalid action type encountered in the changelog: "
                                                                              + action);
                        }
                    }
                    catch (EOFException eof)
                    {
                        if (inEntry)
                            throw new IOException("Changelog is truncated", eof);
                        replicator.getLog().debug("Done, reached end of changelog");
                        success = true;
                    }
                }
            }
            catch (Exception ex)
            {
                success = false;
                replicator.getLog().error("Processing changelog failed: ", ex);
                throw ex;
            }
            finally
            {
                dis.close();
                bis.close();
                is.close();

                if (success && executor.doDeleteChangelog() && changelog.exists())
                {
                    File trashbinDir = new File(replicator.getTrashbinDir());
                    trashbinDir.mkdir();
                    if (!changelog.renameTo(new File(trashbinDir,
                            changelog.getName())))
                    {
                        replicator.getLog().error("Could not move "
                                                                  + changelog.getPath()
                                                                  + " to trashbin. Deleting instead.");
                        if (!changelog.delete())
                            replicator.getLog().error("Could not delete "
                                                                  + changelog.getPath());
                    }
                }

                executor.onAfterExecution(success);
            }
        }

        return true;
    }






    /**
     * Returns an array of File objects for the unprocessed changelog files
     * of the given channel and direction.
     *
     * @param localChannel
     *            The channel for which to search for changelog files.
     * @param direction
     *            The direction, "inbound" or "outbound", for which to retrieve changelog files.
     *
     * @return Returns an array of File objects, each representing a (uncompressed) changelog file.
     */
    public static File[] getChangeLogFiles(String localChannel, String direction)
    {
        return getChangeLogFiles(localChannel, direction, ".clog");
    }




    /**
     * This method unpacks all inbound changelogs for the given channel to the inbound
     * folder.
     *
     * @param localChannel
     *            The channel on which this method should operate.
     */
    public static void unzipInboundFiles(String localChannel)
    {
        final File[] zipped = getZippedChangeLogFiles(localChannel, CHANGELOG_DIRECTION_IN);
        for (File zip: zipped)
            extractInboundChangelog(localChannel, zip);
    }




    /**
     * This method uncompresses the ZIP file, given to the method, to the inbound
     * folder of the current channel.
     *
     * @param targetChannel
     *            The channel to which this ZIP file is extracted.
     *
     * @param file
     *            A File object for the ZIP file to be unpacked.
     */
    public static void extractInboundChangelog(String targetChannel, File file)
    {
        Replicator replicator = Replicator.getInstance(targetChannel);
        final List<File> extracted = new ArrayList<File>();

        try
        {
            String inbound = replicator.getInboundDir();
            final AESDecrypter decrypter = new AESDecrypterBC();
            AesZipFileDecrypter unzip = new AesZipFileDecrypter(file, decrypter);
            try
            {
                List<ExtZipEntry> zipEntries = unzip.getEntryList();

                for (ExtZipEntry zipEntry: zipEntries)
                {
                    File target = resolveInboundEntry(inbound, zipEntry.getName());
                    extracted.add(target);
                    unzip.extractEntry(zipEntry, target, Replicator.getEncryptPassword());
                }
            }
            finally
            {
                unzip.close();
            }

            if (! file.delete())
                replicator.getLog().error("Could not delete received zip file " + file.getName());
        }
        catch (Exception ex)
        {
            replicator.getLog().error("Could not extract inbound changelog", ex);
            for (File f: extracted)
                f.delete();
        }
    }




    /**
     * Builds the target file of a ZIP entry and makes sure it lies within the
     * inbound folder.
     *
     * @param inbound
     *            The inbound folder of the channel.
     * @param entryName
     *            The name of the ZIP entry.
     *
     * @return A File object for the extracted entry.
     *
     * @throws IOException
     *             Thrown if the entry would be extracted outside the inbound folder.
     */
    private static File resolveInboundEntry(String inbound, String entryName) throws IOException
    {
        final File target = new File(inbound + "/" + entryName);
        final String basePath = new File(inbound).getCanonicalPath();
        final String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!target.getCanonicalPath().startsWith(prefix))
            throw new IOException("Zip entry is outside of the inbound directory: " + entryName);
        return target;
    }




    /**
     * Returns an array of File objects for the ZIPPED changelog files
     * of the given channel and direction.
     *
     * @param localChannel
     *            The channel for which to search for zipped changelog files.
     * @param direction
     *            The direction, "inbound" or "outbound", for which to retrieve zipped changelog files.
     *
     * @return Returns an array of File objects, each representing a (compressed) changelog file.
     */
    public static File[] getZippedChangeLogFiles(String localChannel, String direction)
    {
        return getChangeLogFiles(localChannel, direction, ".zip");
    }




    /**
     * Returns an array of File objects of files that match the given extension.
     *
     * @param localChannel
     *            The channel for which to search for changelog files.
     * @param direction
     *            The direction, "inbound" or "outbound", for which to retrieve files.
     * @param extension
     *            The file name extension, used to filter the result set.
     *
     * @return Returns an array of File objects, each representing a file with the given extension.
     */
    private static File[] getChangeLogFiles(String localChannel, String direction, String extension)
    {
        return Util.getChannelDirectoryFiles(localChannel, direction, extension);
    }
}
