/*
 * Runs a modal SWT dialog that edits a deep copy of one table's metadata: its name, comment,
 * columns, foreign keys or logical relations, indexes, annotations and an optional
 * dialect-specific plugin panel. Callers must call setInfo before open. open builds the widgets in
 * initGUI, fills them from the copy in postInitGUI, then pumps the display loop until the shell is
 * disposed. Every edit path sets one shared dirty flag that enables the main save button. onSave
 * validates the copy through verifyIntegrity, passes the original and the copy to the ITableSaver,
 * and returns the copy as the result. Cancel returns null. Columns and foreign keys each have
 * their own inner save step before the table-level save.
 */
package com.ixdezo.gui.tableedit;

import com.ixdezo.api.plugins.dialect.Dialect;
import com.ixdezo.api.plugins.dialect.IActivityListener;
import com.ixdezo.api.plugins.dialect.ITableEditor;
import com.ixdezo.domain.Model;
import com.ixdezo.domain.dialect.DialectConfig;
import com.ixdezo.domain.metamodel.ColumnInfo;
import com.ixdezo.domain.metamodel.ForeignKeyInfo;
import com.ixdezo.domain.metamodel.IndexInfo;
import com.ixdezo.domain.metamodel.ObjectInfo;
import com.ixdezo.domain.metamodel.TableInfo;
import com.ixdezo.gui.Application;
import com.ixdezo.gui.annotations.AnnotationsDlg;
import com.ixdezo.gui.util.ClientUtil;
import com.ixdezo.gui.util.MessageDialog;
import com.ixdezo.gui.util.ObjectCloner;
import com.ixdezo.gui.util.UIExceptionHandler;
import com.ixdezo.gui.widgets.ribbon.UI;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

/**
 * Dialog for editing a table: name, comment, columns, foreign keys (or
 * relations in logical models) and indexes.
 */
public class TableEditDlg extends Dialog {

	/**
	 * Value handed back by open: the edited TableInfo copy after a successful onSave, or null
	 * after onCancel.
	 */
	protected Object result;
	protected Shell shell;
	private Label lblIcon;
	private Label lblHeading;
	private Label lblSubHeading;
	private Composite composite;
	private CTabFolder tabFolder;
	private CTabItem tiColumns;
	private Button pbSave;
	private Button pbCancel;
	private CTabItem tiTable;
	private Composite frmGeneral;
	private Label lblTableName;
	private Text txtTableName;
	private CTabItem tiForeignKeys;
	/**
	 * Working copy produced by a deep copy in setInfo; every control edits this object, never
	 * tableInfoOriginal.
	 */
	private TableInfo tableInfo;
	private Model metaModel;
	private DialectConfig dialectConfig;
	/**
	 * True once any table-level change has been made since the last setDirty(false); it drives
	 * pbSave's enabled state and the confirmation prompt in onCancel.
	 */
	private boolean isDirty;
	private CTabItem tabItem;
	private SashForm sashForm;
	private Composite composite_1;
	private CTabFolder tabCols;
	private Table tblCols;
	private TableColumn tableColumn;
	private TableColumn tblclmnType;
	private Label label;
	private Label label_1;
	private Composite composite_2;
	private CTabItem tiColumnDetails;
	private CTabItem tiComment;
	private Dialect dialect;
	private GenericColumnEditor ctlColumnEditor;
	/**
	 * True when editing a model rather than a live database; postInitGUI uses it to choose labels,
	 * the save button text and whether comments are editable.
	 */
	private boolean modelMode;
	private ITableSaver tableSaver;
	private Label lblComment;
	private Text txtComment;
	private ScrolledComposite tablePluginPlaceholder;
	private Label lblDbSpecificTableInfo;
	/**
	 * Set only when the dialect names a table editor class and the table has plugin data; onSave
	 * then asks it to write its values back before saving.
	 */
	private ITableEditor pluginEditor;
	/**
	 * Reference passed to setInfo, kept so verifyIntegrity can detect a rename and so the saver
	 * receives both the before and after states.
	 */
	private TableInfo tableInfoOriginal;
	private boolean showColumnTab;
	/**
	 * Last column row whose selection was accepted; onColumnSelected restores it when the user
	 * refuses to leave unsaved column edits.
	 */
	private TableItem currentSelection;
	/**
	 * Optional key to open at start-up; setInfo attaches it to the working copy, and postInitGUI
	 * switches to the keys tab and opens it.
	 */
	private ForeignKeyInfo fkeyInfo;
	private Composite frmFkeys;
	private Table tblFKeys;
	private TableColumn tcFKeyName;
	private Label lblFKeyName;
	private Text txtFkeyName;
	private Button pbFkeySave;
	private Button pbFkeyCancel;
	private Button cbFkeySkipDDL;
	private Label lblOnUpdate;
	private Combo coFKeyOnUpdate;
	private Label lblOnDelete;
	private Combo coFKeyOnDelete;
	private Label lblForeignKeyColumns;
	private Table tblFkeyCols;
	private TableColumn tblclmnColumn;
	private TableColumn tblclmnType_1;
	private Label lblReferencedColumns;
	private Combo coFkeyRefTables;
	private Table tblFkeyRefCols;
	private TableColumn tableColumn_1;
	private TableColumn tableColumn_2;
	private Label lblPressInsTo;
	private Label label_3;
	private CTabItem tiIndex;
	private IndexCtl indexCtl;
	private Menu ctxMenuCols;
	private MenuItem miColInsert;
	private MenuItem miColDelete;
	private Menu ctxFKeys;
	private MenuItem miFKeyAdd;
	private MenuItem miFKeyDelete;
	private Composite frmColumnComment;
	private Text txtColumnComment;
	/**
	 * Raised while onColumnSelected loads a column into the editor, so the editor's activity
	 * callback does not treat that load as a user edit.
	 */
	private boolean selectingColumn;
	private MenuItem miMoveUp;
	private MenuItem miMoveDown;
	private LogicalRelationsCtl ctlLogical;
    private Button pbAnnotationsTable;

	/**
	 * Create the dialog.
	 * @param parent
	 */
	public TableEditDlg(Shell parent) {
		// Application-modal with standard dialog trim, so the parent shell receives no input while
		// this dialog is open.
		super(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
	}

	/**
	 * Open the dialog.
	 * @return the result
	 */
	public Object open() {
		// initGUI must run before postInitGUI because the latter reads and disposes widgets that
		// initGUI creates.
		initGUI();
		postInitGUI();
		shell.open();
		shell.layout();
		Display display = getParent().getDisplay();
		// Standard SWT modal loop: it blocks here until onSave or onCancel closes the shell, then
		// returns whatever result they stored.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return result;
	}

	/**
	 * Initialize the dialog's controls.
	 */
	private void initGUI() {
		shell = new Shell(getParent(), SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM);
		// Fixed size; the foreign key tab uses absolute bounds sized for this width.
		shell.setSize(963, 740);
		shell.setText("Edit table");
		shell.setLayout(new FillLayout(SWT.HORIZONTAL));
		
		composite = new Composite(shell, SWT.NONE);
		composite.setLayout(new FormLayout());
		
		lblIcon = new Label(composite, SWT.NONE);
		FormData fd_lblIcon = new FormData();
		fd_lblIcon.right = new FormAttachment(0, 55);
		fd_lblIcon.top = new FormAttachment(0, 15);
		fd_lblIcon.left = new FormAttachment(0, 18);
		lblIcon.setLayoutData(fd_lblIcon);
		lblIcon.setImage(UI.Instance.getImage("img_table_large"));
		
		lblHeading = new Label(composite, SWT.NONE);
		FormData fd_lblHeading = new FormData();
		fd_lblHeading.bottom = new FormAttachment(0, 36);
		fd_lblHeading.top = new FormAttachment(0, 12);
		fd_lblHeading.right = new FormAttachment(0, 402);
		fd_lblHeading.left = new FormAttachment(0, 60);
		lblHeading.setLayoutData(fd_lblHeading);
		lblHeading.setFont(SWTResourceManager.getFont("Segoe UI", 11, SWT.BOLD));
		// The placeholder is replaced with the table name by updateGUI.
		lblHeading.setText("Edit #TABLENAME#");
		
		lblSubHeading = new Label(composite, SWT.NONE);
		FormData fd_lblSubHeading = new FormData();
		fd_lblSubHeading.bottom = new FormAttachment(lblHeading, 15, SWT.BOTTOM);
		fd_lblSubHeading.top = new FormAttachment(lblHeading);
		fd_lblSubHeading.right = new FormAttachment(100, -2);
		fd_lblSubHeading.left = new FormAttachment(lblHeading, 0, SWT.LEFT);
		lblSubHeading.setLayoutData(fd_lblSubHeading);
		// This is the model-mode wording; postInitGUI overwrites it when the dialog edits a
		// database table.
		lblSubHeading.setText("You are editing a table in the model. The database will not be updated at this point.");
		
		tabFolder = new CTabFolder(composite, SWT.BORDER | SWT.FLAT);
		tabFolder.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent evt) {
				onTabSelected(evt);
			}
		});
		FormData fd_tabFolder = new FormData();
		fd_tabFolder.bottom = new FormAttachment(100, -50);
		fd_tabFolder.right = new FormAttachment(100, -10);
		fd_tabFolder.top = new FormAttachment(0, 65);
		fd_tabFolder.left = new FormAttachment(0, 10);
		tabFolder.setLayoutData(fd_tabFolder);
		tabFolder.setSelectionBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		
		tiTable = new CTabItem(tabFolder, SWT.NONE);
		tiTable.setText("  Table  ");
		
		frmGeneral = new Composite(tabFolder, SWT.NONE);
		tiTable.setControl(frmGeneral);
		frmGeneral.setLayout(new FormLayout());
		
		lblTableName = new Label(frmGeneral, SWT.NONE);
		FormData fd_lblTableName = new FormData();
		fd_lblTableName.right = new FormAttachment(0, 89);
		fd_lblTableName.top = new FormAttachment(0, 24);
		fd_lblTableName.left = new FormAttachment(0, 10);
		lblTableName.setLayoutData(fd_lblTableName);
		lblTableName.setText("Table name:");
		
		txtTableName = new Text(frmGeneral, SWT.BORDER);
		FormData fd_txtTableName = new FormData();
		fd_txtTableName.right = new FormAttachment(0, 483);
		fd_txtTableName.top = new FormAttachment(0, 21);
		fd_txtTableName.left = new FormAttachment(0, 95);
		txtTableName.setLayoutData(fd_txtTableName);
		
		lblComment = new Label(frmGeneral, SWT.NONE);
		FormData fd_lblComment = new FormData();
		fd_lblComment.top = new FormAttachment(0, 64);
		fd_lblComment.left = new FormAttachment(0, 12);
		lblComment.setLayoutData(fd_lblComment);
		lblComment.setText("Comment:");
		
		// Multi-line input; any change, including the programmatic fill in updateGUI, marks the
		// dialog dirty, which is why postInitGUI resets the flag at the end.
		txtComment = new Text(frmGeneral, SWT.BORDER | SWT.MULTI);
		txtComment.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent arg0) {
				setDirty(true);
			}
		});
		FormData fd_txtComment = new FormData();
		fd_txtComment.bottom = new FormAttachment(0, 144);
		fd_txtComment.right = new FormAttachment(0, 483);
		fd_txtComment.top = new FormAttachment(0, 64);
		fd_txtComment.left = new FormAttachment(0, 95);
		txtComment.setLayoutData(fd_txtComment);
		
		// Host for a dialect-supplied editor created by reflection in updateGUI; both expand flags
		// let that editor fill the scrolled area.
		tablePluginPlaceholder = new ScrolledComposite(frmGeneral, SWT.V_SCROLL | SWT.H_SCROLL);
		FormData fd_tablePluginPlaceholder = new FormData();
		fd_tablePluginPlaceholder.bottom = new FormAttachment(100, -4);
		fd_tablePluginPlaceholder.right = new FormAttachment(100, -4);
		fd_tablePluginPlaceholder.top = new FormAttachment(0, 196);
		fd_tablePluginPlaceholder.left = new FormAttachment(0);
		tablePluginPlaceholder.setLayoutData(fd_tablePluginPlaceholder);
		tablePluginPlaceholder.setExpandHorizontal(true);
		tablePluginPlaceholder.setExpandVertical(true);
		
		lblDbSpecificTableInfo = new Label(frmGeneral, SWT.NONE);
		FormData fd_lblDbSpecificTableInfo = new FormData();
		fd_lblDbSpecificTableInfo.top = new FormAttachment(0, 168);
		fd_lblDbSpecificTableInfo.left = new FormAttachment(0, 4);
		lblDbSpecificTableInfo.setLayoutData(fd_lblDbSpecificTableInfo);
		lblDbSpecificTableInfo.setText("Database specific information:");
		lblDbSpecificTableInfo.setFont(SWTResourceManager.getBoldFont(lblDbSpecificTableInfo.getFont()));

        // Shown only for logical dialects, as decided in postInitGUI.
        pbAnnotationsTable = new Button(frmGeneral, SWT.NONE);
        pbAnnotationsTable.addSelectionListener(new SelectionAdapter() {
            @Override public void widgetSelected(SelectionEvent evt) {
                onShowAnnotationsTable();
            }
        });
        pbAnnotationsTable.setToolTipText("Edit annotations...");
        pbAnnotationsTable.setImage(UI.Instance.getImage("img_proc"));
        FormData fd_pbAnnotationsTable = new FormData();
        fd_pbAnnotationsTable.bottom = new FormAttachment(0, 43);
        fd_pbAnnotationsTable.right = new FormAttachment(0, 522);
        fd_pbAnnotationsTable.top = new FormAttachment(0, 20);
        fd_pbAnnotationsTable.left = new FormAttachment(0, 488);
        pbAnnotationsTable.setLayoutData(fd_pbAnnotationsTable);
		
		txtTableName.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent evt) {
				setDirty(true);
			}
		});
		
		tiColumns = new CTabItem(tabFolder, SWT.NONE);
		tiColumns.setText(" Columns ");
		
		sashForm = new SashForm(tabFolder, SWT.VERTICAL);
		tiColumns.setControl(sashForm);
		
		composite_1 = new Composite(sashForm, SWT.NONE);
		composite_1.setLayout(new FormLayout());
		
		// Key handling and selection both route through the dialog: keys reach
		// onColumnTableKeyReleased, and a selection loads the column into ctlColumnEditor.
		tblCols = new Table(composite_1, SWT.BORDER | SWT.FULL_SELECTION);
		tblCols.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent evt) {
				onColumnTableKeyReleased(evt);
			}
		});
		tblCols.addSelectionListener(new SelectionAdapter() {
			@Override public void widgetSelected(SelectionEvent evt) {
				onColumnSelected(evt);
			}
		});
		FormData fd_tblCols = new FormData();
		fd_tblCols.bottom = new FormAttachment(100, -6);
		fd_tblCols.right = new FormAttachment(100, -10);
		fd_tblCols.top = new FormAttachment(0, 56);
		fd_tblCols.left = new FormAttachment(0, 10);
		tblCols.setLayoutData(fd_tblCols);
		tblCols.setLinesVisible(true);
		tblCols.setHeaderVisible(true);
		
		tableColumn = new TableColumn(tblCols, SWT.NONE);
		tableColumn.setWidth(208);
		tableColumn.setText("Name");
		tableColumn.setImage(null);
		
		tblclmnType = new TableColumn(tblCols, SWT.NONE);
		tblclmnType.setWidth(429);
		tblclmnType.setText("Type");
		
		label = new Label(composite_1, SWT.NONE);
		FormData fd_label = new FormData();
		fd_label.right = new FormAttachment(0, 866);
		fd_label.top = new FormAttachment(0, 20);
		fd_label.left = new FormAttachment(0, 40);
		label.setLayoutData(fd_label);
		label.setText("Press Ins to add columns, Del to delete and press Enter to edit the selected column.");
		label.setForeground(SWTResourceManager.getColor(128, 128, 128));
		
		label_1 = new Label(composite_1, SWT.NONE);
		FormData fd_label_1 = new FormData();
		fd_label_1.left = new FormAttachment(tblCols, 0, SWT.LEFT);
		
		// Move up and down enablement is recalculated each time the menu opens, based on the
		// selected row's position.
		ctxMenuCols = new Menu(tblCols);
		ctxMenuCols.addMenuListener(new MenuAdapter() {
			@Override
			public void menuShown(MenuEvent evt) {
				onColumnMenuShown();
			}
		});
		tblCols.setMenu(ctxMenuCols);
		
		miColInsert = new MenuItem(ctxMenuCols, SWT.NONE);
		miColInsert.addSelectionListener(new SelectionAdapter() {
			@Override public void widgetSelected(SelectionEvent evt) {
				prepareNewColumn();
			}
		});
		miColInsert.setText("Insert column\tIns");
		
		miColDelete = new MenuItem(ctxMenuCols, SWT.NONE);
		miColDelete.addSelectionListener(new SelectionAdapter() {
			@Override public void widgetSelected(SelectionEvent evt) {
				onColumnDelete();
			}
		});
		miColDelete.setText("Delete column\tDel");
		
		new MenuItem(ctxMenuCols, SWT.SEPARATOR);
		
		miMoveUp = new MenuItem(ctxMenuCols, SWT.NONE);
		miMoveUp.addSelectionListener(new SelectionAdapter() {
			@Override public void widgetSelected(SelectionEvent evt) {
				onColumnMoveUp();
			}
		});
		miMoveUp.setText("Move up\tAlt+Up");
		
		miMoveDown = new MenuItem(ctxMenuCols, SWT.NONE);
		miMoveDown.addSelectionListener(new SelectionAdapter() {
			@Override public void widgetSelected(SelectionEvent evt) {
				onColumnMoveDown();
			}
		});
		miMoveDown.setText("Move down\tAlt+Down");
		fd_label_1.top = new FormAttachment(0, 20);
		label_1.setLayoutData(fd_label_1);
		label_1.setImage(UI.Instance.getImage("img_hint"));
		
		composite_2 = new Composite(sashForm, SWT.NONE);
		composite_2.setLayout(new FormLayout());
		
		tabCols = new CTabFolder(composite_2, SWT.BORDER | SWT.FLAT);
		FormData fd_tabCols = new FormData();
		fd_tabCols.bottom = new FormAttachment(100, -15);
		fd_tabCols.right = new FormAttachment(100, -10);
		fd_tabCols.top = new FormAttachment(0, 8);
		fd_tabCols.left = new FormAttachment(0, 12);
		tabCols.setLayoutData(fd_tabCols);
		tabCols.setSelectionBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		
		tiColumnDetails = new CTabItem(tabCols, SWT.NONE);
		tiColumnDetails.setText("  Name and type  ");
		
		// Shared editor for the selected column; it reports saves and edits back through the
		// activity listener installed in postInitGUI.
		ctlColumnEditor = new GenericColumnEditor(tabCols, SWT.NONE);
		tiColumnDetails.setControl(ctlColumnEditor);
		
		tiComment = new CTabItem(tabCols, SWT.NONE);
		tiComment.setText("  Comment  ");
		
		frmColumnComment = new Composite(tabCols, SWT.NONE);
		tiComment.setControl(frmColumnComment);
		FillLayout fl_frmColumnComment = new FillLayout(SWT.HORIZONTAL);
		fl_frmColumnComment.marginWidth = 5;
		fl_frmColumnComment.marginHeight = 5;
		frmColumnComment.setLayout(fl_frmColumnComment);
		
		txtColumnComment = new Text(frmColumnComment, SWT.BORDER | SWT.MULTI);
		// Editing the column comment marks the column editor dirty rather than the dialog, so the
		// comment is only applied when that column is saved.
		txtColumnComment.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent evt) {
				ctlColumnEditor.setDirty(true);
			}
		});
		// Equal weights split the columns tab evenly between the column list and the column detail
		// tabs.
		sashForm.setWeights(new int[] {1, 1});
		
		tiForeignKeys = new CTabItem(tabFolder, SWT.NONE);
		tiForeignKeys.setText("  Foreign Keys  ");
		
		frmFkeys = new Composite(tabFolder, SWT.NONE);
		tiForeignKeys.setControl(frmFkeys);
		// A null layout means every child below is placed by the absolute setBounds coordinates.
		frmFkeys.setLayout(null);
		
		tblFKeys = new Table(frmFkeys, SWT.FULL_SELECTION | SWT.BORDER);
		tblFKeys.setBounds(10, 57, 904, 220);
		tblFKeys.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent evt) {
				onForeignKeyTableKeyReleased(evt);
			}
		});
		tblFKeys.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent evt) {
				onFkeySelected();
			}
		});
		tblFKeys.setHeaderVisible(true);
		tblFKeys.setLinesVisible(true);
		
		tcFKeyName = new TableColumn(tblFKeys, SWT.NONE);
		tcFKeyName.setWidth(576);
		tcFKeyName.setText("Foreign key name");
		
		ctxFKeys = new Menu(tblFKeys);
		tblFKeys.setMenu(ctxFKeys);
		
		miFKeyAdd = new MenuItem(ctxFKeys, SWT.NONE);
		miFKeyAdd.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent evt) {
				createFKey();
			}
		});
		miFKeyAdd.setText("Add foreign key");
		
		miFKeyDelete = new MenuItem(ctxFKeys, SWT.NONE);
		miFKeyDelete.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent evt) {
				deleteFKey();
			}
		});
		miFKeyDelete.setText("Delete foreign key");
		
		lblFKeyName = new Label(frmFkeys, SWT.NONE);
		lblFKeyName.setBounds(10, 291, 97, 15);
		lblFKeyName.setText("Foreign key name:");
		
		txtFkeyName = new Text(frmFkeys, SWT.BORDER);
		txtFkeyName.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent evt) {
				onFkeyModified();
			}
		});
		txtFkeyName.setEnabled(false);
		txtFkeyName.setBounds(10, 312, 428, 21);
		
		pbFkeySave = new Button(frmFkeys, SWT.NONE);
		pbFkeySave.setBounds(816, 291, 98, 25);
		pbFkeySave.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent evt) {
				onFKeySave();
			}
		});
		pbFkeySave.setEnabled(false);
		pbFkeySave.setText("&Save");
		
		pbFkeyCancel = new Button(frmFkeys, SWT.NONE);
		pbFkeyCancel.setBounds(816, 322, 98, 25);
		pbFkeyCancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent evt) {
				onFKeyCancel();
			}
		});
		pbFkeyCancel.setEnabled(false);
		pbFkeyCancel.setText("Cancel");
		
		cbFkeySkipDDL = new Button(frmFkeys, SWT.CHECK);
		cbFkeySkipDDL.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				onFkeyModified();
			}
		});
		cbFkeySkipDDL.setEnabled(false);
		cbFkeySkipDDL.setBounds(10, 347, 298, 16);
		cbFkeySkipDDL.setText("Do not generate DDL for this foreign key");
		
		lblOnUpdate = new Label(frmFkeys, SWT.NONE);
		lblOnUpdate.setBounds(468, 291, 59, 15);
		lblOnUpdate.setText("On update:");
		
		coFKeyOnUpdate = new Combo(frmFkeys, SWT.READ_ONLY);
		coFKeyOnUpdate.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				onFkeyModified();
			}
		});
		coFKeyOnUpdate.setEnabled(false);
		coFKeyOnUpdate.setBounds(468, 311, 122, 23);
		// The item order matters: the selection index is stored as the key's onUpdate value and
		// restored with select(fkey.getOnUpdate()), so index 2 means Cascade in both directions.
		coFKeyOnUpdate.setItems(new String[] {"No action", "Restrict", "Cascade", "Set NULL"});
		coFKeyOnUpdate.select(0);
		
		lblOnDelete = new Label(frmFkeys, SWT.NONE);
		lblOnDelete.setBounds(608, 291, 54, 15);
		lblOnDelete.setText("On delete:");
		
		coFKeyOnDelete = new Combo(frmFkeys, SWT.READ_ONLY);
		coFKeyOnDelete.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				onFkeyModified();
			}
		});
		coFKeyOnDelete.setEnabled(false);
		coFKeyOnDelete.setBounds(608, 311, 122, 23);
		// Same index mapping as the on-update combo, stored through setOnDelete.
		coFKeyOnDelete.setItems(new String[] {"No action", "Restrict", "Cascade", "Set NULL"});
		coFKeyOnDelete.select(0);
		
		lblForeignKeyColumns = new Label(frmFkeys, SWT.NONE);
		lblForeignKeyColumns.setBounds(10, 392, 113, 15);
		lblForeignKeyColumns.setText("Foreign key columns:");
		
		// Checked rows, not the highlighted row, define the source columns that onFKeySave
		// collects by their column-0 text.
		tblFkeyCols = new Table(frmFkeys, SWT.BORDER | SWT.CHECK | SWT.FULL_SELECTION);
		tblFkeyCols.addSelectionListener(new SelectionAdapter() {
			@Override public void widgetSelected(SelectionEvent evt) {
				onFKeySourceColSelected(evt);
			}
		});
		tblFkeyCols.setEnabled(false);
		tblFkeyCols.setBounds(10, 413, 428, 143);
		tblFkeyCols.setHeaderVisible(true);
		tblFkeyCols.setLinesVisible(true);
		tblclmnColumn = new TableColumn(tblFkeyCols, SWT.NONE);
		tblclmnColumn.setWidth(219);
		tblclmnColumn.setText("Column");
		
		tblclmnType_1 = new TableColumn(tblFkeyCols, SWT.NONE);
		tblclmnType_1.setWidth(159);
		tblclmnType_1.setText("Type");
		
		lblReferencedColumns = new Label(frmFkeys, SWT.NONE);
		lblReferencedColumns.setBounds(468, 392, 111, 15);
		lblReferencedColumns.setText("Referenced columns:");
		
		// Filled in onFkeySelected with every table in the model, each name mapped with setData to
		// its TableInfo so onFKeySave can turn the chosen text back into an object.
		coFkeyRefTables = new Combo(frmFkeys, SWT.READ_ONLY);
		coFkeyRefTables.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				onFkeyReferencedTableSelected();
			}
		});
		coFkeyRefTables.setEnabled(false);
		coFkeyRefTables.setBounds(468, 413, 446, 23);
		
		tblFkeyRefCols = new Table(frmFkeys, SWT.FULL_SELECTION | SWT.BORDER | SWT.CHECK);
		tblFkeyRefCols.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent evt) {
				onFKeyTargetColSelected(evt);
			}
		});
		tblFkeyRefCols.setEnabled(false);
		tblFkeyRefCols.setBounds(468, 450, 446, 106);
		tblFkeyRefCols.setLinesVisible(true);
		tblFkeyRefCols.setHeaderVisible(true);
		tableColumn_1 = new TableColumn(tblFkeyRefCols, SWT.NONE);
		tableColumn_1.setWidth(219);
		tableColumn_1.setText("Column");
		tableColumn_2 = new TableColumn(tblFkeyRefCols, SWT.NONE);
		tableColumn_2.setWidth(159);
		tableColumn_2.setText("Type");
		
		lblPressInsTo = new Label(frmFkeys, SWT.NONE);
		lblPressInsTo.setText("Press Ins to add a foreign key, Del to delete the selected key.");
		lblPressInsTo.setForeground(SWTResourceManager.getColor(128, 128, 128));
		lblPressInsTo.setBounds(40, 20, 826, 15);
		
		label_3 = new Label(frmFkeys, SWT.NONE);
		label_3.setImage(UI.Instance.getImage("img_hint"));
		label_3.setBounds(10, 20, 16, 16);
		
		tiIndex = new CTabItem(tabFolder, SWT.NONE);
		tiIndex.setText("  Indexes  ");
		
		// Indexes are edited in this control, which receives the working copy in postInitGUI; the
		// tab is disposed for logical dialects.
		indexCtl = new IndexCtl(tabFolder, SWT.NONE);
		tiIndex.setControl(indexCtl);
		
		pbSave = new Button(composite, SWT.NONE);
		pbSave.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent evt) {
				onSave();
			}
		});
		FormData fd_pbSave = new FormData();
		fd_pbSave.left = new FormAttachment(100, -186);
		fd_pbSave.bottom = new FormAttachment(100, -12);
		fd_pbSave.right = new FormAttachment(100, -103);
		pbSave.setLayoutData(fd_pbSave);
		pbSave.setText("Save changes");
		
		pbCancel = new Button(composite, SWT.NONE);
		pbCancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent evt) {
				onCancel();
			}
		});
		FormData fd_pbCancel = new FormData();
		fd_pbCancel.left = new FormAttachment(100, -93);
		fd_pbCancel.bottom = new FormAttachment(100, -12);
		fd_pbCancel.right = new FormAttachment(100, -12);
		pbCancel.setLayoutData(fd_pbCancel);
		pbCancel.setText("Cancel");

	}

    protected void onShowAnnotationsTable() {
        // The annotations dialog edits tableInfo directly; the callback only marks the dialog
        // dirty so the change can be saved.
        AnnotationsDlg.editAnnotations(shell, dialect, tableInfo, () -> setDirty(true));
    }

    /**
	 * Post initialization
	 */
	private void postInitGUI() {
		try {
			ClientUtil.centerShell(shell);
			// Escape is routed through onCancel so unsaved changes trigger a prompt; doit=false
			// stops SWT from closing the shell on its own before that check.
			shell.addListener(SWT.Traverse, new Listener() {
				public void handleEvent(Event e) {
					if (e.detail == SWT.TRAVERSE_ESCAPE) {
						onCancel();
						e.doit = false;
					}
				}
			});
			tabCols.setSelection(tiColumnDetails);
			// Must precede openForeignKey below, which expects the key rows in tblFKeys or, for
			// logical dialects, the ctlLogical control created here.
			initPopulateFKeys();
			pbAnnotationsTable.setVisible(dialectConfig.getLogical());

			// The columns tab takes precedence; a starting foreign key is opened only when the
			// columns tab was not requested.
			if (showColumnTab) {
				tabFolder.setSelection(tiColumns);
			} else if (fkeyInfo != null) {
				tabFolder.setSelection(tiForeignKeys);
				openForeignKey();
			}

			if (!dialectConfig.getLogical()) {
				indexCtl.setTableInfo(tableInfo);
				indexCtl.setActivityListener(new IActivityListener() {
					@Override
					public void onActivity(int activity, Object userData) {
						setDirty(true);
					}
				});
			} else {
				tiIndex.dispose();
			}
			
			// Activity code 1 with a ColumnInfo as userData is treated as a saved column: its row
			// is found by object identity, or created for a column that prepareNewColumn added,
			// and then refreshed. Any other activity only marks the dialog dirty.
			ctlColumnEditor.setActivityListener(new IActivityListener() {
				public void onActivity(int activity, Object userData) {
					// Loading a column in onColumnSelected also fires activity, and without this
					// guard that load would be counted as an edit.
					if (selectingColumn) return;
					
					setDirty(true);
					if (activity != 1 || userData == null) return;
					
					TableItem colItem = null;
					for (TableItem item : tblCols.getItems()) {
						if (item.getData() == userData) {
							colItem = item;
							break;
						}
					}
					if (colItem == null) {
						colItem = new TableItem(tblCols, SWT.NONE);
					}
					setItemInfo((ColumnInfo)userData, colItem);
					((ColumnInfo)userData).setComment(ClientUtil.stringOrNull(txtColumnComment));
					
					// Indexes and the foreign key panel are refreshed because a rename or type
					// change appears in both.
					if (!dialectConfig.getLogical()) {
						indexCtl.setTableInfo(tableInfo);
					}
					
					onFkeySelected();
				}
			});
			
			// Database mode: table comments are read-only and the column comment tab is removed,
			// so txtColumnComment is no longer shown.
			if (!modelMode) {
				lblSubHeading.setText("You are editing a table in the database. A script will be generated when you save.");
				txtComment.setEnabled(false);
				lblComment.setToolTipText("You can only edit table comments in a model");
				tiComment.dispose();
				pbSave.setText("Create script");
			} else {
				pbSave.setText("OK");
			}
			if (tableInfo != null) updateGUI();
			// The fills above fire modify listeners that set the dirty flag, so it is cleared last
			// to start with Save disabled.
			setDirty(false);
		} catch (Throwable ex) {
			UIExceptionHandler.showException(ex);
		}
	}
	
	/**
	 * Prepare controls for insert of a new column
	 */
	protected void prepareNewColumn() {
		try {
			// A new column would replace what the editor holds, so it is refused while the current
			// column has unsaved edits.
			if (!ctlColumnEditor.isDirty()) {
				ColumnInfo colInfo = new ColumnInfo(tableInfo);
				colInfo.setName("NewColumn");
				// The column joins the working copy at once, but it gets a row in tblCols only
				// when the editor reports activity 1 on save.
				tableInfo.getColumns().add(colInfo);
				ctlColumnEditor.setColumn(dialect, metaModel, tableInfo, colInfo);
			} else {
				MessageDialog.showInfo("Unsaved changes", "Please save or cancel the currently selected column first.");
			}
		} catch (Throwable ex) {
			UIExceptionHandler.showException(ex);
		}
	}

	/**
	 * Sets the dirty flag (i.e. information is modified but not saved)
	 * @param yesNo
	 */
	protected void setDirty(boolean yesNo) {
		isDirty = yesNo;
		// The main save button is usable only while there are unsaved table-level changes.
		pbSave.setEnabled(isDirty);
	}
	
	/**
	 * Set required information
	 * @param tableSaver
	 * @param metaModel
	 * @param tableInfo
	 * @param fkeyInfo
	 * @param modelMode
	 * @param showColumnTab
	 * @throws Exception
	 */
	public void setInfo(ITableSaver tableSaver, Model metaModel, TableInfo tableInfo, ForeignKeyInfo fkeyInfo, boolean modelMode, boolean showColumnTab) throws Exception {
		this.modelMode = modelMode;
		this.tableSaver = tableSaver;
		this.metaModel = metaModel;
		// The dialect configuration is looked up from the model's dialect name and version, and
		// the Dialect object is derived from it; both are needed before open.
		this.dialectConfig = Application.getInstance().getServices().getDialectConfig(metaModel.getDialectName(), metaModel.getDialectVersion());
		this.dialect = Dialect.getDialect(dialectConfig);
		this.tableInfoOriginal = tableInfo;
		// Editing a deep copy lets Cancel discard everything without touching the caller's object.
		this.tableInfo = (TableInfo)ObjectCloner.deepCopy(tableInfo);
		this.fkeyInfo = fkeyInfo;
		
		// The starting key is attached to the copy as its source and parent and appended to its
		// key list, so it appears as a row in initPopulateFKeys.
		if (fkeyInfo != null) {
			this.fkeyInfo.setSource(this.tableInfo);
			this.fkeyInfo.setParent(this.tableInfo);
			this.tableInfo.getFkeys().add(this.fkeyInfo);
		}
		
		this.showColumnTab = showColumnTab;
	}

	/**
	 * Get the edited table info
	 * @return the edited copy of the table info
	 */
	public TableInfo getTableInfo() {
		return tableInfo;
	}

	/**
	 * Updates visual controls for user interaction
	 * @throws Exception
	 */
	private void updateGUI() throws Exception {
		if (tableInfo != null) {
			// Works once, because after the first replacement the heading no longer contains the
			// placeholder.
			String heading = lblHeading.getText().replace("#TABLENAME#", tableInfo.getName());
			lblHeading.setText(heading);
			txtTableName.setText(tableInfo.getName());
			txtComment.setText(ClientUtil.safeString(tableInfo.getComment()));
			addColumns();
			
			if (tableInfo.getPluginData() != null) {
				lblDbSpecificTableInfo.setVisible(true);
				// The plugin is created only once, through the first public constructor, called
				// with (parent, style) arguments, and then reused by later calls.
				if (tablePluginPlaceholder.getContent() == null && dialectConfig.getTableEditorClass() != null) {
					Class clazz = Class.forName(dialectConfig.getTableEditorClass());
					Composite plugin = (Composite)clazz.getConstructors()[0].newInstance(tablePluginPlaceholder, SWT.NONE);
					plugin.layout();
					tablePluginPlaceholder.setContent(plugin);
					pluginEditor = (ITableEditor)plugin;
				}
				if (pluginEditor != null) {
					// The plugin edits the working copy and reports changes through the callback,
					// which marks the dialog dirty.
					pluginEditor.setTableInfo(dialectConfig, tableInfo, new IActivityListener() {
						public void onActivity(int activity, Object userData) {
							setDirty(true);
						}
					});
				}
			} else {
				lblDbSpecificTableInfo.setVisible(false);
			}
		}
	}

	/**
	 * Add table columns
	 * @throws Exception
	 */
	private void addColumns() throws Exception {
		// One row per column, in list order; each row keeps its ColumnInfo as item data for later
		// lookups.
		for (ColumnInfo col : tableInfo.getColumns()) {
			TableItem tiCol = new TableItem(tblCols, SWT.NONE);
			setItemInfo(col, tiCol);
		}
	}

	/**
	 * Set info in the item
	 * @param col
	 * @param tiCol
	 */
	private void setItemInfo(ColumnInfo col, TableItem tiCol) {
		tiCol.setData(col);
		// A column with a fully qualified type shows its simple name; otherwise the dialect builds
		// the type string, shown in lower case.
		String typeString = col.getFullyQualifiedTypeName() != null ? col.getFullyQualifiedSimpleTypeName() : dialect.getTypeString(null, col, true).toLowerCase();
		tiCol.setText(new String[] {
			col.getName(),
			typeString
		});
		// Primary key columns are marked with a key icon; other rows have the image cleared
		// because this method also refreshes existing rows.
		if (col.isPrimaryKeyColumn()) {
            tiCol.setImage(UI.Instance.getImage("img_diagram_pkey"));
		} else {
			tiCol.setImage((Image)null);
		}
	}

	/**
	 * Select a column for editing
	 * @param evt
	 */
	protected void onColumnSelected(SelectionEvent evt) {
		// While the flag is up, activity fired by setColumn below is not treated as a user edit.
		selectingColumn = true;
		try {
			boolean cont = true;
			
			// Invalid unsaved edits block the switch outright with no prompt. Valid unsaved edits
			// ask Yes, No or Cancel: Yes saves them, No drops them and continues, Cancel stays on
			// the current column.
			if (ctlColumnEditor.isDirty() && !ctlColumnEditor.validate()) {
				cont = false;
			}
			
			if (cont && ctlColumnEditor.isDirty()) {
				int res = MessageDialog.showYesNoCancel("Unsaved changes", "", "You have unsaved changes. Do you want to save them?", MessageDialog.MESSAGETYPE_INFO);
				if (res == SWT.YES) {
					// The flag is dropped during the save so the activity listener refreshes the
					// saved column's row and marks the dialog dirty.
					selectingColumn = false;
					ctlColumnEditor.onSave();
					selectingColumn = true;
				} else {
					cont = res != SWT.CANCEL;
				}
			}
			
			if (cont) {
				ColumnInfo colInfo = (ColumnInfo)tblCols.getSelection()[0].getData();
				ctlColumnEditor.setColumn(dialect, metaModel, tableInfo, colInfo);
				currentSelection = (TableItem)evt.item;
				txtColumnComment.setText(ClientUtil.safeString(colInfo.getComment()));
				// Loading the comment text fired its modify listener, so the editor's dirty flag
				// is cleared after the load.
				ctlColumnEditor.setDirty(false);
			} else {
				// The table has already moved its selection, so the previous row is reselected
				// asynchronously, after this event has finished.
				evt.doit = false;
				evt.display.asyncExec(() -> {
					if (currentSelection != null && !currentSelection.isDisposed()) {
						tblCols.setSelection(currentSelection);
					}
				});
			}
		} catch (Throwable ex) {
			UIExceptionHandler.showException(ex);
		} finally {
			selectingColumn = false;
		}
	}

	/**
	 * Save changes to the table
	 */
	protected void onSave() {
		// Trimmed and compared ignoring case, so " newtable " is rejected as the default name.
		if (txtTableName.getText().trim().equalsIgnoreCase("NewTable")) {
			MessageDialog.showError("Invalid name", "Please provide a valid name for the table.");
		} else {
			tableInfo.setName(txtTableName.getText().trim());
			tableInfo.setComment(ClientUtil.stringOrNull(txtComment));
			// The column list is replaced with what ClientUtil.getData returns for tblCols; the
			// move handlers reorder only rows in tblCols, so this is the only step here through
			// which a new column order can reach tableInfo.
			tableInfo.setColumns(ClientUtil.getData(tblCols));
			// An empty annotation list is stored as null.
			if (tableInfo.getAnnotations() != null && tableInfo.getAnnotations().isEmpty()) {
				tableInfo.setAnnotations(null);
			}

			if (verifyIntegrity()) {
				if (pluginEditor != null) {
					pluginEditor.updateTableInfo();
				}
	
				if (tableSaver != null) {
					// The saver receives both states, so it can compare the original with the
					// edited copy.
					tableSaver.saveTable(metaModel, tableInfoOriginal, tableInfo);
				}
				
				this.result = tableInfo;
				shell.close();
			}
		}
	}
	
	/**
	 * Verify data integrity
	 * @return true if the table can be saved
	 */
	public boolean verifyIntegrity() {
		boolean isOK = true;

		// The name clash check runs only on a real rename: renaming Orders to ORDERS skips it
		// because the comparison ignores case. The model lookup uses the lowercased name as its
		// key.
		if (tableInfoOriginal != null && !tableInfoOriginal.getName().equalsIgnoreCase(tableInfo.getName())) {
			if (metaModel.getObjectsByName().get(tableInfo.getName().toLowerCase()) != null) {
				MessageDialog.showError("Invalid name", "You have renamed the table, but another table with the same name already exists.");
				isOK = false;
			}
		}
		
		// Verify that all index columns exist
		for (IndexInfo index : tableInfo.getIndices()) {
			for (ColumnInfo col : index.getColumns()) {
				// Index columns are matched to table columns by name, so a renamed column leaves
				// its index pointing at a name that no longer exists.
				if (tableInfo.getColByName(col.getName()) == null) {
					MessageDialog.showError(
						"Inconsistent index", 
						"The index '"+index.getName()+"' refers to column '"+col.getName()+"' that no longer exists. "+
						"Please correct this before saving.");
					isOK = false;
					break;
				}
			}
			if (!isOK) break;
		}
		
		// Verify that all foreign key columns exist
		if (isOK) {
			for (ForeignKeyInfo fkey : tableInfo.getFkeys()) {
				for (String colName : fkey.getSourceColumns()) {
					if (tableInfo.getColByName(colName) == null) {
						MessageDialog.showError(
							"Inconsistent foreign key", 
							"The foreign key "+fkey.getName()+" refers to a source column '"+colName+"' that no longer exists. "+
							"Please correct this before saving.");
						isOK = false;
						break;
					}
				}
				if (!isOK) break;
				for (String colName : fkey.getTargetColumns()) {
					// Target columns are checked only when the key has a target table.
					if (fkey.getTarget() != null && fkey.getTarget().getColByName(colName) == null) {
						MessageDialog.showError(
							"Inconsistent foreign key", 
							"The foreign key "+fkey.getName()+" refers to a target column '"+colName+"' in table '"+fkey.getTarget().getName()+"' that no longer exists. "+
							"Please correct this before saving.");
						isOK = false;
						break;
					}
				}
				if (!isOK) break;
			}
		}
		
		return isOK; 
	}

	/**
	 * Cancel editing. Verify changes if any
	 */
	protected void onCancel() {
		// A clean dialog closes without asking; a dirty one closes only if the user answers Yes.
		if (!isDirty || SWT.YES == MessageDialog.showYesNo("Cancel", "", "You have unsaved changes. Are you sure you want to close?", MessageDialog.MESSAGETYPE_INFO)) {
			result = null;
			shell.close();
		}
	}

	/**
	 * Key released in column table
	 * @param evt
	 */
	protected void onColumnTableKeyReleased(KeyEvent evt) {
		// Enter hands focus to the column editor; Ins, Del and Alt+arrows mirror the context menu
		// entries.
		if (evt.keyCode == SWT.LF || evt.keyCode == SWT.CR) {
			ctlColumnEditor.startEditingFocus();
		} else if (evt.keyCode == SWT.INSERT) {
			prepareNewColumn();
		} else if (evt.keyCode == SWT.DEL) {
			onColumnDelete();
		} else if (evt.keyCode == SWT.ARROW_UP && (evt.stateMask & SWT.ALT) == SWT.ALT) {
			// Recomputes the move enablement so that menu state acts as the bounds check; Alt+Up
			// on the first row therefore does nothing.
			onColumnMenuShown();
			if (miMoveUp.isEnabled()) {
				onColumnMoveUp();
			}
		} else if (evt.keyCode == SWT.ARROW_DOWN && (evt.stateMask & SWT.ALT) == SWT.ALT) {
			onColumnMenuShown();
			if (miMoveDown.isEnabled()) {
				onColumnMoveDown();
			}
		}
	}

	/**
	 * Delete currently selected column
	 */
	private void onColumnDelete() {
		// Acts only on exactly one selected row and asks for confirmation first.
		if (tblCols.getSelectionCount() == 1 && SWT.YES == MessageDialog.showYesNo("Delete column", "Confirm delete", "Are you sure you want to delete the selected column?", MessageDialog.MESSAGETYPE_INFO)) {
			TableItem item = tblCols.getSelection()[0];
			ColumnInfo col = (ColumnInfo)item.getData();
			tableInfo.getColumns().remove(col);
			item.dispose();
			
			// Remove column from any indexes
			Iterator<IndexInfo> indexItr = tableInfo.getIndices().iterator();
			while (indexItr.hasNext()) {
				IndexInfo idx = indexItr.next();
				Iterator<ColumnInfo> colItr = idx.getColumns().iterator();
				while (colItr.hasNext()) {
					ColumnInfo idxCol = colItr.next();
					// Index columns are matched by their unique ID root against the deleted
					// column's unique ID, not by name.
					if (idxCol.getUniqueIDRoot() != null && idxCol.getUniqueIDRoot().equals(col.getUniqueID())) {
						colItr.remove();
					}
				}
				// An index left without columns is removed entirely.
				if (idx.getColumns().size() == 0) {
					indexItr.remove();
				}
			}
			setDirty(true);
			ctlColumnEditor.clearInput();
			// Refreshes the foreign key panel so its column list no longer shows the deleted
			// column.
			onFkeySelected();
			
			if (!dialectConfig.getLogical()) {
				indexCtl.setTableInfo(tableInfo);
			}
		}
	}

	/**
	 * A tab is selected
	 * @param evt
	 */
	protected void onTabSelected(SelectionEvent evt) {
		if (evt.item == tiColumns) {
			// Focus moves to the list so the keyboard shortcuts work as soon as the tab opens.
			tblCols.setFocus();
		}
	}

	/**
	 * Show the selected foreign key for editing
	 */
	protected void onFkeySelected() {
		// Logical dialects have no key panel, and the panel shows one key at a time, so it is
		// filled only for a single selected key.
		if (!ClientUtil.safeBool(dialectConfig.getLogical(), false) && tblFKeys.getSelectionCount() == 1) {
			enableFKeyControls(true);
			
			ForeignKeyInfo fkey = (ForeignKeyInfo)tblFKeys.getSelection()[0].getData();
			txtFkeyName.setText(fkey.getName());
			// The stored action values are used directly as combo indexes, matching the item order
			// set in initGUI.
			coFKeyOnDelete.select(fkey.getOnDelete());
			coFKeyOnUpdate.select(fkey.getOnUpdate());
			cbFkeySkipDDL.setSelection(fkey.isSkipGenerateDDL());
			
			Collection<ObjectInfo> tables = metaModel.getObjectsByKind(TableInfo.class);
			// The referenced-table combo is rebuilt on every selection, so tables added to the
			// model since the dialog opened are included.
			coFkeyRefTables.removeAll();
			for (Object obj : tables) {
				TableInfo tinfo = (TableInfo)obj;
				coFkeyRefTables.add(tinfo.getName());
				coFkeyRefTables.setData(tinfo.getName(), tinfo);
			}
			populateFKeyColumns(fkey.getSourceColumns());
			if (fkey.getTarget() != null) {
				coFkeyRefTables.setText(fkey.getTarget().getName());
				populateFkeyRefColumns(fkey.getTargetColumns());
			}
			
			// The setText calls above fired onFkeyModified, so Save is disabled again here to show
			// the freshly loaded key as unchanged.
			pbFkeySave.setEnabled(false);
			pbFkeyCancel.setEnabled(true);
		}
	}

	/**
	 * Enable/disable foreign key controls
	 * @param b
	 */
	private void enableFKeyControls(boolean b) {
		txtFkeyName.setEnabled(b);
		cbFkeySkipDDL.setEnabled(b);
		coFKeyOnUpdate.setEnabled(b);
		coFKeyOnDelete.setEnabled(b);
		coFkeyRefTables.setEnabled(b);
		tblFkeyCols.setEnabled(b);
		tblFkeyRefCols.setEnabled(b);
	}

	/**
	 * Populate foreign key columns
	 * @param selectedColumns
	 */
	private void populateFKeyColumns(ArrayList<String> selectedColumns) {
		// Lists every column of the working copy and checks those whose names match, ignoring
		// case, the key's stored source column names.
		tblFkeyCols.removeAll();
		
		TableInfo tinfo = this.tableInfo;
		if (tinfo != null) {
			for (ColumnInfo cinfo : tinfo.getColumns()) {
				TableItem tiCol = new TableItem(tblFkeyCols, SWT.NONE);
				tiCol.setText(new String[] {cinfo.getName(), cinfo.getDataTypename()});
				tiCol.setData(cinfo);
				
				for (String selected : selectedColumns) {
					if (selected.equalsIgnoreCase(cinfo.getName())) {
						tiCol.setChecked(true);
						// Scrolls each checked column into view.
						tblFkeyCols.showItem(tiCol);
					}
				}
			}
		}
	}

	/**
	 * Populate foreign key list
	 */
	private void initPopulateFKeys() {
		// Logical models show relations instead of foreign keys
		if (!ClientUtil.safeBool(dialectConfig.getLogical(), false)) {
			for (ForeignKeyInfo fk : tableInfo.getFkeys()) {
				TableItem tiFkey = new TableItem(tblFKeys, SWT.NONE);
				tiFkey.setText(ClientUtil.safeString(fk.getName()));
				tiFkey.setData(fk);
			}
	
		} else {
			// For logical dialects the key editor is replaced by a relations control in the same
			// tab, and that control edits the working copy directly.
			frmFkeys.dispose();
			tiForeignKeys.setText("Relations");
			ctlLogical = new LogicalRelationsCtl(tabFolder, SWT.NONE);
			tiForeignKeys.setControl(ctlLogical);
			
			ctlLogical.setActivityListener(new IActivityListener() {
				
				@Override
				public void onActivity(int activity, Object userData) {
					setDirty(true);
				}
			});
			ctlLogical.setTableInfo(dialect, metaModel, tableInfo);
		}
	}

	/**
	 * Populate foreign key columns in target table
	 * @param selectedColumns 
	 */
	private void populateFkeyRefColumns(ArrayList<String> selectedColumns) {
		// Columns are read from the table named in the combo, looked up in the model by lowercased
		// name; with a blank or unknown name the list stays empty.
		tblFkeyRefCols.removeAll();
		if (coFkeyRefTables.getText().trim().length() > 0) {
			TableInfo tinfo = (TableInfo)metaModel.getObjectsByName().get(coFkeyRefTables.getText().toLowerCase());
			if (tinfo != null) {
				for (ColumnInfo cinfo : tinfo.getColumns()) {
					TableItem tiCol = new TableItem(tblFkeyRefCols, SWT.NONE);
					tiCol.setText(new String[] {cinfo.getName(), cinfo.getDataTypename()});
					tiCol.setData(cinfo);
					
					for (String selected : selectedColumns) {
						if (selected.equalsIgnoreCase(cinfo.getName())) {
							tiCol.setChecked(true);
						}
					}
				}
			}
		}
	}
	
	@SuppressWarnings("unused")
	private void uncheckAll(Table table) {
		for (TableItem ti : table.getItems()) {
			ti.setChecked(false);
		}
	}

	/**
	 * Foreign key target table selected
	 */
	protected void onFkeyReferencedTableSelected() {
		// Choosing a new referenced table counts as a change and clears the target column checks,
		// since the old names belong to another table.
		onFkeyModified();
		populateFkeyRefColumns(new ArrayList<String>());
	}
	
	/**
	 * Open the foreign key
	 */
	private void openForeignKey() {
		// Logical keys are opened in the relations control; others are selected in the key list.
		if (fkeyInfo.isLogical()) {
			ctlLogical.openRelation(fkeyInfo);
		} else {
			// A nameless key gets a generated name of FK_ plus the current time in milliseconds,
			// and its name field is selected so the user can type over it.
			if (fkeyInfo.getName() == null || fkeyInfo.getName().equals("")) {
				fkeyInfo.setName("FK_"+System.currentTimeMillis());
				TableItem selected = ClientUtil.findByData(tblFKeys, fkeyInfo);
				if (selected != null) {
					selected.setText(fkeyInfo.getName());
					tblFKeys.setSelection(selected);
					onFkeySelected();
					txtFkeyName.setFocus();
					txtFkeyName.selectAll();
				}
			} else {
				for (TableItem ti : tblFKeys.getItems()) {
					ForeignKeyInfo fkey = (ForeignKeyInfo)ti.getData();
					// Keys that already have a name are found by exact, case-sensitive name
					// equality, and the first match is selected.
					if (fkey.getName().equals(fkeyInfo.getName())) {
						tblFKeys.setSelection(ti);
						onFkeySelected();
						return;
					}
				}
			}
		}
	}

	protected void onForeignKeyTableKeyReleased(KeyEvent evt) {
		if (evt.keyCode == SWT.INSERT) {
			createFKey();
		} else if (evt.keyCode == SWT.DEL) {
			deleteFKey();
		}
	}

	/**
	 * Create a new foreign key definition
	 */
	private void createFKey() {
		// Resets the panel first. The new key is only a row here; it joins tableInfo's key list
		// when onFKeySave succeeds, and onFKeyCancel drops the row otherwise.
		prepareNewFKey();
		ForeignKeyInfo fk = new ForeignKeyInfo(tableInfo);
		fk.setName("FK_"+System.currentTimeMillis());
		fk.setSource(tableInfo);
		TableItem tiFkey = new TableItem(tblFKeys, SWT.NONE);
		tiFkey.setText(fk.getName());
		tiFkey.setData(fk);
		tblFKeys.setSelection(tiFkey);
		onFkeySelected();
		txtFkeyName.setFocus();
	}

	/**
	 * Foreign key target column is selected
	 * @param evt
	 */
	protected void onFKeyTargetColSelected(SelectionEvent evt) {
		onFkeyModified();
	}

	/**
	 * Foreign key column in this table selected
	 * @param evt
	 */
	protected void onFKeySourceColSelected(SelectionEvent evt) {
		onFkeyModified();
	}
	
	/**
	 * Delete the foreign key
	 */
	private void deleteFKey() {
		// Deletion needs exactly one selected key and a Yes answer; the key is then removed from
		// the working copy and its row is disposed.
		if (tblFKeys.getSelectionCount() == 1 && 
		SWT.YES == MessageDialog.showYesNo("Delete", "", "Are you sure you want to remove the foreign key?", MessageDialog.MESSAGETYPE_INFO)) {
			TableItem selected = tblFKeys.getSelection()[0];
			tableInfo.getFkeys().remove(selected.getData());
			selected.dispose();
			prepareNewFKey();
			enableFKeyControls(false);
			setDirty(true);
			pbFkeySave.setEnabled(false);
			pbFkeyCancel.setEnabled(false);
		}
	}
	
	/**
	 * Prepare controls for new key
	 */
	private void prepareNewFKey() {
		txtFkeyName.setText("");
		cbFkeySkipDDL.setSelection(false);
		coFKeyOnDelete.select(0);
		coFKeyOnUpdate.select(0);
		// Selecting index 0 of the referenced-table combo and then refreshing clears the target
		// column list.
		coFkeyRefTables.select(0);
		populateFkeyRefColumns(new ArrayList<String>());
	}
	
	/**
	 * Mark foreign key modified
	 */
	protected void onFkeyModified() {
		pbFkeySave.setEnabled(true);
		pbFkeyCancel.setEnabled(true);
	}

	/**
	 * Cancel editing of foreign key
	 */
	protected void onFKeyCancel() {
		// A key that never passed onFKeySave is absent from tableInfo's list, so cancelling
		// discards its row; an existing key keeps its row and stored values.
		ForeignKeyInfo fkey = (ForeignKeyInfo)tblFKeys.getSelection()[0].getData();
		if (!tableInfo.getFkeys().contains(fkey)) {
			tblFKeys.getSelection()[0].dispose();
		}
		
		prepareNewFKey();
		enableFKeyControls(false);
		pbFkeySave.setEnabled(false);
		pbFkeyCancel.setEnabled(false);
	}

	/**
	 * Save foreign key changes
	 */
	protected void onFKeySave() {
		// Values are copied onto the key object before validation, so after a rejected save the
		// object already holds the entered values while its row text and list membership stay
		// unchanged.
		ForeignKeyInfo fkey = (ForeignKeyInfo)tblFKeys.getSelection()[0].getData();
		fkey.setName(txtFkeyName.getText().trim());
		fkey.setSkipGenerateDDL(cbFkeySkipDDL.getSelection());
		fkey.setOnDelete(coFKeyOnDelete.getSelectionIndex());
		fkey.setOnUpdate(coFKeyOnUpdate.getSelectionIndex());
		fkey.setTarget((ObjectInfo)coFkeyRefTables.getData(coFkeyRefTables.getText()));
		
		// Columns are stored by name, taken from the checked rows' first cell, in list order.
		fkey.getSourceColumns().clear();
		for (TableItem ti : tblFkeyCols.getItems()) {
			if (ti.getChecked()) {
				fkey.getSourceColumns().add(ti.getText(0));
			}
		}
		
		fkey.getTargetColumns().clear();
		for (TableItem ti : tblFkeyRefCols.getItems()) {
			if (ti.getChecked()) {
				fkey.getTargetColumns().add(ti.getText(0));
			}
		}
		
		boolean isOK = true;
		
		// Counts must match and be non-zero: two source columns with one target column is
		// rejected, and so is zero on both sides.
		if (fkey.getSourceColumns().size() == 0 || fkey.getSourceColumns().size() != fkey.getTargetColumns().size()) {
			MessageDialog.showError("Cannot save", "You must specify at least one column in both this table and the referenced table. Make sure the data types match as well.");
			isOK = false;
		}
		
		ForeignKeyInfo fkExisting = metaModel.findForeignKey(fkey.getName(), true);
		// A name match is rejected only when it belongs to a table with a different parent name; a
		// match in this same table is allowed.
		if (isOK && fkExisting != null && !fkExisting.getParent().getName().equals(fkey.getParent().getName())) {
			MessageDialog.showError("Cannot save", "A foreign key named '"+fkey.getName()+"' already exists in table '"+fkExisting.getParent().getName()+"'");
			isOK = false;
		}
		
		if (isOK) {
			// An unsaved new key joins the table's list only after the checks above pass.
			if (!tableInfo.getFkeys().contains(fkey)) {
				tableInfo.getFkeys().add(fkey);
			}
			tblFKeys.getSelection()[0].setText(txtFkeyName.getText().trim());
			setDirty(true);
			pbFkeySave.setEnabled(false);
			pbFkeyCancel.setEnabled(false);
		}
	}
	
	/**
	 * Move column up
	 */
	protected void onColumnMoveUp() {
		// With no row selected idx is -1; the keyboard path reaches this only after
		// onColumnMenuShown has enabled the move item for a single selected row.
		int idx = tblCols.getSelectionIndex();
		moveColumnItem(tblCols, idx, idx-1);
	}

	/**
	 * Move column down
	 */
	protected void onColumnMoveDown() {
		int idx = tblCols.getSelectionIndex();
		moveColumnItem(tblCols, idx, idx+1);
	}
	
	/**
	 * Move selected column to the specified index
	 * @param table
	 * @param from
	 * @param to
	 */
	public void moveColumnItem(Table table, int from, int to) {
		// Adjust target if we're moving one down
		if (to > from) {
			// SWT inserts before the given index, so moving down one place needs an insertion
			// point one further on: from 2 to 3 inserts at 4.
			to++;
		}
		
		TableItem item2Move = table.getItem(from);
		TableItem newTableItem = new TableItem(table, SWT.NONE, to);
		
		newTableItem.setText(0, item2Move.getText(0));
		newTableItem.setText(1, item2Move.getText(1));
		// The copy keeps the ColumnInfo as data, so identity lookups on rows still find the column
		// after the move.
		newTableItem.setData(item2Move.getData());
		newTableItem.setImage(item2Move.getImage());
		
		// Disposing the original after the insert leaves one row for the column at its new
		// position.
		item2Move.dispose();
		
		// Reduce destination after insertion
		if (to > from) {
			// When moving down, disposing the earlier row shifts the copy back by one: it was
			// inserted at 4, so it now sits at 3 and that row is selected. Moving up needs no
			// change, since the copy was inserted at 1 ahead of the old row.
			to--;
		}
		
		tblCols.setSelection(to);
		setDirty(true);
	}

	/**
	 * With five rows, the first row disables Move up and the last row disables Move down; with no
	 * selection or several selected rows the previous enablement is left unchanged.
	 */
	protected void onColumnMenuShown() {
		if (tblCols.getSelectionCount() == 1) {
			int idx = tblCols.indexOf(tblCols.getSelection()[0]);
			miMoveUp.setEnabled(idx > 0);
			miMoveDown.setEnabled(idx < tblCols.getItemCount()-1);
		}
	}
}
