package calrarix.keyreplicator.core;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import calrarix.keyreplicator.metadata.ColumnInfo;
import calrarix.keyreplicator.services.domainmodel.Channel;
import calrarix.keyreplicator.services.domainmodel.Server;
import calrarix.keyreplicator.services.domainmodel.Table;
import calrarix.keyreplicator.util.IOHelper;
import calrarix.keyreplicator.util.Util;

/**
 * <p>
 * This class is used to capture the changes that occur on any replicated tables.
 * It writes actions and their respective changes and keys to a changelog file
 * to be used by the changelog processor.
 *
 * A changelog file starts with a 4-byte magic number, then an int that holds the
 * version number of its format followed by the actual data.
 *
 * Data in the changelogs is stored in a flat format, i.e. one entry after the other
 * (with some markers in between to ensure integrity in case of failure.) On the receiving side,
 * the changelog will be played back straight from the input file.
 * </p>
 * <p>
 * Each change is stored using the following format:
 * action, safety marker, [LEN]Tablename[/LEN]
 * [NUMCOL]n[/NUMCOL]
 *
 * For each (key) column:
 *    sql type
 *    [LEN]colname[/LEN]
 *    primary key sequence (INSERT and UPDATE only)
 *    safety marker, ...DATA..., safety marker
 *
 * INSERT and UPDATE entries then hold the MD5 of the row; every entry ends
 * with the entry terminator.
 *
 * This allows for variable length fields of any length, while still being able to check for
 * the markers.
 * </p>
 *
 */
public class ChangelogWriter implements Constants
{

    /**
     * The FileOutputStream object that is used for writing the changelog file.
     */
    private FileOutputStream clFos = null;


    /**
     * A BufferedOutputStream object that is used in conjunction with the FileOutputStream
     * object to buffer writes to the changelog file.
     */
    private BufferedOutputStream clBos;

    /**
     * The DataOutputStream that wraps the underlying std streams and is used for
     * writing the changelog (for serializing data types.)
     */
    private DataOutputStream clDos = null;

    /**
     * A File object that points to the currently open changelog file.
     */
    private File fileChangelog = null;




    /**
     * Indicates whether this changelog captured any data. This flag is used to
     * delete any unused files, so they wouldn't have to be processed unnecessarily.
     */
    private boolean hasItems = false;




    /**
     * A boolean flag that indicates whether this changelog was closed and finalized.
     */
    private boolean isClosed = false;


    /**
     * An instance of the replicator of this channel.
     */
    private Replicator replicator;


    /**
     * IOHelper instances by table name.
     */
    private HashMap<String, IOHelper > ioHelpers = new HashMap<String, IOHelper>();


    /**
     * The server-wide date truncation setting, used when a table has none of its own.
     */
    private static boolean globalTruncateDate;


    /**
     * The internal buffer size of the files opened for writing.
     */
    private static final int BUFFER_SIZE = 4096;

    /**
     * A Hashmap of the channel's tables by lower-case table name and alias.
     */
    private HashMap<String, Table> tablesByName = null;


    /**
     * C'tor.
     */
    private ChangelogWriter()
    {
    }


    /**
     * This method creates a new, empty changelog file using the default settings.
     *
     * @param localChannel
     *            The channel in which the file should be created.
     * @param direction
     *            The direction (INBOUND or OUTBOUND) of this changelog.
     * @return A new ChangelogWriter instance that is ready to be used.
     *
     * @throws Exception
     *             Thrown if from the underlying base information.
     */
    public static ChangelogWriter createNewChangelog(String localChannel, String direction) throws Exception
    {
        final Server server = Replicator.getServerConfiguration().load();
        if (server == null)
            throw new Exception("Invalid server configuration");

        // The syntax is yyyyMMdd_HHmmss
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
        final String strDate = sdf.format(new Date(System.currentTimeMillis()));

        globalTruncateDate = Util.convert(server.isTruncateDate(), false);

        ChangelogWriter writer = new ChangelogWriter();

        writer.replicator = Replicator.getInstance(localChannel);

        // Initialize and fill a map of tables by name, this is used to
        // resolve aliases
        //
        Channel channel = writer.replicator.getChannelConfiguration().load();
        final List<Table> tables = channel.getDb().getTables();
        writer.tablesByName = new HashMap<String, Table>();

        for (Table table: tables)
        {
            writer.tablesByName.put(table.getTableName().toLowerCase(), table);
            if (Util.hasValue(table.getAlias()))
            {
                // If this alias was already used, we cannot have it in the table set
                if (writer.tablesByName.containsKey(table.getAlias().toLowerCase()))
                {
                    throw new Exception("Table "
                                        + table.getTableName()
                                        + " is aliased to "
                                        + table.getAlias()
                                        + ", which is already in the table set.");
                }

                writer.tablesByName.put(table.getAlias().toLowerCase(), table);
            }
        }


        final int MAX_TRIES = 100;
        for (int i=0; i < MAX_TRIES; i++)
        {
            String file = REPLICATION_DIRECTORY +
                                  "/" +
                                  localChannel +
                                  "/" +
                                  direction +
                                  "/" +
                                  "cl_" + strDate;


            if (i > 0)
                file += "-" + i;

            file += ".clog";

            writer.fileChangelog = new File(Replicator.getBaseDirectory() + file);

            if (writer.fileChangelog.exists() == false)
                break;
        }

        if (writer.fileChangelog.createNewFile() == false)
        {
            final File failedFile = writer.fileChangelog;
            writer.fileChangelog = null;
            throw new Exception("The changelog file "
                                + failedFile.getPath()
                                + " could not be created. Already exists?");
        }


        writer.clFos = new FileOutputStream(writer.fileChangelog);
        writer.clBos = new BufferedOutputStream(writer.clFos, BUFFER_SIZE);
        writer.clDos = new DataOutputStream(writer.clBos);

        writer.clDos.writeInt(CHANGELOG_MAGIC);
        writer.clDos.writeInt(CHANGELOG_FORMAT_VERSION);

        return writer;
    }





    /**
     * Returns an IOHelper instance tailored for the requested table name.
     *
     * @param tableName
     *            The table name (or alias) for which to retrieve the IOHelper instance.
     * @return An IOHelper object.
     *
     * @throws Exception
     *             Thrown if the IOHelper could not be created.
     */
    private IOHelper getIOHelper(String tableName) throws Exception
    {
        IOHelper res = ioHelpers.get(tableName);

        if (res == null)
        {
            Table table = tablesByName.get(tableName.toLowerCase());

            boolean truncateDate =
                    Util.convert(table.isTruncateDate(), globalTruncateDate);

            res = new IOHelper(truncateDate);
        }

        return res;
    }


    /**
     * This method creates and appends a DELETE action to the current changelog file.
     *
     * @param tableName
     *            The name of the table that was affected by this action.
     * @param pkeyCols
     *            'columns' is a list of ColumnInfo objects, in the order in
     *            which the table's primary key constraint is built (used
     *            for re-creating the WHERE clause of the DELETE command on
     *            the receiving side.)
     * @param arrPkeyBaseline
     *            Holds the primary key of this row that is present in the database.
     *
     * @throws Exception
     *             Thrown if there was a problem with writing to the changelog.
     */
    public void emitDelete(String tableName,
                          ArrayList<ColumnInfo> pkeyCols,
                          ArrayList<Object> arrPkeyBaseline) throws Exception
    {

        IOHelper ioHelper = getIOHelper(tableName);

        clDos.writeInt(CHANGELOG_ACTION_DELETE);
        clDos.writeInt(CHANGELOG_SAFETY_MARKER);
        ioHelper.writeLenPrefixedString(clDos, tableName);

        clDos.writeInt(pkeyCols.size());
            for (int j=0; j < pkeyCols.size(); j++)
        {
            ColumnInfo colInfo = pkeyCols.get(j);

            final int sqlType = colInfo.getSqlDataType();
            clDos.writeInt(sqlType);
            ioHelper.writeLenPrefixedString(clDos, colInfo.getColName());
            clDos.writeInt(CHANGELOG_SAFETY_MARKER);

            Object pkey = arrPkeyBaseline.get(j);
            ioHelper.writeObject(clDos, colInfo.getJavaType(), pkey, null);

            clDos.writeInt(CHANGELOG_SAFETY_MARKER);
        }

        clDos.writeInt(CHANGELOG_ENTRY_TERMINATOR);

        hasItems = true;
    }




    /**
     * This method creates and appends the changelog for an INSERT or UPDATE command.
     *
     * @param action
     *            The type of the action, either CHANGELOG_ACTION_INSERT or
     *            CHANGELOG_ACTION_UPDATE.
     * @param tableName
     *            The name of the table that was affected by this action.
     * @param columns
     *            'columns' is the list of columns, in the order in which they
     *            were defined in the database.
     * @param rs
     *            Holds the current values of this row in the database.
     * @param newMD5
     *            The MD5 sum of this row. This will be added to the changelog as is.
     *
     * @throws Exception
     *             Thrown if there was a problem with writing to the changelog.
     */
    public void emitInsertOrUpdate(int action,
                          String tableName,
                          ArrayList<ColumnInfo> columns,
                          ResultSet rs,
                          byte[] newMD5) throws Exception
    {
        IOHelper ioHelper = getIOHelper(tableName);

        clDos.writeInt(action);
        clDos.writeInt(CHANGELOG_SAFETY_MARKER);
        ioHelper.writeLenPrefixedString(clDos, tableName);

        clDos.writeInt(columns.size());
            for (int j=0; j < columns.size(); j++)
        {
            ColumnInfo colInfo = columns.get(j);

            final int sqlType = colInfo.getSqlDataType();
            clDos.writeInt(sqlType);
            ioHelper.writeLenPrefixedString(clDos, colInfo.getColName());
            clDos.writeShort(colInfo.getPrimaryKeySequence());
            clDos.writeInt(CHANGELOG_SAFETY_MARKER);

            // In compare mode, a column value that cannot be read is
            // written as null.
            Object colVal;
            try
            {
                colVal = rs.getObject(colInfo.getColName());
            }
            catch (SQLException ex)
            {
                if (Replicator.isCompareMode() == false)
                    throw ex;
                else
                    colVal = null;
            }

            InputStream is = null;

            Class targetType = colInfo.getJavaType();

            if (targetType.equals(Blob.class) ||
                targetType.equals(byte[].class))
            {
                is = rs.getBinaryStream(colInfo.getColName());
            }

            ioHelper.writeObject(clDos, colInfo.getJavaType(), colVal, is);

            clDos.writeInt(CHANGELOG_SAFETY_MARKER);
        }

        ioHelper.writeMD5(clDos, newMD5);

        clDos.writeInt(CHANGELOG_ENTRY_TERMINATOR);

        hasItems = true;
    }




    /**
     * Closes and finalizes the changelog.
     *
     * @param commit
     *            A boolean value indicating whether this changelog is part of a
     *            successfully committed transaction. If not, it is moved to the
     *            trashbin.
     *
     * @throws Exception
     *             Thrown if there wan an error during closing of the underlying
     *             streams.
     */
    public void closeAndFinalize(boolean commit) throws Exception
    {

        // Close down the underlying streams: all changes written now to disk.
        // Do this only if the changelog is not yet closed.
        //
        if (isClosed == false)
        {
            clDos.flush();
            clDos.close();
            clBos.close();
            clFos.close();


            // If this changelogs doesn't have any items, delete the file now
            if (hasItems == false)
                fileChangelog.delete();

            isClosed = true;
        }


        // A "rollback" can now be implemented by simply removing the changelogs
        // captured during this transaction.
        //
        if (commit == false)
        {
            if (fileChangelog.exists())
                moveToTrash(fileChangelog);
        }
        else
        {
            // Changelog is now sealed for good, remove write access
            fileChangelog.setWritable(false);
        }
    }




    /**
     * Moves the given (uncompressed) changelog to the trashbin folder for reference
     * or for later reset purposes.
     *
     * @param changelog
     *            The (uncompressed) changelog file to be moved to the trashbin.
     */
     private void moveToTrash(File changelog)
    {
        File trashbinDir = new File(replicator.getTrashbinDir());
        trashbinDir.mkdir();

        // First try to move it, if this fails delete it
        if (!changelog.renameTo(new File(trashbinDir, "rolledback-" + changelog.getName())))
        {
            replicator.getLog().warning("Could not move "
                                      + changelog.getPath()
                                      + " to trashbin. Deleting instead.");
            if (!changelog.delete())
                replicator.getLog().error("Could not delete "
                              + changelog.getPath());
        }
    }


// Getters
    /**
     * Returns wither the changelog was already "closed", i.e. finalized and sealed.
     * @return True if the changelog was closed, false otherwise.
     */
    public boolean isClosed()
    {
        return isClosed;
    }


    /**
     * Returns a File object for the changelog file associated with this instance
     * of ChangelogWriter.
     *
     * @return A File object for the changelog file.
     */
    public File getFileChangelog()
    {
        return fileChangelog;
    }
}
