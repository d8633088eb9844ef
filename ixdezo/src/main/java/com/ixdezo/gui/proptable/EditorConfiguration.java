package com.ixdezo.gui.proptable;

/**
 * How a cell is edited. A length of zero means no length limit.
 */
public class EditorConfiguration {

    private EditorType editorType;
    private int length;
    private EditorInputType inputType;

    public EditorType getEditorType() {
        return editorType;
    }

    public void setEditorType(EditorType editorType) {
        this.editorType = editorType;
    }

    public int getLength() {
        return length;
    }

    public EditorInputType getInputType() {
        return inputType;
    }
}
