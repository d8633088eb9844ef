/*
 * Contract a table viewer relies on to render and edit rows of type T: it lists the columns, then
 * answers per column and element for text, image, colours, font, whether editing is allowed, the
 * raw value and how to edit it. Rows are supplied all at once or added and removed in batches.
 */
package com.ixdezo.gui.proptable.model;

import com.ixdezo.gui.proptable.EditorConfiguration;
import com.ixdezo.gui.proptable.ICellEditorProvider;

import java.util.Collection;
import java.util.List;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;

/**
 * Content model provider. Provides cell paint support as well as cell value support.
 * Supports both unordered and ordered through group operations.
 *
 * @param <T>
 */
public interface IContentModel<T> {

	public List<IModelTableColumn> getColumns();
	
	public String getText(IModelTableColumn column, T element);
	
	public Image getImage(IModelTableColumn column, T element);
	
	public Color getBackground(IModelTableColumn column, T element);
	
	public Color getForeground(IModelTableColumn column, T element);
	
	public Font getFont(IModelTableColumn column, T element);
	
	public boolean canEdit(IModelTableColumn column, T element);
	
	public Object getActualValue(IModelTableColumn column, T element);
	
	public void setValue(IModelTableColumn column, T element, Object value);
	
	public EditorConfiguration getEditorConfiguration(IModelTableColumn column, T element);
	
	public Class getEditorValueType(IModelTableColumn column, T element);
	
	/**
	 * The caller picks K, so the result is assigned without a cast, and asking for a provider of
	 * the wrong class fails only at that assignment.
	 */
	public <K extends ICellEditorProvider> K getCellEditorProvider(Class type);
	
	public void setInput(Collection<T> elements);
	
	public void add(List<T> elements);
	
	public void remove(List<T> elements);
	
	public void notifyUpdateFailure(T element, String reason);
	
	public void group();
	
	public void ungroup();
}
