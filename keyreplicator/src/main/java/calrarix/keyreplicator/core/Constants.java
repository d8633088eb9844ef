package calrarix.keyreplicator.core;

public interface Constants
{
    final int VERSION_MAJOR = 1;
    final int VERSION_MINOR = 0;
    final int VERSION_REVISION = 51;

    final String SERVLET_RESPONSE_OK    = "OK";
    final String SERVLET_RESPONSE_ERROR = "ERROR";

    // Configuration files and property defaults
    final String LOG4J_CONFIG_FILE                      = "xmllog4jconfig.xml";
    final String PROP_DEFAULT_SERVER_CONFIGFILE         = "keyreplicator.config";
    final String PROP_TX_FILENAME_SUFFIX                = ".tx.properties";
    final String PROP_FILENAME_SUFFIX                   = ".config";
    final String PROP_DEFAULT_LOG_LEVEL                 = "INFO";
    final String PROP_DEFAULT_SERVERPORT                = "11000";
    final String PROPKEY_TRANSFORMERS_CHANGELOG_OUTBOUND= "transformers.changelog.outbound";


    // Conflict modes
    final String ON_CONFLICT_FAIL                = "fail";
    final String ON_CONFLICT_KEEP_EXISTING       = "keepexisting";



    // File format constants
    final int CHANGELOG_MAGIC                   = -1161110838;
    final int BASELINE_MAGIC                    = 322420942;
    final int PERSISTENT_SET_MAGIC              = 473418446;
    final int PERSISTENT_MAP_MAGIC              = 1561000399;


    // Format version info
    final int CHANGELOG_FORMAT_VERSION          = 0x1;
    final int BASELINE_FORMAT_VERSION           = 0x1;


    // Intermediate markers (within the changelog file) which help to detect dropped data
    final int CHANGELOG_SAFETY_MARKER           = 2080171903;
    final int CHANGELOG_ENTRY_TERMINATOR        = 2051361313;

    // Valid CHANGELOG actions
    final int CHANGELOG_ACTION_INSERT           = 0x1;
    final int CHANGELOG_ACTION_UPDATE           = 0x2;
    final int CHANGELOG_ACTION_DELETE           = 0x3;



    final String CHANGELOG_DIRECTION_OUT        = "outbound";
    final String CHANGELOG_DIRECTION_IN         = "inbound";


    // Where baselines are stored
    final String BASELINE_DIRECTORY             = "baseline";


    // Where replication stuff (changelogs, etc.) is stored, relative to the base directory
    final String REPLICATION_DIRECTORY          = "replication";




    // Where channel properties are stored
    final String CHANNELS_DIRECTORY             = "channels";




    // Persistence directory
    final String PERSISTENCE_DIRECTORY          = "persistence";




    // Channel directory for backup of channel properties
    final String CHANNEL_BACKUP_DIRECTORY       = "backup";




    // Trashbin where changelogs are placed after being processed
    final String CHANNEL_TRASHBIN_DIRECTORY     = "trashbin";




    // Transactions directory
    final String TX_DIRECTORY                   = "transactions";




    // Marks the beginning and end of columns in the baseline file
    final char BASELINE_SAFETY_MARKER_CHAR      = '^';




    // Marks the end of a row and the beginning of the next one in the baseline file
    final char BASELINE_ROW_MARKER_CHAR         = '\n';






    // The number of bytes for the message digest
    final int MESSAGE_DIGEST_BYTELEN            = 16;




    // The encryption password used unless the system property encryptPassword sets another.
    final String ENCRYPT_DEFAULT_PWD            = "<encryption-password>";




    // The upload tag used for changelogs
    final String UPLOAD_TAG_CHANGELOG = "changelog";

}
