package com.ixdezo.gui.proptable;

/**
 * Cell editor kinds: free text, or a combo of the column's editor values.
 */
public enum EditorType {
    TEXT, COMBO
}
