/*
 * Returns a new URL dialog cell editor for every request and ignores the parent, column and
 * element it is given.
 */
package com.ixdezo.gui.proptable.editors;

import com.ixdezo.gui.proptable.ICellEditorProvider;
import com.ixdezo.gui.proptable.model.IModelTableColumn;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;

public class URLCellEditorProvider implements ICellEditorProvider {

	public CellEditor getCellEditor(Composite parent, IModelTableColumn column, Object element) {
		return new URLDialogCellEditor();
	}
	
}
