/*
 * Binds Java values to JDBC prepared-statement parameters and maps java.sql.Types codes to Java
 * types, either as fully qualified class names or as Class objects. Every member is static and no
 * state is shared, so the methods can be called in any order.
 */
package calrarix.keyaccess.lib;

import java.io.ByteArrayInputStream;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Date;

public class Util {
  /**
   * Returns a constant, so it reflects nothing about the driver or database in use.
   */
  public static String getVersion() { return "1.7"; }

  /**
   * The sqlType argument is used only when obj is null; non-null values go through setObject,
   * which leaves their SQL type to the driver. For example, obj null with Types.INTEGER becomes
   * setNull(index, Types.INTEGER).
   */
  public static void setObjectOrNull(PreparedStatement stmt, int index, Object obj, int sqlType) throws SQLException {
    if(obj == null)
      stmt.setNull(index, sqlType);
    else {
      // The class is compared exactly, so only a true byte array takes this branch; the stream
      // length is the array length, 0 for an empty array.
      if(obj.getClass().equals(byte[].class)) {
        byte[] bytes = (byte[]) obj;
        ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
        stmt.setBinaryStream(index, bis, bytes.length);
      }
      else if(obj.getClass().equals(Date.class))
        obj =  new java.sql.Date(((Date)obj).getTime());
      // A plain java.util.Date has been replaced by a java.sql.Date with the same millisecond
      // value. Because that check also compares classes exactly, subclasses such as
      // java.sql.Timestamp reach this call unchanged.
      stmt.setObject(index, obj);
    }
  }

  /**
   * Returns a name from a fixed chain of comparisons; CHAR, VARCHAR, LONGVARCHAR and CLOB all give
   * "java.lang.String", and BINARY, VARBINARY, LONGVARBINARY and BLOB give "byte[]".
   */
  public static String getJavaTypeName(int sqlDataType) {
    String res = null;
    if(Types.CHAR == sqlDataType) res = "java.lang.String";
    else if(Types.VARCHAR == sqlDataType) res = "java.lang.String";
    else if(Types.LONGVARCHAR == sqlDataType) res = "java.lang.String";
    else if(Types.NUMERIC == sqlDataType) res = "java.math.BigDecimal";
    else if(Types.DECIMAL == sqlDataType) res = "java.math.BigDecimal";
    else if(Types.BIT == sqlDataType) res = "java.lang.Boolean";
    else if(Types.BOOLEAN == sqlDataType) res = "java.lang.Boolean";
    else if(Types.TINYINT == sqlDataType) res = "java.lang.Integer";
    else if(Types.SMALLINT == sqlDataType) res = "java.lang.Integer";
    else if(Types.INTEGER == sqlDataType) res = "java.lang.Integer";
    else if(Types.BIGINT == sqlDataType) res = "java.lang.Long";
    else if(Types.REAL == sqlDataType) res = "java.lang.Float";
    else if(Types.FLOAT == sqlDataType) res = "java.lang.Double";
    else if(Types.DOUBLE == sqlDataType) res = "java.lang.Double";
    else if(Types.BINARY == sqlDataType) res = "byte[]";
    else if(Types.VARBINARY == sqlDataType) res = "byte[]";
    else if(Types.LONGVARBINARY == sqlDataType) res = "byte[]";
    else if(Types.DATE == sqlDataType) res = "java.sql.Date";
    else if(Types.TIME == sqlDataType) res = "java.sql.Time";
    else if(Types.TIMESTAMP == sqlDataType) res = "java.sql.Timestamp";
    else if(Types.CLOB == sqlDataType) res = "java.lang.String";
    else if(Types.BLOB == sqlDataType) res = "byte[]";
    else if(Types.ARRAY == sqlDataType) res = "java.sql.Array";
    // Still null for any code not listed, such as Types.OTHER.
    return res;
  }

  /**
   * Follows the same code order as getJavaTypeName, but here the binary codes give Byte[].class
   * and BLOB gives java.sql.Blob.class, unlike the names returned there.
   */
  public static Class getJavaType(int sqlDataType) {
    Class res = null;
    if(Types.CHAR == sqlDataType) res = java.lang.String.class;
    else if(Types.VARCHAR == sqlDataType) res = java.lang.String.class;
    else if(Types.LONGVARCHAR == sqlDataType) res = java.lang.String.class;
    else if(Types.NUMERIC == sqlDataType) res = java.math.BigDecimal.class;
    else if(Types.DECIMAL == sqlDataType) res = java.math.BigDecimal.class;
    else if(Types.BIT == sqlDataType) res = java.lang.Boolean.class;
    else if(Types.BOOLEAN == sqlDataType) res = java.lang.Boolean.class;
    else if(Types.TINYINT == sqlDataType) res = java.lang.Integer.class;
    else if(Types.SMALLINT == sqlDataType) res = java.lang.Integer.class;
    else if(Types.INTEGER == sqlDataType) res = java.lang.Integer.class;
    else if(Types.BIGINT == sqlDataType) res = java.lang.Long.class;
    else if(Types.REAL == sqlDataType) res = java.lang.Float.class;
    else if(Types.FLOAT == sqlDataType) res = java.lang.Double.class;
    else if(Types.DOUBLE == sqlDataType) res = java.lang.Double.class;
    else if(Types.BINARY == sqlDataType) res = java.lang.Byte[].class;
    else if(Types.VARBINARY == sqlDataType) res = java.lang.Byte[].class;
    else if(Types.LONGVARBINARY == sqlDataType) res = java.lang.Byte[].class;
    else if(Types.DATE == sqlDataType) res = java.sql.Date.class;
    else if(Types.TIME == sqlDataType) res = java.sql.Time.class;
    else if(Types.TIMESTAMP == sqlDataType) res = java.sql.Timestamp.class;
    else if(Types.CLOB == sqlDataType) res = java.lang.String.class;
    else if(Types.BLOB == sqlDataType) res = java.sql.Blob.class;
    else if(Types.ARRAY == sqlDataType) res = java.sql.Array.class;
    // Null for unlisted codes, for example Types.NULL, so callers must handle a missing type.
    return res;
  }
}
