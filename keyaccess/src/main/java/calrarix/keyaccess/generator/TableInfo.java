package calrarix.keyaccess.generator;

import java.util.ArrayList;

/**
 * Contains meta-data about a database table or view: its columns and primary key columns.
 */
public class TableInfo extends MetaInfo
{
    String tableName;
    String type;
    ArrayList<ColumnInfo> columns = new ArrayList<ColumnInfo>();
    ArrayList<ColumnInfo> pkeys = new ArrayList<ColumnInfo>();

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    /** JDBC TABLE_TYPE, e.g. TABLE or VIEW */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public ArrayList<ColumnInfo> getColumns() {
        return columns;
    }

    public ArrayList<ColumnInfo> getPkeys() {
        return pkeys;
    }

    /** Returns the column with this name, or null */
    public ColumnInfo getColByName(String name) {
        for (ColumnInfo ci : columns)
        {
            if (ci.getColName().equals(name))
                return ci;
        }
        return null;
    }
}// TableInfo
