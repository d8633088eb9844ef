package com.ixdezo.gui.tableedit;

import com.ixdezo.api.plugins.dialect.IActivityListener;
import com.ixdezo.domain.metamodel.ColumnInfo;
import com.ixdezo.domain.metamodel.IndexInfo;
import com.ixdezo.domain.metamodel.TableInfo;
import com.ixdezo.gui.util.MessageDialog;
import com.ixdezo.gui.widgets.ribbon.UI;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

/**
 * Editor for the indices of one TableInfo: a list of indices on top and, below it, the name, flags
 * and ordered column list of the selected index. Edits stay in the widgets until Save copies them
 * into the IndexInfo.
 */
public class IndexCtl extends Composite {
	private static final String NEW_INDEX_NAME = "NewIndex";
	private Label label;
	private Label lblPressInsTo;
	private Table tblIndices;
	private TableColumn tblclmnIndexName;
	private Label lblIndexName;
	private Text txtName;
	private Label lblAvailableColumns;
	private Table tblColumns;
	private TableColumn tableColumn_1;
	private Button cbSkipDDL;
	private Table tblSelectedColumns;
	private TableColumn tableColumn_3;
	private TableColumn tblclmnOrder_1;
	private Button pbSave;
	private Button pbCancel;

	private Button pbAddAscending;
	private Button pbAddDescending;
	private Button pbRemoveSortColumn;
	private TableInfo tableInfo;
	private IActivityListener activityListener;
	private boolean isDirty;
	private IndexInfo selectedIndex;
	private Label lblSelectedColumns;
	private Menu miIndex;
	private MenuItem miIndexAdd;
	private MenuItem miIndexDelete;
	private Button cbUniqueIndex;
	private Button cbClusteredIndex;
	
	/**
	 * Create the composite.
	 * @param parent
	 * @param style
	 */
	public IndexCtl(Composite parent, int style) {
		super(parent, style);
		initGUI();
		postInitGUI();
	}

	/**
	 * Initialize the GUI.
	 */
	private void initGUI(){
		// No layout manager, so every widget below is placed by its own setBounds.
		setLayout(null);
		
		label = new Label(this, SWT.NONE);
		label.setBounds(10, 20, 16, 16);
		label.setImage(UI.Instance.getImage("img_hint"));
		
		lblPressInsTo = new Label(this, SWT.NONE);
		lblPressInsTo.setBounds(40, 20, 826, 15);
		lblPressInsTo.setText("Press Ins to add an index, Del to delete the selected index.");
		lblPressInsTo.setForeground(SWTResourceManager.getColor(128, 128, 128));
		
		tblIndices = new Table(this, SWT.BORDER | SWT.FULL_SELECTION);
		tblIndices.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent evt) {
				onIndexListKeyReleased(evt);
			}
		});
		tblIndices.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent evt) {
				onIndexSelected();
			}
		});
		tblIndices.setBounds(10, 57, 893, 220);
		tblIndices.setLinesVisible(true);
		tblIndices.setHeaderVisible(true);
		
		tblclmnIndexName = new TableColumn(tblIndices, SWT.NONE);
		tblclmnIndexName.setWidth(576);
		tblclmnIndexName.setText("Index name");
		
		miIndex = new Menu(tblIndices);
		tblIndices.setMenu(miIndex);
		
		miIndexAdd = new MenuItem(miIndex, SWT.NONE);
		miIndexAdd.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent evt) {
				prepareNewIndex();
			}
		});
		miIndexAdd.setText("Add index");
		
		miIndexDelete = new MenuItem(miIndex, SWT.NONE);
		miIndexDelete.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent evt) {
				deleteIndex();
			}
		});
		miIndexDelete.setText("Delete index");
		
		lblIndexName = new Label(this, SWT.NONE);
		lblIndexName.setBounds(10, 291, 64, 15);
		lblIndexName.setText("Index name:");
		
		txtName = new Text(this, SWT.BORDER);
		txtName.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent evt) {
				onModify();
			}
		});
		txtName.setBounds(10, 312, 508, 21);
		txtName.setEnabled(false);
		
		lblAvailableColumns = new Label(this, SWT.NONE);
		lblAvailableColumns.setBounds(10, 386, 100, 15);
		lblAvailableColumns.setText("Available columns:");
		
		tblColumns = new Table(this, SWT.BORDER | SWT.FULL_SELECTION);
		tblColumns.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent evt) {
				onColumnSelected();
			}
		});
		tblColumns.setBounds(10, 410, 374, 143);
		tblColumns.setLinesVisible(true);
		tblColumns.setHeaderVisible(true);
		tblColumns.setEnabled(false);
		
		tableColumn_1 = new TableColumn(tblColumns, SWT.NONE);
		tableColumn_1.setWidth(335);
		tableColumn_1.setText("Column");
		
		cbSkipDDL = new Button(this, SWT.CHECK);
		cbSkipDDL.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent evt) {
				onModify();
			}
		});
		cbSkipDDL.setBounds(10, 347, 254, 16);
		cbSkipDDL.setText("Do not generate DDL for this index");
		cbSkipDDL.setEnabled(false);
		
		tblSelectedColumns = new Table(this, SWT.BORDER | SWT.FULL_SELECTION);
		tblSelectedColumns.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent evt) {
				onSelectedColumnSelected();
			}
		});
		
		tblSelectedColumns.setBounds(540, 410, 365, 142);
		tblSelectedColumns.setLinesVisible(true);
		tblSelectedColumns.setHeaderVisible(true);
		tblSelectedColumns.setEnabled(false);
		
		tableColumn_3 = new TableColumn(tblSelectedColumns, SWT.NONE);
		tableColumn_3.setWidth(219);
		tableColumn_3.setText("Column");
		
		tblclmnOrder_1 = new TableColumn(tblSelectedColumns, SWT.NONE);
		tblclmnOrder_1.setWidth(120);
		tblclmnOrder_1.setText("Order");
		
		pbSave = new Button(this, SWT.NONE);
		pbSave.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent evt) {
				onSave();
			}
		});
		pbSave.setBounds(807, 286, 98, 25);
		pbSave.setText("&Save");
		pbSave.setEnabled(false);
		
		pbCancel = new Button(this, SWT.NONE);
		pbCancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent evt) {
				onCancel();
			}
		});
		pbCancel.setBounds(807, 314, 98, 25);
		pbCancel.setText("Cancel");
		pbCancel.setEnabled(false);
		
		pbAddAscending = new Button(this, SWT.NONE);
		pbAddAscending.setEnabled(false);
		pbAddAscending.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent evt) {
				onAddColumn(true);
			}
		});
		pbAddAscending.setImage(UI.Instance.getImage("img_order_asc"));
		pbAddAscending.setBounds(401, 410, 117, 25);
		pbAddAscending.setText("Ascending >>");
		
		pbAddDescending = new Button(this, SWT.NONE);
		pbAddDescending.setEnabled(false);
		pbAddDescending.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent evt) {
				onAddColumn(false);
			}
		});
		pbAddDescending.setImage(UI.Instance.getImage("img_order_desc"));
		pbAddDescending.setBounds(401, 441, 117, 25);
		pbAddDescending.setText("Descending >>");
		
		pbRemoveSortColumn = new Button(this, SWT.NONE);
		pbRemoveSortColumn.setEnabled(false);
		pbRemoveSortColumn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent evt) {
				onRemoveSelectedColumn();
			}
		});
		pbRemoveSortColumn.setBounds(401, 528, 117, 25);
		pbRemoveSortColumn.setText("Remove <<");
		
		lblSelectedColumns = new Label(this, SWT.NONE);
		lblSelectedColumns.setBounds(540, 386, 182, 15);
		lblSelectedColumns.setText("Selected columns:");
		
		cbUniqueIndex = new Button(this, SWT.CHECK);
		cbUniqueIndex.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent evt) {
				onModify();
			}
		});
		cbUniqueIndex.setBounds(291, 347, 93, 16);
		cbUniqueIndex.setText("Unique index");
		
		cbClusteredIndex = new Button(this, SWT.CHECK);
		cbClusteredIndex.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent evt) {
				onModify();
			}
		});
		cbClusteredIndex.setBounds(401, 347, 117, 16);
		cbClusteredIndex.setText("Clustered index");

	} // End initGUI()
	
	private void postInitGUI(){
		
	} // End postInitGUI()

	/**
	 * Sets the IActivityListener instance in order to notify
	 * the hosting class when an event occurs in this IndexCtl.
	 * @param activityListener
	 */
	public void setActivityListener(IActivityListener activityListener) {
		this.activityListener = activityListener;
	} // End setActivityListener()
	
	/**
	 * Appends the selected column to the list of included columns in the index.
	 * It would be stored with the <code>ascending</code> designation as specified in the parameter.
	 * @param ascending
	 */
	protected void onAddColumn(boolean ascending) {
		// Precondition: a row in tblColumns is selected. The Add buttons are enabled only after
		// one is selected.
		TableItem toAdd = tblColumns.getSelection()[0];
		ColumnInfo colToAdd = (ColumnInfo) toAdd.getData();
		boolean found = false;
		for (TableItem tiSelected : tblSelectedColumns.getItems()){
			ColumnInfo sel = (ColumnInfo) tiSelected.getData();
			
			// Columns are matched by name, so a column appears at most once in the index. Adding
			// it again only changes its sort order.
			if (sel.getName().equals(colToAdd.getName())){
				// Already added. We'll change the sort order.
				ColumnInfo col = new ColumnInfo(colToAdd.getParent());
				col.setName(colToAdd.getName());
				col.setAscending(ascending);
				col.setUniqueIDRoot(colToAdd.getUniqueID());
				tiSelected.setData(col);
				tiSelected.setText(new String[] {col.getName(), col.isAscending() ? "asc" : "desc"});
				found = true;
				break;
			} // End if the column is found in the selected column list
		} // End for the selected columns in the list
		
		if (found == false) {
			// This is a new ColumnInfo, so setting its sort order leaves the table's own column
			// unchanged. It is linked back to that column through its unique ID.
			ColumnInfo col = new ColumnInfo(colToAdd.getParent());
			col.setName(colToAdd.getName());
			col.setAscending(ascending);
			col.setUniqueIDRoot(colToAdd.getUniqueID());
			
			TableItem tiCol = new TableItem(tblSelectedColumns, SWT.NONE);
			tiCol.setText(new String[] {col.getName(), col.isAscending() ? "asc" : "desc"});
			tiCol.setData(col);
		} // End if adding a new column to the selected column list
		onModify();
	} // End onAddColumn()
	
	/**
	 * Removes the selected column from the list of included columns in the index.
	 */
	protected void onRemoveSelectedColumn() {
		// Precondition: a row in tblSelectedColumns is selected. The Remove button is enabled only
		// after one is selected.
		TableItem ti = tblSelectedColumns.getSelection()[0];
		ti.dispose();
		pbRemoveSortColumn.setEnabled(false);
		onModify();
	}// End onRemoveSelectedColumn()
	
	/**
	 * Enables the Append buttons once
	 * an available column is selected.
	 */
	protected void onColumnSelected(){
		pbAddAscending.setEnabled(true);
		pbAddDescending.setEnabled(true);
	} // End onColumnSelected()

	/**
	 * Enables the Remove button once
	 * an included column is selected.
	 */
	protected void onSelectedColumnSelected(){
		pbRemoveSortColumn.setEnabled(true);
	} // End onSelectedColumnSelected()
	
	// Getters and setters
	/**
	 * Sets the TableInfo instance to the control and populates
	 * the internal lists of indices and columns appropriately.
	 * @param ti
	 */
	public void setTableInfo(TableInfo ti){
		tableInfo = ti;
		// populateIndexList calls clearInput, whose setText on txtName can raise a modify event
		// and enable Save and Cancel. That is why they are disabled again after it.
		populateIndexList();
		populateColumnList();

		// Disable all other controls
		enableControls(false);
		pbSave.setEnabled(false);
		pbCancel.setEnabled(false);
		
	} // End SetTableInfo()

	/**
	 * Event handler for changes in any control in the IndexCtl that
	 * leads to a modification of the index definition.
	 */
	protected void onModify() {
		// This also runs when code calls setText on txtName, not only when the user types.
		isDirty = true;
		
		pbSave.setEnabled(true);
		pbCancel.setEnabled(true);
		
		if (activityListener != null){
			activityListener.onActivity(3, null);
		}
	} // End onModify()

	/**
	 * Returns true if any of the data in the GUI has been modified.
	 * It is cleared by onCancel(), onSave() and when an index is selected.
	 * @return
	 */
	public boolean isDirty(){
		return isDirty;
	} // End isDirty()
	
	/**
	 * Populates the list of columns in the GUI that
	 * references a filtered list of columns so that
	 * only the columns to be indexed will be shown.
	 * @param cols
	 */
	private void populateSelectedColumnList(List<ColumnInfo> cols) {
		tblSelectedColumns.removeAll();
		
		for (ColumnInfo cinfo : cols){
			TableItem tiCol = new TableItem(tblSelectedColumns, SWT.NONE);
			tiCol.setText(new String[] {cinfo.getName(), cinfo.isAscending() ? "asc" : "desc"});
			tiCol.setData(cinfo);
		} // End for the index columns
		
	} // End populateSelectedColumnList()

	/**
	 * Populates the list of columns in the GUI that
	 * references the entire list of columns in the selected table
	 * so that it can be filtered to include only those
	 * columns that will include in the index.
	 */
	private void populateColumnList() {
		tblColumns.removeAll();
		for (ColumnInfo cinfo : tableInfo.getColumns()){
			TableItem tiCol = new TableItem(tblColumns, SWT.NONE);
			tiCol.setText(new String[] {cinfo.getName(), cinfo.getDataTypename()});
			tiCol.setData(cinfo);
		} // End for the available columns
	} // End populateColumnList()

	/**
	 * Populates the resident list of indices
	 * of the GUI with the indices of the
	 * TableInfo instance set to this IndexCtl instance.
	 */
	void populateIndexList() {
		clearInput();
		tblIndices.removeAll();
		for (IndexInfo index : tableInfo.getIndices()){
			TableItem ti = new TableItem(tblIndices, SWT.NONE);
			ti.setText(index.getName());
			ti.setData(index);
		} // End for each index in the tableInfo instance		
	} // End populateIndexList()

	/**
	 * Event handler for selection of an index
	 * in the resident list of indices in the GUI.
	 */
	protected void onIndexSelected(){
		// Get the IndexInfo of the selected index
		selectedIndex = (IndexInfo) tblIndices.getSelection()[0].getData();
		
		// Each setText and setSelection below can run onModify, which enables Save. Save is
		// disabled again only after all of them, so a freshly shown index starts with Save off.
		txtName.setText(selectedIndex.getName());
		cbSkipDDL.setSelection(selectedIndex.isSkipGenerateDDL());
		cbUniqueIndex.setSelection(selectedIndex.isUnique());
		cbClusteredIndex.setSelection(selectedIndex.isClustered());
		// The rows hold the index's own ColumnInfo objects, not copies.
		populateSelectedColumnList(selectedIndex.getColumns());
		
		enableControls(true);
		
		pbSave.setEnabled(false);
		pbCancel.setEnabled(true);
		isDirty = false;
	} // End onIndexSelected()
	

	/**
	 * Allows this composite to be subclassed.
	 */
	@Override
	protected void checkSubclass() {
	} // End checkSubclass()

	/**
	 * Event handler for key actions in the list of indices in the GUI.
	 * Supports shortcut keys for adding a new index (Ins), deleting
	 * the index (Del), and navigating to the Index name text box (\n, \r).
	 * @param evt
	 */
	protected void onIndexListKeyReleased(KeyEvent evt){
		if (evt.keyCode == SWT.LF || evt.keyCode == SWT.CR){
			// Enter only moves focus to the name field. It never adds or deletes.
			txtName.setFocus();
			return;
		}else if (evt.keyCode == SWT.INSERT){
			prepareNewIndex();
		} else if (evt.keyCode == SWT.DEL){
			deleteIndex();
		} // End if we have a command key	
	} // End onIndexListKeyReleased()
	
	/**
	 * Deletes the selected index from the list of indices in the GUI.
	 */
	private void deleteIndex() {
		// Without a current index, for example after Cancel or a delete, Del and the menu item do
		// nothing.
		if (selectedIndex != null){
			if (SWT.YES == MessageDialog.showYesNo("Delete index", "Confirm delete", "Are you sure you want to delete the selected index?", MessageDialog.MESSAGETYPE_INFO)){
				// Kept here because clearInput below sets selectedIndex to null, and the listener
				// still needs the deleted index.
				IndexInfo deletedIndex = selectedIndex;

				// First, delete from the table info
				tableInfo.getIndices().remove(selectedIndex);
				
				// Then, delete from the list
				tblIndices.getSelection()[0].dispose();
	
				// Clear the input
				clearInput();
				
				// Disable all other controls
				enableControls(false);
				pbSave.setEnabled(false);
				pbCancel.setEnabled(false);
	
				if (activityListener != null){
					activityListener.onActivity(2, deletedIndex);
				}
			} // End if the user confirms deleting the index
		} // End if an index is selected
	} // End deleteIndex()

	/**
	 * Event handler for Cancel button.
	 */
	protected void onCancel() {
		// An index still named NEW_INDEX_NAME, ignoring case, and not yet in tableInfo was never
		// saved, so only its list row is removed.
		if (selectedIndex != null && selectedIndex.getName().equalsIgnoreCase(NEW_INDEX_NAME) && tableInfo.getIndices().contains(selectedIndex) == false){
			tblIndices.remove(tblIndices.getSelectionIndex());
			tblIndices.update();
		} // End if a new index is cancelled
		
		clearInput();

		// Disable all other controls
		enableControls(false);
		pbSave.setEnabled(false);
		pbCancel.setEnabled(false);
		
		isDirty = false;
	} // End onCancel()

	/**
	 * Clears the selected index data from the GUI.
	 */
	private void clearInput() {
		selectedIndex = null;
		tblSelectedColumns.removeAll();
		// Setting the text can raise a modify event on txtName, which runs onModify.
		txtName.setText("");
		cbSkipDDL.setSelection(false);
		cbUniqueIndex.setSelection(false);
		cbClusteredIndex.setSelection(false);
		
	} // End clearInput()

	/**
	 * Enables or disables controls on the form based on the input action and context.
	 * @param enable
	 */
	private void enableControls(boolean enable) {
		txtName.setEnabled(enable);
		cbSkipDDL.setEnabled(enable);
		cbUniqueIndex.setEnabled(enable);
		cbClusteredIndex.setEnabled(enable);
		tblColumns.setEnabled(enable);
		tblSelectedColumns.setEnabled(enable);
		// The Add buttons need an available column selected as well as editing turned on. With
		// enable false, all three buttons are disabled.
		pbAddAscending.setEnabled(enable ? tblColumns.getSelectionCount() > 0 : false);
		pbAddDescending.setEnabled(enable ? tblColumns.getSelectionCount() > 0 : false);
		// The Remove button needs a selected column row as well as editing turned on.
		pbRemoveSortColumn.setEnabled(enable ? tblSelectedColumns.getSelectionCount() > 0 : false);
	} // End enableControls()

	/**
	 * Event handler for Save button.
	 */
	protected void onSave() {
		// If this is a new index, add it to the table info as well
		if (tableInfo.getIndices().contains(selectedIndex) == false) {
			tableInfo.getIndices().add(selectedIndex);
		} // End if the index is new
		
		// The name is stored trimmed, so "  IX1 " is saved as "IX1".
		selectedIndex.setName(txtName.getText().trim());
		selectedIndex.setSkipGenerateDDL(cbSkipDDL.getSelection());
		selectedIndex.setUnique(cbUniqueIndex.getSelection());
		selectedIndex.setClustered(cbClusteredIndex.getSelection());
		tblIndices.getSelection()[0].setText(selectedIndex.getName());
		
		// Clearing the list first loses no columns, because each row in tblSelectedColumns still
		// holds its ColumnInfo.
		selectedIndex.getColumns().clear();
		
		TableItem[] selectedItems = tblSelectedColumns.getItems();
		
		if (selectedItems != null){
			// The index takes its columns in the order the rows are shown. That order is the order
			// in which they were added, since rows are only appended or removed.
			for (TableItem sel : selectedItems){
				ColumnInfo cinfo = (ColumnInfo) sel.getData();
				selectedIndex.getColumns().add(cinfo);
			}
		} // End if there are valid items
		
		if (activityListener != null){
			activityListener.onActivity(1, null);
		}

		pbSave.setEnabled(false);
		pbCancel.setEnabled(false);
		isDirty = false;
	} // End onSave()

	/**
	 * Prepares the GUI for a new index with the default name "NewIndex".
	 */
	public void prepareNewIndex() {
		// The controls are enabled before the fields are cleared. clearInput sets selectedIndex to
		// null, so the new IndexInfo is created after it.
		enableControls(true);
		clearInput();
		// This setText can raise a modify event, which is what enables Save and Cancel for the new
		// index.
		txtName.setText(NEW_INDEX_NAME);
		cbSkipDDL.setSelection(false);
		cbUniqueIndex.setSelection(false);
		cbClusteredIndex.setSelection(false);

		// Clear all columns from the selected columns table
		tblSelectedColumns.removeAll();
		
		// The new IndexInfo is not added to tableInfo here. onSave adds it the first time it is
		// saved.
		selectedIndex = new IndexInfo(tableInfo);
		// The name is read back from txtName, so the list row and the model start with the same
		// name.
		selectedIndex.setName(txtName.getText());
		
		TableItem tiIndex = new TableItem(tblIndices, SWT.NONE);
		tiIndex.setText(selectedIndex.getName());
		tiIndex.setData(selectedIndex);
		
		// In SWT, setSelection sends no selection event, so onIndexSelected does not run and
		// selectedIndex stays the new index.
		tblIndices.setSelection(tiIndex);
		
	} // End prepareNewIndex()
	
} // End class
