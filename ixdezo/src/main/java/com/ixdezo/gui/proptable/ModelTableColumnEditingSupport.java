package com.ixdezo.gui.proptable;

import com.ixdezo.gui.proptable.model.IContentModel;
import com.ixdezo.gui.proptable.model.IModelTableColumn;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * Edits the cells of one column. A cell editor provider registered for the element's value type
 * takes precedence and edits the value itself; otherwise the editor type from the model's editor
 * configuration decides: COMBO offers the column's editor values, anything else edits the text,
 * which is turned into an Integer, Float or Double for those value types. Text that does not parse
 * is reported through the model's notifyUpdateFailure and leaves the value unchanged.
 *
 * @param <T> the element type
 */
public class ModelTableColumnEditingSupport<T> extends EditingSupport {

    private IModelTableColumn column;
    private IContentModel<T> model;
    private CellEditor lastEditor;

    public ModelTableColumnEditingSupport(IModelTableColumn column, IContentModel<T> model, ColumnViewer viewer) {
        super(viewer);
        this.column = column;
        this.model = model;
    }

    private ICellEditorProvider getProvider(T element) {
        return model.getCellEditorProvider(model.getEditorValueType(column, element));
    }

    private boolean isCombo(T element) {
        EditorConfiguration configuration = model.getEditorConfiguration(column, element);
        return configuration != null && configuration.getEditorType() == EditorType.COMBO;
    }

    private List<Object> getEditorValues(T element) {
        return new ArrayList<Object>(column.getEditorValueProvider().getEditorValues(element));
    }

    @SuppressWarnings("unchecked")
    @Override
    protected CellEditor getCellEditor(Object element) {
        T elem = (T) element;
        Composite parent = (Composite) getViewer().getControl();
        ICellEditorProvider provider = getProvider(elem);
        if (provider != null) {
            CellEditor editor = provider.getCellEditor(parent, column, element);
            // Providers may hand out editors built without a parent.
            if (editor.getControl() == null) {
                editor.create(parent);
            }
            return editor;
        }
        CellEditor editor;
        if (lastEditor != null) {
            lastEditor.dispose();
            lastEditor = null;
        }
        if (isCombo(elem)) {
            List<Object> values = getEditorValues(elem);
            String[] items = new String[values.size()];
            for (int i = 0; i < items.length; i++) {
                items[i] = column.getEditorValueProvider().getDisplayText(values.get(i));
            }
            editor = new ComboBoxCellEditor(parent, items, SWT.READ_ONLY);
        } else {
            editor = new TextCellEditor(parent);
        }
        UIEditorTypeHandlers.registerListeners(model.getEditorConfiguration(column, elem), editor.getControl());
        lastEditor = editor;
        return editor;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected boolean canEdit(Object element) {
        return model.canEdit(column, (T) element);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected Object getValue(Object element) {
        T elem = (T) element;
        if (getProvider(elem) != null) {
            return model.getActualValue(column, elem);
        }
        if (isCombo(elem)) {
            // The combo editor works with the index of the value.
            return getEditorValues(elem).indexOf(model.getActualValue(column, elem));
        }
        return model.getText(column, elem);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void setValue(Object element, Object value) {
        T elem = (T) element;
        if (getProvider(elem) != null) {
            model.setValue(column, elem, value);
        } else if (isCombo(elem)) {
            int index = (Integer) value;
            // -1 means nothing was chosen.
            if (index < 0) {
                return;
            }
            model.setValue(column, elem, getEditorValues(elem).get(index));
        } else {
            Class type = model.getEditorValueType(column, elem);
            String text = (String) value;
            Object newValue;
            try {
                if (type == Integer.class) {
                    newValue = Integer.valueOf(text.trim());
                } else if (type == Float.class) {
                    newValue = Float.valueOf(text.trim());
                } else if (type == Double.class) {
                    newValue = Double.valueOf(text.trim());
                } else {
                    newValue = text;
                }
            } catch (NumberFormatException ex) {
                model.notifyUpdateFailure(elem, "Not a number: " + text);
                return;
            }
            model.setValue(column, elem, newValue);
        }
        getViewer().update(element, null);
    }
}
