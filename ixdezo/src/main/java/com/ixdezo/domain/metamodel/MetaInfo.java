package com.ixdezo.domain.metamodel;

import com.ixdezo.domain.ModelObject;
import com.ixdezo.domain.annotations.AnnotationContainer;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * MetaInfo is the root of the model.
 * Every thing, e.g. ObjectInfo (tables), procedures, columns is a MetaInfo.
 * MetaInfo includes meta information and diff information.
 */
public class MetaInfo extends ModelObject {
    public static final String KIND_VIEW ="VIEW";
    public static final String KIND_TABLE ="TABLE";
    public static final String KIND_PROC ="PROC";
    public static final String KIND_INDEX ="INDEX";
    public static final String KIND_TRIGGER ="TRIGGER";
    public static final String KIND_CLASS ="CLASS";
    public static final String KIND_INTERFACE ="INTERFACE";
    public static final String KIND_METHOD = "METHOD";
    public static final String KIND_FIELD = "FIELD";

    /**
     * Transient like all compare state, so it does not survive serialization.
     */
    private transient Object message;

    // comparison result (used by table compare)
    public static int COMPARE_EQUAL = 0;//elements (columns, constraints) are equal, no ddlAlter necessary
    public static int COMPARE_DIFFERENT = 1;//difference found, objects are similar but not equal, ddlAlter needed
    public static int COMPARE_ADD = 2;//object does not exist in target and must be added
    public static int COMPARE_DROP = 3;//object does not exist in source and has to be dropped
    public static int COMPARE_RENAME = 4;//object name differs, oldObject can be preserved by renaming
    public static int COMPARE_COMMENT = 5;//comment compare result

    protected String type; //Kind: TABLE, VIEW, PROC, INDEX
    protected String typeExpression; //e.g. update param varchar(11)
    protected transient ObjectRename rename;
    protected MetaInfo parent;
    protected Object userData;
    protected Object pluginData;
    protected AnnotationContainer annotations;
    protected boolean skipGenerateDDL;
    protected Boolean debugRemoved;
    protected String alias = null;

    // all compare-related members are transient
    public transient int compareState = COMPARE_EQUAL;//used for comparison result
    /**
     * Transient, so diff is null after deserialization, which is why getDiff() recreates it.
     */
    public transient MetaInfo comparedTo;
    public transient ArrayList<DiffInfo> diff;
    public transient String compareComment; //comment describing the difference
    private transient String appendSql;

    public MetaInfo(MetaInfo parent) {
        // name and type start as "" so the kind checks below never call equalsIgnoreCase on null
        // unless setKind(null) is used.
        name = ""; //TABLE_NAME
        type = "";
        this.parent = parent;
        this.userData = null;
        diff = new ArrayList<DiffInfo>();
        skipGenerateDDL = false;
    }

    public Object getMessage() {
        return message;
    }

    public void setMessage(Object message) {
        this.message = message;
    }

    public ArrayList<DiffInfo> getDiff() {
        // Recreated lazily because the transient field is null after deserialization.
        if (diff == null) {
          diff = new ArrayList<DiffInfo>();
        }
        return diff;
    }

    public DiffInfo findDiff(int type) {
        // The loop does not stop early, so the last entry with the given code wins. Returns null
        // when none matches or diff is null.
        DiffInfo res = null;
        if (diff != null) {
            for (Iterator<DiffInfo> iterator = diff.iterator(); iterator.hasNext();) {
                DiffInfo diffEntry = iterator.next();
                if (diffEntry.getDifference() == type) { 
                  res = diffEntry; 
                }
            }
            return res;
        }
        return res;
    }

    /**
     * If skipGenerateDDL is set to true, DDL generation is skipped for this object.
     * @return boolean
     */  
    public boolean isSkipGenerateDDL() {
      return skipGenerateDDL;
    }

    public void setSkipGenerateDDL(boolean skipGenerateDDL) {
      this.skipGenerateDDL = skipGenerateDDL;
    }

    public Object getUserData() {
        return userData;
    }

    public void setUserData(Object userData) {
        this.userData = userData;
    }

    public Object getPluginData() {
        return pluginData;
    }

    public void setPluginData(Object pluginData) {
        this.pluginData = pluginData;
    }

    public AnnotationContainer getAnnotations() {
      return annotations;
    }

    public void setAnnotations(AnnotationContainer annotations) {
      this.annotations = annotations;
    }

    // set the MD Model type
    public void setKind(String type) {
        this.type = type;
    }

    // get the MD Model type
    public String getKind() {
        return type;
    }

    // returns true if this is a view
    public boolean isView() {
      // Kind checks ignore case, so "view" and "VIEW" both match.
      return getKind().equalsIgnoreCase(KIND_VIEW);
    }

    // returns true if this is an interface
    public boolean isInterface() {
      return getKind().equalsIgnoreCase(KIND_INTERFACE);
    }

    // returns true if info is a view
    public static boolean isView(Object info) {
        // Accepts any object: null or a non-MetaInfo gives false.
        if ((info instanceof MetaInfo) && ((MetaInfo)info).isView()) {
          return true;
        }
        return false;
    }

    // returns true if this is a table
    public boolean isTable() {
      return getKind().equalsIgnoreCase(KIND_TABLE);
    }

    // returns true if info is a table
    public static boolean isTable(Object info) {
        if ((info instanceof MetaInfo) && ((MetaInfo)info).isTable()) {
          return true;
        }
        return false;
    }

    //return true if info is an interface
    public static boolean isInterface(Object info) {
        // Unlike isView(Object), the cast is unchecked, so info must be a non-null MetaInfo.
        // Otherwise this throws ClassCastException or NullPointerException.
        MetaInfo obj = (MetaInfo)info;
        return obj.getKind().equalsIgnoreCase(KIND_INTERFACE);
    }

    //return true if info is a class
    public static boolean isClas(Object info) {
        // Same precondition as isInterface(Object).
        MetaInfo obj = (MetaInfo)info;
        return obj.getKind().equalsIgnoreCase(KIND_CLASS);
    }

    //return true if info is a column
    public static boolean isColumn(Object info) {
        // Checks the Java class, whereas the instance isIndex() checks the kind string. An object
        // with kind INDEX that is not an IndexInfo passes only the latter.
        return (info instanceof ColumnInfo);
    }

    //return true if info is an index
    public static boolean isIndex(Object info) {
        return (info instanceof IndexInfo);
    }

    // returns true if this is a procedure
    public boolean isProcedure() {
      return getKind().equalsIgnoreCase(KIND_PROC);
    }

    // returns true if this is an index
    public boolean isIndex() {
       return getKind().equalsIgnoreCase(KIND_INDEX);
    }

    // returns true if this is a trigger
    public boolean isTrigger() {
       return getKind().equalsIgnoreCase(KIND_TRIGGER);
    }

    // returns true if this is a procedure group
    public boolean isProcedureGroup() {
      // Always false at this level.
      return false;
    }

    // return a unique, canonical MetaInfo name including type and parents identifiers
    public String getLogicalID() {
        // Recurses up the whole parent chain, joining levels with "_" and putting each kind
        // directly before its name. A TABLE "orders" under a parent whose ID is "db" gives
        // "db_TABLEorders".
        String res = "";
        if (parent != null) {
          res += parent.getLogicalID() + "_";
        }
        res += getKind().toString() + getName();
        return res;
    }

    public MetaInfo getParent() {
      return parent;
    }
    public void setParent(MetaInfo parent) {
      this.parent = parent;
    }

    public String getCompareComment() {
        return compareComment;
    }

    public void appendCompareComment(String compareComment) {
        // Appends on a new line only when the existing comment is non-empty and the new one is not
        // null. Otherwise the new value, even null, replaces it.
        if ((compareComment != null) && (this.compareComment != null)
            && (this.compareComment.length() > 0)) {
            this.compareComment += "\n" + compareComment;
        } else {
            this.compareComment = compareComment;
        }
    }

    public int getCompareState() {
        return compareState;
    }

    public void setCompareState(int compareState) {
      // Any non-equal state, even ADD or DROP, marks every ancestor up to the root as
      // COMPARE_DIFFERENT. Setting COMPARE_EQUAL leaves ancestors unchanged.
      this.compareState = compareState;
      if (parent != null) {
        if (compareState != COMPARE_EQUAL) {
            parent.setCompareState(COMPARE_DIFFERENT);
        }
      }
    }

    public ObjectRename getRename() {
        return rename;
    }

    public void setRename(ObjectRename rename) {
        this.rename = rename;
    }

    // returns true if info contains DDL (view, procedure or trigger)
    public boolean hasDefinition() {
        // View, procedure and trigger carry DDL text, while tables and indexes do not.
        if ( (getKind().equalsIgnoreCase(KIND_VIEW))
            || (getKind().equalsIgnoreCase(KIND_PROC))
            || (getKind().equalsIgnoreCase(KIND_TRIGGER)) ) {
            return true;
        }
        return false;
    }

    public  MetaInfo getComparedTo() {
        return comparedTo;
    }

    public void setComparedTo( MetaInfo comparedTo) {
        this.comparedTo = comparedTo;
    }

    public String getAppendSql() {
        return appendSql;
    }

    public void setAppendSql(String appendSql) {
       this.appendSql = appendSql;
    }

    public void setDebugRemoved(Boolean debugRemoved) {
        this.debugRemoved = debugRemoved;
    }

    /**
     * Sets the alias name for the object. This may be required to match objects between differently named instances.
     * @param alias String
     */
    public void setAlias(String alias) {
      this.alias = alias;
    }

    public String getAlias() {
      return alias;
    }
}//MetaInfo
