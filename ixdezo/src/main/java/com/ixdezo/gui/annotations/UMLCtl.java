/*
 * Edits an AnnotationContainer's stereotype, package name and tag map through two text fields and
 * a KeyValueCtl table placed with a FormLayout. setAnnotations copies the container's values into
 * the widgets, and onSave writes the widgets back into that same container, so setAnnotations must
 * run before onSave. initiateEdit puts an inline Text editor over a table cell and pushes each
 * keystroke straight back into the row.
 */
package com.ixdezo.gui.annotations;

import com.ixdezo.domain.annotations.AnnotationContainer;
import com.ixdezo.gui.util.ClientUtil;
import com.ixdezo.gui.widgets.keyvalue.KeyValueCtl;

import java.util.SortedMap;
import java.util.TreeMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

public class UMLCtl extends Composite {

	private Label lblStereotype;
	private Text txtStereotype;
	private Label lblTaggedValues;
	private TableItem tableItem;
	/**
	 * Column that initiateEdit reads from and writes to; nothing in this class changes it, so
	 * edits go to column 0.
	 */
	private int selectedCol = 0;
	

	
	/**
	 * Container last passed to setAnnotations; onSave changes it in place rather than creating a
	 * new one.
	 */
	private AnnotationContainer annotations;
	private Label lblPackageName;
	private Text txtPackageName;
	private KeyValueCtl tblTags;

	public UMLCtl(Composite parent, int style) {
		super(parent, style);
		initGUI();
		postInitGUI();
	}
	
	private void initGUI() {
		// FormAttachment(0, n) pins an edge n pixels from the parent's top or left, while
		// FormAttachment(100, -10) keeps it 10 pixels inside the right or bottom edge, so the
		// package field and the tag table grow with the composite.
		setLayout(new FormLayout());
		
		lblStereotype = new Label(this, SWT.NONE);
		FormData fd_lblStereotype = new FormData();
		fd_lblStereotype.right = new FormAttachment(0, 126);
		fd_lblStereotype.top = new FormAttachment(0, 10);
		fd_lblStereotype.left = new FormAttachment(0, 10);
		lblStereotype.setLayoutData(fd_lblStereotype);
		lblStereotype.setText("Stereotype:");
		
		txtStereotype = new Text(this, SWT.BORDER);
		FormData fd_txtStereotype = new FormData();
		fd_txtStereotype.right = new FormAttachment(0, 288);
		fd_txtStereotype.top = new FormAttachment(0, 31);
		fd_txtStereotype.left = new FormAttachment(0, 10);
		txtStereotype.setLayoutData(fd_txtStereotype);
		
		lblTaggedValues = new Label(this, SWT.NONE);
		FormData fd_lblTaggedValues = new FormData();
		fd_lblTaggedValues.right = new FormAttachment(0, 199);
		fd_lblTaggedValues.top = new FormAttachment(0, 74);
		fd_lblTaggedValues.left = new FormAttachment(0, 10);
		lblTaggedValues.setLayoutData(fd_lblTaggedValues);
		lblTaggedValues.setText("Tagged values:");
		
		lblPackageName = new Label(this, SWT.NONE);
		FormData fd_lblPackageName = new FormData();
		fd_lblPackageName.right = new FormAttachment(0, 452);
		// Top edge follows the stereotype label so both labels sit on one row.
		fd_lblPackageName.top = new FormAttachment(lblStereotype, 0, SWT.TOP);
		fd_lblPackageName.left = new FormAttachment(0, 316);
		lblPackageName.setLayoutData(fd_lblPackageName);
		lblPackageName.setText("Package name:");
		
		txtPackageName = new Text(this, SWT.BORDER);
		FormData fd_txtPackageName = new FormData();
		fd_txtPackageName.right = new FormAttachment(100, -10);
		fd_txtPackageName.top = new FormAttachment(0, 31);
		fd_txtPackageName.left = new FormAttachment(0, 316);
		txtPackageName.setLayoutData(fd_txtPackageName);
		
		tblTags = new KeyValueCtl(this, SWT.NONE);
		FormData fd_tblTags = new FormData();
		fd_tblTags.bottom = new FormAttachment(100, -10);
		fd_tblTags.right = new FormAttachment(100, -10);
		// Starts at 100 pixels, below the tagged-values label at 74, and fills the rest of the
		// composite.
		fd_tblTags.top = new FormAttachment(0, 100);
		fd_tblTags.left = new FormAttachment(0, 10);
		tblTags.setLayoutData(fd_tblTags);

	}
	
	private void postInitGUI() {
	}
	
	protected void checkSubclass() {
	}
	
	/**
	 * Disposes any previous editor control first, so a cell never holds two Text widgets; a null
	 * item only closes the current edit. The new Text is created on tblTags, starts with the cell
	 * text fully selected and takes focus.
	 */
	public void initiateEdit(final TableEditor editor, final TableItem item) {
		Control oldEditor = editor.getEditor();
		if (oldEditor != null)
			oldEditor.dispose();

		if (item == null)
			return;

		Text newEditor = new Text(tblTags, SWT.NONE);

		String text = item.getText(selectedCol);

		newEditor.setText(text);

		newEditor.addModifyListener(me -> {
			// Looks up the control through editor at event time instead of capturing newEditor,
			// and writes every modification to the row at once with no separate commit step.
			Text text1 = (Text) editor.getEditor();
			editor.getItem().setText(selectedCol, text1.getText());
		});

		newEditor.selectAll();
		newEditor.setFocus();
		editor.setEditor(newEditor, item, selectedCol);
	}

	/**
	 * The container must not be null. Tags are copied into a TreeMap so the table shows keys
	 * sorted, and pairs whose key or value is empty after safeString are dropped, e.g. {b=1, a=2,
	 * c=""} shows a=2 then b=1.
	 */
	public void setAnnotations(AnnotationContainer annotations) {
		this.annotations = annotations;
		txtStereotype.setText(ClientUtil.safeString(annotations.getStereotype()));
		txtPackageName.setText(ClientUtil.safeString(annotations.getPackageName()));
		
		SortedMap<String, String> map = new TreeMap<String, String>();
		annotations.getTags().forEach((k, v) -> {
			String key = ClientUtil.safeString(k);
			String value = ClientUtil.safeString(v);
			if (key.length()>0 && value.length()>0) {
				map.put(key, value);
			}
			});
		tblTags.setSource(map);
		
	}

	public void onSave() {
		// Empties the container's tag map before refilling it, so a row deleted in the table also
		// disappears from the model.
		annotations.getTags().clear();
		annotations.setStereotype(ClientUtil.stringOrNull(txtStereotype));
		annotations.setPackageName(ClientUtil.stringOrNull(txtPackageName));
		
		SortedMap<String, String> map = tblTags.getUpdatedMap();
		for (String tag : map.keySet()) {
			// Rows with an empty key are skipped; values are stored as the table returns them,
			// including empty ones.
			if (tag.length()>0) {
				annotations.getTags().put(tag, map.get(tag));	
			}
		}
	}
}
