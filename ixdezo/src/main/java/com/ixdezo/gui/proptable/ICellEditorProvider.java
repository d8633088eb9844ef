package com.ixdezo.gui.proptable;

import com.ixdezo.gui.proptable.model.IModelTableColumn;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;

/**
 * Supplies the cell editor for values of a registered type.
 */
public interface ICellEditorProvider {

    public CellEditor getCellEditor(Composite parent, IModelTableColumn column, Object element);
}
