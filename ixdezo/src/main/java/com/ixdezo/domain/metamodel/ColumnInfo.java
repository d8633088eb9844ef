/*
 * Describes a database column or index column with metadata fields: SQL type code, type name,
 * size, precision, nullability, default value, key and auto-increment flags, ordinal position and
 * the values of enum or set types. It inherits cardinality bounds from MultiplicityObject, so a
 * column can also be marked as an array. Callers set each value on its own, and nothing here
 * checks the values against one another.
 */
package com.ixdezo.domain.metamodel;

import java.util.ArrayList;

public class ColumnInfo extends MultiplicityObject {
    /**
     * These are the strings stored in isNullable through setNullable; the empty string means
     * nullability is indeterminate.
     */
    public static String DB_YES ="YES";
    public static String DB_NO ="NO";
    public static String DB_INDETERMINATE ="";

    private int sqlDataType;//java.sql.Types value
    private String typeName;// e.g. "smallint, varchar(5)"
    /**
     * Boxed, so columnSize and decimalDigits stay null until set, while the primitive sqlDataType
     * and charOctetLength start at 0.
     */
    private Integer columnSize;// e.g. 10
    private int charOctetLength;// e.g. for CHAR/VARCHAR: maximum number of bytes in the column
    private Integer decimalDigits;// e.g. 3 for decimal
    private String isNullable;//YES, NO, ""
    private boolean isPrimaryKeyColumn;
    private String defaultValue = null;
    private boolean isAscending;//used for index columns
    private boolean isAutoIncrement;
    private String fullyQualifiedTypeName;
    private int ordinal;
    private ArrayList<String> typeValues;//value of an enum or set column, e.g. 'a','b'


    /**
     * The typeValues list is created here, and getTypeValues hands out this same list, so callers
     * add enum or set values to it in place.
     */
    public ColumnInfo(MetaInfo parent) {
      super(parent);
      this.isPrimaryKeyColumn = false;
      typeValues = new ArrayList<String>();
    }

    public ArrayList<String> getTypeValues() {
        return typeValues;
    }

    public boolean isPrimaryKeyColumn() {
        return isPrimaryKeyColumn;
    }

    public void setPrimaryKeyColumn(boolean isPrimaryKeyColumn) {
        this.isPrimaryKeyColumn = isPrimaryKeyColumn;
    }

    public boolean isAutoIncrement() {
        return isAutoIncrement;
    }

    public void setAutoIncrement(boolean isAutoIncrement) {
        this.isAutoIncrement = isAutoIncrement;
    }

    public int getSqlDataType() {
        return sqlDataType;
    }

    public void setSqlDataType(int sqlDataType) {
        this.sqlDataType = sqlDataType;
    }

    /**
     * Returns the raw string rather than a boolean: "YES", "NO", "", or null if it was never set.
     */
    public String getNullable() {
        return isNullable;
    }

    public void setNullable(String nullable) {
        this.isNullable = nullable;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getDataTypename() {
        return typeName;
    }

    public void setDataTypename(String dataTypename) {
        this.typeName = dataTypename;
    }

    public Integer getColumnSize() {
        return columnSize;
    }

    public void setColumnSize(Integer columnSize) {
        this.columnSize = columnSize;
    }

    public int getCharOctetLength() {
        return charOctetLength;
    }

    public void setCharOctetLength(int charOctetLength) {
        this.charOctetLength = charOctetLength;
    }

    public Integer getDecimalDigits() {
        return decimalDigits;
    }

    public void setDecimalDigits(Integer decimalDigits) {
        this.decimalDigits = decimalDigits;
    }

    public boolean isAscending() {
        return isAscending;
    }

    public void setAscending(boolean isAscending) {
        this.isAscending = isAscending;
    }

    public void setFullyQualifiedTypeName(String fullyQualifiedTypeName) {
        this.fullyQualifiedTypeName = fullyQualifiedTypeName;
    }

    public String getFullyQualifiedTypeName() {
        return fullyQualifiedTypeName;
    }

    /**
     * Keeps the text after the last dot, so "java.lang.String" gives "String", and a name without
     * dots comes back unchanged; it throws NullPointerException if fullyQualifiedTypeName was
     * never set.
     */
    public String getFullyQualifiedSimpleTypeName() {
        String res = fullyQualifiedTypeName;
        int dotIdx = res.lastIndexOf(".");
        if (dotIdx != -1) {
          res = res.substring(dotIdx + 1);
        }
        return res;
    }

    public int getOrdinal() {
        return ordinal;
    }

    public void setOrdinal(int ordinal) {
        this.ordinal = ordinal;
    }

}//ColumnInfo
