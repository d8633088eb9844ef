/*
 * Provides an SWT panel where the user builds a view's column list by moving columns from a tree
 * of available tables, each with its columns as children, into a flat list of selected columns,
 * and gives each selected column an alias. Tables reach the left tree through
 * addAvailableTableColumns, moves in either direction go through addSelectedColumn and
 * addAvailableColumn, and getSelectedColumns reads the result back. After every move the button
 * and alias state is recomputed by onAvailColumns and onSelectedColumns, which deselect each
 * other's tree so that only one side holds a selection. Changes are reported through setDirty to
 * the listener given by setActivityListener, and a plugin editor fills the placeholder area.
 */
package com.ixdezo.gui.viewedit;

import com.ixdezo.api.plugins.dialect.IActivityListener;
import com.ixdezo.api.plugins.dialect.IViewEditor;
import com.ixdezo.domain.metamodel.ColumnInfo;
import com.ixdezo.domain.metamodel.MetaInfo;
import com.ixdezo.domain.metamodel.TableInfo;
import com.ixdezo.gui.util.ObjectCloner;
import com.ixdezo.gui.util.UIExceptionHandler;
import com.ixdezo.gui.widgets.ribbon.UI;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

public class AvailColumnsCtl extends Composite {
	private Tree treeAvailCols;
	private Tree treeSelectedCols;
	private Button pbAddCol;
	private Button pbRemoveCol;
	private Button pbAddAllCols;
	private Button pbRemoveAllCols;
	private Text txtAlias;
	
	private Composite placeholder;
	private IActivityListener activityListener;
	private IViewEditor pluginEditor;

	public AvailColumnsCtl(Composite parent, int style) {
		super(parent, style);
		
  	    initGUI();
	  }
	
	private void initGUI() {
		// With no layout manager, every child is placed by the absolute setBounds calls below.
		setLayout(null);

		Label lblAvailCols = new Label(this, SWT.NONE);
		lblAvailCols.setText("Available columns:");
		lblAvailCols.setBounds(10, 32, 100, 15);
		
		treeAvailCols = new Tree(this, SWT.BORDER);
		treeAvailCols.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
			  onAvailColumns();
			}
		});
		
		treeAvailCols.setBounds(10, 52, 365, 305);
		
		pbAddCol = new Button(this, SWT.NONE);
		pbAddCol.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
			  onAddCol();
			}
		});
		
		pbAddCol.setText("Add >");
		pbAddCol.setEnabled(false);
		pbAddCol.setBounds(406, 76, 117, 25);
		
		pbAddAllCols = new Button(this, SWT.NONE);
		pbAddAllCols.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
			  onAddAllCols();
			}
		});
		
		pbAddAllCols.setText("Add all >>");
		pbAddAllCols.setBounds(406, 175, 117, 25);
		
		pbRemoveAllCols = new Button(this, SWT.NONE);
		pbRemoveAllCols.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
			  onRemoveAllCols();
			}
		});
		
		pbRemoveAllCols.setText("<< Remove all");
		pbRemoveAllCols.setEnabled(false);
		pbRemoveAllCols.setBounds(406, 206, 117, 25);
		
		Label lblSelectedCols = new Label(this, SWT.NONE);
		lblSelectedCols.setText("Selected columns:");
		lblSelectedCols.setBounds(540, 32, 100, 15);
		
		treeSelectedCols = new Tree(this, SWT.BORDER);
		treeSelectedCols.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
			  onSelectedColumns();
			}
		});
		
		treeSelectedCols.setBounds(540, 52, 350, 305);
		
		pbRemoveCol = new Button(this, SWT.NONE);
		pbRemoveCol.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
			  onRemoveCol();
			}
		});
		
		pbRemoveCol.setText("< Remove");
		pbRemoveCol.setEnabled(false);
		pbRemoveCol.setBounds(406, 107, 117, 25);
		
		Button pbColUp = new Button(this, SWT.NONE);
		pbColUp.setImage(UI.Instance.getImage("img_up"));
		pbColUp.setBounds(829, 25, 29, 25);
		
		Button pbColDown = new Button(this, SWT.NONE);
		pbColDown.setImage(UI.Instance.getImage("img_down"));
		pbColDown.setBounds(860, 25, 29, 25);
		
		Label lblColAlias = new Label(this, SWT.NONE);
		lblColAlias.setBounds(488, 377, 35, 15);
		lblColAlias.setText("Alias:");
		
		txtAlias = new Text(this, SWT.BORDER);
		txtAlias.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
			  onAliasFocusLost();
			}
		});
			
		txtAlias.setBounds(540, 374, 350, 21);
		
		// Empty area that the plugin editor fills in setColumnInfo.
		placeholder = new Composite(this, SWT.NONE);
		placeholder.setBounds(10, 363, 365, 103);
		placeholder.setLayout(new FormLayout());
		FormData fd_lblIcon = new FormData();
		fd_lblIcon.right = new FormAttachment(0, 55);
		fd_lblIcon.top = new FormAttachment(0, 15);
		fd_lblIcon.left = new FormAttachment(0, 18);
		FormData fd_lblHeading = new FormData();
		fd_lblHeading.bottom = new FormAttachment(0, 36);
		fd_lblHeading.top = new FormAttachment(0, 12);
		fd_lblHeading.right = new FormAttachment(0, 402);
		fd_lblHeading.left = new FormAttachment(0, 60);
		FormData fd_lblSubHeading = new FormData();
		fd_lblSubHeading.right = new FormAttachment(100, -2);
		FormData fd_tabFolder = new FormData();
		fd_tabFolder.bottom = new FormAttachment(100, -50);
		fd_tabFolder.right = new FormAttachment(100, -10);
		fd_tabFolder.top = new FormAttachment(0, 65);
		fd_tabFolder.left = new FormAttachment(0, 10);
		FormData fd_pbCancel = new FormData();
		fd_pbCancel.left = new FormAttachment(0, 864);
		FormData fd_pbSave = new FormData();
		fd_pbSave.bottom = new FormAttachment(100, -10);
		fd_pbSave.left = new FormAttachment(0, 765);

	}

	public void setActivityListener(IActivityListener activityListener) {
		this.activityListener = activityListener;
	}
	
	/**
	 * Does nothing when plugin is null; any error from the plugin is shown to the user instead of
	 * being thrown.
	 */
	public void setColumnInfo(TableInfo viewInfo, IViewEditor plugin) {
		try {
  		if (plugin != null) {
  			pluginEditor = plugin;
  			
  			pluginEditor.getViewSelectEditor(placeholder);
  	    // Lays out the placeholder again after the plugin has added its controls, so they get
  	    // sized.
  	    placeholder.layout();
  	    
  	    // Any activity the plugin reports marks this panel dirty.
  	    pluginEditor.setSelectInfo(viewInfo, new IActivityListener() {
  				@Override
  				public void onActivity(int activity, Object userData) {
  					setDirty();
  				}
  			});
  		}
		}
		catch (Throwable ex) {
		  UIExceptionHandler.showException(ex);
		}
	}

	/**
	 * Forwards activity code 3 with no user data, and only when a listener has been set.
	 */
	private void setDirty() {
		if (activityListener != null) {
			activityListener.onActivity(3, null);
		}
	}
	
	/**
	 * Add is enabled for one selected column, or for one selected table that still has columns; a
	 * table whose columns have all been moved leaves it disabled.
	 */
	protected void onAvailColumns() {
		boolean enable = false;
		
		//Selecting a table or a column
		//-----------------------------
		if (treeAvailCols.getSelectionCount() == 1) {
			if (treeAvailCols.getSelection()[0].getData() instanceof TableInfo) {
			  if (treeAvailCols.getSelection()[0].getItemCount() > 0)
			  	enable = true;
			}
			else {
				enable = true;
			}
			
			// Clearing the other tree before the call makes onSelectedColumns take its
			// no-selection branch, so the two handlers do not keep calling each other.
			treeSelectedCols.deselectAll();
			onSelectedColumns();
		}
		
		pbAddCol.setEnabled(enable);
		
		//If tables and columns, enable the button
		//----------------------------------------
		enable = false;
		// Add all is enabled if any table node still has at least one column, whatever is
		// selected.
		for (TreeItem item : treeAvailCols.getItems()) {
			if (item.getData() instanceof TableInfo) {
				if (item.getItemCount() > 0)
					enable = true;
			} 
		}
		
		pbAddAllCols.setEnabled(enable);
	}
	
	protected void onSelectedColumns() {
		//Selecting a column
		//------------------
		if (treeSelectedCols.getSelectionCount() == 1) {
			pbRemoveCol.setEnabled(true);
			
			//Set the alias
			//-------------
			TreeItem item = treeSelectedCols.getSelection()[0];
			// Every item in the selected list holds a ColumnInfo, so the cast holds.
			ColumnInfo colInfo = (ColumnInfo)item.getData();
			
			txtAlias.setEnabled(true);
			// Shows the alias, or the column name when no alias is set.
			txtAlias.setText(colInfo.getAlias() == null ? colInfo.getName() : colInfo.getAlias());
			
			//Set the alias field tag since a focus traverse wipes out the tree selection and we need to 
			//set the alias on the right column.
			txtAlias.setData(item);

			//De-select the available columns to enable the correct buttons
			treeAvailCols.deselectAll();
			onAvailColumns();
		}
		else {
			pbRemoveCol.setEnabled(false);
			txtAlias.setEnabled(false);
			txtAlias.setText("");
			txtAlias.setData(null);
		}
		
		// Remove all depends only on the list having items, not on the selection.
		if (treeSelectedCols.getItemCount() > 0)
			pbRemoveAllCols.setEnabled(true);
		else
			pbRemoveAllCols.setEnabled(false);
	}
	
	protected void onAddCol() {
		if (treeAvailCols.getSelectionCount() == 1) {
			TreeItem toAdd = treeAvailCols.getSelection()[0];
			
			// A table node moves all its columns, and the node itself stays so removed columns can
			// be put back under it.
			if (toAdd.getData() instanceof TableInfo) {
				if (toAdd.getItemCount() > 0) {
				  for (TreeItem colItem : toAdd.getItems()) {
				    // Each column is deep-copied, so alias edits never touch the model's
				    // ColumnInfo.
				    addSelectedColumn((ColumnInfo)colItem.getData(), true);
				  }
				  
				  toAdd.removeAll();
				}
			}
			else {
				addSelectedColumn((ColumnInfo)toAdd.getData(), true);
				toAdd.dispose();
			}
			
			treeAvailCols.deselectAll();
			
			onAvailColumns();
			onSelectedColumns();
		}
	}
	
	/**
	 * The column is first given back to its table in the available tree, then its item in the
	 * selected list is disposed.
	 */
	protected void onRemoveCol() {
		if (treeSelectedCols.getSelectionCount() == 1) {
			TreeItem toRemove = treeSelectedCols.getSelection()[0];
			ColumnInfo colToRemove = (ColumnInfo)toRemove.getData();
			
			findParentInTree(colToRemove);
			toRemove.dispose();
			onSelectedColumns();
			onAvailColumns();
		}
	}
	
	/**
	 * Only top-level table nodes are searched, and they are matched by unique ID. If no table
	 * matches, the column is not added back anywhere; if several match, it is added under each.
	 */
	protected void findParentInTree(ColumnInfo col) {
		for (TreeItem item : treeAvailCols.getItems()) {
			if (item.getData() != null) {
				if (((MetaInfo)item.getData()).getUniqueID().equals(col.getParent().getUniqueID())) {
					addAvailableColumn(item, col);
				}
			}
		}
	}
	
	/**
	 * All columns are given back before the list is cleared, because clearing disposes the items
	 * that hold their data.
	 */
	protected void onRemoveAllCols() {
		if (treeSelectedCols.getItemCount() > 0) {
			for (TreeItem toRemove : treeSelectedCols.getItems()) {
			  ColumnInfo colToRemove = (ColumnInfo)toRemove.getData();
			  findParentInTree(colToRemove);
			}
			
			treeSelectedCols.removeAll();
		  onSelectedColumns();
		  onAvailColumns();
		}
	}
	
	/**
	 * Moves the columns of every table regardless of the selection, leaving the table nodes empty.
	 */
	protected void onAddAllCols() {
		for (TreeItem item : treeAvailCols.getItems()) {
			if (item.getData() instanceof TableInfo) {
				if (item.getItemCount() > 0) {
				  for (TreeItem colItem : item.getItems()) {
				    addSelectedColumn((ColumnInfo)colItem.getData(), true);
				  }
				  
				  item.removeAll();
				}
			}
		}
		
		treeAvailCols.deselectAll();
		
		onAvailColumns();
		onSelectedColumns();
	}
	
	/**
	 * Uses the item stored in the alias field's data, since losing focus can clear the tree
	 * selection.
	 */
	protected void onAliasFocusLost() {
		if (txtAlias.getData() != null) {
			TreeItem item = (TreeItem)txtAlias.getData();
			ColumnInfo colInfo = (ColumnInfo)item.getData();

			// Empty text, or text equal to the column name, leaves the alias unchanged, so an
			// existing alias is not cleared this way.
			if (!txtAlias.getText().isEmpty() && !txtAlias.getText().equals(colInfo.getName())) {
			  colInfo.setAlias(txtAlias.getText());
			  
			  // The label becomes alias:table.column, e.g. total:orders.amount for alias total on
			  // column amount of table orders.
			  item.setText(txtAlias.getText() + ":" + colInfo.getParent().getName() + "." + colInfo.getName());
			  
				setDirty();
			}
		}
	}

	/**
	 * With addNew the item holds a deep copy; without it, the given object itself, as
	 * populateSelectedColumns does when restoring saved columns. If copying fails, the item has
	 * already been created and keeps no data, so getSelectedColumns skips it.
	 */
	private void addSelectedColumn(ColumnInfo colInfo, boolean addNew) {
		try {
			ColumnInfo newCol = null;
			TreeItem tiCols = new TreeItem(treeSelectedCols, SWT.NONE);
			tiCols.setImage(UI.Instance.getImage("img_column"));
			tiCols.setText(colInfo.getParent().getName() + "." + colInfo.getName());
			
			if (addNew) {
			  newCol = (ColumnInfo)ObjectCloner.deepCopy(colInfo);
			  // The copy keeps the model's table as parent, not a copy of it, so columns of one
			  // table share their parent (FROM list, removing a table).
			  newCol.setParent(colInfo.getParent());
			}
			else
				newCol = colInfo;
			
			tiCols.setData(newCol);
			
			setDirty();
		}
		catch (Throwable ex) {
		  UIExceptionHandler.showException(ex);
		}
	}
	
	/**
	 * Each call reports activity, so filling the tree through addAvailableTableColumns also marks
	 * the panel dirty.
	 */
	private void addAvailableColumn(TreeItem tiTable, ColumnInfo colInfo) {
		TreeItem tiCols = new TreeItem(tiTable, SWT.NONE);
		tiCols.setImage(UI.Instance.getImage("img_column"));
		tiCols.setText(colInfo.getName());
		tiCols.setData(colInfo);

		setDirty();
	}
	
	/**
	 * The icon depends on isTable; all of the table's columns are added as children.
	 */
	public void addAvailableTableColumns(TableInfo tableToAdd) {
		TreeItem tiTable = new TreeItem(treeAvailCols, SWT.NONE);
		Image image;
		
		if (tableToAdd.isTable())
			image = UI.Instance.getImage("img_table");
		else
			image = UI.Instance.getImage("img_view");
		
		tiTable.setText(tableToAdd.getName());
		tiTable.setImage(image);
		tiTable.setData(tableToAdd);

		for (ColumnInfo colInfo : tableToAdd.getColumns()) {
			addAvailableColumn(tiTable, colInfo);
		}
	}
	
	/**
	 * Unlike findParentInTree, tables are matched here by object identity, and selected columns by
	 * their parent reference, which addSelectedColumn keeps pointing at the model's table.
	 */
	public void removeAvailableTableColumns(TableInfo tableToRemove) {
		for (TreeItem item : treeAvailCols.getItems()) {
			if (item.getData() == tableToRemove) {
				if (item.getItemCount() > 0 )
				  item.removeAll();
				
				item.dispose();
			}
		}
		
		for (TreeItem item : treeSelectedCols.getItems()) {
			if (item.getData() != null) {
				if (((ColumnInfo)item.getData()).getParent() == tableToRemove) {
						item.dispose();
				}
			}
		}
		
		// Button state is refreshed because the removed items may have been selected or may have
		// been the last items left.
		onAvailColumns();
		onSelectedColumns();	
		setDirty();
	}
	
	/**
	 * Returns the ColumnInfo objects held by the selected list, in list order, in a new list on
	 * each call.
	 */
	public ArrayList<ColumnInfo> getSelectedColumns()
	{
		ArrayList<ColumnInfo> res = new ArrayList<ColumnInfo>();
		
		for (TreeItem ti : treeSelectedCols.getItems()) {
			if (ti.getData() != null) {
			  res.add((ColumnInfo)ti.getData());
			}
		}
		
		return res;
	}
	
	/**
	 * Replaces the selected list with the given objects, which are not copied, and drops matching
	 * entries from the available tree. For entries to be dropped, the tables must already have
	 * been added. Button state is not refreshed here.
	 */
	public void populateSelectedColumns(ArrayList<ColumnInfo> cols) {
		treeSelectedCols.removeAll();
		
		for (ColumnInfo col : cols) {
			addSelectedColumn(col, false);
			
			//Remove from available list if present
			for (TreeItem item : treeAvailCols.getItems()) {
				// Only the column children of top-level table nodes are checked.
				for (TreeItem child : item.getItems()) {
				  if (child.getData() instanceof ColumnInfo) {
				  	// Columns are matched by name, under the table node of the column's own table.
				  	if (item.getData() instanceof MetaInfo
				  			&& ((MetaInfo)item.getData()).getUniqueID().equals(col.getParent().getUniqueID())
				  			&& ((ColumnInfo)child.getData()).getName().equals(col.getName()))
				  		child.dispose();
				  }
				}
			}
		}
	}

}
