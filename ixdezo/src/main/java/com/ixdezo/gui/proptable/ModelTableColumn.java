/*
 * Describes one column of the property table: an id, a display name, whether the user may move the
 * column and edit its cells, and an optional provider of the values offered while editing. Only
 * the editable flag and the value provider can change after construction; the width is the same
 * for every column.
 */
package com.ixdezo.gui.proptable;

import com.ixdezo.gui.proptable.model.IModelTableColumn;

/**
 * A column of the property table.
 */
public class ModelTableColumn implements IModelTableColumn {

    /**
     * Every column reports this one width through getWidth, whatever its content.
     */
    private static final int DEFAULT_WIDTH = 100;

    private String id;
    private String name;
    private boolean movable;
    private boolean editable;
    /**
     * Stays null until setEditorValueProvider is called, and getEditorValueProvider returns null
     * until then.
     */
    private IModelColumnEditorValueProvider editorValueProvider;

    public ModelTableColumn(String id, String name, boolean movable, boolean editable) {
        this.id = id;
        this.name = name;
        this.movable = movable;
        this.editable = editable;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isMovable() {
        return movable;
    }

    @Override
    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    /**
     * Also the minimum width of the column.
     */
    @Override
    public int getWidth() {
        return DEFAULT_WIDTH;
    }

    @Override
    public IModelColumnEditorValueProvider getEditorValueProvider() {
        return editorValueProvider;
    }

    public void setEditorValueProvider(IModelColumnEditorValueProvider editorValueProvider) {
        this.editorValueProvider = editorValueProvider;
    }
}
