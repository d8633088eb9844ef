/*
 * A modal SWT dialog for editing a database view. The caller builds it, calls setInfo with a
 * saver, the model and the view, and then calls open. setInfo deep-copies the view, and
 * postInitGUI fills the widgets from that copy. When the user saves, the name, comment, selected
 * columns and plugin clauses are written back into the copy, and a view script is generated
 * through the dialect. The copy is then passed to the saver along with the untouched original and
 * returned from open. A single dirty flag, set by the text fields and the child controls' activity
 * listeners, enables the Save button and triggers the unsaved-changes prompt on cancel.
 */
package com.ixdezo.gui.viewedit;

import com.ixdezo.api.plugins.dialect.Dialect;
import com.ixdezo.api.plugins.dialect.IActivityListener;
import com.ixdezo.api.plugins.dialect.IViewEditor;
import com.ixdezo.domain.Model;
import com.ixdezo.domain.dialect.DialectConfig;
import com.ixdezo.domain.metamodel.ColumnInfo;
import com.ixdezo.domain.metamodel.MetaInfo;
import com.ixdezo.domain.metamodel.TableInfo;
import com.ixdezo.gui.Application;
import com.ixdezo.gui.sql.SQLExecutor;
import com.ixdezo.gui.tableedit.ITableSaver;
import com.ixdezo.gui.util.ClientUtil;
import com.ixdezo.gui.util.MessageDialog;
import com.ixdezo.gui.util.ObjectCloner;
import com.ixdezo.gui.util.UIExceptionHandler;
import com.ixdezo.gui.widgets.ribbon.UI;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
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
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

public class ViewEditDlg extends Dialog {

	/**
	 * Returned by open: the edited copy after a successful save, null after cancel or when the
	 * window is closed without saving.
	 */
	protected Object result;
	protected Shell shell;
	private Label lblIcon;
	private Label lblHeading;
	private Label lblSubHeading;
	private Composite composite;
	private CTabFolder tabFolder;
	private CTabItem tiColumns;
	private CTabItem tiGeneral;
	private Composite frmGeneral;
	private Label lblTableName;
	private Text txtTableName;
	
	/**
	 * The deep copy that the dialog edits; tableInfoOriginal keeps the caller's object so the
	 * saver can compare old and new.
	 */
	private TableInfo viewInfo;
	private Model metaModel; 
	private DialectConfig dialectConfig;
	/**
	 * Controls whether Save is enabled and whether cancelling asks for confirmation.
	 */
	private boolean isDirty;
	private Dialect dialect;
	private boolean modelMode; /* in modelMode, updates are saved in the model, else a script is generated for the database */
	private ITableSaver viewSaver;
	
	private Label lblComment;
	private Text txtComment;
	/**
	 * Set only when the view has plugin data and the dialect config names a view editor class;
	 * while it is null the Clauses tab has no control and column info is not handed to the columns
	 * control.
	 */
	private IViewEditor pluginEditor;
	private TableInfo tableInfoOriginal;
	private CTabItem tiTables;
	private CTabItem tiClauses;
	private CTabItem tiUserDefinedSql;
	private Button pbCancel;
	private Button pbSave;
	private AvailTablesCtl ctlAvailTables;
	private AvailColumnsCtl ctlAvailColumns;
	private SQLExecutor ctlExecutor;
	private CTabItem tiSql;
	private Composite frmSql;
	private Text txtSqlScript;

	/**
	 * Create the dialog.
	 * @param parent
	 */
	public ViewEditDlg(Shell parent) {
		super(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		initGUI();
	}

	/**
	 * Open the dialog.
	 * @return the result
	 */
	public Object open() {
		// Runs here rather than in the constructor because it reads modelMode and viewInfo, which
		// setInfo assigns after construction.
		postInitGUI();
		shell.open();
		shell.layout();
		Display display = getParent().getDisplay();
		// Blocks the caller until onSave, onCancel or the window trim disposes the shell.
		while (!shell.isDisposed()) {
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
		shell = new Shell(getParent(), SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		shell.setSize(963, 653);
		shell.setText("Edit view");
		shell.setLayout(new FillLayout(SWT.HORIZONTAL));
		
		composite = new Composite(shell, SWT.NONE);
		composite.setLayout(new FormLayout());
		
		lblIcon = new Label(composite, SWT.NONE);
		FormData fd_lblIcon = new FormData();
		fd_lblIcon.right = new FormAttachment(0, 55);
		fd_lblIcon.top = new FormAttachment(0, 15);
		fd_lblIcon.left = new FormAttachment(0, 18);
		lblIcon.setLayoutData(fd_lblIcon);
		lblIcon.setImage(UI.Instance.getImage("img_view_large"));
		
		lblHeading = new Label(composite, SWT.NONE);
		FormData fd_lblHeading = new FormData();
		fd_lblHeading.bottom = new FormAttachment(0, 36);
		fd_lblHeading.top = new FormAttachment(0, 12);
		fd_lblHeading.right = new FormAttachment(0, 402);
		fd_lblHeading.left = new FormAttachment(0, 60);
		lblHeading.setLayoutData(fd_lblHeading);
		lblHeading.setFont(SWTResourceManager.getFont("Segoe UI", 11, SWT.BOLD));
		// The #VIEWNAME# placeholder is replaced by updateGUI with the view's name.
		lblHeading.setText("Edit #VIEWNAME#");
		
		lblSubHeading = new Label(composite, SWT.NONE);
		FormData fd_lblSubHeading = new FormData();
		fd_lblSubHeading.bottom = new FormAttachment(lblHeading, 15, SWT.BOTTOM);
		fd_lblSubHeading.top = new FormAttachment(lblHeading);
		fd_lblSubHeading.right = new FormAttachment(100, -2);
		fd_lblSubHeading.left = new FormAttachment(lblHeading, 0, SWT.LEFT);
		lblSubHeading.setLayoutData(fd_lblSubHeading);
		// This wording holds for model mode; postInitGUI replaces it when modelMode is false.
		lblSubHeading.setText("You are editing a view in the model. The database will not be updated at this point.");
		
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
		
		tiGeneral = new CTabItem(tabFolder, SWT.NONE);
		tiGeneral.setText("  General  ");
		
		frmGeneral = new Composite(tabFolder, SWT.NONE);
		tiGeneral.setControl(frmGeneral);
		frmGeneral.setLayout(new FormLayout());
		
		lblTableName = new Label(frmGeneral, SWT.NONE);
		FormData fd_lblTableName = new FormData();
		fd_lblTableName.right = new FormAttachment(0, 89);
		fd_lblTableName.top = new FormAttachment(0, 24);
		fd_lblTableName.left = new FormAttachment(0, 10);
		lblTableName.setLayoutData(fd_lblTableName);
		lblTableName.setText("View name:");
		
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
		
		txtComment = new Text(frmGeneral, SWT.BORDER | SWT.MULTI);
		// Any change marks the dialog dirty, including the setText calls in updateGUI; postInitGUI
		// clears the flag afterwards.
		txtComment.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent evt) {
				setDirty(true);
			}
		});
		FormData fd_txtComment = new FormData();
		fd_txtComment.bottom = new FormAttachment(0, 144);
		fd_txtComment.right = new FormAttachment(0, 483);
		fd_txtComment.top = new FormAttachment(0, 64);
		fd_txtComment.left = new FormAttachment(0, 95);
		txtComment.setLayoutData(fd_txtComment);
		
		// Created and laid out here, but no content is set on it in this class.
		ScrolledComposite tablePluginPlaceholder = new ScrolledComposite(frmGeneral, SWT.H_SCROLL | SWT.V_SCROLL);
		FormData fd_tablePluginPlaceholder = new FormData();
		fd_tablePluginPlaceholder.bottom = new FormAttachment(100, -4);
		fd_tablePluginPlaceholder.right = new FormAttachment(100, -4);
		fd_tablePluginPlaceholder.top = new FormAttachment(0, 196);
		fd_tablePluginPlaceholder.left = new FormAttachment(0);
		tablePluginPlaceholder.setLayoutData(fd_tablePluginPlaceholder);
		tablePluginPlaceholder.setExpandHorizontal(true);
		tablePluginPlaceholder.setExpandVertical(true);
		// Renaming the view also enables Save.
		txtTableName.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				setDirty(true);
			}
		});

		tiTables = new CTabItem(tabFolder, SWT.NONE);
		tiTables.setText(" Tables");
		// The tables control is linked to the columns control later, in setInfo.
		ctlAvailTables = new AvailTablesCtl(tabFolder, SWT.NONE);
		tiTables.setControl(ctlAvailTables);

		tiColumns = new CTabItem(tabFolder, SWT.NONE);
		tiColumns.setText(" Columns ");
		
		ctlAvailColumns = new AvailColumnsCtl(tabFolder, SWT.NONE);
		tiColumns.setControl(ctlAvailColumns);

		tiClauses = new CTabItem(tabFolder, SWT.NONE);
		tiClauses.setText(" Clauses");

		tiUserDefinedSql = new CTabItem(tabFolder, SWT.NONE);
		tiUserDefinedSql.setText(" User defined SQL");
		
		ctlExecutor = new SQLExecutor(tabFolder, SWT.NONE, false);
		tiUserDefinedSql.setControl(ctlExecutor);
		
		tiSql = new CTabItem(tabFolder, SWT.NONE);
		tiSql.setText(" SQL");

		frmSql = new Composite(tabFolder, SWT.NONE);
		tiSql.setControl(frmSql);

		// Read-only; filled with a freshly generated script each time the SQL tab is selected.
		txtSqlScript = new Text(frmSql, SWT.BORDER | SWT.WRAP | SWT.MULTI | SWT.READ_ONLY);
		txtSqlScript.setEditable(false);
		txtSqlScript.setBounds(24, 30, 890, 433);
		
		pbCancel = new Button(composite, SWT.NONE);
		pbCancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent evt) {
				onCancel();
			}
		});
		FormData fd_pbCancel = new FormData();
		fd_pbCancel.right = new FormAttachment(tabFolder, 0, SWT.RIGHT);
		pbCancel.setLayoutData(fd_pbCancel);
		pbCancel.setText("Cancel");
		
		pbSave = new Button(composite, SWT.NONE);
		pbSave.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				onSave();
			}
		});
		// Cancel is aligned to Save's top edge, and Save's right edge sits 16 pixels left of
		// Cancel, so the two buttons move together at the bottom right.
		fd_pbCancel.top = new FormAttachment(pbSave, 0, SWT.TOP);
		fd_pbCancel.left = new FormAttachment(0, 864);
		FormData fd_pbSave = new FormData();
		fd_pbSave.bottom = new FormAttachment(100, -10);
		fd_pbSave.left = new FormAttachment(0, 765);
		fd_pbSave.right = new FormAttachment(pbCancel, -16);
		pbSave.setLayoutData(fd_pbSave);
		pbSave.setText("Save");
	}
	
	private void postInitGUI() {
		try {

			// Centering happens at open time, after the shell's size is fixed in initGUI.
			ClientUtil.centerShell(shell);
			
			shell.addListener(SWT.Traverse, new Listener() {
				public void handleEvent(Event e) {
					// Escape goes through onCancel so that unsaved changes prompt for
					// confirmation; doit=false stops SWT from closing the dialog directly.
					if (e.detail == SWT.TRAVERSE_ESCAPE) {
						onCancel();
						e.doit = false;
					}
				}
			});
			
			ctlAvailColumns.setActivityListener(new IActivityListener() {
				@Override
				public void onActivity(int activity, Object userData) {
					// Only activity code 3 marks the dialog dirty; other codes from the columns
					// control are ignored.
					if (activity == 3) {
						setDirty(true);
					}
				}
			});
			
			// Outside model mode the comment cannot be edited, and Save produces a script instead
			// of updating the model.
			if (!modelMode) {
				lblSubHeading.setText("You are editing a table in the database. A script will be generated when you save.");
				txtComment.setEnabled(false);
				lblComment.setToolTipText("You can only edit table comments in a model");
				pbSave.setText("Create script");
			} else {
				pbSave.setText("OK");
			}
			// Without setInfo, viewInfo is null and the widgets keep their defaults.
			if (viewInfo != null) updateGUI();
			// Set once the view's SQL is loaded, so that only later edits mark the dialog dirty.
			ctlExecutor.setActivityListener(new IActivityListener() {
				@Override
				public void onActivity(int activity, Object userData) {
					if (activity == 3) {
						setDirty(true);
					}
				}				
			});
			// Clears the dirty state caused by filling the fields, so Save starts disabled until
			// the user changes something.
			setDirty(false);
			
		} catch (Throwable ex) {
			// Any failure during setup is shown to the user, and the dialog still opens.
			UIExceptionHandler.showException(ex);
		}
	}
	/**
	 * Save is enabled exactly when there are unsaved changes.
	 */
	protected void setDirty(boolean dirty) {
		isDirty = dirty;
		pbSave.setEnabled(isDirty);
	}

	public void setInfo(ITableSaver viewSaver, Model metaModel, TableInfo viewInfo, boolean modelMode) throws Exception {

		this.modelMode = modelMode;
		this.viewSaver = viewSaver;
		this.metaModel = metaModel;
		
		// The dialect is chosen from the model's dialect name and version; it later generates the
		// view script.
		dialectConfig = Application.getInstance().getServices().getDialectConfig(metaModel.getDialectName(), metaModel.getDialectVersion());
		dialect = Dialect.getDialect(dialectConfig);
		
		tableInfoOriginal = viewInfo;
		// Edits go only to this copy, so cancelling leaves the caller's object untouched.
		this.viewInfo = (TableInfo)ObjectCloner.deepCopy(viewInfo);
		ctlAvailTables.setInfo(metaModel, ctlAvailColumns);
	
	}
	
	public TableInfo getTableInfo() {
		return viewInfo;
	}
	
	private void updateGUI() throws Exception {
		if (viewInfo != null) {
			// Replacing the placeholder in the label's current text works only the first time,
			// since the placeholder is gone afterwards.
			String heading = lblHeading.getText().replace("#VIEWNAME#", viewInfo.getName());
			lblHeading.setText(heading);
			txtTableName.setText(viewInfo.getName());
			txtComment.setText(ClientUtil.safeString(viewInfo.getComment()));
			// Loads the view into the SQL editor before the executor's activity listener is
			// attached in postInitGUI, so loading does not mark the dialog dirty.
			ctlExecutor.openForEditing(viewInfo);
			populateTablesColumns();
			if (viewInfo.getPluginData() != null) {
				if (dialectConfig.getViewEditorClass() != null) {
					// The editor class is loaded reflectively by name, and its first public
					// constructor is called with viewInfo as the only argument.
					Class clazz = Class.forName(dialectConfig.getViewEditorClass());
					IViewEditor plugin = (IViewEditor) clazz.getConstructors()[0].newInstance(viewInfo);
					tiClauses.setControl(plugin.getViewClauseEditor(tabFolder));
					pluginEditor = plugin;
				}
				// Clause and column wiring to the plugin happens only when an editor was created
				// above; every clause activity, whatever its code, marks the dialog dirty.
				if (pluginEditor != null) {
					ctlAvailColumns.setColumnInfo(viewInfo, pluginEditor);
					pluginEditor.setClauseInfo(viewInfo, new IActivityListener() {
						@Override
						public void onActivity(int activity, Object userData) {
							setDirty(true);
						}
					});
				}
			}
		}
	}
	/**
	 * Collects each distinct parent of the view's columns in order of first appearance, compared
	 * with equals. For example, columns A.x, A.y and B.z give [A, B], which preselects the source
	 * tables.
	 */
	private void populateTablesColumns() {
		ArrayList<MetaInfo> fromTables = new ArrayList<MetaInfo>();
		for (ColumnInfo col: viewInfo.getColumns()) {
			if (!fromTables.contains(col.getParent())) {
				fromTables.add(col.getParent());
			}
		}
		ctlAvailTables.populateSelectedTablesViews(fromTables);
		ctlAvailColumns.populateSelectedColumns(viewInfo.getColumns());
	}

	protected void onSave() {
		// The name is trimmed and compared without regard to case, so " newtable " is rejected and
		// the dialog stays open.
		if (txtTableName.getText().trim().equalsIgnoreCase("NewTable")) {
			MessageDialog.showError("Invalid name", "Please provide a valid name for the table.");
		} else {
			viewInfo.setName(txtTableName.getText().trim());
			// The name, comment and user-defined flag are set before the script is generated, so
			// the dialect sees the edited values.
			viewInfo.setComment(ClientUtil.stringOrNull(txtComment));
			viewInfo.setUserDefinedSql(ctlExecutor.getUserDefinedSql());
			// The script is generated after the name is set, so it sees the edited values. It is
			// null when no columns are selected. With user-defined SQL the editor's text is the
			// definition instead.
			String script = generateScript();
			viewInfo.setDefinition(viewInfo.getUserDefinedSql() ? ctlExecutor.getScriptText() : script);
			// When no saver is given, the edit is only returned through open's result.
			if (viewSaver != null) viewSaver.saveTable(metaModel, tableInfoOriginal, viewInfo);
			this.result = viewInfo;
			shell.close();
		}
	}
	protected void onCancel() {
		// Evaluation stops at !isDirty, so a clean dialog closes without a prompt.
		if (!isDirty || SWT.YES == MessageDialog.showYesNo("Cancel", "", 
						  "You have unsaved changes. Are you sure you want to close?", MessageDialog.MESSAGETYPE_INFO)) {
			this.result = null;
			shell.close();
		}
	}

	/**
	 * Rebuilds viewInfo's column list from the columns control's selection and, when at least one
	 * column is selected, updates the plugin clauses and asks the dialect for a script. With no
	 * selection the column list is left empty and null is returned. This changes viewInfo even
	 * when the result is discarded, for example on tab selection.
	 */
	private String generateScript() {
		String script = null;
		viewInfo.getColumns().clear();
		if (ctlAvailColumns.getSelectedColumns().size() > 0) {
			for (ColumnInfo col: ctlAvailColumns.getSelectedColumns()) {
				viewInfo.getColumns().add(col);
			}
			// The plugin writes its clause state into viewInfo before the dialect reads it.
			if (pluginEditor != null) pluginEditor.updateViewInfo();
			script = dialect.generateViewScript(viewInfo);
			return script;
		}
		return script;
	}
	/**
	 * The script is regenerated on every switch to the SQL tab, so it reflects the current
	 * selection; when generateScript returns null, the previous text stays in place.
	 */
	protected void onTabSelected(SelectionEvent evt) {
		if (evt.item == tiSql) {
			viewInfo.getColumns().clear();
			String script = generateScript();
			if (script != null) txtSqlScript.setText(script);
		}
	}
}
