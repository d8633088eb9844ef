/*
 * Holds one database column's name, SQL data type, nullability text and primary-key position as
 * plain fields set and read through accessors, and is serializable through MetaInfo.
 */
package calrarix.keyaccess.generator;

/**
 * Contains meta-data about a database column.
 */
public class ColumnInfo extends MetaInfo
{
    String colName;
    int sqlDataType;
    String isNullable;
    /**
     * Starts at -1, so a column whose sequence was never set keeps that value.
     */
    short primaryKeySequence = -1;

    /**
     * Package-private, so only code in this package can create instances.
     */
    ColumnInfo()
    {

    }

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

    public String getNullable() {
        return isNullable;
    }

    public void setNullable(String nullable) {
        isNullable = nullable;
    }

    public short getPrimaryKeySequence() {
        return primaryKeySequence;
    }

    public void setPrimaryKeySequence(short primaryKeySequence) {
        this.primaryKeySequence = primaryKeySequence;
    }
}// ColumnInfo
