/*
 * Shared constants: a version pair, a default JDBC driver class name, mapper file name suffixes
 * and the property keys for database connection settings.
 */
package calrarix.keyaccess.generator;

public interface Constants
{
    public static final int VERSION_MAJOR = 1;
    public static final int VERSION_MINOR = 7;
    public static final String DEFAULT_DRIVERNAME = "com.sybase.jdbc2.jdbc.SybDriver";

    public static final String PROP_MAPPER_FILENAME_SUFFIX = ".properties";
    /**
     * This suffix itself ends with the plain mapper suffix, so any name ending in it also ends in
     * the other.
     */
    public static final String PROP_MAPPER_MANUAL_FILENAME_SUFFIX = ".manual.properties";

    public static final String PROP_KEY_DRIVER = "db.driver";
    public static final String PROP_KEY_URL = "db.url";
    public static final String PROP_KEY_USER = "db.user";
    public static final String PROP_KEY_PASSWORD = "db.password";
    public static final String PROP_KEY_SCHEMA = "db.schema";
    public static final String PROP_REQUIRE_KEYS = "db.requirekeys";
}// Constants
