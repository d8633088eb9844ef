package calrarix.keyaccess.generator;

import java.util.ArrayList;

/**
 * A class to be generated for one table, with its fields (columns and relations).
 */
public class Clazz extends MetaInfo
{
    String packageName;
    String name;
    String tableName;
    String rowConstants;
    ArrayList<Field> fields = new ArrayList<Field>();

    public Clazz(String packageName)
    {
        this.packageName = packageName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getQualifiedName() {
        return packageName + "." + name;
    }

    public ArrayList<Field> getFields() {
        return fields;
    }

    /** Source lines with the row constants, or null when there are none */
    public String getRowConstants() {
        return rowConstants;
    }

    public void setRowConstants(String rowConstants) {
        this.rowConstants = rowConstants;
    }
}// Clazz
