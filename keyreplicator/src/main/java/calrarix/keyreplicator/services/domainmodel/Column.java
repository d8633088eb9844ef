/*
 * Describes one column's metadata: its name, SQL type code and type name, size, octet length,
 * decimal digits, nullability text, default value and place in the primary key. Every field is
 * boxed or a String and starts null, except primaryKeySequence, which the constructor sets to
 * NOT_A_PRIMARY_KEY. The accessors store and return values as given, with no checks.
 */
package calrarix.keyreplicator.services.domainmodel;

import java.io.Serializable;

public class Column implements Serializable
{
   /**
    * Sentinel for primaryKeySequence, so a freshly built column reads as -1 rather than null.
    */
   public static final short NOT_A_PRIMARY_KEY = -1;

   private String colName;
   private Integer sqlDataType;
   private String typeName;
   private Integer columnSize;
   private Integer charOctetLength;
   private Integer decimalDigits;
   /**
    * Kept as text rather than a Boolean and exposed under the shorter names getNullable and
    * setNullable.
    */
   private String isNullable;

   /**
    * A Short so it can hold NOT_A_PRIMARY_KEY; setPrimaryKeySequence accepts any Short, including
    * null, which replaces the sentinel.
    */
   private Short primaryKeySequence;

   private String defaultValue = null;

   public Column()
   {
      super();
      // Runs on every construction, so a column is only treated as part of a key once a sequence
      // is set explicitly.
      primaryKeySequence = NOT_A_PRIMARY_KEY;
   }

   public String getColName()
   {
      return colName;
   }

   public void setColName(final String colName)
   {
      this.colName = colName;
   }

   public Integer getSqlDataType()
   {
      return sqlDataType;
   }

   public void setSqlDataType(Integer sqlDataType)
   {
      this.sqlDataType = sqlDataType;
   }

   public String getNullable()
   {
      return isNullable;
   }

   public void setNullable(String nullable)
   {
      isNullable = nullable;
   }

   public Short getPrimaryKeySequence()
   {
      return primaryKeySequence;
   }

   public void setPrimaryKeySequence(Short primaryKeySequence)
   {
      this.primaryKeySequence = primaryKeySequence;
   }

   public String getDefaultValue()
   {
      return defaultValue;
   }

   public void setDefaultValue(String defaultValue)
   {
      this.defaultValue = defaultValue;
   }

   public String getTypeName()
   {
      return typeName;
   }

   public void setTypeName(String typeName)
   {
      this.typeName = typeName;
   }

   public Integer getColumnSize()
   {
      return columnSize;
   }

   public void setColumnSize(Integer columnSize)
   {
      this.columnSize = columnSize;
   }

   public Integer getCharOctetLength()
   {
      return charOctetLength;
   }

   public void setCharOctetLength(Integer charOctetLength)
   {
      this.charOctetLength = charOctetLength;
   }

   public Integer getDecimalDigits()
   {
      return decimalDigits;
   }

   public void setDecimalDigits(Integer decimalDigits)
   {
      this.decimalDigits = decimalDigits;
   }
}
