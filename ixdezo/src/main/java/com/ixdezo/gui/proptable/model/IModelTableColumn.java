package com.ixdezo.gui.proptable.model;

import com.ixdezo.gui.proptable.IModelColumnEditorValueProvider;

/**
 * Table column, represents a property within the data model.
 */
public interface IModelTableColumn {
	
	/**
	 * Its text comes from Object.toString rather than a literal, so do not store it across runs.
	 */
	String COLUMN_DATA = new Object().toString();
	
	public String getId();
	
	public String getName();	
	
	public boolean isMovable();
	
	public boolean isEditable();
	
	public int getWidth();
	
	public IModelColumnEditorValueProvider getEditorValueProvider();
	
}
