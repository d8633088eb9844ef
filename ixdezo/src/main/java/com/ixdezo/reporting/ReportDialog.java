/*
 * Shows a modal SWT window that collects documentation export options and returns them as a
 * ReportSettings, or null when cancelled. open() builds the widgets in initGUI, fills them in
 * postInitGUI from any settings handed in through setReportSettings, then pumps the display event
 * loop until the shell is disposed. The Generate, Cancel and Escape handlers replace the shared
 * result field and then close the shell, so open() returns whatever that field holds when the loop
 * ends. setReportSettings has to be called before open() for the fields to be prefilled.
 */
package com.ixdezo.reporting;

import com.ixdezo.gui.util.ClientUtil;
import com.ixdezo.gui.util.MessageDialog;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

public class ReportDialog extends Dialog {

	/**
	 * Holds the prefill settings before open() and the outcome after it: a newly built object on
	 * Generate, null on cancel.
	 */
	protected ReportSettings result;
	protected Shell shell;
	private Label lblIcon;
	private Label lblExportDocumentation;
	private Label lblExportToDirectory;
	private Text txtDirectory;
	private Button pbOpen;
	private Button pbOK;
	private Button pbCancel;
	private Label lblInclude;
	private Button cbTables;
	private Button cbDiagrams;
	private Button cbViews;
	private Button cbTriggers;
	private Button cbProcedures;
	private Button cbForeignKeys;
	private Button cbIndices;
	private Button cbOpenWhenDone;

	/**
	 * Create the dialog.
	 * @param parent
	 * @param style
	 */
	public ReportDialog(Shell parent, int style) {
		super(parent, style);
		setText("Export Documentation");
	}

	/**
	 * Read only in postInitGUI; if the dialog is then cancelled, this object is dropped and open()
	 * returns null.
	 */
	public void setReportSettings(ReportSettings settings) {
		result = settings;
	}

	/**
	 * Open the dialog.
	 * @return the result
	 */
	public ReportSettings open() {
		// The order matters because postInitGUI reads and writes widgets that initGUI creates, so
		// swapping these calls would touch null fields.
		initGUI();
		postInitGUI();
		shell.open();
		shell.layout();
		Display display = getParent().getDisplay();
		// Blocks the caller by dispatching events until onOK or onCancel closes, and so disposes,
		// the shell.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return result;
	}

	private void postInitGUI() {
		// With no prefill settings, the checkboxes stay unselected as created and the directory
		// field stays empty.
		if (result != null) {
			txtDirectory.setText(ClientUtil.safeString(result.getTargetDirectory()));
			cbDiagrams.setSelection(result.isIncludeDiagrams());
			
			cbTables.setSelection(result.getQuery().isIncludeTables());
			cbViews.setSelection(result.getQuery().isIncludeViews());
			cbTriggers.setSelection(result.getQuery().isIncludeTriggers());
			cbProcedures.setSelection(result.getQuery().isIncludeProcedures());
			cbForeignKeys.setSelection(result.getQuery().isIncludeForeignKeys());
			cbIndices.setSelection(result.getQuery().isIncludeIndices());
			
			cbOpenWhenDone.setSelection(result.isOpenResult());
		}
		// Escape goes through onCancel so that it returns null like the Cancel button. Clearing
		// detail and doit stops SWT's own traversal handling of the key.
		shell.addListener(SWT.Traverse, new Listener() {
			public void handleEvent(Event event) {
				switch (event.detail) {
					case SWT.TRAVERSE_ESCAPE:
						onCancel();
						event.detail = SWT.TRAVERSE_NONE;
						event.doit = false;
						break;
				}
			}
		});
		// Pressing Enter anywhere in the dialog triggers Generate.
		shell.setDefaultButton(pbOK);
		ClientUtil.centerShell(shell);
	}
	/**
	 * Create contents of the dialog.
	 */
	private void initGUI() {
		// The style requests a title bar and border but no close box.
		shell = new Shell(getParent(), SWT.TITLE | SWT.BORDER);
		// Every widget below is placed with fixed pixel bounds rather than a layout manager, so
		// changing this size means reworking those bounds.
		shell.setSize(507, 346);
		shell.setText(getText());
		
		lblIcon = new Label(shell, SWT.NONE);
		lblIcon.setImage(SWTResourceManager.getImage(ReportDialog.class, "/img/app/large/portfolio_folder.png"));
		lblIcon.setBounds(10, 10, 32, 41);
		
		lblExportDocumentation = new Label(shell, SWT.NONE);
		lblExportDocumentation.setBounds(47, 13, 400, 33);
		lblExportDocumentation.setText("Export Documentation");
		// Uses the shell's first font face at 16 points for the heading.
		lblExportDocumentation.setFont(SWTResourceManager.getFont(shell.getFont().getFontData()[0].getName(), 16, SWT.NORMAL));
		
		lblExportToDirectory = new Label(shell, SWT.NONE);
		lblExportToDirectory.setBounds(15, 74, 201, 15);
		lblExportToDirectory.setText("Export to directory:");
		
		txtDirectory = new Text(shell, SWT.BORDER);
		txtDirectory.setBounds(15, 97, 432, 21);
		
		pbOpen = new Button(shell, SWT.NONE);
		pbOpen.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent evt) {
				onSelectDirectory();
			}
		});
		pbOpen.setImage(SWTResourceManager.getImage(ReportDialog.class, "/img/app/toolbar/folder.png"));
		pbOpen.setBounds(452, 95, 39, 25);
		
		pbOK = new Button(shell, SWT.NONE);
		pbOK.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent evt) {
				onOK();
			}
		});
		pbOK.setBounds(332, 282, 75, 25);
		pbOK.setText("Generate");
		
		pbCancel = new Button(shell, SWT.NONE);
		pbCancel.setBounds(416, 282, 75, 25);
		pbCancel.setText("Cancel");
		
		lblInclude = new Label(shell, SWT.NONE);
		lblInclude.setBounds(15, 146, 55, 15);
		lblInclude.setText("Include:");
		
		cbTables = new Button(shell, SWT.CHECK);
		cbTables.setBounds(30, 201, 93, 16);
		cbTables.setText("Tables");
		
		cbDiagrams = new Button(shell, SWT.CHECK);
		cbDiagrams.setBounds(30, 179, 93, 16);
		cbDiagrams.setText("Diagrams");
		
		cbViews = new Button(shell, SWT.CHECK);
		cbViews.setBounds(30, 223, 93, 16);
		cbViews.setText("Views");
		
		cbTriggers = new Button(shell, SWT.CHECK);
		cbTriggers.setBounds(155, 179, 93, 16);
		cbTriggers.setText("Triggers");
		
		cbProcedures = new Button(shell, SWT.CHECK);
		cbProcedures.setBounds(155, 201, 93, 16);
		cbProcedures.setText("Procedures");
		
		cbForeignKeys = new Button(shell, SWT.CHECK);
		cbForeignKeys.setBounds(155, 223, 93, 16);
		cbForeignKeys.setText("Foreign keys");
		
		cbIndices = new Button(shell, SWT.CHECK);
		cbIndices.setBounds(276, 179, 93, 16);
		cbIndices.setText("Indices");
		
		cbOpenWhenDone = new Button(shell, SWT.CHECK);
		cbOpenWhenDone.setBounds(30, 286, 285, 16);
		cbOpenWhenDone.setText("Open in browser when export is done");
		pbCancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent evt) {
				onCancel();
			}
		});
	}
	/**
	 * The chooser returns null when dismissed, and in that case the typed text is left unchanged.
	 */
	protected void onSelectDirectory() {
		DirectoryDialog dlg = new DirectoryDialog(shell);
		String dir = dlg.open();
		if (dir != null) {
			txtDirectory.setText(dir);
		}
	}
	
	private void onOK() {
		// The text is trimmed, so a blank or whitespace-only entry falls to the error branch
		// below, and the trimmed path is what becomes the target.
		String dir = txtDirectory.getText().trim();
		if (dir.length() > 0) {
			File fileDir = new File(dir);
			// A path naming an existing file is refused, and the dialog stays open for correction.
			if (fileDir.exists() && !fileDir.isDirectory()) {
				MessageDialog.showError("Not a directory", "The selected path is not a directory.");
			} else {
				// An existing directory needs confirmation. Any answer but Yes returns early and
				// keeps the dialog open with its inputs.
				if (fileDir.exists() && SWT.YES != MessageDialog.showYesNo("Directory exists", "", "The export directory already exists and will be overwritten.\n\nAre you sure you want to continue?", MessageDialog.MESSAGETYPE_WARNING)) {
					return;
				}
				// Creates the directory and any missing parents before the settings are built.
				fileDir.mkdirs();
				// A fresh ReportSettings replaces the one passed in, so only the fields set below
				// reach the caller; other query options keep whatever a new MetadataQuery starts
				// with.
				result = new ReportSettings();
				result.setTargetDirectory(dir);
				result.setIncludeDiagrams(cbDiagrams.getSelection());
				result.setOpenResult(cbOpenWhenDone.getSelection());
				
				result.getQuery().setIncludeTables(cbTables.getSelection());
				result.getQuery().setIncludeViews(cbViews.getSelection());
				result.getQuery().setIncludeForeignKeys(cbForeignKeys.getSelection());
				result.getQuery().setIncludeIndices(cbIndices.getSelection());
				result.getQuery().setIncludeProcedures(cbProcedures.getSelection());
				result.getQuery().setIncludeTriggers(cbTriggers.getSelection());
				// Closing disposes the shell, which ends the event loop in open() with this new
				// result.
				shell.close();
			}
		} else {
			MessageDialog.showError("Not a directory", "Please specifiy a valid directory for the documentation export.");
		}
	}
	
	private void onCancel() {
		// Null tells the caller that nothing should be exported, even when prefill settings were
		// supplied.
		result = null;
		shell.close();
	}
}
