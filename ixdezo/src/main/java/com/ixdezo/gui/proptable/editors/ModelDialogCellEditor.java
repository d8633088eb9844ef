/*
 * Dialog-style cell editor built around a content model; pressing its button only shows an
 * information message.
 */
package com.ixdezo.gui.proptable.editors;

import com.ixdezo.gui.proptable.model.IContentModel;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.DialogCellEditor;
import org.eclipse.swt.widgets.Control;

public class ModelDialogCellEditor<T> extends DialogCellEditor {	
	
	private IContentModel<T> model;
	
	public ModelDialogCellEditor(IContentModel<T> model) {
		this.model = model;
	}
	@Override
	protected Object openDialogBox(Control cellEditorWindow) {
		MessageDialog.openInformation(cellEditorWindow.getShell(), "Info", "Implement custom control");
		// A null result leaves the cell value unchanged, because DialogCellEditor applies only a
		// non-null value returned from the dialog.
		return null;
	}

}
