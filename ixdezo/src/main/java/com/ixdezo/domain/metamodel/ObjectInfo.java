/*
 * Holds one schema object's metadata: an owner, a definition text, a flag for user-written SQL, a
 * type name, and two lists, one of columns and one of child objects. The name lookups over either
 * list walk it in order, compare case-insensitively and return the first match or null.
 * getColumnNames gathers the names of any column collection into a case-insensitive sorted set.
 */
package com.ixdezo.domain.metamodel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.TreeSet;

/**
 * Represents some object in a DB schema
 */
public class ObjectInfo extends MetaInfo {

    protected String owner;
    protected boolean userDefinedSql = false;
    protected ArrayList<ColumnInfo> columns = new ArrayList<ColumnInfo>();
    protected ArrayList<ObjectInfo> children = new ArrayList<ObjectInfo>();
    protected String definition;

    private String fullyQualifiedTypeName;

    public ObjectInfo(MetaInfo parent) {
        super(parent);
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }
    
    public void setFullyQualifiedTypeName(String fullyQualifiedTypeName) {
		this.fullyQualifiedTypeName = fullyQualifiedTypeName;
	}
    
    public String getFullyQualifiedTypeName() {
		return fullyQualifiedTypeName;
	}
    
    /**
     * Returns the first column whose name equals name ignoring case, or null when none does; a
     * null name matches nothing, because equalsIgnoreCase returns false for null.
     */
    public ColumnInfo getColByName(String name) {
    	ColumnInfo res = null;
    	for (ColumnInfo col : columns) {
    		if (col.getName().equalsIgnoreCase(name)) {
    			res = col;
    			break;
    		}
    	}
    	return res;
    }

    public ArrayList<ColumnInfo> getColumns() {
        return columns;
    }
    
    /**
     * Names that differ only in case collapse to one entry, so columns ID and id yield a single
     * element, and iteration runs in case-insensitive alphabetical order.
     */
    public static TreeSet<String> getColumnNames(Collection<ColumnInfo> columns) {
    	TreeSet<String> names = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
    	for (ColumnInfo col : columns) {
    		names.add(col.getName());
    	}
    	return names;
    }

    /**
     * Stores the caller's list reference itself, so later changes to that list show through
     * getColumns.
     */
    public void setColumns(ArrayList<ColumnInfo> columns) {
        this.columns = columns;
    }

    public ArrayList<ObjectInfo> getChildren() {
        return children;
    }

	public ObjectInfo getChildByName(String name) {
		ObjectInfo res = null;
		for (ObjectInfo child : children) {
			if (child.getName().equalsIgnoreCase(name)) {
				res = child;
				break;
			}
		}
		return res;
	}

    public String getDefinition() {
        return definition;
    }

    public void setDefinition(String definition) {
        this.definition = definition;
    }

    public boolean getUserDefinedSql() {
        return userDefinedSql;
    }

    public void setUserDefinedSql(boolean userDefinedSql) {
        this.userDefinedSql = userDefinedSql;
    }

}
