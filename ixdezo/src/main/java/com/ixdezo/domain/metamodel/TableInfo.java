/*
 * Extends the schema object with a table's indices, triggers and foreign keys, plus an optional
 * table it is typed from. Primary-key membership is not kept as a list but read from each column's
 * flag, so getPkeys, setPrimaryKey and dropPrimaryKey all act on the column list. Name lookups and
 * drops compare case-insensitively and stop at the first match. The equivalence finders match by
 * structure instead: target name and source column set for foreign keys, column order and sort
 * direction for indices.
 */
package com.ixdezo.domain.metamodel;

import java.util.ArrayList;
import java.util.Set;
import java.util.TreeSet;

/**
 * Meta-schema information about a DB table
 */
public class TableInfo extends ObjectInfo {

    private transient ArrayList<ColumnInfo> pkeys;
    private ArrayList<IndexInfo> indices;
    private ArrayList<TriggerInfo> triggers;
    private ArrayList<ForeignKeyInfo> fkeys;    
	protected TableInfo typeParent;
    
    public TableInfo(MetaInfo parent) {
        super(parent);
        setKind("TABLE");
        fkeys =  new ArrayList<ForeignKeyInfo>();
        triggers = new ArrayList<TriggerInfo>();
        indices = new ArrayList<IndexInfo>();
    }
    
    public ArrayList<TriggerInfo> getTriggers() {
		return triggers;
	}

	public ArrayList<IndexInfo> getIndices() {
		return indices;
	}

	public TableInfo getTypeParent() {
		return typeParent;
	}

	public void setTypeParent(TableInfo typeParent) {
		this.typeParent = typeParent;
	}

	/**
	 * Builds a fresh array on each call from the columns flagged as primary key, in column-list
	 * order, and returns an empty array when none are flagged.
	 */
	public ColumnInfo[] getPkeys() {
    	ArrayList<ColumnInfo> pkeys = new ArrayList<ColumnInfo>();
		for (ColumnInfo cinfo : columns) {
			if (cinfo.isPrimaryKeyColumn()) {
				pkeys.add(cinfo);
			}
		}
    	return pkeys.toArray(new ColumnInfo[pkeys.size()]);
    }
    

    /**
     * Joins key names with commas, wrapping each in double quotes when quote is true; keys ID and
     * CODE give "ID","CODE" or ID,CODE, and a table without a key gives an empty string.
     */
    public String getPkeysAsString(boolean quote) {
    	StringBuilder res = new StringBuilder();
    	for (ColumnInfo cinfo: getPkeys()) {
    		if (res.length() > 0) {
    			res.append(",");
    		}
    		if (quote) {
    			res.append("\"");
    		}
    		res.append(cinfo.getName());
    		if (quote) {
    			res.append("\"");
    		}
    	}
    	return res.toString();
    }
    
    /**
	 * @return the fkeys
	 */
	public ArrayList<ForeignKeyInfo> getFkeys() {
		return fkeys;
	}

	/**
	 * Stopping right after remove matters, since continuing the for-each loop over the changed
	 * list would throw ConcurrentModificationException.
	 */
	public void dropIndex(String name) {
		for (IndexInfo index : indices) {
			if (index.getName().equalsIgnoreCase(name)) {
				indices.remove(index);
				break;
			}
		}
	}
	
	public void dropTrigger(String name) {
		for (TriggerInfo trigger : triggers) {
			if (trigger.getName().equalsIgnoreCase(name)) {
				triggers.remove(trigger);
				break;
			}
		}
	}

	public void dropPrimaryKey() {
		for (ColumnInfo cinfo : columns) {
			cinfo.setPrimaryKeyColumn(false);
		}
	}

	/**
	 * Clears every flag first so the new key replaces the old one rather than adding to it; names
	 * with no matching column are ignored.
	 */
	public void setPrimaryKey(String[] columnNames) {
		for (ColumnInfo cinfo : columns) {
			cinfo.setPrimaryKeyColumn(false);
		}
		for (ColumnInfo cinfo : columns) {
			for (String colName: columnNames) {
				if (cinfo.getName().equalsIgnoreCase(colName)) {
					cinfo.setPrimaryKeyColumn(true);
				}
			}
		}
	}

	
	public ForeignKeyInfo getFkeyByName(String fkName) {
		ForeignKeyInfo res = null;
		for (ForeignKeyInfo fkInfo : fkeys) {
			if (fkInfo.getName().equalsIgnoreCase(fkName)) {
				res = fkInfo;
				break;
			}
		}
		return res;
	}

	public IndexInfo getIndexByName(String indexName) {
		IndexInfo res = null;
		for (IndexInfo index : indices) {
			if (index.getName().equalsIgnoreCase(indexName)) {
				res = index;
				break;
			}
		}
		return res;
	}


	/**
	 * Returns Fk with the same target and source columns
	 * 
	 * @param template
	 */
	public ForeignKeyInfo getEquivalentFK(ForeignKeyInfo template) {
		ForeignKeyInfo res = null;
		// Source columns are compared as case-insensitive sets, so order and duplicates are
		// ignored and A,b matches B,a.
		Set<String> templateCols = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		templateCols.addAll(template.getSourceColumns());
		for (ForeignKeyInfo fk: fkeys) {
			// If either key lacks a target, a parentless placeholder named <targetmissing> is
			// returned at once instead of null.
			if (fk.getTarget() == null || template .getTarget() == null) {
				// Should not happen
				res = new ForeignKeyInfo(null);
				res.setName("<targetmissing>");
				break;
			} 
			
			if (fk.getTarget().getName().equalsIgnoreCase(template.getTarget().getName())) {

				Set<String> myCols = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
				myCols.addAll(fk.getSourceColumns());
				if (!myCols.equals(templateCols)) {
					continue;
				}
				
				res = fk;
				break;
			}
		}
		return res;
	}
	
	
	/**
	 * Returns the first index with the same column count whose columns match the template position
	 * by position, by name ignoring case and by ascending flag; order matters, so (A,B) does not
	 * match (B,A).
	 */
	public IndexInfo getEquivalentIndex (IndexInfo template) {
		IndexInfo res = null;
		
		for (IndexInfo index: indices) {
			if (index.getColumns().size() != template.getColumns().size())
				continue;
			
			// res is set before the column check and reset to null at the first mismatch, which
			// lets the test after the loop decide whether to stop.
			res = index;
			for(int i = 0; i < index.getColumns().size(); i++) {
				if (!index.getColumns().get(i).getName().equalsIgnoreCase(template.getColumns().get(i).getName()) ||
						index.getColumns().get(i).isAscending() != template.getColumns().get(i).isAscending()) {
					res = null;
					break;
				}
			}
			
			if (res != null) {
				break;
			}
			
		}
		
		return res;		
	}

	/**
	 * Looks for trigger with the same name
	 */
	public TriggerInfo getTriggerByName(String name) {
		TriggerInfo res = null;
		for (TriggerInfo trigger : triggers) {
			if (trigger.getName().equalsIgnoreCase(name)) {
				res = trigger;
				break;
			}
		}
		return res;
	}


	
	public void deleteFKey(ForeignKeyInfo fk) {
		fkeys.remove(fk);
	}
	

	public void addFKey(ForeignKeyInfo fk) {
		fkeys.add(fk);
	}




}
