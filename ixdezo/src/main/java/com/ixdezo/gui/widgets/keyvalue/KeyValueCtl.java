/*
 * SWT composite for editing a string-to-string map, with key and value text fields and an
 * Add/Update button above a two-column table. Entries live in a TreeMap, and render rebuilds the
 * table from it, so rows always appear sorted by key. Typing in either field enables the button
 * only when ClientUtil.hasValue accepts both fields. Double-clicking a row, or choosing Edit from
 * the context menu, loads that row into the fields and switches to Update mode with the table
 * disabled; onAdd, onRemove and onEsc all end in cancelUpdate, which restores Add mode. setSource
 * merges entries in, and getUpdatedMap reads them back from the table rows.
 */
package com.ixdezo.gui.widgets.keyvalue;

import com.ixdezo.gui.util.ClientUtil;

import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

public class KeyValueCtl extends Composite {

	/**
	 * Column indexes passed to TableItem.getText to read a row's key and value.
	 */
	private static final int COL_KEY = 0;
	private static final int COL_VAL = 1;
	/**
	 * Per instance, so each control keeps its own edit state.
	 */
	private boolean editingExisting = false;

	private Table table;

	private Label lblKey;
	private Label lblValue;
	private Text txtKey;
	private Text txtValue;
	private Button pbAdd;
	private TableColumn tcKey;
	private TableColumn tcValue;

	/**
	 * A duplicate key overwrites the earlier value instead of adding a second row.
	 */
	private TreeMap<String, String> map = new TreeMap<String, String>();

	private Menu menu;

	private MenuItem miRemove;

	private MenuItem miEdit;

	public KeyValueCtl(Composite parent, int style) {
		super(parent, style);
		initGUI();
		postInitGUI();
	}

	private void initGUI() {
		setLayout(new FormLayout());

		table = new Table(this, SWT.BORDER | SWT.FULL_SELECTION);
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDoubleClick(MouseEvent evt) {
				onEditItem();
			}
		});
		FormData fd_table = new FormData();
		fd_table.bottom = new FormAttachment(100);
		fd_table.right = new FormAttachment(100);
		// The table starts 60 pixels down, leaving room for the label, text field and button row
		// above it.
		fd_table.top = new FormAttachment(0, 60);
		fd_table.left = new FormAttachment(0);
		table.setLayoutData(fd_table);
		table.setLinesVisible(true);

		lblKey = new Label(this, SWT.NONE);
		FormData fd_lblKey = new FormData();
		fd_lblKey.top = new FormAttachment(0);
		fd_lblKey.left = new FormAttachment(table, 0, SWT.LEFT);

		tcKey = new TableColumn(table, SWT.NONE);
		tcKey.setWidth(153);
		tcKey.setText("Key");

		tcValue = new TableColumn(table, SWT.NONE);
		tcValue.setWidth(302);
		tcValue.setText("Value");
		
		menu = new Menu(table);
		table.setMenu(menu);
		
		miEdit = new MenuItem(menu, SWT.NONE);
		miEdit.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				onEditItem();
			}
		});
		miEdit.setText("Edit");
		
		miRemove = new MenuItem(menu, SWT.NONE);
		miRemove.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent evt) {
				onRemove();
			}
		});
		miRemove.setText("Remove");
		
		lblKey.setLayoutData(fd_lblKey);
		lblKey.setText("Key");

		lblValue = new Label(this, SWT.NONE);
		FormData fd_lblValue = new FormData();
		lblValue.setLayoutData(fd_lblValue);
		lblValue.setText("Value");

		txtKey = new Text(this, SWT.BORDER);
		txtKey.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(final ModifyEvent evt) {
				onModify();
			}
		});
		FormData fd_txtKey = new FormData();
		fd_txtKey.right = new FormAttachment(28);
		fd_txtKey.top = new FormAttachment(lblKey, 6);
		fd_txtKey.left = new FormAttachment(0);
		txtKey.setLayoutData(fd_txtKey);

		txtValue = new Text(this, SWT.BORDER);
		txtValue.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(final ModifyEvent evt) {
				onModify();
			}
		});
		// Places the value label in the 21 pixels just above txtValue, aligned with its left edge.
		fd_lblValue.top = new FormAttachment(txtValue, -21, SWT.TOP);
		fd_lblValue.bottom = new FormAttachment(txtValue, -6);
		fd_lblValue.right = new FormAttachment(txtValue, 118);
		fd_lblValue.left = new FormAttachment(txtValue, 0, SWT.LEFT);

		FormData fd_txtValue = new FormData();
		fd_txtValue.top = new FormAttachment(txtKey, -21);
		fd_txtValue.bottom = new FormAttachment(txtKey, 0, SWT.BOTTOM);
		fd_txtValue.left = new FormAttachment(30);
		fd_txtValue.right = new FormAttachment(100, -88);
		txtValue.setLayoutData(fd_txtValue);

		pbAdd = new Button(this, SWT.NONE);
		// Starts disabled because both fields are empty; onModify enables it once both have
		// values.
		pbAdd.setEnabled(false);
		pbAdd.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent evt) {
				onAdd();
			}
		});
		FormData fd_pbAdd = new FormData();
		fd_pbAdd.right = new FormAttachment(100);
		fd_pbAdd.bottom = new FormAttachment(0, 43);
		fd_pbAdd.top = new FormAttachment(0, 19);
		fd_pbAdd.left = new FormAttachment(100, -76);
		pbAdd.setLayoutData(fd_pbAdd);
		pbAdd.setText("Add");
	}

	private void postInitGUI() {
	}

	public void setKeyLabel(String label) {
		tcKey.setText(label);
		lblKey.setText(label);
	}

	public void setValueLabel(String label) {
		tcValue.setText(label);
		lblValue.setText(label);
	}

	protected void onModify() {
		pbAdd.setEnabled(ClientUtil.hasValue(txtKey)
				&& ClientUtil.hasValue(txtValue));
	}

	/**
	 * Acts only when exactly one row is selected. Disabling the table keeps that selection fixed,
	 * so onAdd can read the same item back through getSelection()[0].
	 */
	protected void onEditItem() {
		if (table.getSelectionCount() == 1) {
			TableItem item = table.getSelection()[0];
			txtKey.setText(item.getText(COL_KEY));
			txtValue.setText(item.getText(COL_VAL));
			editingExisting = true;
			pbAdd.setText("Update");
			table.setEnabled(false);
		}
	}

	protected void onAdd() {
		if (ClientUtil.hasValue(txtKey) && ClientUtil.hasValue(txtValue)) {

			// Removing the old key first makes a rename work: editing key "a" to "b" removes "a"
			// and then puts "b", instead of leaving both entries.
			if (editingExisting) {
				TableItem item = table.getSelection()[0];
				map.remove(item.getText(COL_KEY));
			}

			// Key and value are trimmed, so " x " and "x" end up as the same key.
			map.put(txtKey.getText().trim(), txtValue.getText().trim());
			render();
		}

		// Runs even when a field is empty, so the control always leaves edit mode and clears both
		// fields.
		cancelUpdate();
	}

	private void cancelUpdate() {
		editingExisting = false;
		pbAdd.setText("Add");
		txtKey.setText("");
		txtValue.setText("");
		table.setEnabled(true);
	}

	/**
	 * The empty override turns off SWT's subclassing check for this composite.
	 */
	protected void checkSubclass() {
	}

	/**
	 * Merges the given entries into the existing ones instead of replacing them; a key already
	 * present takes the new value, and a null map leaves the control unchanged.
	 */
	public void setSource(Map<String, String> map) {
		if (map == null) {
			// no source available
			return;
		}

		for (String key : map.keySet()) {
			this.map.put(key, map.get(key));
		}

		render();
	}

	private void render() {
		table.removeAll();
		for (String key : map.keySet()) {
			TableItem item = new TableItem(table, SWT.NONE);
			item.setText(new String[] { key, map.get(key) });
		}
	}

	/**
	 * Rebuilds the map from the table rows and returns the control's own map object, not a copy.
	 */
	public SortedMap<String, String> getUpdatedMap() {
		map.clear();
		for (TableItem item : table.getItems()) {
			map.put(item.getText(COL_KEY), item.getText(COL_VAL));
		}
		return map;
	}

	public void onEsc() {
		txtKey.setText("");
		txtValue.setText("");
		cancelUpdate();
	}

	/**
	 * Removes the selected row's key, re-renders the table and leaves any edit mode.
	 */
	protected void onRemove() {

		if (table.getSelectionCount() == 1) {
			TableItem item = table.getSelection()[0];
			map.remove(item.getText(COL_KEY));
			render();
			cancelUpdate();
		}
	}
}
