package calrarix.keyaccess.generator;

/**
 * A field of a generated class: either a column (name and raw name are the column name) or a
 * relation to another generated class (name "__" + raw name).
 */
public class Field extends MetaInfo
{
    Clazz owner;
    String name;
    String rawName;
    int sqlDataType;
    String javaTypeName;
    Class javaType;
    short primaryKeySequence = -1;
    boolean relation;
    int cardinalityHigh = 1;

    public Field(Clazz owner)
    {
        this.owner = owner;
    }

    public String getName() {
        return name;
    }

    /** Also sets the raw name, unless setRawName is called afterwards */
    public void setName(String name) {
        this.name = name;
        this.rawName = name;
    }

    /** The column name, or the relation name without the "__" prefix */
    public String getRawName() {
        return rawName;
    }

    public void setRawName(String rawName) {
        this.rawName = rawName;
    }

    /** Names a relation field after the related table */
    public void generateNameFromRelation(String table) {
        setName("__" + table);
        setRawName(table);
    }

    public int getSqlDataType() {
        return sqlDataType;
    }

    public void setSqlDataType(int sqlDataType) {
        this.sqlDataType = sqlDataType;
    }

    public String getJavaTypeName() {
        return javaTypeName;
    }

    public void setJavaTypeName(String javaTypeName) {
        this.javaTypeName = javaTypeName;
    }

    public void setJavaType(Class javaType) {
        this.javaType = javaType;
    }

    /** Greater than 0 for key columns */
    public short getPrimaryKeySequence() {
        return primaryKeySequence;
    }

    public void setPrimaryKeySequence(short primaryKeySequence) {
        this.primaryKeySequence = primaryKeySequence;
    }

    public boolean isRelation() {
        return relation;
    }

    public void setRelation(boolean relation) {
        this.relation = relation;
    }

    /** 1 for a single object, -1 for a collection */
    public void setCardinalityHigh(int cardinalityHigh) {
        this.cardinalityHigh = cardinalityHigh;
    }

    public boolean isCollection() {
        return cardinalityHigh == -1;
    }

    public String getGetterName() {
        return "get" + capitalize(rawName);
    }

    public String getSetterName() {
        return "set" + capitalize(rawName);
    }

    public String getCollectionGetterName() {
        return "get" + capitalize(rawName) + "List";
    }

    private static String capitalize(String s) {
        return s.substring(0, 1).toUpperCase() + s.substring(1);
    }
}// Field
