package calrarix.keyreplicator.metadata;

import java.io.Serializable;

import calrarix.keyreplicator.util.Util;

/**
 * Meta-data about a database column, as read by MetadataReader.
 */
public class ColumnInfo implements Serializable {
  private String colName;
  private int sqlDataType;
  private String isNullable;
  private String defaultValue;
  private String typeName;
  private int columnSize;
  private Integer decimalDigits;
  /**
   * -1 for a column outside the primary key; key columns count from 1.
   */
  private short primaryKeySequence = -1;

  public String getColName() {
    return colName;
  }

  public void setColName(String colName) {
    this.colName = colName;
  }

  public int getSqlDataType() {
    return sqlDataType;
  }

  public void setSqlDataType(int sqlDataType) {
    this.sqlDataType = sqlDataType;
  }

  /**
   * The Java class values of this column are written and read as, see Util.getJavaType.
   */
  public Class getJavaType() {
    return Util.getJavaType(sqlDataType);
  }

  public void setNullable(String nullable) {
    isNullable = nullable;
  }

  public void setDefaultValue(String defaultValue) {
    this.defaultValue = defaultValue;
  }

  public void setTypeName(String typeName) {
    this.typeName = typeName;
  }

  public void setColumnSize(int columnSize) {
    this.columnSize = columnSize;
  }

  public void setDecimalDigits(Integer decimalDigits) {
    this.decimalDigits = decimalDigits;
  }

  public short getPrimaryKeySequence() {
    return primaryKeySequence;
  }

  public void setPrimaryKeySequence(short primaryKeySequence) {
    this.primaryKeySequence = primaryKeySequence;
  }
}
