/*
 * Provides a two-tree picker in which a user moves tables and views between an available tree and
 * a selected tree. setInfo must be called first: it fills the available tree from the model and
 * keeps the loader and the column control that the add and remove handlers rely on. Selection
 * handlers enable the Add or Remove button. Each move recreates the item in the other tree,
 * disposes the original, and tells the column control to add or drop that table's columns.
 * getSelectedTablesViews reads the result back, and populateSelectedTablesViews replays stored
 * selections through the same add path.
 */
package com.ixdezo.gui.viewedit;

import com.ixdezo.analyzers.MetadataQuery;
import com.ixdezo.domain.Model;
import com.ixdezo.domain.metamodel.MetaInfo;
import com.ixdezo.domain.metamodel.TableInfo;
import com.ixdezo.gui.dbloader.DatabaseNodeLoader;
import com.ixdezo.gui.widgets.ribbon.UI;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

public class AvailTablesCtl extends Composite {
	/**
	 * Supplied by setInfo; it receives column add and remove calls as tables move between the
	 * trees.
	 */
	private AvailColumnsCtl ctlAvailColumns;
	/**
	 * Kept after loading because removal needs its tables and views parent nodes to put items
	 * back.
	 */
	private DatabaseNodeLoader nodeLoader;
	private Button pbAddTablesViews;
	private Button pbRemoveTablesViews;
	private Label lblAvailTablesViews;
	private Tree treeAvailTablesViews;
	private Label lblSelectedTablesViews;
	private Tree treeSelectedTablesViews;

	/**
	 * Create the composite
	 * 
	 * @param parent
	 * @param style
	 */
	public AvailTablesCtl(Composite parent, int style) {
		super(parent, style);
		initGUI();
	}

	/**
	 * Initialize the GUI
	 */
	private void initGUI() {
		// With no layout manager, each child is placed by the absolute bounds set below.
		setLayout(null);

		lblAvailTablesViews = new Label(this, SWT.NONE);
		lblAvailTablesViews.setText("Available tables and views:");
		lblAvailTablesViews.setBounds(10, 32, 204, 15);

		treeAvailTablesViews = new Tree(this, SWT.BORDER);
		treeAvailTablesViews.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(final SelectionEvent e) {
				onAvailTablesView();
			}
		});
		treeAvailTablesViews.setBounds(10, 52, 365, 398);

		pbAddTablesViews = new Button(this, SWT.NONE);
		pbAddTablesViews.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(final SelectionEvent e) {
				onAddTableView();
			}
		});
		pbAddTablesViews.setText("Add >");
		// Stays disabled until a single data-bearing item is selected in the available tree.
		pbAddTablesViews.setEnabled(false);
		pbAddTablesViews.setBounds(396, 159, 117, 25);

		pbRemoveTablesViews = new Button(this, SWT.NONE);
		pbRemoveTablesViews.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(final SelectionEvent e) {
				onRemoveTableView();
			}
		});
		pbRemoveTablesViews.setText("< Remove");
		pbRemoveTablesViews.setEnabled(false);
		pbRemoveTablesViews.setBounds(396, 277, 117, 25);

		lblSelectedTablesViews = new Label(this, SWT.NONE);
		lblSelectedTablesViews.setText("Selected (from):");
		lblSelectedTablesViews.setBounds(540, 32, 100, 15);

		treeSelectedTablesViews = new Tree(this, SWT.BORDER);
		treeSelectedTablesViews.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(final SelectionEvent e) {
				onSelectedTablesView();
			}
		});
		treeSelectedTablesViews.setBounds(540, 52, 350, 398);

		Button pbTableUp = new Button(this, SWT.NONE);
		pbTableUp.setImage(UI.Instance.getImage("img_up"));
		pbTableUp.setBounds(829, 25, 29, 25);

		Button pbTableDown = new Button(this, SWT.NONE);
		pbTableDown.setImage(UI.Instance.getImage("img_down"));
		pbTableDown.setBounds(860, 25, 29, 25);

		final FormData fd_lblIcon = new FormData();
		fd_lblIcon.right = new FormAttachment(0, 55);
		fd_lblIcon.top = new FormAttachment(0, 15);
		fd_lblIcon.left = new FormAttachment(0, 18);

		final FormData fd_lblHeading = new FormData();
		fd_lblHeading.bottom = new FormAttachment(0, 36);
		fd_lblHeading.top = new FormAttachment(0, 12);
		fd_lblHeading.right = new FormAttachment(0, 402);
		fd_lblHeading.left = new FormAttachment(0, 60);

		final FormData fd_lblSubHeading = new FormData();
		fd_lblSubHeading.right = new FormAttachment(100, -2);

		final FormData fd_tabFolder = new FormData();
		fd_tabFolder.bottom = new FormAttachment(100, -50);
		fd_tabFolder.right = new FormAttachment(100, -10);
		fd_tabFolder.top = new FormAttachment(0, 65);
		fd_tabFolder.left = new FormAttachment(0, 10);

		final FormData fd_pbCancel = new FormData();
		fd_pbCancel.left = new FormAttachment(0, 864);

		final FormData fd_pbSave = new FormData();
		fd_pbSave.bottom = new FormAttachment(100, -10);
		fd_pbSave.left = new FormAttachment(0, 765);
	}

	/**
	 * Set the information for the control
	 * 
	 * @param metaModel
	 * @param ctlAvailColumns
	 * @throws Exception
	 */
	public void setInfo(Model metaModel, AvailColumnsCtl ctlAvailColumns) throws Exception {
		this.ctlAvailColumns = ctlAvailColumns;
		// Load the data into a tree
		nodeLoader = new DatabaseNodeLoader();
		// The loader fills treeAvailTablesViews from the model; the boolean and query arguments
		// are passed to it unchanged.
		nodeLoader.loadModelIntoTree(metaModel, treeAvailTablesViews, true, new MetadataQuery(true, true, false));
	}

	/**
	 * Tables/Views in available listing clicked
	 */
	protected void onAvailTablesView() {
		// enable/disable add button
		if (treeAvailTablesViews.getSelectionCount() == 1 && treeAvailTablesViews.getSelection()[0].getData() != null
				&& treeAvailTablesViews.getSelection()[0].getData() instanceof MetaInfo)
			pbAddTablesViews.setEnabled(true);
		else
			pbAddTablesViews.setEnabled(false);
	}

	/**
	 * Add to the selected tables/views
	 */
	protected void onAddTableView() {
		// Single selection only; with none or several items selected nothing moves.
		if (treeAvailTablesViews.getSelectionCount() != 1)
			return;
		// Remove from the available tree
		final TreeItem toAdd = treeAvailTablesViews.getSelection()[0];
		TableInfo tableToAdd = (TableInfo) toAdd.getData();
		// Add to the selected tree
		final TreeItem tiTable = new TreeItem(treeSelectedTablesViews, SWT.NONE);
		tiTable.setText(tableToAdd.getName());
		if (tableToAdd.isTable())
			tiTable.setImage(UI.Instance.getImage("img_table"));
		else
			tiTable.setImage(UI.Instance.getImage("img_view"));
		tiTable.setData(tableToAdd);
		// Need to delete but keep a copy
		treeAvailTablesViews.getSelection()[0].dispose();
		// Clearing the selection leaves no item of the available tree selected after the one just
		// moved is disposed.
		treeAvailTablesViews.deselectAll();
		// Add the columns
		ctlAvailColumns.addAvailableTableColumns(tableToAdd);
	}

	/**
	 * Selected tables/views clicked
	 */
	protected void onSelectedTablesView() {
		// enable/disable remove button
		if (treeSelectedTablesViews.getSelectionCount() == 1 && treeSelectedTablesViews.getSelection()[0].getData() != null
				&& treeSelectedTablesViews.getSelection()[0].getData() instanceof TableInfo)
			pbRemoveTablesViews.setEnabled(true);
		else
			pbRemoveTablesViews.setEnabled(false);
	}
	
	/**
	 * Remove from the selected tables/views
	 */
	protected void onRemoveTableView() {
		// As with adding, only a single selected item is moved.
		if (treeSelectedTablesViews.getSelectionCount() != 1)
			return;
		// Remove from the selected tree
		final TreeItem toRemove = treeSelectedTablesViews.getSelection()[0];
		TableInfo tableToRemove = (TableInfo) toRemove.getData();
		// Add to the available tree
		final TreeItem tiTable;
		Image image;
		if (tableToRemove.isTable()) {
			// The item is appended under the loader's tables node or views node, chosen by
			// isTable, so it returns to its group, not to its old position.
			tiTable = new TreeItem(nodeLoader.getLoadInfo().getTablesNode(), SWT.NONE);
			image = UI.Instance.getImage("img_table");
		} else {
			tiTable = new TreeItem(nodeLoader.getLoadInfo().getViewsNode(), SWT.NONE);
			image = UI.Instance.getImage("img_view");
		}
		tiTable.setText(tableToRemove.getName());
		tiTable.setImage(image);
		tiTable.setData(tableToRemove);
		// Need to delete but keep a copy
		treeSelectedTablesViews.getSelection()[0].dispose();
		// The one selected item was just disposed, so the count is normally zero here and the
		// Remove button is switched off.
		if (treeSelectedTablesViews.getSelectionCount() == 0)
			pbRemoveTablesViews.setEnabled(false);
		// Remove the columns
		ctlAvailColumns.removeAvailableTableColumns(tableToRemove);
	}

	/**
	 * Get the selected tables/views
	 * @return
	 */
	public ArrayList<TableInfo> getSelectedTablesViews() {
		// Only top-level items are read, in tree order, and items with no data are skipped; an
		// empty tree gives an empty list.
		final ArrayList<TableInfo> res = new ArrayList<TableInfo>();
		for (TreeItem item : treeSelectedTablesViews.getItems()) {
			if (item.getData() != null)
				res.add((TableInfo)item.getData());
		}
		return res;
	}
	
	/**
	 * Populate the selected tables/views list
	 * @param tables
	 */
	public void populateSelectedTablesViews(ArrayList<MetaInfo> tables) {
		// Find the search tables in the available tree
		for (TreeItem item : treeAvailTablesViews.getItems()) {
			// Only the direct children of each top-level item are searched; deeper items are never
			// matched.
			for (TreeItem child : item.getItems()) {
				if (child.getData() == null || !(child.getData() instanceof TableInfo))
					continue;
				for (MetaInfo tInfo : tables) {
					// Matching is by unique ID rather than object identity, so stored MetaInfo
					// entries find the freshly loaded TableInfo objects.
					if (((TableInfo)child.getData()).getUniqueID().equals(tInfo.getUniqueID())) {
						// onAddTableView acts on the current selection, so the match is selected
						// first and then moved, disposed and its columns added.
						treeAvailTablesViews.setSelection(child);
						// Move to selected
						onAddTableView();
						// Stops at the first matching entry, so duplicates in the list move a
						// child only once.
						break;
					}
				}
			}
		}
	}
	
}
