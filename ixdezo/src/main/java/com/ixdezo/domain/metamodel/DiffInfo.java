/*
 * Records one difference found while comparing model objects: an integer code from the DIFF_*
 * constants, an optional template object it was compared against, and a list of free-form data
 * items. The constructor that is chosen decides what gets filled: the Object constructor stores a
 * single data element, and the MetaInfo constructor stores the template and leaves data empty.
 */
package com.ixdezo.domain.metamodel;

import java.util.ArrayList;

public class DiffInfo extends MetaInfo {
    public static final int DIFF_OBJECT_ADD = 1;
    public static final int DIFF_COL_NULLABILITY = 2;
    public static final int DIFF_COL_DATATYPE = 3;
    public static final int DIFF_COL_LENGTH = 4;
    public static final int DIFF_TABLE_PKEY_DIFFERENT = 5;
    public static final int DIFF_FKEY_MISSING = 6;
    public static final int DIFF_INDEX_MISSING = 7;
    public static final int DIFF_COL_AUTO_INC = 8;
    public static final int DIFF_TABLE_IS_VIEW = 9;
    public static final int DIFF_COMMENT = 10;
    public static final int DIFF_SQL = 11;
    public static final int DIFF_COL_DEFAULT_VALUE = 12;

    protected int difference = 0;//see DIFF_* constants
    private MetaInfo template;
    private ArrayList<Object> data;

    public DiffInfo() {
        super(null);
        data = new ArrayList<Object>();
    }

    /**
     * Java picks this overload only when the argument's static type is not MetaInfo; a MetaInfo
     * argument goes to the template constructor below, so its data list stays empty.
     */
    public DiffInfo(int difference, Object dataElement) {
        super(null);
        this.difference = difference;
        this.data = new ArrayList<Object>();
        this.data.add(dataElement);
    }

    public DiffInfo(int difference, MetaInfo template) {
        super(null);
        this.difference = difference;
        this.template = template;
        data = new ArrayList<Object>();
    }

    public boolean isModifyDataType() {
        if (difference == DIFF_COL_DATATYPE) {
          return true;
        }
        return false;
    }

    public int getDifference() {
        return difference;
    }

    public void setDifference(int difference) {
        this.difference = difference;
    }

    public MetaInfo getTemplate() {
        return template;
    }

    public ArrayList<Object> getData() {
        return data;
    }
}//DiffInfo
