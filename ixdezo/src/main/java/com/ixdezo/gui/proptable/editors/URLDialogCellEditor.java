package com.ixdezo.gui.proptable.editors;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.DialogCellEditor;
import org.eclipse.swt.widgets.Control;

public class URLDialogCellEditor extends DialogCellEditor {

	@Override
	protected Object openDialogBox(Control cellEditorWindow) {
		// The current value must be a URL or null, otherwise this cast throws.
		URL url = (URL) getValue();		
		String initialValue = url != null ? url.toString(): "http://";		
		InputDialog dialog = new InputDialog(cellEditorWindow.getShell(), "URL", "ENTER URL:", initialValue, null);
		if (dialog.open() == InputDialog.OK) {
			String urlText = dialog.getValue();
			try {
				return new URL(urlText);
			} catch (MalformedURLException e) {
				e.printStackTrace();
				MessageDialog.openError(cellEditorWindow.getShell(), "URL", "Invalid URL: " + urlText);
			}
		}
		// If the prompt is cancelled, or the entered text fails to parse and the error dialog is
		// closed, the previous URL is returned.
		return url;
	}

}
