/*
 * Hosts the modelling workspace: a sash splits an editor tab folder of diagram canvases and script
 * editors from a side panel with the model tree, command history, issues list and a minimap. User
 * actions from the tree menu, ribbon drag sources and edit dialogs become command objects. The
 * action log's model commander runs them and calls back into the matching execute and undo
 * overloads here. Each overload changes the shared VisualModel, rebuilds the tree with
 * refreshMetaModel, redraws open canvases where needed and marks the view dirty. The constructor
 * builds widgets first and wires listeners second, and setModel must supply a model before the
 * tree, command or save paths are used.
 */
package com.ixdezo.gui.modelling;

import com.ixdezo.analyzers.MetadataQuery;
import com.ixdezo.api.ModelVerifier;
import com.ixdezo.api.ScriptRunner;
import com.ixdezo.api.plugins.dialect.Dialect;
import com.ixdezo.domain.Model;
import com.ixdezo.domain.config.GlobalSettings;
import com.ixdezo.domain.config.SourceScript;
import com.ixdezo.domain.dialect.DialectConfig;
import com.ixdezo.domain.metamodel.ColumnInfo;
import com.ixdezo.domain.metamodel.ForeignKeyInfo;
import com.ixdezo.domain.metamodel.IndexInfo;
import com.ixdezo.domain.metamodel.InterfaceInfo;
import com.ixdezo.domain.metamodel.MetaInfo;
import com.ixdezo.domain.metamodel.ObjectInfo;
import com.ixdezo.domain.metamodel.StoredProcedureInfo;
import com.ixdezo.domain.metamodel.TableInfo;
import com.ixdezo.domain.metamodel.TriggerInfo;
import com.ixdezo.gui.Application;
import com.ixdezo.gui.clipboard.Clipboard;
import com.ixdezo.gui.clipboard.ClipboardHandler;
import com.ixdezo.gui.command.ActionLog;
import com.ixdezo.gui.command.ActionLogCtl;
import com.ixdezo.gui.command.model.CmdDeleteFromMetaModel;
import com.ixdezo.gui.command.model.CmdDiagramAdd;
import com.ixdezo.gui.command.model.CmdDiagramDelete;
import com.ixdezo.gui.command.model.CmdFolderAdd;
import com.ixdezo.gui.command.model.CmdFolderDelete;
import com.ixdezo.gui.command.model.CmdMetaObjectAdd;
import com.ixdezo.gui.command.model.CmdRename;
import com.ixdezo.gui.command.model.CmdSaveScriptDefinition;
import com.ixdezo.gui.command.model.CmdTableEdit;
import com.ixdezo.gui.dbloader.DatabaseNodeLoader;
import com.ixdezo.gui.elementsimport.ElementsImportDlg;
import com.ixdezo.gui.modelling.diagram.Diagram;
import com.ixdezo.gui.modelling.diagram.Drawable;
import com.ixdezo.gui.modelling.diagram.Entity;
import com.ixdezo.gui.modelling.diagram.Folder;
import com.ixdezo.gui.modelling.diagram.VisualModel;
import com.ixdezo.gui.sql.ObjectInfoMarshaller;
import com.ixdezo.gui.sql.SQLExecutor;
import com.ixdezo.gui.tableedit.ITableSaver;
import com.ixdezo.gui.tableedit.InterfaceEditDlg;
import com.ixdezo.gui.tableedit.TableEditDlg;
import com.ixdezo.gui.util.ClientUtil;
import com.ixdezo.gui.util.DragDropManager;
import com.ixdezo.gui.util.MessageDialog;
import com.ixdezo.gui.util.ObjectCloner;
import com.ixdezo.gui.util.TextInputDialog;
import com.ixdezo.gui.util.UIExceptionHandler;
import com.ixdezo.gui.util.iterator.IteratorCallback;
import com.ixdezo.gui.util.iterator.TreeIterator;
import com.ixdezo.gui.view.IView;
import com.ixdezo.gui.view.ViewComposite;
import com.ixdezo.gui.viewedit.ViewEditDlg;
import com.ixdezo.gui.widgets.ribbon.RibbonElement;
import com.ixdezo.gui.widgets.ribbon.RibbonResource;
import com.ixdezo.gui.widgets.ribbon.UI;
import com.ixdezo.gui.widgets.ribbon.tabs.TabFolderEx;
import com.ixdezo.gui.widgets.ribbon.tabs.TabFolderExAdapter;
import com.ixdezo.gui.widgets.ribbon.tabs.TabFolderExEvent;
import com.ixdezo.gui.widgets.ribbon.tabs.TabItemEx;
import com.ixdezo.reporting.ReportGenerator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.wb.swt.SWTResourceManager;

public class ModellingCtl extends ViewComposite implements ITableSaver, ClipboardHandler {
	
    /**
     * Tree nodes are recognised as trigger lists by this text, compared case-insensitively, both
     * when building the context menu and when checking paste targets.
     */
    private static final String TREENODE_NAME_TRIGGERS = "Triggers";
    /**
     * The model being edited, set by setModel; refreshMetaModel and saveView skip their work while
     * it is null.
     */
    private VisualModel model;
    private SashForm sashForm;
	private Composite frmToolbox;
	private Tree treeContent;
	private TabFolderEx tabFolder;
	/**
	 * Sash weights saved by toggleExpandExplorer just before it collapses the side panel, so the
	 * next toggle can restore the previous split.
	 */
	private int[] currentWeights=null;
	private Menu ctxMenuContent;
	private MenuItem miEditOrRename;
	private MenuItem miAddDiagram;
	private MenuItem miContentDelete;
	private MenuItem miAddFolder;
	private MenuItem miAddElementsToDiagram;
	/**
	 * Fills the 'Model elements' subtree and remembers the tables, views and procedures nodes it
	 * created; the menu, new-object and paste code compare the selection against those nodes by
	 * identity.
	 */
	private DatabaseNodeLoader nodeLoader;
	private MenuItem miNew;
	/**
	 * Unsaved-changes flag, written only by setDirty, which also updates the tab title and the
	 * save context.
	 */
	private boolean isDirty;
	/**
	 * Cached by getDialect after the first successful load.
	 */
	private Dialect dialect;
	private Composite frmOverview;
	private Label lblOverview;
	private Minimap ctlMinimap;
	/**
	 * Undo/redo history; its model commander runs every command built here and calls back into the
	 * execute/undo overloads below.
	 */
	private ActionLog actionLog;
	/**
	 * Keys from getItemKey of tree nodes that were expanded before the last rebuild; cleared and
	 * refilled by each refreshMetaModel.
	 */
	private Set<String> expandedMetaModelItems = new HashSet<String>();
	/**
	 * Key of the node scrolled to the top before the last rebuild, so restoreExpansionState can
	 * scroll back to it.
	 */
	private String topItemKey=null;
	private TreeItem tiModelElementsNode; // Points to 'Model Elements' node
	private TabFolderEx tabModel;
	private TabFolderEx tabOverview;
	private TabItemEx tiExplorerTree;
	private TabItemEx tiCommandLog;
	private TabItemEx tiModelIssues;
	private ActionLogCtl ctlActionLog;
	private ModelIssuesCtl modelIssuesCtl;
	private Composite frmModelExplorer;

    
	/**
	 * Widgets must exist before postInitGUI runs, because it creates the node loader and hooks
	 * listeners onto the tree and the ribbon.
	 */
	public ModellingCtl(Composite parent, int style) {
		super(parent, style);
		initGUI();
		setBackground(RibbonResource.getColor(255, 255, 255));
		postInitGUI();
	}
	
	/**
	 * Builds the widget tree only; behaviour that needs the action log, the node loader or the
	 * ribbon is attached later in postInitGUI.
	 */
	private void initGUI() {
		FillLayout fill = new FillLayout(SWT.HORIZONTAL);
		// Leaves a 6-pixel margin on every side around the sash.
		fill.marginHeight = 6;
		fill.marginWidth = 6;
		setLayout(fill);
		
		sashForm = new SashForm(this, SWT.NONE);
		sashForm.setBackground(RibbonResource.getColor(255, 255, 255));
		// Left pane of the sash: closable tabs for open diagrams and script objects.
		tabFolder = new TabFolderEx(sashForm, SWT.BORDER | SWT.BOTTOM);
		// Closing a tab refreshes the command history view; see onTabClosed.
		tabFolder.addTabFolderExListener(new TabFolderExAdapter() {
			@Override
			public void close(TabFolderExEvent evt) {
				onTabClosed(evt);
			}
		});
		
		// Right pane of the sash: model, history and issues tabs above a fixed-height minimap.
		frmToolbox = new Composite(sashForm, SWT.NONE);
		frmToolbox.setBackground(RibbonResource.getColor(255, 255, 255));
		frmToolbox.setForeground(SWTResourceManager.getColor(0, 0, 0));
		FormLayout fl_frmToolbox = new FormLayout();
		fl_frmToolbox.marginRight = 0;
		fl_frmToolbox.marginLeft = 3;
		frmToolbox.setLayout(fl_frmToolbox);
		
		tabOverview = new TabFolderEx(frmToolbox, SWT.BORDER | SWT.FLAT | SWT.TOP);
		tabOverview.setIgnoreOverflow(true);
		FormData fd_tabMinimap = new FormData();
		fd_tabMinimap.bottom = new FormAttachment(100, 0);
		fd_tabMinimap.right = new FormAttachment(100);
		// Top edge sits 165 pixels above the bottom, so the minimap panel keeps a height of 165
		// pixels whatever the window size.
		fd_tabMinimap.top = new FormAttachment(100, -165);
		fd_tabMinimap.left = new FormAttachment(0);
		tabOverview.setLayoutData(fd_tabMinimap);
		
		ctlMinimap = new Minimap(tabOverview, SWT.NONE);
		ctlMinimap.setBackground(SWTResourceManager.getColor(255, 255, 255));
		TabItemEx tiMiniMap = new TabItemEx(tabOverview, SWT.NONE);
		tiMiniMap.setText("Overview");
		tiMiniMap.setControl(ctlMinimap);
		tabOverview.setSelection(tiMiniMap);
		
		
		tabModel = new TabFolderEx(frmToolbox, SWT.BORDER | SWT.FLAT | SWT.TOP);
		tabModel.setIgnoreOverflow(true);
		FormData fd_tabModel = new FormData();
		fd_tabModel.right = new FormAttachment(100);
		// Model tabs end 172 pixels above the bottom, leaving a 7-pixel gap above the 165-pixel
		// minimap panel.
		fd_tabModel.bottom = new FormAttachment(100, -172);
		fd_tabModel.top = new FormAttachment(0, 0);
		fd_tabModel.left = new FormAttachment(0);
		tabModel.setLayoutData(fd_tabModel);
		
		tiExplorerTree = new TabItemEx(tabModel, SWT.NONE);
		tiExplorerTree.setText(" Model ");
		treeContent = new Tree(tabModel, SWT.NONE);
		tiExplorerTree.setControl(treeContent);
		// The menu's items are rebuilt on every show by onContentMenuShown to fit the selected
		// node.
		ctxMenuContent = new Menu(treeContent);
		ctxMenuContent.addMenuListener(new MenuAdapter() {
			public void menuShown(MenuEvent evt) {
				onContentMenuShown(evt);
			}
		});
		treeContent.setMenu(ctxMenuContent);
		treeContent.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent evt) {
				onContentSelected();
			}
		});
		// Tree items can be dragged as plain text, either into text targets or onto a diagram
		// through the application's drag-drop manager.
		DragSource dsTree = new DragSource(treeContent, DND.DROP_MOVE);
		dsTree.setTransfer(new Transfer[] {TextTransfer.getInstance()});
		
		tiCommandLog = new TabItemEx(tabModel, SWT.NONE);
		tiCommandLog.setText(" Command History ");
		ctlActionLog = new ActionLogCtl(tabModel, SWT.NONE);
		tiCommandLog.setControl(ctlActionLog);
		
		tiModelIssues = new TabItemEx(tabModel, SWT.NONE);
		tiModelIssues.setText(" Issues ");
		modelIssuesCtl = new ModelIssuesCtl(tabModel, SWT.NONE);
		tiModelIssues.setControl(modelIssuesCtl);
		
		
		// Initial split of 500:200, so the editor tabs take about 71% of the width and the side
		// panel about 29%.
		sashForm.setWeights(new int[] {500, 200});
		
		dsTree.addDragListener(new DragSourceAdapter() {
			// Only nodes carrying TableInfo data start a drag; views also use TableInfo. Folders,
			// diagrams and grouping nodes are refused.
			public void dragStart(DragSourceEvent evt) {
				Object data = treeContent.getSelection()[0].getData();
				evt.doit = data != null && data instanceof TableInfo;
			}
			// The text payload is a query on the upper-cased name: table 'orders' gives 'SELECT *
			// FROM ORDERS;'. The same object is also handed to the drag-drop manager as an
			// existing, not new, object for diagram drops.
			public void dragSetData(DragSourceEvent evt) {
				Object data = treeContent.getSelection()[0].getData();
				if(data != null && data instanceof TableInfo) {
					evt.data = new StringBuilder("SELECT * FROM ").append(((TableInfo)data).getName().toUpperCase()).append(";").toString();
					Application.getInstance().getDragDropManager().startDrag(data, false);
				}
				// The drag goes on only if the manager currently accepts the drop.
				evt.doit = Application.getInstance().getDragDropManager().isDropAccepted();
			}
			// Shows the manager's reject reason only for a refused drop that has one, then always
			// resets the manager for the next drag.
			public void dragFinished(DragSourceEvent evt) {
				DragDropManager mgr = Application.getInstance().getDragDropManager();
				if(!mgr.isDropAccepted() && mgr.getRejectReason() != null) {
					MessageDialog.showInfo("Could not drag and drop table", mgr.getRejectReason());
				}
				mgr.reset();
			}
		});
	}
	
	/**
	 * Client area of the minimap control, in pixels.
	 */
	Rectangle getMinimapSize() {
		return this.ctlMinimap.getClientArea();
	}
	
	protected void onTabClosed(TabFolderExEvent evt) {
		// Deferred with asyncExec so the history refresh runs after the close event has been
		// handled.
		Display.getCurrent().asyncExec(() -> refreshActionLogUI());
	}
	
	public ActionLog getActionLog() {
		return this.actionLog;
	}
	
	/**
	 * Called by the model commander. Triggers and indices are attached only to their parent table.
	 * Other objects go into the meta model, where a name clash makes addObject return false; an
	 * error is then shown instead of selecting or opening the object.
	 */
	public void execute(CmdMetaObjectAdd cmd) {
		
		if(cmd.getMetaObject() instanceof TriggerInfo) {
			// Find corresponding table
			TableInfo parent = (TableInfo)cmd.getMetaObject().getParent();
			// The trigger's parent must already be set to a TableInfo, or this cast fails.
			parent.getTriggers().add((TriggerInfo)cmd.getMetaObject());
		} else if(cmd.getMetaObject() instanceof IndexInfo) {
			// Find corresponding table
			TableInfo parent = (TableInfo)cmd.getMetaObject().getParent();
			parent.getIndices().add((IndexInfo)cmd.getMetaObject());
		} else {
			if(this.model.getMetaModel().addObject(cmd.getMetaObject())) {
				// Procedures are also appended to the children of their parent
				// StoredProcedureInfo; undo and deletion remove them from there again.
				if(cmd.getMetaObject() instanceof StoredProcedureInfo) {
					StoredProcedureInfo proc = (StoredProcedureInfo)cmd.getMetaObject();
					((StoredProcedureInfo)proc.getParent()).getChildren().add(proc);
				}
				selectItemInContentTree(cmd.getMetaObject());
				
				// Only commands created from the tree ask for a script tab; paste passes false.
				if(cmd.isUseScriptTab())
					openScriptObject(cmd.getMetaObject());
				
			} else {
				MessageDialog.showError("Could not add object", "An object with the same name already exists");
			}
		}
		
		// Runs after both success and a name clash, so the tree is rebuilt and the view marked
		// dirty either way.
		refreshMetaModel();
		setDirty(true);
		
	}
	
	/**
	 * Reverses execute: detaches the object from its parent collection, closes its script tab if
	 * the command opened one, then removes the object from the meta model by name.
	 */
	public void undo(CmdMetaObjectAdd cmd) {
		if(cmd.getMetaObject() instanceof StoredProcedureInfo) {
			StoredProcedureInfo proc = (StoredProcedureInfo)cmd.getMetaObject();
			((StoredProcedureInfo)proc.getParent()).getChildren().remove(proc);
		} else if(cmd.getMetaObject() instanceof TriggerInfo) {
			// Find corresponding table
			TableInfo parent = (TableInfo)cmd.getMetaObject().getParent();
			parent.getTriggers().remove(cmd.getMetaObject());
		} else if(cmd.getMetaObject() instanceof IndexInfo) {
			// Find corresponding table
			TableInfo parent = (TableInfo)cmd.getMetaObject().getParent();
			parent.getIndices().remove(cmd.getMetaObject());
		}
		
		if(cmd.isUseScriptTab())
			closeTab(cmd.getMetaObject());
		
		this.model.getMetaModel().removeObject(cmd.getMetaObject().getName());
		refreshMetaModel();
		setDirty(true);
		
	}
	
	/**
	 * Driven by the 'New ...' menu item, so the selection is the tables, views or procedures node
	 * or a triggers node. Tables and views go through the edit dialog and are added only when it
	 * saves; procedures and triggers are added at once by a command.
	 */
	protected void onNewObject() {
		
		TreeItem tiSel = treeContent.getSelection()[0];

        TextInputDialog nameDlg = new TextInputDialog(getShell(), "Name", "Please name the new object", "");
        nameDlg.setMultiLine(false);
        // The dialog is told to check the entered text as an identifier.
        nameDlg.setIdentifierCheck(true);
        
		// Null means the dialog was cancelled, and nothing is created.
		String name = (String)nameDlg.open();
		if(name != null ){
			if(tiSel == nodeLoader.getLoadInfo().getViewsNode()) {
				TableInfo tinfo = createTableInfo(name, "VIEW");
	        	this.showTableEditDialog(tinfo, null);
			} else if(tiSel == nodeLoader.getLoadInfo().getProceduresNode()) {
				// The procedures node carries a StoredProcedureInfo that is the parent of every
				// procedure; it is put into the meta model before the child is created.
				StoredProcedureInfo parent = (StoredProcedureInfo)tiSel.getData();
				this.model.getMetaModel().addObject(parent);
                StoredProcedureInfo proc = new StoredProcedureInfo(parent);
                proc.setName(name);
                // The new procedure's body comes from the current dialect's template for that
                // name.
                proc.setDefinition(getDialect().getProcedureDefinitionTemplate(name));
                
                CmdMetaObjectAdd cmd = new CmdMetaObjectAdd(this, proc, true);
        		this.actionLog.getModelCommander().execute(cmd);
			} else if(tiSel == nodeLoader.getLoadInfo().getTablesNode()) {
				TableInfo tinfo = createTableInfo(name, "TABLE");
	        	this.showTableEditDialog(tinfo, null);
			} else {
				// Otherwise, we are adding a trigger to existing table !
                TableInfo parent = (TableInfo)tiSel.getParentItem().getData();
                // In this branch the selected node is a triggers node, and its parent tree item
                // holds the owning table.
                TriggerInfo trigger = new TriggerInfo(parent);
                trigger.setName(name);
                // Placeholder body: name TRG_A gives a definition starting with 'CREATE OR REPLACE
                // TRIGGER TRG_A ...'.
                trigger.setDefinition("\nCREATE OR REPLACE TRIGGER " + name + " ...\n");

                CmdMetaObjectAdd cmd = new CmdMetaObjectAdd(this, trigger, true);
                this.actionLog.getModelCommander().execute(cmd);
	        }
		}
	}
	
	/**
	 * Deletes the single selected tree item through an undoable command after a confirmation; a
	 * non-empty folder needs a second one. Also reached from onCut, where answering No leaves the
	 * item only copied.
	 */
	protected void onDeleteContentItem() {
		if(SWT.YES == MessageDialog.showYesNo("Delete", "Delete from model", "Are you sure you want to delete the selected item from the model?", MessageDialog.MESSAGETYPE_WARNING)) {
			TreeItem tiSel = treeContent.getSelection()[0];
			Object data = tiSel.getData();
			if(data instanceof Folder) {
				Folder folder = (Folder)data;
				boolean cont = true;
				// Non-empty means the folder has at least one subfolder or diagram.
				if(folder.getSubFolders().size() > 0 || folder.getDiagrams().size() > 0) {
					cont = (SWT.YES == MessageDialog.showYesNo("Delete folder", "Folder not empty", "The folder is not empty. Are you absolutely sure you want to delete it?", MessageDialog.MESSAGETYPE_WARNING));
				}
				if(cont) {
					CmdFolderDelete cmdDel = new CmdFolderDelete(this, folder);
					this.actionLog.getModelCommander().execute(cmdDel);
				}
			} else if(data instanceof Diagram) {
				Diagram diagram = (Diagram)data;
				CmdDiagramDelete cmdDel = new CmdDiagramDelete(this, diagram);
				this.actionLog.getModelCommander().execute(cmdDel);
			} else if(data instanceof MetaInfo) {
				MetaInfo objInfo = (MetaInfo)data;
				CmdDeleteFromMetaModel cmd = new CmdDeleteFromMetaModel(this, objInfo, true);
				this.actionLog.getModelCommander().execute(cmd);
			} else {
				// Nodes with no data and other kinds end here, e.g. with the message 'Deletion not
				// supported: null'.
				MessageDialog.showError("Delete", "Deletion not supported: " + data);
			}
		}
	}

	/**
	 * Allow setting of the dirty state
	 * @param dirty
	 */
	public void setDirty(boolean dirty) {
		isDirty = dirty;
		// Looks up the application tab that shows this model, so the model must be set before the
		// dirty state changes.
		TabItemEx ti = Application.getInstance().findTab(this.model);
		String text = ti.getText();
		// The title gets ' *' appended once, so 'Shop' becomes 'Shop *'. Clearing removes every
		// asterisk and trims, which gives back 'Shop'.
		if(dirty) {
			if(!text.endsWith("*")) {
				ti.setText(text + " *");
			}
		} else {
			if(text.endsWith("*")) {
				ti.setText(text.replaceAll("\\*", "").trim());
			}
		}
		
		// Modify UI if dirty state, to enable/disable the save commands
        if(isDirty()) {
        	UI.Instance.addContext("ctx_save_possible");
        } else {
        	UI.Instance.removeContext("ctx_save_possible");
        }
	}
	
	public boolean isDirty() {
		return isDirty;
	}
	

	/**
	 * Dynamically build context menu depending on the currently selected item 
	 * This guarantees that the menu is never enabled/visible when not applicable
	 * @param evt
	 */
	protected void onContentMenuShown(MenuEvent evt) {
		// Remove menu items currently present
		MenuItem[] menuItems = ctxMenuContent.getItems();
		// Items are disposed and recreated on each show, so listeners never pile up and the menu
		// always matches the current selection.
		for(int i = 0; i < menuItems.length; i++) {
			menuItems[i].dispose();
		}
		
		// With zero or several nodes selected the menu stays empty.
		if(treeContent.getSelectionCount() == 1) {
			MenuItem miProperties = new MenuItem(ctxMenuContent, SWT.NONE);
			// Properties starts disabled; only folders, diagrams, tables, views, triggers,
			// procedures without children and interfaces enable it.
			miProperties.setEnabled(false);
			miProperties.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent evt) {
					onEditContentItem();
				}
			});
			miProperties.setText("Properties...");
			new MenuItem(ctxMenuContent, SWT.SEPARATOR);
			
			// Branches are tried in order and the first match decides the extra items and whether
			// Delete is offered; a table node, for example, reaches the table/view branch.
			Object data = treeContent.getSelection()[0].getData();
			boolean canDelete = false;
			if(data instanceof Folder) {
				MenuItem miCtxAddDiagram = new MenuItem(ctxMenuContent, SWT.PUSH);
				miCtxAddDiagram.setText("Add diagram...");
				miCtxAddDiagram.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent evt) {
						onAddDiagram();
					}
				});
				
				MenuItem miCtxAddFolder = new MenuItem(ctxMenuContent, SWT.PUSH);
				miCtxAddFolder.setText("New Folder...");
				miCtxAddFolder.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent evt) {
						onAddFolder();
					}
				});
				
				// Root folders have no parent and so cannot be deleted.
				if(((Folder)data).getParent() != null) {
					canDelete = true;
				}
				
				miProperties.setEnabled(true);
				
				new MenuItem(ctxMenuContent, SWT.SEPARATOR);
			} else if(data instanceof Diagram) {
				canDelete = true;
				miProperties.setEnabled(true);
			} else if(treeContent.getSelection()[0] == nodeLoader.getLoadInfo().getViewsNode() ||
					treeContent.getSelection()[0] == nodeLoader.getLoadInfo().getProceduresNode() ||
					treeContent.getSelection()[0] == nodeLoader.getLoadInfo().getTablesNode() ||
					treeContent.getSelection()[0].getText().equalsIgnoreCase(TREENODE_NAME_TRIGGERS)) {
				// Grouping nodes for views, procedures and tables, plus any node titled Triggers,
				// get a 'New ...' entry.
				MenuItem miNew = new MenuItem(ctxMenuContent, SWT.NONE);
				miNew.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent evt) {
						ModellingCtl.this.onNewObject();
					}
				});
				miNew.setEnabled(true);
				String text = treeContent.getSelection()[0].getText();
				// The label drops one trailing 's' and is lower-cased: 'Tables' gives 'New table'
				// and 'Triggers' gives 'New trigger'.
				if(text.endsWith("s")) {
					text = text.substring(0, text.length() - 1);
				}
				miNew.setText("New " + text.toLowerCase());
				new MenuItem(ctxMenuContent, SWT.SEPARATOR);

			} else if(data != null && data instanceof MetaInfo && 
					(((MetaInfo)data).isTable() || ((MetaInfo)data).isView())) {
				miProperties.setEnabled(true);
				canDelete = true;
			} else if(data != null && data instanceof MetaInfo && 
					(((MetaInfo)data).isTrigger() || ((MetaInfo)data).isProcedure() && ((StoredProcedureInfo)data).getChildren().size() == 0)) {
				// Because && binds tighter than ||, triggers always qualify here, but procedures
				// only when they have no children, which leaves out the parent procedure node.
				miProperties.setEnabled(true);
				canDelete = true;
			} else if (data != null && data instanceof MetaInfo
					&& ((MetaInfo) data).isInterface()) {
				miProperties.setEnabled(true);
				canDelete = true;
			} else if(data != null && data instanceof MetaInfo) {
				// Other meta objects offer no properties or deletion
			} else {
				// Nodes without meta data that matched no branch above, such as the Model elements
				// node, get 'Edit members in diagram...'.
				MenuItem miAddElementsToDiagram = new MenuItem(ctxMenuContent, SWT.NONE);
				miAddElementsToDiagram.setEnabled(true);
				miAddElementsToDiagram.setText("Edit members in diagram...");
				miAddElementsToDiagram.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent evt) {
						onAddElementsToDiagram();
					}
				});
				new MenuItem(ctxMenuContent, SWT.SEPARATOR);
			}
			
			MenuItem miCtxCut = new MenuItem(ctxMenuContent, SWT.PUSH);
			miCtxCut.setText("Cut\tCtrl+X");
			miCtxCut.setImage(UI.Instance.getImage("img_clipboard_cut"));
			// Cut and copy need a meta model object selected; paste depends on the clipboard
			// content, see canPaste.
			miCtxCut.setEnabled(canCut());
			miCtxCut.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent evt) {
					onCut();
				}
			});
			
			MenuItem miCtxCopy = new MenuItem(ctxMenuContent, SWT.PUSH);
			miCtxCopy.setText("Copy\tCtrl+C");
			miCtxCopy.setImage(UI.Instance.getImage("img_clipboard_copy"));
			miCtxCopy.setEnabled(canCopy());
			miCtxCopy.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent evt) {
					onCopy();
				}
			});
			
			MenuItem miCtxPaste = new MenuItem(ctxMenuContent, SWT.PUSH);
			miCtxPaste.setText("Paste\tCtrl+V");
			miCtxPaste.setImage(UI.Instance.getImage("img_clipboard_paste"));
			miCtxPaste.setEnabled(canPaste());
			miCtxPaste.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent evt) {
					onPaste();
				}
			});
			
			if(canDelete) {
				new MenuItem(ctxMenuContent, SWT.SEPARATOR);
				
				MenuItem miDelete = new MenuItem(ctxMenuContent, SWT.PUSH);
				miDelete.setText("Delete...");
				// Delete appears only when canDelete was set, and is enabled for meta objects,
				// folders and diagrams.
				miDelete.setEnabled(canCut() || data instanceof Folder || data instanceof Diagram);
				miDelete.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent evt) {
						onDeleteContentItem();
					}
				});	
			}
			
		}
	}

	/**
	 * Second setup phase, run once from the constructor: creates the blank action log and the node
	 * loader, binds commands, attaches ribbon drag sources, registers with the view controller,
	 * starts the minimap timer and hooks the focus and dispose listeners.
	 */
	private void postInitGUI() {
		this.actionLog = new ActionLog(this); // Create new (blank) action log
		this.nodeLoader = new DatabaseNodeLoader(); // Create the node loader - requires the tree to be instanced
	
		// Select this tab
		this.tabModel.setSelection(this.tiExplorerTree);
		
		bindCommands();
		
		// Each ribbon 'add' button is a drag source. Its set-data listener starts a drag of a new
		// object in the drag-drop manager; its drag-finished listener reports any rejection and
		// resets the manager.
		RibbonElement btnAddFkey = UI.Instance.getByKey("btn_diagram_add_fkey");
		btnAddFkey.setDragFinishedListener(evt -> {
			evt.image = null;
			DragDropManager mgr = Application.getInstance().getDragDropManager();
			// The reason is shown only for a refused drop that has one; an accepted drop of a new
			// relation just resets the manager.
			if(!mgr.isDropAccepted() || !mgr.isNewObject()) {
				if(!mgr.isDropAccepted() && mgr.getRejectReason() != null) {
					MessageDialog.showInfo("Could not add new relation to diagram", mgr.getRejectReason());
				}
			}
			mgr.reset();
		});
		btnAddFkey.setDragSetDataListener(evt -> {
			evt.data = "NewForeignKey";
			// A relation with no parent yet, named NewRelation, handed over as a new object.
			ForeignKeyInfo fkey = new ForeignKeyInfo(null);
			fkey.setName("NewRelation");
			Application.getInstance().getDragDropManager().startDrag(fkey, true);
		});
		
		RibbonElement btnAddNote = UI.Instance.getByKey("btn_diagram_add_note");
		btnAddNote.setDragFinishedListener(evt -> {
			evt.image = null;
			DragDropManager mgr = Application.getInstance().getDragDropManager();
			// Notes always reset the manager without any message.
			mgr.reset();
		});
		btnAddNote.setDragSetDataListener(evt -> {
			evt.data = "NewNote";
			// The dragged object for a note is just the string 'New note'.
			Application.getInstance().getDragDropManager().startDrag("New note", true);
		});

		RibbonElement btnAddTable = UI.Instance.getByKey("btn_diagram_add_table");
		btnAddTable.setDragFinishedListener(evt -> {
			evt.image = null;
			DragDropManager mgr = Application.getInstance().getDragDropManager();
			if(!mgr.isDropAccepted() && mgr.getRejectReason() != null) {
				MessageDialog.showInfo("Could not add new table to diagram", mgr.getRejectReason());
			}
			mgr.reset();
		});
		
		btnAddTable.setDragSetDataListener(evt -> {
			evt.data = "NewTable";
			// A fresh TableInfo named NewTable is built for every drag, with the dialect's table
			// plugin data.
			TableInfo tblInfo = createTableInfo("NewTable", "TABLE");
			Application.getInstance().getDragDropManager().startDrag(tblInfo, true);
		});
		
		RibbonElement btnAddService = UI.Instance.getByKey("btn_diagram_add_service");
		btnAddService.setDragFinishedListener(evt -> {
			evt.image = null;
			DragDropManager mgr = Application.getInstance().getDragDropManager();
			if(!mgr.isDropAccepted() && mgr.getRejectReason() != null) {
				MessageDialog.showInfo("Could not add new service to diagram", mgr.getRejectReason());
			}
			mgr.reset();
		});
		
		btnAddService.setDragSetDataListener(evt -> {
			evt.data = "NewService";
			// A service starts as an InterfaceInfo with no parent; no name is set here.
			InterfaceInfo ifaceInfo = new InterfaceInfo(null);
			Application.getInstance().getDragDropManager().startDrag(ifaceInfo, true);
		});

		RibbonElement btnAddView = UI.Instance.getByKey("btn_diagram_add_view");
		btnAddView.setDragFinishedListener(evt -> {
			evt.image = null;
			DragDropManager mgr = Application.getInstance().getDragDropManager();
			if(!mgr.isDropAccepted() && mgr.getRejectReason() != null) {
				MessageDialog.showInfo("Could not add a new View to diagram", mgr.getRejectReason());
			}
			mgr.reset();
		});
		
		btnAddView.setDragSetDataListener(evt -> {
			evt.data = "NewView";
			// Views reuse TableInfo with kind VIEW and the dialect's view plugin data.
			TableInfo tblInfo = createTableInfo("NewView", "VIEW");
			Application.getInstance().getDragDropManager().startDrag(tblInfo, true);
		});
		
		// Register this view with the view managing system - help it keep track of which views are open
		Application.getInstance().getViewController().registerView(this);
		
		// The minimap is polled every 250 ms rather than driven by canvas events.
		final int miniMapFrequencyMillisec = 250;
		// Redraws the minimap only when the selected canvas reports a change, then clears that
		// flag; a selected tab without a canvas detaches the minimap and clears it. The runnable
		// reschedules itself at the end, so it repeats until it is cancelled.
		Runnable minimapUpdater = new Runnable() {
			@Override
			public void run() {

				// With no tab selected nothing is drawn, but the timer still reschedules.
				if(tabFolder.getSelection() != null) {
					Control ctrl = tabFolder.getSelection().getControl();
					if(ctrl instanceof DiagramCanvas) {
						DiagramCanvas canvas = (DiagramCanvas)ctrl;
						if(canvas.getMapNeedsRedraw()) {
							ctlMinimap.setDiagramCanvas(canvas);
							ctlMinimap.redraw();
							ctlMinimap.update();
							canvas.setMapRedrawn();
						}
					} else {
						ctlMinimap.setDiagramCanvas(null);
						ctlMinimap.redraw();
						ctlMinimap.update();
					}
				}
				
				// Rescheduling is unconditional, so the chain goes on until the dispose listener
				// cancels it.
				getDisplay().timerExec(miniMapFrequencyMillisec, this);
			}
		};
		getDisplay().timerExec(miniMapFrequencyMillisec, minimapUpdater);
		
		// Setup a focus listener so that copy/cut can mean something in the model tree also
		treeContent.addFocusListener(new FocusListener() {

			@Override
			public void focusLost(FocusEvent evt) {
				Clipboard.getInstance().setHandler(null);
			}

			@Override
			public void focusGained(FocusEvent evt) {
				// Here is where every handler registers itself with the Clipboard
				Clipboard.getInstance().setHandler(ModellingCtl.this);
			}
			
		});
		
		this.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent evt) {
				// In SWT a negative delay cancels the pending run of this runnable, which stops
				// the minimap timer once the control is gone.
				getDisplay().timerExec(-1, minimapUpdater);
			}
		});
        
	}
	
	/**
	 * Binds the command keys to this control's handlers; activate calls it again whenever the view
	 * becomes active.
	 */
	public void bindCommands() {
		UI.Instance.bind("cmd_model_explorer_show", evt -> openExplorerTab());
        UI.Instance.bind("cmd_model_history_show", evt -> openHistoryTab());
        UI.Instance.bind("cmd_model_issues_show", evt -> openIssuesTab());
        UI.Instance.bind("cmd_diagram_edit_elements", evt -> onAddElementsToDiagram());
        UI.Instance.bind("cmd_model_showhide_contentpane", evt -> toggleExpandExplorer());
        // Undo and redo go through the model commander, which calls back the matching undo or
        // execute overload.
        UI.Instance.bind("cmd_model_history_undo", evt -> this.getActionLog().getModelCommander().undo());
        UI.Instance.bind("cmd_model_history_redo", evt -> this.getActionLog().getModelCommander().redo());
        UI.Instance.bind("cmd_model_history_clear", evt -> onClearCommandHistory());
	}
	
	/**
	 * Clear history
	 */
	public void onClearCommandHistory() {
		// Only an explicit Yes clears the history.
		if(SWT.YES == MessageDialog.showYesNo("Clear history", "", "Are you sure you want to clear the undo/redo history?",
				MessageDialog.MESSAGETYPE_WARNING)) {
			getActionLog().clearHistory();
		}
	}

	/**
	 * Allow subclassing of this control
	 */
	protected void checkSubclass() {
		// Do nothing
	}

	/**
	 * Gets the associated model
	 * @return
	 */
	public VisualModel getModel() {
		return model;
	}
	
	/**
	 * Sets the associated model in the view model tree.
	 * @param model
	 */
	public void setModel(VisualModel model) {
		// Rebuilds the tree for the new model, then expands the Model elements node that
		// refreshMetaModel has just created; any failure is shown in a dialog instead of thrown.
		try {
			this.model = model; 

			// Load into the current tree
			refreshMetaModel();
			// Needed because restoreExpansionState collapses every node not recorded as expanded,
			// and on the first load none is recorded.
			this.tiModelElementsNode.setExpanded(true);
		} catch(Exception ex) {
			UIExceptionHandler.showException(ex);
		}
	}
	
	/**
	 * Top-level folder node: subfolders first, then diagrams, and the node starts expanded.
	 */
	private void addRootFolder(Folder folder) {
		TreeItem tiParent = new TreeItem(treeContent, SWT.NONE);
		tiParent.setText(folder.getName());
		tiParent.setData(folder);
		tiParent.setImage(UI.Instance.getImage("img_folder"));
		
		if(folder.getSubFolders() != null) {
			for(Folder sub : folder.getSubFolders()) {
				addChildFolder(tiParent, sub);
			}
		}
		
		if(folder.getDiagrams() != null) {
			for(Diagram diagram : folder.getDiagrams()) {
				addDiagramNode(tiParent, diagram);
			}
		}
		tiParent.setExpanded(true);
	}
	
	/**
	 * Recursive: each subfolder becomes a child node with its own subfolders and diagrams, and
	 * every folder node is expanded.
	 */
	private void addChildFolder(TreeItem parent, Folder folder) {
		TreeItem tiNode = new TreeItem(parent, SWT.NONE);
		
		tiNode.setText(folder.getName());
		tiNode.setData(folder);
		tiNode.setImage(UI.Instance.getImage("img_folder"));
		
		if(folder.getSubFolders() != null) {
			for(Folder sub : folder.getSubFolders()) {
				addChildFolder(tiNode, sub);
			}
		}
		
		if(folder.getDiagrams() != null) {
			for(Diagram diagram : folder.getDiagrams()) {
				addDiagramNode(tiNode, diagram);
			}
		}
		tiNode.setExpanded(true);
	}
	
	/**
	 * Diagram leaf whose data is the Diagram, which onContentSelected uses to open it.
	 */
	private void addDiagramNode(TreeItem tiParent, Diagram diagram) {
		TreeItem tiDiagram = new TreeItem(tiParent, SWT.NONE);
		tiDiagram.setText(diagram.getName());
		tiDiagram.setData(diagram);
		tiDiagram.setImage(UI.Instance.getImage("img_diagram"));
	}
	
	/**
	 * Add a new folder
	 */
	protected void onAddFolder() {
		// Needs a selected Folder node; any other selection returns without asking for a name.
		Object data = treeContent.getSelection()[0].getData();
		if(data == null || !(data instanceof Folder))
			return;

		Folder parentFolder = (Folder)data;

		TextInputDialog txtDlg = new TextInputDialog(getShell(), "Add folder", "Folder name", null);
		txtDlg.setMultiLine(false);
		String name = (String)txtDlg.open();
		if(name != null) {
			boolean exists = false;
			if(parentFolder != null) {
				// Check if a folder call <name> already exists in this location
				for(Folder sibling : parentFolder.getSubFolders()) {
					// Names compare case-insensitively, so 'Sales' clashes with an existing
					// 'sales'.
					if(sibling.getName().equalsIgnoreCase(name)) {
						MessageDialog.showInfo("Add folder", "A folder called " + name + " already exists in the parent folder. Please try again with another name.");
						exists = true;
						break;
					}
				}
			}
			if(!exists) {
				// The folder is created in execute(CmdFolderAdd) by the commander, which makes the
				// step undoable.
				CmdFolderAdd cmd = new CmdFolderAdd(name, parentFolder, this);
				this.actionLog.getModelCommander().execute(cmd);
			}
		}

	}
	
	/**
	 * Add a new diagram
	 */
	protected void onAddDiagram() {
		Object data = treeContent.getSelection()[0].getData();
		if(data == null || !(data instanceof Folder))
			return;

		Folder folder = (Folder)data;

		TextInputDialog txtDlg = new TextInputDialog(getShell(), "Add diagram", "Diagram name", null);
		txtDlg.setMultiLine(false);
		String name = (String)txtDlg.open();
		if(name != null) {
			// Check if a diagram already exists with this name
			boolean found = false;
			// A diagram name must be unique within its folder, compared case-insensitively.
			for(Diagram d : folder.getDiagrams()) {
				if(d.getName().equalsIgnoreCase(name)) {
					MessageDialog.showInfo("Add diagram", "A diagram called " + name + " already exists in this folder. Please try again with another name.");
					found = true;
					break;
				}
			}
			if(!found) {
				CmdDiagramAdd cmdAdd = new CmdDiagramAdd(name, folder, this);
				this.actionLog.getModelCommander().execute(cmdAdd);
			}
		}
	}
	
	/**
	 * Add elements to the currently open diagram
	 */
	public void onAddElementsToDiagram() {
		// Both the menu item and the cmd_diagram_edit_elements command end up here.
		showElementsImportDialog();
	}

	/**
	 * Callback for when the content tree selection changes
	 */
	protected void onContentSelected() {
		// Selecting a diagram opens or focuses its tab. Selecting an object other than a view that
		// has a non-null definition opens it in a script tab. Nodes without data do nothing.
		TreeItem sel = treeContent.getSelection()[0];
		if(sel != null) {
			if(sel.getData() != null) {
				// Take diagram open related
				Object proc = sel.getData();
				if(proc instanceof Diagram) {
					openDiagram((Diagram)sel.getData());
				} else if(proc instanceof ObjectInfo) {
					if(!((ObjectInfo)proc).isView()) {
						if(((ObjectInfo)proc).getDefinition() != null) {
							openScriptObject((ObjectInfo)sel.getData());
						}
					}
				}
			}
		}
	}
	
	/**
	 * Matches by identity on the tab's data, so only the exact object opened in a tab is found;
	 * returns null when none is open.
	 */
	private TabItemEx findTab(Object data) {
		TabItemEx res = null;
		for(TabItemEx tab : tabFolder.getItems()) {
			if(tab.getData() == data) {
				res = tab;
				break;
			}
		}
		return res;
	}
	
	/**
	 * Initial implementation looks up diagrams only
	 * @param diagram
	 * @return
	 */
	public DiagramCanvas findDiagramCanvas(Diagram diagram) {
		DiagramCanvas res = null;
		
		TabItemEx tab = findTab(diagram);
		if(tab != null) {
			// A tab found for a diagram is taken to hold a DiagramCanvas.
			res = (DiagramCanvas)tab.getControl();
		}
		
		return res;
	}
	
	/**
	 * Iterate through and instruct each tab to save itself
	 */
	private void saveTabs() {
		// Lets each open editor that is an IView write its pending edits back before the model is
		// saved.
		for(TabItemEx tab : tabFolder.getItems()) {
			if(tab.getControl() instanceof IView) {
				((IView)tab.getControl()).saveView();
			}
		}
	}

	/**
	 * Close the tab for the specified object (if open)
	 * @param obj
	 */
	private void closeTab(Object obj) {
		TabItemEx tab = findTab(obj);
		if(tab != null) {
			// The view gets onClose before its tab is disposed.
			if(tab.getControl() instanceof IView) {
				((IView)tab.getControl()).onClose();
			}
			tab.dispose();
		}
	}
	
	/**
	 * Opens the specified script object (if not already opened)
	 * @param obj Can be a stored procedure or a trigger
	 */
	private void openScriptObject(ObjectInfo obj) {
		// Reuses an open tab for the same object. Otherwise it creates a closable SQLExecutor tab
		// whose marshaller ties the editor to the object. Only procedures and triggers are
		// accepted; any other type throws IllegalArgumentException.
		TabItemEx tab = findTab(obj);
		if(tab == null) {
			tab = new TabItemEx(tabFolder, SWT.NONE);
			tab.setShowClose(true);
			tab.setData(obj);
			if(obj instanceof StoredProcedureInfo) {
				tab.setText(" Stored procedure " + obj.getName() + " ");
				tab.setToolTipText("Editing stored procedure in model");
				tab.setImage(UI.Instance.getImage("img_proc"));
			} else if(obj instanceof TriggerInfo) {
				tab.setText(" Trigger - " + obj.getName() + " ");
				tab.setToolTipText("Editing trigger in model");
				tab.setImage(UI.Instance.getImage("img_trigger"));
			} else {
				throw new IllegalArgumentException("Unknown object type encountered when opening script tab");
			}

			SQLExecutor executor = new SQLExecutor(tabFolder, SWT.NONE);
			executor.setMarshaller(new ObjectInfoMarshaller(this, obj));
			executor.reloadConnectionsList(true, false);
			tab.setControl(executor);
			// The executor keeps its tab, and the tab keeps the object as its data for findTab.
			executor.setTab(tab);
			tabFolder.setSelection(tab);
			
		} else {
			tabFolder.setSelection(tab);
		}
	}
	
	/**
	 * Opens up a diagram in the tab folder (if not already open)
	 * @param diagram
	 * @return Returns the canvas that was opened
	 */
	private DiagramCanvas openDiagram(Diagram diagram) {
		// Selects an existing tab whose data is this diagram, or creates a tab with a new canvas.
		// Either way, focus moves to the selected tab's control asynchronously, and the canvas is
		// redrawn at once.
		DiagramCanvas canvas = null;
		boolean alreadyOpen = false;
		for(TabItemEx ti : tabFolder.getItems()) {
			if(ti.getData() == diagram) {
				canvas = (DiagramCanvas)ti.getControl();
				tabFolder.setSelection(ti);
				alreadyOpen = true;
				break;
			}
		}
		
		if(!alreadyOpen) {
			// Create a new tab and a new canvas
			TabItemEx tiDiagram = new TabItemEx(tabFolder, SWT.NONE);
			tiDiagram.setShowClose(true);
			tiDiagram.setData(diagram);
			tiDiagram.setImage(UI.Instance.getImage("img_diagram"));
			tiDiagram.setText(" " + diagram.getName() + " ");
			canvas = new DiagramCanvas(tabFolder, SWT.NONE);
			canvas.setDiagram(diagram);
			canvas.setModellingController(this);
			// The first paint gives the shapes their sizes: lay out and route the relations once
			// more between the sized shapes, as a move does.
			canvas.addPaintListener(new PaintListener() {
				@Override
				public void paintControl(PaintEvent evt) {
					DiagramCanvas painted = (DiagramCanvas) evt.widget;
					// The listener removes itself first, so this extra layout happens only on the
					// first paint.
					painted.removePaintListener(this);
					painted.layoutDrawables();
					painted.redraw();
				}
			});
			tiDiagram.setControl(canvas);
			tabFolder.setSelection(tiDiagram);
		}
		
        // Set focus on widget
        if(canvas != null) {
	        getDisplay().asyncExec(() -> {
            	// Need the following check, since this is invoked asynchronously
            	if(!isDisposed()) {
	            	// Focus goes to whichever tab is selected when the deferred call runs.
	            	tabFolder.getSelection().getControl().setFocus();
            	}
            });
        }
	    
        canvas.redraw();
        // update() makes the pending paint happen now rather than later.
        canvas.update();
	    
		return canvas;
	}
	
	/**
	 * Toggle expand/collapse of the sashform (content tree/canvas )
	 */
	public void toggleExpandExplorer() {
		int[] weights = sashForm.getWeights();
		// A side-panel weight of 0 means collapsed. Expanding restores the saved weights;
		// collapsing saves the current ones and sets 100:0.
		if(weights[1] == 0) {
			sashForm.setWeights(this.currentWeights);
		} else {
			this.currentWeights = sashForm.getWeights();
			sashForm.setWeights(new int[] {100, 0});
		}
	}
	
	/**
	 * Returns whether the explorer tree is expanded
	 * @return
	 */
	public boolean isExplorerExpanded() {
		int[] weights = sashForm.getWeights();
		// Expanded whenever the side panel has a weight above zero.
		if(weights[1] > 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * Update a drawable in all views and redraw the canvas afterwards
	 * @param object Could be a table, trigger, interface member etc.
	 */
	public void updateDrawable(MetaInfo object) {
		// Iterate through all tabs in which diagram canvases are open
		for(TabItemEx tab : tabFolder.getItems()) {
			if(tab.getControl() instanceof DiagramCanvas) {
				DiagramCanvas canvas = (DiagramCanvas)tab.getControl();
				// Every open canvas gets the update and a redraw, whether or not it shows the
				// object.
				canvas.updateDrawable(object);
				canvas.redraw();
			}
		}
	}
	
	/**
	 * Pop up the table edit dialog for the currently selected item in the content tree
	 */
	protected void onEditContentItem() {
		// Acts on the selected node. Tables and views open their edit dialog, and other TableInfo
		// kinds are renamed in place. Folders and diagrams are renamed through CmdRename after a
		// sibling clash check, and triggers and procedures open in a script tab. Any failure is
		// shown in a dialog.
		try {			
			TreeItem item = treeContent.getSelection()[0];
			if(item.getData() != null && item.getData() instanceof TableInfo) {
				TableInfo tinfo = (TableInfo)item.getData();
				if (!tinfo.isTable() && !tinfo.isView()) {
					// If its not a table, we can only rename that object
	        		TextInputDialog txtDlg = new TextInputDialog(getShell(), "Rename view", "View name", tinfo.getName());
	        		txtDlg.setMultiLine(false);
	        		txtDlg.setIdentifierCheck(true);
	        		String name = (String)txtDlg.open();
	        		if(name != null) {
		        		// This rename changes the object and the node text directly, so it does
		        		// not enter the undo history and does not set the dirty flag.
		        		tinfo.setName(name);
	       	    		item.setText(name);
	        		}
				} else {
					// Show table edit dialog
					this.showTableEditDialog(tinfo, null);
				}
			} else if(item.getData() != null && item.getData() instanceof Folder) {
				Folder folder = (Folder)item.getData();

				TextInputDialog txtDlg = new TextInputDialog(getShell(), "Rename folder", "Folder name", folder.getName());
				txtDlg.setMultiLine(false);
				String name = (String)txtDlg.open();
				if(name != null) {
					boolean exists = false;
					if(folder.getParent() != null) {
						// Check if a folder call <name> already exists in this location
						for(Folder sibling : folder.getParent().getSubFolders()) {
							// The folder itself is skipped, so changing only the case, e.g.
							// 'Sales' to 'sales', passes the check.
							if(sibling != folder && (sibling.getName().equalsIgnoreCase(name))) {
								MessageDialog.showInfo("Rename folder", "A folder called " + name + " already exists in the parent folder. Please try again with another name.");
								exists = true;
								break;
							}
						}
					}
					if(!exists) {
						CmdRename cmd = new CmdRename(this, folder, folder.getName(), name);
						this.actionLog.getModelCommander().execute(cmd);
					}
				}

			} else if(item.getData() != null && item.getData() instanceof Diagram) {
				Diagram diagram = (Diagram)item.getData();

				TextInputDialog txtDlg = new TextInputDialog(getShell(), "Rename diagram", "Diagram name", diagram.getName());
				String name = (String)txtDlg.open();
				if(name != null) {
					
					// Check if a diagram already exists with this name
					boolean found = false;
					// Same rule for diagrams, within the diagram's own folder.
					for(Diagram d : diagram.getFolder().getDiagrams()) {
						if(d != diagram && d.getName().equalsIgnoreCase(name)) {
							MessageDialog.showInfo("Rename diagram", "A diagram called " + name + " already exists in this folder. Please try again with another name.");
							found = true;
							break;
						}
					}
					
					if(!found) {
						CmdRename cmd = new CmdRename(this, diagram, diagram.getName(), name);
						this.actionLog.getModelCommander().execute(cmd);
					}
				}
			} else if(item.getData() instanceof ObjectInfo &&
					(((ObjectInfo)item.getData()).isTrigger() || ((ObjectInfo)item.getData()).isProcedure())) {
				openScriptObject((ObjectInfo)item.getData());
			}
		} catch(Throwable ex) {
			UIExceptionHandler.showException(ex);
		}
	}

	/**
	 * Open table edit dialog to edit an existing table
	 * @param tinfo
	 * @param fkey The current foreign key to highlight
	 */
	public void showTableEditDialog(TableInfo tinfo, ForeignKeyInfo fkey) {
		try {
			// Upon clicking dialog close, let the table save itself
			if(tinfo.isTable()) {
				TableEditDlg dlg = new TableEditDlg(getShell());
				// The last flag is true only when no foreign key is given to highlight.
				dlg.setInfo(this, model.getMetaModel(), tinfo, fkey, true, fkey == null);
				dlg.open();
			} else if(tinfo.isView()) {
				ViewEditDlg dlg = new ViewEditDlg(getShell());
				dlg.setInfo(this, model.getMetaModel(), tinfo, true);
				dlg.open();
			}
		} catch(Throwable ex) {
			UIExceptionHandler.showException(ex);
		}
	}
	
	/**
	 * Open interface member edit dialog
	 * @param sinfo
	 */
	public void showInterfaceEditDialog(InterfaceInfo sinfo) {
		try {
			InterfaceEditDlg dlg = new InterfaceEditDlg(getShell(), SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
			dlg.setInfo(sinfo, getModel().getMetaModel(), this.getDialect());
			dlg.open();
			
			// Redraw all diagram canvasses
			redrawDiagrams();
			redraw();
			update();

		} catch(Throwable ex) {
			UIExceptionHandler.showException(ex);
		}
	}
	
	/**
	 * Pop up the table import dialog
	 */
	public void showElementsImportDialog() {
		// Removals are gathered first and applied after the loop, so the diagram's drawable list
		// is not changed while it is iterated.
		ArrayList<Drawable> elementsToRemove = new ArrayList<Drawable>();
		try {
			if(getCurrentDiagramCanvas() == null) {
				MessageDialog.showInfo("Edit members in diagram", "Please open the diagram you wish to edit members.");
			} else {
				ElementsImportDlg dlg = new ElementsImportDlg(this.getShell());
				dlg.setInfo(this.model.getMetaModel(), getCurrentDiagramCanvas());
				// The result maps table unique IDs to the tables that should be on the diagram;
				// null means the dialog was cancelled.
				Hashtable<String, TableInfo> result = dlg.open();
				if(result != null) {
					
					// Remove elements not longer in the dialog
					for(Drawable drawable : getCurrentDiagramCanvas().getDiagram().getDrawables()) {
						if(drawable.getUserData() instanceof TableInfo) {
							TableInfo tinfo = (TableInfo)drawable.getUserData();
							// Drawables whose table is no longer chosen are removed, and tables
							// already drawn are taken out of the result, so what remains is only
							// new tables. Example: the diagram has A and B and the dialog returns
							// B and C, so A is removed and only C is added.
							if(!result.containsKey(tinfo.getUniqueID())) {
								elementsToRemove.add(drawable);
							} else {
								result.remove(tinfo.getUniqueID());
							}
						}
					}
					for(Drawable drawable : elementsToRemove) {
						getCurrentDiagramCanvas().removeEntity((Entity)drawable);
					}
					
					// Add new elements
					if(result.values().size() > 0) {
						getCurrentDiagramCanvas().addEntity(new ArrayList<TableInfo>(result.values()));
					}
			    	
			    }
			}
		} catch(Throwable ex) {
			UIExceptionHandler.showException(ex);
		}
	}

	public void execute(CmdTableEdit cmd) {
		// Used for the first run and for redo: puts the new table where the old one was.
		replaceTableInfo(cmd.getMetaModel(), cmd.getOldObject(), cmd.getNewObject());
	}
	
	public void undo(CmdTableEdit cmd) {
		// Swaps the arguments back. For a table the command created, it also removes the table
		// from every diagram and from the meta model by name.
		replaceTableInfo(cmd.getMetaModel(), cmd.getNewObject(), cmd.getOldObject());
		// Remove from diagram and meta model
		if(cmd.isNewTable()) {
			model.removeFromDiagrams(cmd.getOldObject());
			model.getMetaModel().removeObject(cmd.getOldObject().getName());
			refreshMetaModel();
			
			redrawDiagrams();
		}
	}

	/**
	 * Callback from the table save handler 
	 * @param tableInfoOld
	 * @param tableInfoNew
	 */
	@Override
	public void saveTable(Model metaModel, TableInfo tableInfoOld, TableInfo tableInfoNew) {
		// Use a command so that the operation can be undone 
		CmdTableEdit cmd = new CmdTableEdit(this, metaModel, tableInfoOld, tableInfoNew);
		this.actionLog.getModelCommander().execute(cmd);
	}
	
	private void replaceTableInfo(Model metaModel, TableInfo tableInfoOld, TableInfo tableInfoNew) {
		// Swaps tableInfoNew in for tableInfoOld in the name map, whose keys are lower-case names.
		// It re-points foreign keys both from and to the table and replaces it in the diagrams.
		// With no entry under the old name the table counts as new and is only added. Errors,
		// including a null old object, are shown in a dialog.
		try {
			// Replace old object with new one
			if(tableInfoOld == null) {
				throw new Exception("Invalid object");
			}

			Map<String, ObjectInfo> map = this.model.getMetaModel().getObjectsByName();
			// Example: renaming 'Orders' to 'Purchase' removes key 'orders' and adds 'purchase'.
			// Paste passes the same object as old and new under a fresh name, so no entry is found
			// and the else branch adds it.
			TableInfo old = (TableInfo)map.get(tableInfoOld.getName().toLowerCase());
			if(old != null) {
				// Replace
				this.model.getMetaModel().getObjectsByName().remove(old.getName().toLowerCase());
				this.model.getMetaModel().getObjectsByName().put(tableInfoNew.getName().toLowerCase(), tableInfoNew);
				
				// Update fkey target references
				for(ForeignKeyInfo fk : tableInfoNew.getFkeys()) {
					if(fk.getTarget() != null) {
						// The new table's own keys are re-resolved by target name, so they point
						// at the objects now in the map.
						fk.setTarget(this.model.getMetaModel().getObjectsByName().get(fk.getTarget().getName().toLowerCase()));
					}
				}
				for(Object obj : model.getMetaModel().getObjectsByKind(TableInfo.class)) {
					TableInfo tinfo = (TableInfo)obj;
					for(ForeignKeyInfo fk : tinfo.getFkeys()) {
						if(fk.getTarget() != null) {
							// Every table's keys that named the old table now point at the new
							// object, matched by case-insensitive name.
							if(fk.getTarget().getName().equalsIgnoreCase(old.getName())) {
								fk.setTarget(tableInfoNew);
							}
						}
					}
				}
				
				// Set flag to debug removed table info objects 
				old.setDebugRemoved(true);
				
				// Diagram drawables are switched to the new object before the canvases are laid
				// out again.
				this.model.replaceTableInfo(tableInfoOld, tableInfoNew);
				
				// Re-layout all drawables in the open diagrams
				redrawDiagrams();
				
			} else {
				// A new table is just entered under its lower-case name.
				this.model.getMetaModel().getObjectsByName().put(tableInfoNew.getName().toLowerCase(), tableInfoNew);
			}
			refreshMetaModel();
			setDirty(true);
		} catch (Throwable ex) {
			UIExceptionHandler.showException(ex);
		}
	}

	public void deleteFKeyFromModel(ForeignKeyInfo fkey) {
		// Undoable removal of a relation, which also takes it off every diagram.
		CmdDeleteFromMetaModel cmd = new CmdDeleteFromMetaModel(this, fkey, true);
		this.actionLog.getModelCommander().execute(cmd);
	}

	
	/**
	 * Find item in tree matching the specified pointer
	 * @param parent
	 * @param data
	 * @return null if unable to find the item
	 */
	public TreeItem findItem(TreeItem parent, Object data) {
		// Depth-first search of the subtree; returns the first node, the parent included, whose
		// data is the same object by identity, or null.
		TreeItem match = null;
		if(parent.getData() != data) {
			for(TreeItem child : parent.getItems()) {
				match = findItem(child, data);
				if(match != null) {
					break;
				}
			}
		} else {
			match = parent;
		}
		return match;
	}
	
	/**
	 * Execute deletion of a diagram - close tab and delete reference to diagram from folder
	 * @param cmd
	 */
	public void execute(CmdDiagramDelete cmd) {
		// Close and erase tab with diagram
		TabItemEx tab = findTab(cmd.getDiagram());
		// Any open tab for the diagram is disposed before the diagram leaves its folder.
		if(tab != null) {
			tab.dispose();
		}
		cmd.getDiagram().getFolder().getDiagrams().remove(cmd.getDiagram());
		refreshMetaModel();
		setDirty(true);
		
	}
	
	public void undo(CmdDiagramDelete cmd) {
		// Re-insert reference to diagram in folder
		cmd.getDiagram().getFolder().getDiagrams().add(cmd.getDiagram());
		refreshMetaModel();
		setDirty(true);
	}
	
	/**
	 * Delete the specified folder, close all diagramCanvasses displaying diagrams that are about to be deleted
	 * @param cmd
	 */
	public void execute(CmdFolderDelete cmd) {
		// Detaches the folder from its parent, then visits the diagrams under it to dispose their
		// tabs; the folder keeps its contents, so undo can put it back whole.
		cmd.getFolder().getParent().getSubFolders().remove(cmd.getFolder());
		// Close and erase diagram tabs
		new TreeIterator(false, new ArrayList<Folder>(Collections.singletonList(cmd.getFolder())), Diagram.class, new IteratorCallback() {
			
			@Override
			public boolean onItem(Object obj) {
				Diagram diagram = (Diagram)obj;
				TabItemEx tab = findTab(diagram);
				if(tab != null) {
					tab.dispose();
				}
				return true;
			}
		});
		
		refreshMetaModel();
		setDirty(true);
		
	}
	
	/**
	 * Reinsert folder into its parent
	 * @param cmd
	 */
	public void undo(CmdFolderDelete cmd) {
		// The folder is appended to the end of its parent's subfolders.
		cmd.getFolder().getParent().getSubFolders().add(cmd.getFolder());

		refreshMetaModel();
		setDirty(true);
	}

	public void execute(CmdFolderAdd cmd) {
		// Each execute makes a new Folder and stores it on the command, so undo removes that exact
		// instance.
		Folder folder = new Folder();
		folder.setName(cmd.getFolderName());
		folder.setParent(cmd.getParent());
		cmd.getParent().getSubFolders().add(folder);
		
		cmd.setFolder(folder); // To remember the actual created folder
		
		refreshMetaModel();
		setDirty(true);
	}
	
	public void undo(CmdFolderAdd cmd) {
		cmd.getParent().getSubFolders().remove(cmd.getFolder());
		refreshMetaModel();
		setDirty(true);
	}

	public void execute(CmdDiagramAdd cmd) {
		// Each execute makes a new Diagram and stores it on the command, so undo removes that
		// exact instance.
		Diagram diagram = new Diagram();
        diagram.setName(cmd.getDiagramName());
        diagram.setFolder(cmd.getParent());
        cmd.setDiagram(diagram); // To remember which diagram was actually created
        cmd.getParent().getDiagrams().add(diagram);

        refreshMetaModel();
		setDirty(true);
	}
	
	public void undo(CmdDiagramAdd cmd) {
        cmd.getParent().getDiagrams().remove(cmd.getDiagram());
		refreshMetaModel();
		setDirty(true);
	}
	
	public void execute(CmdRename cmd) {
		// Renames a folder or diagram; an open diagram tab takes the new name as its title.
		cmd.getModelObject().setName(cmd.getNewName());
		refreshMetaModel();
		setDirty(true);
		
		if(cmd.getModelObject() instanceof Diagram) {
			TabItemEx tab = findTab(cmd.getModelObject());
			if(tab != null) {
				tab.setText(cmd.getModelObject().getName());
			}
		}
	}
	
	public void undo(CmdRename cmd) {
		cmd.getModelObject().setName(cmd.getOldName());
		refreshMetaModel();
		setDirty(true);
		
		if(cmd.getModelObject() instanceof Diagram) {
			TabItemEx tab = findTab(cmd.getModelObject());
			if(tab != null) {
				tab.setText(cmd.getModelObject().getName());
			}
		}
	}

	/**
	 * Delete table, foreign key, or trigger or procedure from the current model, closing it if relevant
	 * @param cmd 
	 */
	public void execute(CmdDeleteFromMetaModel cmd) {
		// A foreign key is dropped from its source table and every diagram. For other objects: a
		// table first loses every key that targets it, and these are recorded for undo. A
		// procedure leaves its parent's children, and any open tab closes. Triggers and indices
		// are dropped from their table, and all other objects leave the meta model by name.
		// Drawables are removed when the command asks. Anything else throws.
		MetaInfo metaInfo = cmd.getMetaObject();
		
		if(metaInfo instanceof ForeignKeyInfo) {
			// Remove from the meta model and from any drawables in the diagram
			// that reference the meta info object.
			ForeignKeyInfo fkey = (ForeignKeyInfo)metaInfo;
			TableInfo tableInfo = (TableInfo)fkey.getSource();
			tableInfo.deleteFKey(fkey);

			model.removeFromDiagrams(fkey);
		} else if(metaInfo instanceof ObjectInfo) {
			ObjectInfo objInfo = (ObjectInfo)metaInfo;
			if(objInfo.isTable()) {
				// Remove all foreign key constraints pointing to the table from the model
				Collection<ForeignKeyInfo> fkeys = model.getMetaModel().getForeignKeys();
				for(ForeignKeyInfo fk : fkeys) {
					// Identity comparison: only keys whose target is this exact object are
					// removed.
					if(fk.getTarget() == objInfo) {
						((TableInfo)fk.getSource()).deleteFKey(fk);

						// Remember deleted fkeys (for undo operation)
						cmd.getRemovedFkeys().add(fk);
					}
				}
			} else if(objInfo.isProcedure()) {
				StoredProcedureInfo proc = (StoredProcedureInfo)objInfo;
				((StoredProcedureInfo)proc.getParent()).getChildren().remove(proc);
			}
			
			// Remove tab with opened object
			closeTab(objInfo);

			if(objInfo.isTrigger()) {
				((TableInfo)objInfo.getParent()).dropTrigger(objInfo.getName());
			} else if(objInfo.isIndex()) {
				((TableInfo)objInfo.getParent()).dropIndex(objInfo.getName());
			} else {
				model.getMetaModel().removeObject(objInfo.getName());
			}
			
			// Remove all drawables from diagram that
			// point to the table that was deleted
			if(cmd.isRemoveFromDiagrams()) {
				List<Drawable> removed = getModel().removeFromDiagrams(objInfo);
				// Removed drawables are kept on the command, so undo can add them back to their
				// diagrams.
				cmd.getRemovedDrawables().addAll(removed); // For undo
			}
		} else {
			throw new IllegalArgumentException("Deletion of non-database level objects not yet supported.");
		}
		
		redrawDiagrams();
		refreshMetaModel();
		setDirty(true);
	}
	
	public void undo(CmdDeleteFromMetaModel cmd) {
		// Reverses execute by category. Keys go back to their source table and diagrams. Objects
		// go back to their parent table or the meta model, and procedures rejoin their parent's
		// children. Keys that targeted a table are re-added to their sources, and recorded
		// drawables are re-added.
		MetaInfo metaInfo = cmd.getMetaObject();
		if(metaInfo instanceof ForeignKeyInfo) {
			// Add k-constraint and re-insert into form editor
			ForeignKeyInfo fkey = (ForeignKeyInfo)metaInfo;
			TableInfo tableInfo = (TableInfo)fkey.getSource();
			tableInfo.addFKey(fkey);
			model.addRelation(fkey);
			refreshMetaModel();
			redrawDiagrams();
			setDirty(true);
		} else if(metaInfo instanceof ObjectInfo) {
			// Re-insert
			ObjectInfo objInfo = (ObjectInfo)metaInfo;
			if(objInfo instanceof TableInfo) {
				for(ForeignKeyInfo fk : cmd.getRemovedFkeys()) {
					((TableInfo)fk.getSource()).getFkeys().add(fk);
				}
			}
			if(objInfo.isTrigger()) {
				((TableInfo)objInfo.getParent()).getTriggers().add((TriggerInfo)objInfo);
			} else if(objInfo.isIndex()) {
				((TableInfo)objInfo.getParent()).getIndices().add((IndexInfo)objInfo);
			} else {
				model.getMetaModel().addObject(objInfo);
				if(objInfo.isProcedure()) {
					StoredProcedureInfo proc = (StoredProcedureInfo)objInfo;
					((StoredProcedureInfo)proc.getParent()).getChildren().add(proc);
				}
			}
			
			// Re-insert removed drawables for diagrams
			if(cmd.isRemoveFromDiagrams()) {
				for(Drawable drawable : cmd.getRemovedDrawables()) {
					drawable.getDiagram().addDrawable(drawable);
				}
				redrawDiagrams();
			}
		} else {
			throw new IllegalArgumentException("Undo of non-database level objects not yet supported.");
		}
		
		refreshMetaModel();
		setDirty(true);
	}

	/**
	 * Pass preferences updates to all diagrams
	 * @param settings
	 */
	public void onPreferencesChanged(GlobalSettings settings) {
		for(TabItemEx ti : tabFolder.getItems()) {
			// Only diagram canvases receive the settings; script tabs are skipped.
			if(ti.getControl() instanceof DiagramCanvas) {
				((DiagramCanvas)ti.getControl()).onPreferencesChanged(settings);
			}
		}
	}
	
	/**
	 * Activate on selecting the view/tab. At this point we need to refresh
	 * the UI context menu bar etc.
	 */
	public void activate() {
		// Rebinding points the shared command keys at this instance again.
		this.bindCommands();

		// Set focus on tab that is currently active
        final TabItemEx tiActive = tabFolder.getSelection();
        if(tiActive != null) {
	        // Focus is deferred with asyncExec until the activation event has finished.
	        getShell().getDisplay().asyncExec(() -> tiActive.getControl().setFocus());
        }

        UI.Instance.contextUpdateNeeded();
        
        RibbonElement btnAddService = UI.Instance.getByKey("btn_diagram_add_service");
        // The add-service ribbon button shows only for logical models.
        btnAddService.setVisible(this.model.getMetaModel().isLogicalModel());
        
	}
	
	/**
	 * Gets the current active diagram canvas - returns null if one isn't current
	 * @return
	 */
	public DiagramCanvas getCurrentDiagramCanvas() {
		DiagramCanvas res = null;
		// Returns null when no tab is selected or the selected tab holds no canvas.
		if(tabFolder.getSelection() != null) {
			Control control = tabFolder.getSelection().getControl();
			res = control instanceof DiagramCanvas ? (DiagramCanvas)control : null;
		}
		return res;
	}

	public void execute(CmdSaveScriptDefinition cmd) {
		// Reset the definition for the stored procedure/trigger
		cmd.getScriptObject().setDefinition(cmd.getNewDefinition());

		// Reset the definition in the corresponding tab
		TabItemEx ti = findTab(cmd.getScriptObject());
		if(ti != null) {
			if(ti.getControl() instanceof SQLExecutor) {
				((SQLExecutor)ti.getControl()).setScriptText(cmd.getScriptObject().getDefinition());
			}
		}
		setDirty(true);
	}

	public void undo(CmdSaveScriptDefinition cmd) {
		// Reset the definition for the stored procedure/trigger
		cmd.getScriptObject().setDefinition(cmd.getOldDefinition());

		// Reset the definition in the corresponding tab
		TabItemEx ti = findTab(cmd.getScriptObject());
		if(ti != null) {
			if(ti.getControl() instanceof SQLExecutor) {
				((SQLExecutor)ti.getControl()).setScriptText(cmd.getScriptObject().getDefinition());
			}
		}
		setDirty(true);
	}
	
	/**
	 * Gets the view name
	 */
	@Override
	public String getViewName() {
		return "Modeller";
	}

	/**
	 * Gets the dirty state of the editor
	 */
	@Override
	public boolean getViewDirty() {
		return isDirty;
	}
	
	@Override
	public void onClose() {
		// Pairs with registerView in postInitGUI.
		Application.getInstance().getViewController().unregisterView(this);
	}

	/**
	 * Called to save the document
	 */
	@Override
	public void saveView() {
		// Writes open editors back first, then saves the model to its path through the application
		// services, clears the dirty flag and starts an asynchronous check. The wait cursor is
		// hidden again in every case, failures included.
		try {
			ClientUtil.showWaitCursor();
			// Need to save any canvas that has been visit for
			// its definition to change !!!
			if(model != null) {
				saveTabs();
				Application.getInstance().getServices().saveObject(model.getPath(), model);
				setDirty(false);
				checkModel();
			}
		} catch(Throwable e) {
			UIExceptionHandler.showException(e);
		} finally {
			ClientUtil.hideWaitCursor();
		}
	}
	
	private void checkModel() {
		// Runs later on the UI thread and does nothing if the control is gone by then. A global
		// 'checkmodel-user' script, when present, replaces the global 'checkmodel-ext' and
		// 'checkmodel' scripts; the project 'checkmodel' script runs in every case. The verifier's
		// issues then fill the issues list and tab title, e.g. 3 issues give ' Issues (3)'.
		Display.getCurrent().asyncExec(() -> {
			if(!isDisposed()) {
				try {
					ModelVerifier verifier = ModelVerifier.getInstance(model.getMetaModel());
					// Issues from the previous run are cleared before the scripts add new ones.
					verifier.clearIssues();

					// Check if user has specified a custom script for checking the model for errors
					SourceScript srcUser = Application.getInstance().findGlobalScriptByName("checkmodel-user");
					if(srcUser != null) {
						ScriptRunner.execute(srcUser, model);
					} else {
						// If not executed a extended check function
						SourceScript srcExt = Application.getInstance().findGlobalScriptByName("checkmodel-ext");
						if(srcExt != null) {
							ScriptRunner.execute(srcExt, model);
						}

						// Check model for errors
						SourceScript src = Application.getInstance().findGlobalScriptByName("checkmodel");
						if(src != null) {
							ScriptRunner.execute(src, model);
						}
					}
					
					// Load project specific scripts
					SourceScript src = Application.getInstance().findProjectScriptByName("checkmodel");
					if(src != null) {
						ScriptRunner.execute(src, model);
					}

					modelIssuesCtl.refresh(model.getMetaModel());
					String tabText = " Issues ";
					if(verifier.getIssues().size() > 0) {
						tabText += "(" + verifier.getIssues().size() + ")";
					}
					tiModelIssues.setText(tabText);
					
				} catch(Exception ex) {
					UIExceptionHandler.showException(ex, "Verify", "Could not verify model");
				}
			}
		});
	}

	public Dialect getDialect() {
		// Loaded lazily from the meta model's dialect name and version. If loading throws, null is
		// returned and the next call tries again.
		if(this.dialect == null) {
			try {
				DialectConfig dialectConfig = Application.getInstance().getServices().getDialectConfig(this.getModel().getMetaModel().getDialectName(), this.getModel().getMetaModel().getDialectVersion());
	        	this.dialect = Dialect.getDialect(dialectConfig);
			} catch (Exception e) {
				// Failed loading dialect
			}
		}
		return this.dialect;
	}
	
	private TableInfo createTableInfo(String name, String type) {
		// Builds a TableInfo with no parent and the given kind: kind TABLE gets the dialect's
		// table plugin data, any other kind view plugin data. A failure there is shown, and the
		// object is still returned without plugin data.
		TableInfo tblInfo = new TableInfo(null);
		try {
			if(type == "TABLE") {
				tblInfo.setPluginData(getDialect().createTablePluginObject());
			} else {
				tblInfo.setPluginData(getDialect().createViewPluginObject());
			}
		} catch (Exception ex) {
			UIExceptionHandler.showException(ex);
		}
		tblInfo.setName(name);
		tblInfo.setKind(type);
		return tblInfo;
	}
	
	/**
	 * Selects the specified table in the content tree
	 * @param drawable
	 */
	public void selectItemInContentTree(Drawable drawable) {
		// Drawables without user data are ignored.
		if(drawable != null && drawable.getUserData() != null) {
			selectItemInContentTree(drawable.getUserData());
		}
	}
	
	/**
	 * Locate the model item in the tree (searches recursively)
	 * that is associated with the specified userData object
	 * @param userData
	 */
	public void selectItemInContentTree(Object userData) {
		if(userData != null) {
			// Expands the side panel if it is collapsed; then, when a node with this data exists,
			// shows the Model tab and scrolls the node into view.
			if(!this.isExplorerExpanded()) {
				// Make sure that we expand the explorer (so the user see that the item was found)
				this.toggleExpandExplorer();
			}
			TreeItem tiFound = ClientUtil.findByData(treeContent.getItems(), userData);
			if(tiFound != null) {
				this.tabModel.setSelection(this.tiExplorerTree);
				treeContent.setSelection(tiFound);
				treeContent.showSelection();
			}
		}
	}
	

	private void saveExpansionState(TreeItem item) {
		// Depth-first walk that records the key of every expanded node in the subtree.
		if(item.getExpanded()) {
			expandedMetaModelItems.add(getItemKey(item));
		}
		for(TreeItem child : item.getItems()) {
			saveExpansionState(child);
		}
	}
	
	/**
	 * Gets a unique key based on the path which should
	 * be stable throughout imports of meta models from the database
	 * @param item
	 * @return
	 * TODO: Should attribute one-time generated unique IDs to each tree node item 
	 * (not present in SWT) 
	 */
	private String getItemKey(TreeItem item) {
		String key = null;
		// Meta objects are keyed by unique ID, so their state survives a rebuild. Other nodes are
		// keyed by their own text followed by each ancestor's text, with no separator: 'Tables'
		// under 'Model elements' gives 'TablesModel elements'.
		if(item.getData() instanceof MetaInfo) {
			key = ((MetaInfo)item.getData()).getUniqueID();
		} else {
			// We have to create a key:
			String path = item.getText();
			TreeItem current = item; // Start at current item and drill upwards
			while(current.getParentItem() != null) {
				path += current.getParentItem().getText();
				current = current.getParentItem();
			}
			key = path;
		}
		return key;
	}

	private void restoreExpansionState(TreeItem item) {
		String key = getItemKey(item);
		// Every node is set explicitly, so nodes not recorded come back collapsed.
		item.setExpanded(expandedMetaModelItems.contains(key));
		// The node whose key matches the saved top item becomes the top item again.
		if(key.equals(topItemKey)) {
			treeContent.setTopItem(item);
		}
		for(TreeItem child : item.getItems()) {
			restoreExpansionState(child);
		}
	}

	/**
	 * Refreshes the meta model and then
	 * update all diagrams so the user can see the changes
	 */
	public void refreshModelAndDiagrams() {
		// Tree first, then every open canvas is laid out and redrawn.
		refreshMetaModel();
		redrawDiagrams();
	}
	
	/**
	 * Refresh the meta model tree in the content pane
	 */
	public void refreshMetaModel() {
		// Rebuilds the whole tree. It starts an asynchronous model check, saves expansion and
		// scroll state, removes all nodes and re-adds the folders and the Model elements subtree.
		// When no tab is open yet it opens the first diagram, then restores the saved state.
		// Redraw is off during the rebuild.
		try {
			treeContent.setRedraw(false);
			if(model != null) {
				checkModel();

				expandedMetaModelItems.clear();
				// Null only before the first build, so no state is saved then.
				if(tiModelElementsNode != null) {
					// Remember the expansion state of each node in the content pane
					saveExpansionState(tiModelElementsNode);
					
					// Remember top item key (to restore scrolling to the exact same item - when possible)
					topItemKey = getItemKey(treeContent.getTopItem());
				}
				
				treeContent.removeAll();
				
				for(Folder folder : model.getRootFolders()) {
					addRootFolder(folder);
				}
				tiModelElementsNode = new TreeItem(treeContent, SWT.NONE);
				tiModelElementsNode.setText("Model elements");
				// The Model elements node has null data, so the menu and getItemKey treat it as a
				// plain grouping node.
				tiModelElementsNode.setData(null);
				tiModelElementsNode.setImage(UI.Instance.getImage("img_folder"));
				
				MetadataQuery query = new MetadataQuery();
				query.setIncludeInterfaces(model.getMetaModel().isLogicalModel());
				this.nodeLoader.loadModelIntoTree(model.getMetaModel(), this.tiModelElementsNode, false, query);
				
				// Select & open first diagram (if any)
				if(this.tabFolder.getItemCount() == 0 && model.getRootFolders().size() > 0 && model.getRootFolders().get(0).getDiagrams() != null
						&& model.getRootFolders().get(0).getDiagrams().size() > 0) {
					// The first diagram of the first root folder is opened and selected only when
					// the editor has no tabs at all, e.g. right after a model is loaded.
					Diagram diagram = model.getRootFolders().get(0).getDiagrams().get(0);
					openDiagram(diagram);
					this.treeContent.setSelection(ClientUtil.findByData(this.treeContent.getItems(), diagram));
				}
				
				// Restore previous collapsed/expand state
				restoreExpansionState(tiModelElementsNode);
			}
			treeContent.setRedraw(true);
		} catch(Exception ex) {
			UIExceptionHandler.showException(ex);
		}
	}
	
	/**
	 * Affects all open diagram canvases
	 */
	public void redrawDiagrams() {
		for(TabItemEx ti : tabFolder.getItems()) {
			if(ti.getControl() instanceof DiagramCanvas) {
				DiagramCanvas canvas = (DiagramCanvas)ti.getControl();
				// Clears each canvas's selection, lays its drawables out again and schedules a
				// repaint.
				canvas.clearSelection();
				canvas.layoutDrawables();
				canvas.redraw();
			}
		}
	}
	
	/**
	 * Gets all open diagrams
	 * @return
	 */
	public List<Diagram> getOpenDiagrams() {
		// Diagrams shown in tabs, in tab order.
		ArrayList<Diagram> diagrams = new ArrayList<Diagram>();
		for(TabItemEx ti : tabFolder.getItems()) {
			if(ti.getData() instanceof Diagram) {
				diagrams.add((Diagram)ti.getData());
			}
		}
		return diagrams;
	}

	public void refreshActionLogUI() {
		this.ctlActionLog.update(this.actionLog);
	}
	
	public void openHistoryTab() {
		this.tabModel.setSelection(this.tiCommandLog);
	}
	
	public void openExplorerTab() {
		this.tabModel.setSelection(this.tiExplorerTree);
	}
	
	public void openIssuesTab() {
		this.tabModel.setSelection(this.tiModelIssues);
	}

	@Override
	public boolean canPaste() {
		// Determine which type of object is in the clipboard
		// and if the tree item selection is appropriate
		boolean res = false;
		// Paste needs a matching target. Tables go onto the tables node, views onto the views node
		// and procedures onto the procedures node. Triggers go onto a Triggers node or a table
		// node, and indices onto an 'Indexes' node or a table node. Non-meta clipboard items or
		// several selected nodes give false.
		if(treeContent.getSelectionCount() == 1) {
			String nodeName = treeContent.getSelection()[0].getText();
			Object selectedData = treeContent.getSelection()[0].getData();
			
			Object item = Clipboard.getInstance().getItem();
			if(item instanceof MetaInfo) {
				MetaInfo info = (MetaInfo)item;
				if(info.isTable() && treeContent.getSelection()[0] == this.nodeLoader.getLoadInfo().getTablesNode()) {
					res = true;
				} else if(info.isView() && treeContent.getSelection()[0] == this.nodeLoader.getLoadInfo().getViewsNode()) {
					res = true;
				} else if(info.isProcedure() && treeContent.getSelection()[0] == this.nodeLoader.getLoadInfo().getProceduresNode()) {
					res = true;
				} else if(info.isTrigger() && (nodeName.equalsIgnoreCase(TREENODE_NAME_TRIGGERS) || (selectedData instanceof MetaInfo ? ((MetaInfo)selectedData).isTable() : false))) {
					res = true;
				} else if(info.isIndex() && (nodeName.equalsIgnoreCase("Indexes") || (selectedData instanceof MetaInfo ? ((MetaInfo)selectedData).isTable() : false))) {
					res = true;
				}
			}
		}
		return res;
	}
	
	@Override
	public boolean canCopy() {
		// Can copy if only one selection is made and the item selected
		// is a meta model object.
		boolean res = false;
		// Any single MetaInfo node can be copied, including ones the menu offers no Delete for.
		if(treeContent.getSelectionCount() == 1 &&
				treeContent.getSelection()[0].getData() instanceof MetaInfo) {
			res = true;
		}
		return res;
	}

	@Override
	public boolean canCut() {
		// Cut follows the same rule as copy.
		return canCopy();
	}

	@Override
	public void onPaste() {
		// The clipboard item is cast to MetaInfo, which canPaste has checked.
		paste((MetaInfo)Clipboard.getInstance().getItem());
		refreshMetaModel();
	}
	
	/**
	 * Implement paste procedure
	 * @param org
	 * @return Returns the pasted object -- can be null if the pasting fails
	 */
	private MetaInfo paste(MetaInfo org) {
		// Deep-copies the clipboard object, gives it and its parts new unique IDs rooted at the
		// original's, renames it and adds it by command. Tables and views go through CmdTableEdit
		// with the copy as both old and new, so replaceTableInfo adds it. Triggers, indices and
		// procedures go through CmdMetaObjectAdd without a script tab. Only table and view copies
		// are returned and selected; the other kinds return null.
		MetaInfo res = null;
		if(org.isTable()) {
			// Create copy
			TableInfo info = (TableInfo)ObjectCloner.deepCopyEx(org);
			
			// Generate new id (based on original if any)
			info.setUniqueIDRoot(info.getUniqueID());
			info.regenerateUniqueID();
			
			// generate new name if needed
			String ext = "";
			String copyExtension = "_copy" + ext;
			String basename = info.getName();
			int i = 1;
			// Finds the first free name, checked against the lower-cased name map: 'orders_copy',
			// then 'orders_copy1', 'orders_copy2' and so on.
			while(true) {
				info.setName(basename + copyExtension); // Reset name every try
				if(!this.getModel().getMetaModel().getObjectsByName().containsKey(info.getName().toLowerCase())) {
					// Sucess
					break;
				} else {
					ext = Integer.toString(i);
					copyExtension = "_copy" + ext;
				}
				i++;
			}
			
			// Generate new id for all columns
			for(ColumnInfo col : info.getColumns()) {
				col.regenerateUniqueID();
			}
			
			for(TriggerInfo trigger : info.getTriggers()) {
				trigger.regenerateUniqueID();
				// Triggers and indices take the table's suffix, so 'trg' becomes 'trg_copy1' when
				// the table became 'orders_copy1'.
				trigger.setName(trigger.getName() + copyExtension);
			}
			
			for(IndexInfo index : info.getIndices()) {
				index.regenerateUniqueID();
				index.setName(index.getName() + copyExtension);
			}
			
			// Ask if user wants to copy FK relations as well
			if(info.getFkeys().size() > 0) {
				// Answering No drops every foreign key from the copy. Yes renames them with the
				// same suffix and re-points targets to the objects of the same name in the current
				// model.
				if(SWT.YES == MessageDialog.showYesNo("Copying table with foreign keys", "", "The table '"+ info.getName() +"' has foreign key relations. Would you like to copy these as well? " +
						"Note that these will be renamed automatically to avoid name clashes.", MessageDialog.MESSAGETYPE_INFO)) { 
					for(ForeignKeyInfo fkey : info.getFkeys()) {
						fkey.setUniqueIDRoot(fkey.getUniqueID());
						fkey.regenerateUniqueID();
						if(fkey.getTarget() != null) {
							// Lookup by lower-cased name; a target missing from the map becomes
							// null.
							ObjectInfo target = this.getModel().getMetaModel().getObjectsByName().get(fkey.getTarget().getName().toLowerCase());						
							fkey.setTarget(target);
						}
						fkey.setName(fkey.getName() + copyExtension);
					}
				} else {
					// Otherwise clear fkeys
					info.getFkeys().clear();
				}
			}
			
			CmdTableEdit cmd = new CmdTableEdit(this, this.getModel().getMetaModel(), info, info);
			this.getActionLog().getModelCommander().execute(cmd);
			res = info; // Success
		} else if(org.isView()) {
			// Create copy
			TableInfo viewInfo = (TableInfo)ObjectCloner.deepCopyEx(org);
			
			// Generate new id (based on original if any)
			viewInfo.setUniqueIDRoot(viewInfo.getUniqueID());
			viewInfo.regenerateUniqueID();
			
			// generate new name if needed
			String ext = "";
			String copyExtension = "_copy" + ext;
			String basename = viewInfo.getName();
			int i = 1;
			while(true) {
				viewInfo.setName(basename + copyExtension); // Reset name every try
				if(!this.getModel().getMetaModel().getObjectsByName().containsKey(viewInfo.getName().toLowerCase())) {
					// Sucess
					break;
				} else {
					ext = Integer.toString(i);
					copyExtension = "_copy" + ext;
				}
				i++;
			}

			// Rebuild columns and get as new columns
			ArrayList<ColumnInfo> cols = new ArrayList<ColumnInfo>();
			for(ColumnInfo col : viewInfo.getColumns()) {
				// Each view column is replaced by the column of the same name on the table of the
				// same name in the current model, so the copy refers to the model's table columns
				// rather than cloned ones.
				TableInfo parent = (TableInfo)this.getModel().getMetaModel().getObjectsByName().get(col.getParent().getName().toLowerCase());
				cols.add(parent.getColByName(col.getName()));
			}
			viewInfo.setColumns(cols);

			// Create and execute add command
			CmdTableEdit cmd = new CmdTableEdit(this, this.getModel().getMetaModel(), viewInfo, viewInfo);
			this.getActionLog().getModelCommander().execute(cmd);

			res = viewInfo; // Success
		} else if(org.isTrigger()) {
			// Create copy
			TriggerInfo trigger = (TriggerInfo)ObjectCloner.deepCopyEx(org);

			// Generate new id (based on original if any)
			trigger.setUniqueIDRoot(org.getUniqueID());
			trigger.regenerateUniqueID();
			
			// The trigger goes to the table that is selected or above the selection, falling back
			// to the original's table.
			trigger.setParent(getPasteTargetTable(org));
			
			// A single '_copy' is appended; triggers, indices and procedures get no search for a
			// free name.
			trigger.setName(trigger.getName() + "_copy");
		
			CmdMetaObjectAdd cmd = new CmdMetaObjectAdd(this, trigger, false);
			this.actionLog.getModelCommander().execute(cmd);
			
			// UpdateUI done by execute method
			
		} else if(org.isIndex()) {
			// Create copy
			IndexInfo index = (IndexInfo)ObjectCloner.deepCopyEx(org);
			
			// Generate new id (based on original if any)
			index.setUniqueIDRoot(org.getUniqueID());
			index.regenerateUniqueID();
			
			index.setParent(getPasteTargetTable(org));
			
			index.setName(index.getName() + "_copy");
		
			CmdMetaObjectAdd cmd = new CmdMetaObjectAdd(this, index, false);
			this.actionLog.getModelCommander().execute(cmd);
			
			// UpdateUI done by execute method
			
		} else if(org.isProcedure()) {
			StoredProcedureInfo procInfo = (StoredProcedureInfo)ObjectCloner.deepCopyEx(org);

			procInfo.setUniqueIDRoot(org.getUniqueID());
			procInfo.regenerateUniqueID();
			// A procedure copy keeps the original's parent.
			procInfo.setParent(org.getParent());
			procInfo.setName(procInfo.getName() + "_copy");
		
			CmdMetaObjectAdd cmd = new CmdMetaObjectAdd(this, procInfo, false);
			this.actionLog.getModelCommander().execute(cmd);
			
			// UpdateUI done by execute method
			
		}
		
		if(res != null) {
			this.selectItemInContentTree(res);
		}
				
		return res;
	}

	/** The selected table, or the table above the selected node; else the original's table. */
	private TableInfo getPasteTargetTable(MetaInfo org) {
		// Walks up from the single selected node, so a Triggers node under table 'orders' yields
		// 'orders'. With no node or several nodes selected it falls back at once to the original's
		// parent.
		for(TreeItem ti = treeContent.getSelectionCount() == 1 ? treeContent.getSelection()[0] : null; ti != null; ti = ti.getParentItem()) {
			if(ti.getData() instanceof TableInfo && ((TableInfo)ti.getData()).isTable()) {
				return (TableInfo)ti.getData();
			}
		}
		return (TableInfo)org.getParent();
	}

	@Override
	public void onCopy() {
		// The clipboard receives the data object itself; the copy is made on paste.
		Clipboard.getInstance().cutOrCopy(treeContent.getSelection()[0].getData());
	}

	@Override
	public void onCut() {
		// NB: On cut we have to delete the object !
		Clipboard.getInstance().cutOrCopy(treeContent.getSelection()[0].getData());
		// Deletion asks for confirmation; answering No leaves the item only copied.
		onDeleteContentItem(); // Deletes the item from the model
	}

	@Override
	public boolean canSelectAll() {
		// Select all is never offered in the tree.
		return false;
	}

	@Override
	public void onSelectAll() {
	}

	/**
	 * Iterates through all diagrams and exports these as PNG images
	 * @param generator
	 */
	public void onExportReport(ReportGenerator generator) {
		// Iterate through all diagrams of all folders and export these as images
		for(Diagram diagram : model.getDiagrams()) {
			// openDiagram creates and selects a tab for each diagram not yet open, so the canvas
			// exists before export. Files are named from the model and diagram, e.g.
			// 'Shop_Main.png'.
			DiagramCanvas canvas = openDiagram(diagram);
			canvas.onExportAsPNG(model.getName() + "_" + diagram.getName() + ".png", generator);
		}
	}

}
