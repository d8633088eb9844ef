/*
 * Modal SWT dialog that lets the user move tables and views between an "available" tree on the
 * left and an "in diagram" tree on the right. Callers construct it, call setInfo to fill both
 * trees from the diagram canvas and the model, then call open, which blocks until the shell
 * closes. Add and Remove move selected leaves, or all children of a selected group node, into the
 * other tree under lazily created "Tables" and "Views" group nodes. Update returns the right
 * tree's contents keyed by unique ID, while Cancel or Escape returns null.
 */
package com.ixdezo.gui.elementsimport;

import com.ixdezo.domain.Model;
import com.ixdezo.domain.metamodel.MetaInfo;
import com.ixdezo.domain.metamodel.ObjectInfo;
import com.ixdezo.domain.metamodel.TableInfo;
import com.ixdezo.gui.dbloader.DatabaseNodeLoader;
import com.ixdezo.gui.modelling.DiagramCanvas;
import com.ixdezo.gui.modelling.diagram.Drawable;
import com.ixdezo.gui.util.ClientUtil;
import com.ixdezo.gui.util.UIExceptionHandler;
import com.ixdezo.gui.widgets.ribbon.UI;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.wb.swt.SWTResourceManager;

public class ElementsImportDlg extends Dialog {

	protected Shell shlAddElementsTo;
	
	/**
	 * Stays null unless onUpdate runs; onCancel resets it, and closing with the title-bar button
	 * leaves it null, so open returns null in both cases.
	 */
	private Hashtable<String, TableInfo> result;
	/**
	 * Filled once by setInfo and used only to exclude diagram members from the available list;
	 * later moves change the trees, not this list.
	 */
	private ArrayList<TableInfo> elementsInDiagram;
	private ArrayList<TableInfo> elementsAvail;
	private Tree treeElementsAvail;
	private Tree treeElementsInDiagram;
	/**
	 * Group nodes for each tree; each is created on first insert and recreated after it has been
	 * disposed because its last child moved away.
	 */
	private TreeItem tiTablesElementsInDiagram;
	private TreeItem tiViewsElementsInDiagram;
	private TreeItem tiTablesElementsAvail;
	private TreeItem tiViewsElementsAvail;
	private Label lblIcon;
	private Label lblHeading;
	private Label lblSubHeading;
	private Composite composite;
	private Button pbUpdate;
	private Button pbCancel;
	private boolean isDirty;
	private DatabaseNodeLoader nodeLoader;
	private Button pbAddElem;
	private Button pbRemoveElem;
	
	/**
	 * Create the dialog.
	 */
	public ElementsImportDlg(Shell parent) {
		// The superclass gets the style, but the visible window is the separate shell built in
		// initGUI.
		super(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		initGUI();
		nodeLoader = new DatabaseNodeLoader();
		elementsInDiagram = new ArrayList<TableInfo>();
	}

	/**
	 * Open the dialog.
	 * @return the result
	 */
	public Hashtable<String, TableInfo> open() {

		// Centring and the Escape hook are applied here, so they take effect each time open is
		// called.
		postInitGUI();

		shlAddElementsTo.open();
		shlAddElementsTo.layout();

		Display display = getParent().getDisplay();
		// Nested event loop: blocks the caller until onUpdate, onCancel or the window close button
		// disposes the shell, and only then is result read.
		while (!shlAddElementsTo.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}

		}
		
		return result;
	}

	/**
	 * Create contents of the dialog.
	 */
	private void initGUI() {
		// FillLayout stretches the single composite over the shell, and the composite's FormLayout
		// places every child by offsets from its left/top (0) or right/bottom (100) edges.
		shlAddElementsTo = new Shell(getParent(), SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL | SWT.RESIZE);
		shlAddElementsTo.setSize(857, 501);
		shlAddElementsTo.setText("Add elements");
		shlAddElementsTo.setLayout(new FillLayout(SWT.HORIZONTAL));
		
		composite = new Composite(shlAddElementsTo, SWT.NONE);
		composite.setLayout(new FormLayout());
		
		lblIcon = new Label(composite, SWT.NONE);
		FormData fd_lblIcon = new FormData();
		fd_lblIcon.right = new FormAttachment(0, 55);
		fd_lblIcon.top = new FormAttachment(0, 15);
		fd_lblIcon.left = new FormAttachment(0, 18);
		lblIcon.setLayoutData(fd_lblIcon);
		lblIcon.setImage(UI.Instance.getImage("img_diagram_edit_elements_large"));
		
		lblHeading = new Label(composite, SWT.NONE);
		FormData fd_lblHeading = new FormData();
		fd_lblHeading.bottom = new FormAttachment(0, 44);
		fd_lblHeading.right = new FormAttachment(0, 400);
		fd_lblHeading.top = new FormAttachment(0, 19);
		fd_lblHeading.left = new FormAttachment(0, 58);
		lblHeading.setLayoutData(fd_lblHeading);
		lblHeading.setFont(SWTResourceManager.getFont("Segoe UI", 11, SWT.BOLD));
		lblHeading.setText("Edit members in diagram");
		
		lblSubHeading = new Label(composite, SWT.NONE);
		FormData fd_lblSubHeading = new FormData();
		fd_lblSubHeading.right = new FormAttachment(0, 738);
		fd_lblSubHeading.top = new FormAttachment(0, 36);
		fd_lblSubHeading.left = new FormAttachment(0, 60);
		lblSubHeading.setLayoutData(fd_lblSubHeading);
		
		pbUpdate = new Button(composite, SWT.NONE);
		pbUpdate.setToolTipText("Update diagram");
		FormData fd_pbUpdate = new FormData();
		// Top edge sits 34 px and bottom edge 9 px above the composite's bottom, so the button is
		// 25 px tall and stays pinned to the bottom-right when the shell is resized.
		fd_pbUpdate.top = new FormAttachment(100, -34);
		fd_pbUpdate.bottom = new FormAttachment(100, -9);
		fd_pbUpdate.right = new FormAttachment(100, -105);
		fd_pbUpdate.left = new FormAttachment(100, -188);
		pbUpdate.setLayoutData(fd_pbUpdate);
		pbUpdate.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent evt) {
				onUpdate();
			}
		});
		pbUpdate.setText("Update");
		
		pbCancel = new Button(composite, SWT.NONE);
		FormData fd_pbCancel = new FormData();
		fd_pbCancel.top = new FormAttachment(100, -34);
		fd_pbCancel.bottom = new FormAttachment(100, -9);
		fd_pbCancel.right = new FormAttachment(100, -14);
		fd_pbCancel.left = new FormAttachment(100, -95);
		pbCancel.setLayoutData(fd_pbCancel);
		pbCancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent evt) {
				onCancel();
			}
		});
		pbCancel.setText("Cancel");
		
		treeElementsAvail = new Tree(composite, SWT.BORDER | SWT.MULTI);
		treeElementsAvail.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent evt) {
				onTreeElementsAvail();
			}
		});
		FormData fd_treeElements = new FormData();
		fd_treeElements.top = new FormAttachment(0, 105);
		fd_treeElements.left = new FormAttachment(0, 18);
		fd_treeElements.bottom = new FormAttachment(100, -72);
		// Right edge at 38% of the composite width; with the buttons between 43% and 56% and the
		// right tree starting at 62%, the panes scale proportionally, e.g. at 841 px wide this
		// edge lands near 319 px.
		fd_treeElements.right = new FormAttachment(38);
		treeElementsAvail.setLayoutData(fd_treeElements);
		
		pbAddElem = new Button(composite, SWT.NONE);
		pbAddElem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent evt) {
				onAddElem();
			}
		});
		FormData fd_pbAddElem = new FormData();
		fd_pbAddElem.right = new FormAttachment(56);
		fd_pbAddElem.top = new FormAttachment(0, 121);
		pbAddElem.setLayoutData(fd_pbAddElem);
		pbAddElem.setText("Add >");
		pbAddElem.setEnabled(false);
		
		pbRemoveElem = new Button(composite, SWT.NONE);
		pbRemoveElem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent evt) {
				onRemoveElem();
			}
		});
		FormData fd_pbRemoveElem = new FormData();
		fd_pbRemoveElem.right = new FormAttachment(56);
		fd_pbRemoveElem.top = new FormAttachment(0, 152);
		fd_pbRemoveElem.left = new FormAttachment(43);
		pbRemoveElem.setLayoutData(fd_pbRemoveElem);
		pbRemoveElem.setText("< Remove");
		pbRemoveElem.setEnabled(false);
		
		treeElementsInDiagram = new Tree(composite, SWT.BORDER | SWT.MULTI);
		treeElementsInDiagram.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent evt) {
				onTreeElementsInDiagram();
			}
		});
		// The left attachment of the Add button is assigned here rather than with its other
		// fields; FormData is only read at layout time, so this order has no effect.
		fd_pbAddElem.left = new FormAttachment(43);
		FormData fd_treeElementsInDiagram = new FormData();
		fd_treeElementsInDiagram.top = new FormAttachment(0, 105);
		fd_treeElementsInDiagram.bottom = new FormAttachment(100, -72);
		fd_treeElementsInDiagram.right = new FormAttachment(100, -14);
		treeElementsInDiagram.setLayoutData(fd_treeElementsInDiagram);
		
		Label lblAvailElements = new Label(composite, SWT.NONE);
		FormData fd_lblAvailElements = new FormData();
		fd_lblAvailElements.top = new FormAttachment(0, 85);
		fd_lblAvailElements.left = new FormAttachment(0, 18);
		lblAvailElements.setLayoutData(fd_lblAvailElements);
		lblAvailElements.setText("Available elements:");
		
		Label lblElementsInDiagram = new Label(composite, SWT.NONE);
		fd_treeElementsInDiagram.left = new FormAttachment(62);
		FormData fd_lblElementsInDiagram = new FormData();
		fd_lblElementsInDiagram.top = new FormAttachment(0, 85);
		fd_lblElementsInDiagram.left = new FormAttachment(62);
		lblElementsInDiagram.setLayoutData(fd_lblElementsInDiagram);
		lblElementsInDiagram.setText("Elements  in diagram:");
	}

	private void postInitGUI() {
		try {
			
			ClientUtil.centerShell(shlAddElementsTo);
			
			// Escape is routed to onCancel so result is cleared, and doit = false suppresses SWT's
			// default Escape handling.
			shlAddElementsTo.addListener(SWT.Traverse, new Listener() {
				public void handleEvent(Event e) {
					if (e.detail == SWT.TRAVERSE_ESCAPE) {
						onCancel();
						e.doit = false;
					}
				}
			});
			
		} catch (Throwable ex) {
			UIExceptionHandler.showException(ex);
		}
	}

	public void setInfo(Model metaModel, DiagramCanvas diagramCanvas) throws Exception {
		// add existing table elements
		for (Drawable drawable : diagramCanvas.getDiagram().getDrawables()) {
			// interested only about tableInfo
			if (drawable.getUserData() instanceof TableInfo) {
				elementsInDiagram.add((TableInfo)drawable.getUserData());
			}
		}
		
		// Sorted by lower-cased name with plain String comparison, so appending without the sort
		// flag keeps the tree in this order.
		elementsInDiagram.sort((first, second) 
				-> first.getName().toLowerCase().compareTo(second.getName().toLowerCase()));
		
		for (TableInfo tInfo : elementsInDiagram) {
			addTableToInDiagram(tInfo, false);
		}
		
		// add tables which are available
		List<ObjectInfo> tInfos = (List) metaModel.getObjectsByKind(TableInfo.class);
		tInfos.sort((oi1, oi2) -> oi1.getName().toLowerCase().compareTo(oi2.getName().toLowerCase()));
		for (ObjectInfo objectInfo : tInfos) {
			// Relies on TableInfo equality to skip objects already on the diagram; everything else
			// goes to the available tree, already sorted, so appending again suffices.
			if (!elementsInDiagram.contains(objectInfo)) {
				addTableToElementsAvail((TableInfo)objectInfo, false);
			}
		}
	}
	
	/**
	 * Walks only the top-level group nodes and their direct children; group nodes carry no data
	 * and are skipped, and entries sharing a unique ID collapse into one.
	 */
	public Hashtable<String, TableInfo> getCheckedElements() {
		Hashtable<String, TableInfo> elements = new Hashtable<String, TableInfo>();
		for (TreeItem item : treeElementsInDiagram.getItems())
			for (TreeItem child : item.getItems()) {
				if (child.getData() != null && child.getData() instanceof MetaInfo) {
					MetaInfo metaInfo = ((MetaInfo)child.getData());
					if (metaInfo.isTable() || metaInfo.isView())
						elements.put(((TableInfo)metaInfo).getUniqueID(), (TableInfo)metaInfo);
				}
			}

		return elements;
	}

	/**
	 * Null input is ignored, and anything whose isTable is false is filed under Views.
	 */
	private void addTableToElementsAvail(TableInfo tinfo, boolean sort) {
		if (tinfo != null) {
			if (tinfo.isTable()) {
				// Tables nodes are inserted at index 0 and Views nodes are appended, so Tables
				// stays above Views whichever group is recreated first.
				if (tiTablesElementsAvail == null || tiTablesElementsAvail.isDisposed())
					tiTablesElementsAvail = addTableNode(treeElementsAvail);
				addTreeItem(tiTablesElementsAvail, tinfo, sort);
			} else {
				if (tiViewsElementsAvail == null || tiViewsElementsAvail.isDisposed())
					tiViewsElementsAvail = addViewNode(treeElementsAvail);
				addTreeItem(tiViewsElementsAvail, tinfo, sort);
			}
		}
	}
	
	private void addTableToInDiagram(TableInfo tinfo, boolean sort) {
		if (tinfo != null) {
			if (tinfo.isTable()) {
				if (tiTablesElementsInDiagram == null || tiTablesElementsInDiagram.isDisposed())
					tiTablesElementsInDiagram = addTableNode(treeElementsInDiagram);
				addTreeItem(tiTablesElementsInDiagram, tinfo, sort);
			} else {
				if (tiViewsElementsInDiagram == null || tiViewsElementsInDiagram.isDisposed())
					tiViewsElementsInDiagram = addViewNode(treeElementsInDiagram);
				addTreeItem(tiViewsElementsInDiagram, tinfo, sort);
			}
		}
	}

	/**
	 * Add is enabled exactly while the left tree has a selection.
	 */
	protected void onTreeElementsAvail() {
		if (treeElementsAvail.getSelectionCount() > 0)
			pbAddElem.setEnabled(true);
		else
			pbAddElem.setEnabled(false);
	}
	
	protected void onTreeElementsInDiagram() {
		if (treeElementsInDiagram.getSelectionCount() > 0)
			pbRemoveElem.setEnabled(true);
		else
			pbRemoveElem.setEnabled(false);
	}

	/**
	 * Iterates a snapshot of the selection; disposing a group also disposes its children, which
	 * may still be in the array, hence the isDisposed skip. A selected group moves all its
	 * children and is then disposed itself. For a selected leaf that is its group's only child,
	 * the group is disposed instead, so no empty "Tables" or "Views" node remains; the next insert
	 * recreates it.
	 */
	protected void onAddElem() {
		boolean delParentNode;
		for (TreeItem item : treeElementsAvail.getSelection()) {
			if (item.isDisposed())
				continue;
			delParentNode = false;
			
			if (item.getParentItem() == null && item.getItems() != null) {
				for (TreeItem child : item.getItems()) {
					addTableToInDiagram((TableInfo)child.getData(), true);
				}
			} else {
				if (item.getParentItem().getItemCount() == 1)
					delParentNode = true;
				addTableToInDiagram((TableInfo)item.getData(), true);
			}
			if (delParentNode)
				item.getParentItem().dispose();
			else
				item.dispose();
		}
		// The moved items are gone, so the selection is cleared and Add is disabled until the user
		// selects again.
		treeElementsAvail.deselectAll();
		pbAddElem.setEnabled(false);
	}
	
	/**
	 * Mirror of onAddElem in the opposite direction, with the same snapshot, disposal and
	 * empty-group rules.
	 */
	protected void onRemoveElem() {
		boolean delParentNode;
		for (TreeItem item : treeElementsInDiagram.getSelection()) {
			if (item.isDisposed())
				continue;
			delParentNode = false;
			
			if (item.getParentItem() == null && item.getItems() != null) {
				for (TreeItem child : item.getItems()) {
					addTableToElementsAvail((TableInfo)child.getData(), true);
				}
			} else {
				if (item.getParentItem().getItemCount() == 1)
					delParentNode = true;
				addTableToElementsAvail((TableInfo)item.getData(), true);
			}
			if (delParentNode)
				item.getParentItem().dispose();
			else
				item.dispose();
		}
		treeElementsInDiagram.deselectAll();
		pbRemoveElem.setEnabled(false);
	}

	/**
	 * Mirrors the flag into the Update button's enabled state.
	 */
	protected void setDirty(boolean dirty) {
		isDirty = dirty;
		pbUpdate.setEnabled(isDirty);
	}

	protected void onUpdate() {
		// Built from the right tree's current contents, so it reflects every add and remove, not
		// the initial diagram list.
		result = getCheckedElements();
		shlAddElementsTo.close();
	}
	
	protected void onCancel() {
		result = null;
		shlAddElementsTo.close();
	}
	
	/**
	 * With sort set, scans the children linearly for the first whose lower-cased text does not
	 * collate before the new name and inserts there. Example: with children "accounts" and
	 * "orders", inserting "Customers" stops at index 1, between them. Without sort, the item is
	 * appended, which relies on the caller feeding names in order.
	 */
	private void addTreeItem(TreeItem item, TableInfo tInfo, boolean sort) {
		TreeItem newItem = null;
		// Collation follows the default locale and is obtained on each call.
		Collator collator = Collator.getInstance(Locale.getDefault());
		if (sort) {
			int i = 0;
			while (i < item.getItems().length && collator.compare(
					item.getItems()[i].getText().toLowerCase(), tInfo.getName().toLowerCase())<0)
				i++;
			newItem = new TreeItem(item, SWT.NONE, i);
		} else {
			newItem = new TreeItem(item, SWT.NONE);
		}

		if (tInfo.isTable()) {
			newItem.setImage(UI.Instance.getImage("img_table"));
		} else {
			newItem.setImage(UI.Instance.getImage("img_view"));
		}
		newItem.setText(tInfo.getName());
		newItem.setData(tInfo);
	}
	
	private TreeItem addTableNode(Tree tree) {
		// Index 0 keeps Tables first even when a Views node already exists in the tree.
		TreeItem item = new TreeItem(tree, SWT.NONE, 0);
		item.setText("Tables");
		item.setImage(UI.Instance.getImage("img_tables"));

		return item;
	}

	private TreeItem addViewNode(Tree tree) {
		TreeItem item = new TreeItem(tree, SWT.NONE);
		item.setText("Views");
		item.setImage(UI.Instance.getImage("img_views"));

		return item;
	}	
}
