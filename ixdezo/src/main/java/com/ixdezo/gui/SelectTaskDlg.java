/*
 * Modal picker that lists every plugin returned by the task plugin registry in a two-column table
 * and hands back the chosen plugin's path. open() builds and fills the table, then blocks in the
 * SWT event loop until the shell is disposed. The table's selection listener enables OK only while
 * exactly one row is selected, and onOK reads the plugin object stored on that row. The result
 * field is the only output: it holds the path after OK and is null after Cancel or a window close.
 * getSelectedPath returns the same value as open().
 */
package com.ixdezo.gui;

import com.ixdezo.api.plugins.TaskPluginRegistry;
import com.ixdezo.domain.task.TaskPlugin;
import com.ixdezo.gui.util.ClientUtil;
import com.ixdezo.gui.util.UIExceptionHandler;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.wb.swt.SWTResourceManager;

/**
 * Select a task plugin from all the registered ones.
 */
public class SelectTaskDlg extends Dialog {

	protected String result = null;
	protected Shell dialogShell;
	private Label lblHeading;
	private Table tblTasks;
	private TableColumn tcTaskName;
	private TableColumn tblclmnDescription;
	private Button pbOK;
	private Button pbCancel;

	/**
	 * Create the dialog.
	 * @param parent
	 * @param style
	 */
	public SelectTaskDlg(Shell parent, int style) {
		super(parent, style);
	}

	/**
	 * Open the dialog and return the user selection.
	 * @return the selected plugin path, or null if cancelled
	 */
	public Object open() {
		initGUI();
		postInitGUI();
		dialogShell.open();
		dialogShell.layout();
		Display display = getParent().getDisplay();
		while (!dialogShell.isDisposed()) {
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
		// The shell always uses modal dialog trim; the style passed to the constructor is kept by
		// Dialog but is not applied here.
		dialogShell = new Shell(getParent(), SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		dialogShell.setSize(594, 466);
		dialogShell.setText("Select Task Plugin");
		dialogShell.setLayout(new FormLayout());
		
		lblHeading = new Label(dialogShell, SWT.NONE);
		FormData fd_lblHeading = new FormData();
		fd_lblHeading.bottom = new FormAttachment(0, 35);
		fd_lblHeading.right = new FormAttachment(0, 455);
		fd_lblHeading.top = new FormAttachment(0, 10);
		fd_lblHeading.left = new FormAttachment(0, 10);
		lblHeading.setLayoutData(fd_lblHeading);
		lblHeading.setText("Select task");
		lblHeading.setFont(SWTResourceManager.getFont("Segoe UI", 12, SWT.NORMAL));
		
		tblTasks = new Table(dialogShell, SWT.FULL_SELECTION | SWT.BORDER);
		tblTasks.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent evt) {
				onTaskSelected();
			}
		});
		FormData fd_tblTasks = new FormData();
		// The table fills the shell with 10-pixel side margins and stops 58 pixels above the
		// bottom, leaving room for the button row.
		fd_tblTasks.bottom = new FormAttachment(100, -58);
		fd_tblTasks.right = new FormAttachment(100, -10);
		fd_tblTasks.top = new FormAttachment(0, 41);
		fd_tblTasks.left = new FormAttachment(0, 10);
		tblTasks.setLayoutData(fd_tblTasks);
		tblTasks.setHeaderVisible(true);
		tblTasks.setLinesVisible(true);
		
		tcTaskName = new TableColumn(tblTasks, SWT.NONE);
		tcTaskName.setWidth(160);
		tcTaskName.setText("Name");
		
		tblclmnDescription = new TableColumn(tblTasks, SWT.NONE);
		tblclmnDescription.setWidth(375);
		tblclmnDescription.setText("Description");
		
		pbOK = new Button(dialogShell, SWT.NONE);
		pbOK.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent evt) {
				onOK();
			}
		});
		// OK starts disabled because onOK indexes getSelection()[0], which needs a selected row.
		pbOK.setEnabled(false);
		FormData fd_btnOk = new FormData();
		fd_btnOk.bottom = new FormAttachment(100, -11);
		fd_btnOk.right = new FormAttachment(100, -101);
		fd_btnOk.left = new FormAttachment(100, -178);
		pbOK.setLayoutData(fd_btnOk);
		pbOK.setText("OK");
		
		pbCancel = new Button(dialogShell, SWT.NONE);
		pbCancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent evt) {
				onCancel();
			}
		});
		FormData fd_btnCancel = new FormData();
		fd_btnCancel.bottom = new FormAttachment(100, -11);
		fd_btnCancel.right = new FormAttachment(100, -10);
		// OK has no top attachment and takes its default height; Cancel's top is tied to OK's top
		// so the two buttons line up.
		fd_btnCancel.top = new FormAttachment(pbOK, 0, SWT.TOP);
		fd_btnCancel.left = new FormAttachment(100, -87);
		pbCancel.setLayoutData(fd_btnCancel);
		pbCancel.setText("Cancel");

	}

	/**
	 * Load all the task plugins from the registry and display on the table.
	 */
	private void postInitGUI() {
		ClientUtil.centerShell(dialogShell);
	
		try {
			for (TaskPlugin plugin : TaskPluginRegistry.getTaskPlugins()) {
				TableItem tiTask = new TableItem(tblTasks, SWT.NONE);
				tiTask.setText(new String[] {plugin.getName(), plugin.getDescription()});
				// Each row stores its plugin object, so onOK gets it straight back from the
				// selected item without looking it up by name.
				tiTask.setData(plugin);
			}
		} catch (Throwable ex) {
			// If the registry throws, the error is shown and the dialog still opens with whatever
			// rows were added before the failure.
			UIExceptionHandler.showException(ex);
		}
	}

	/**
	 * Enable or disable OK button to indicate if a plugin is selected.
	 */
	protected void onTaskSelected() {
		// The table is created without SWT.MULTI, so any single click on a row gives a count of 1
		// and enables OK; a count of 0 disables it again.
		pbOK.setEnabled(tblTasks.getSelectionCount() == 1);
	}

	/**
	 * Keep the path of the selected plugin as result and close the dialog.
	 */
	protected void onOK() {
		// Index 0 exists because OK can only be pressed while exactly one row is selected.
		TaskPlugin plugin = (TaskPlugin) tblTasks.getSelection()[0].getData();
		result = plugin.getPath();
		dialogShell.close();
	}

	/**
	 * Operation cancelled so set result to null to show no plugin was selected.
	 */
	protected void onCancel() {
		// Null is also the initial value, so closing with the window's close box gives the same
		// result as Cancel.
		result = null;
		dialogShell.close();
	}
	
	public String getSelectedPath() {
		return result;
	}
}
