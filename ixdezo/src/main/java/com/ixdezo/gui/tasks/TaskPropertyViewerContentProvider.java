/*
 * Supplies the property table for task step settings. The constructor registers a URL cell editor
 * provider for URL-typed values, and both overrides simply return what the base class gives, so
 * editors and colours behave as inherited.
 */
package com.ixdezo.gui.tasks;

import com.ixdezo.gui.proptable.EditorConfiguration;
import com.ixdezo.gui.proptable.ModelProperty;
import com.ixdezo.gui.proptable.PropertyViewerContentProvider;
import com.ixdezo.gui.proptable.editors.URLCellEditorProvider;
import com.ixdezo.gui.proptable.model.IModelTableColumn;

import java.net.URL;

import org.eclipse.swt.graphics.Color;

public class TaskPropertyViewerContentProvider extends PropertyViewerContentProvider {
	public TaskPropertyViewerContentProvider() {
		registerCellEditorProvider(URL.class, new URLCellEditorProvider());
	}

	public EditorConfiguration getEditorConfiguration(IModelTableColumn column, ModelProperty element) {
		return super.getEditorConfiguration(column, element);
	}

	public Color getBackground(IModelTableColumn column, ModelProperty obj) {
		return super.getBackground(column, obj);
	}
}
