/*
 * Builds the dialog that collects a model name, a database connection from the current project and
 * four import switches, and turns them into an ImportDefinition. open() creates the widgets in
 * initGUI, fills the connection combo in postInitGUI, then runs the event loop until the shell is
 * disposed. The name and combo listeners call onInputChanged, which enables the create button only
 * when both inputs are set. onSave fills the definition and sets saved; after onCancel or closing
 * the window frame, the definition is null once open returns.
 */
package com.ixdezo.gui;

import com.ixdezo.domain.config.ImportDefinition;
import com.ixdezo.domain.config.Project;
import com.ixdezo.domain.config.Source;
import com.ixdezo.domain.config.SourceDatabase;
import com.ixdezo.gui.util.ClientUtil;
import com.ixdezo.gui.util.UIExceptionHandler;
import com.ixdezo.gui.widgets.ribbon.UI;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

/**
 * Presents a dialog box for importing objects from a database connection into a new model.
 */
public class CreateModelDlg extends Dialog {

	protected Object result;
	protected Shell shell;
	private Composite composite;
	private Label lblNewModelName;
	private Text txtName;
	private Label lblConnection;
	private Combo coConn;
	private Button pbSave;
	private Button pbCancel;
	private Label lblNewLabel;
	private Label lblDatabaseConnection;
	private Label lblImportTablesAnd;
	private Label lblWhatToImport;
	private Button cbTables;
	private Button cbViews;
	private Button cbTriggers;
	private Button cbStoredProcedures;

	/**
	 * Holds the dialog's output. onSave creates it only if it is still null, so a definition
	 * preset through setImportDefintion is filled in place rather than replaced.
	 */
	private ImportDefinition importDefintion;

	/**
	 * Set only by onSave. open() checks it after the event loop to tell Create model apart from
	 * every other way of closing.
	 */
	private boolean saved;

	/**
	 * Create the dialog
	 * 
	 * @param parent
	 * @param style
	 */
	public CreateModelDlg(Shell parent, int style) {
		super(parent, style);
	}

	/**
	 * Opens the dialog and waits for the user to close it.
	 * 
	 * @return The result returned by the dialog.
	 */
	public Object open() {
		// initGUI must run first, because postInitGUI fills coConn and disables pbSave, which
		// exist only after initGUI.
		initGUI();
		postInitGUI();
		shell.open();
		shell.layout();
		Display display = getParent().getDisplay();
		// Blocks until the shell is closed. The caller then reads
		// getImportDefintion(), not the returned value.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		// Cancel and the window's close button both skip onSave, so they end here with saved
		// false, and a preset definition is cleared too.
		if (!saved) {
			setImportDefintion(null);
		}
		return result;
	}

	/**
	 * Create contents of the dialog
	 */
	private void initGUI() {
		shell = new Shell(getParent(), getStyle());
		shell.setSize(583, 440);
		shell.setText("Import database to model");

		// With a null layout, the white bordered panel and its children keep the pixel bounds
		// given by each setBounds call below.
		composite = new Composite(shell, SWT.BORDER);

		composite.setBackground(SWTResourceManager.getColor(255, 255, 255));
		composite.setBounds(10, 63, 557, 300);
		composite.setLayout(null);
		composite.setLayout(null);

		lblNewModelName = new Label(composite, SWT.NONE);
		lblNewModelName.setBounds(21, 62, 89, 15);
		lblNewModelName.setText("Model name:");
		lblNewModelName.setBackground(SWTResourceManager.getColor(255, 255, 255));

		txtName = new Text(composite, SWT.BORDER);
		// Each edit to the name re-checks whether Create model may be enabled.
		txtName.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent event) {
				onInputChanged();
			}
		});
		txtName.setBounds(115, 59, 231, 20);

		lblConnection = new Label(composite, SWT.NONE);
		lblConnection.setBounds(21, 24, 77, 15);
		lblConnection.setText("Connection:");
		lblConnection.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));

		// READ_ONLY means the combo text can only be one of the added display names, so non-empty
		// text in onInputChanged implies an item is selected.
		coConn = new Combo(composite, SWT.READ_ONLY);
		coConn.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				onInputChanged();
			}
		});
		coConn.setBounds(115, 21, 231, 23);

		lblWhatToImport = new Label(composite, SWT.NONE);
		lblWhatToImport.setBackground(SWTResourceManager.getColor(255, 255, 255));
		lblWhatToImport.setBounds(21, 109, 225, 15);
		lblWhatToImport.setText("What to import:");

		// All four import switches start checked, and onSave copies their current states into the
		// definition.
		cbTables = new Button(composite, SWT.CHECK);
		cbTables.setSelection(true);
		cbTables.setBackground(SWTResourceManager.getColor(255, 255, 255));
		cbTables.setBounds(51, 148, 77, 16);
		cbTables.setText("Tables");

		cbViews = new Button(composite, SWT.CHECK);
		cbViews.setSelection(true);
		cbViews.setBackground(SWTResourceManager.getColor(255, 255, 255));
		cbViews.setBounds(51, 180, 93, 16);
		cbViews.setText("Views");

		cbTriggers = new Button(composite, SWT.CHECK);
		cbTriggers.setSelection(true);
		cbTriggers.setBackground(SWTResourceManager.getColor(255, 255, 255));
		cbTriggers.setBounds(51, 213, 93, 16);
		cbTriggers.setText("Triggers");

		cbStoredProcedures = new Button(composite, SWT.CHECK);
		cbStoredProcedures.setSelection(true);
		cbStoredProcedures.setBackground(SWTResourceManager.getColor(255, 255, 255));
		cbStoredProcedures.setBounds(51, 247, 174, 16);
		cbStoredProcedures.setText("Stored procedures");

		// postInitGUI also makes this the default button, so Enter triggers onSave once the button
		// is enabled.
		pbSave = new Button(shell, SWT.NONE);
		pbSave.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				onSave();
			}
		});
		pbSave.setBounds(368, 377, 97, 25);
		pbSave.setText("Create model");

		pbCancel = new Button(shell, SWT.NONE);
		pbCancel.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				onCancel();
			}
		});
		pbCancel.setBounds(471, 377, 96, 25);
		pbCancel.setText("Cancel");

		lblNewLabel = new Label(shell, SWT.NONE);
		lblNewLabel.setImage(UI.Instance.getImage("img_model_add_large"));
		lblNewLabel.setBounds(10, 10, 37, 47);

		lblDatabaseConnection = new Label(shell, SWT.NONE);
		lblDatabaseConnection.setFont(SWTResourceManager.getFont("Segoe UI", 12, SWT.NORMAL));
		lblDatabaseConnection.setBounds(62, 13, 445, 25);
		lblDatabaseConnection.setText("Create model from database");

		lblImportTablesAnd = new Label(shell, SWT.NONE);
		lblImportTablesAnd.setBounds(63, 37, 508, 15);
		lblImportTablesAnd.setText("Import tables and other objects from a database connection into a new model.");
	}

	/**
	 * Runs once after the widgets exist. A failure while loading connections is shown to the user,
	 * and the dialog still opens afterwards.
	 */
	private void postInitGUI() {
		try {
			Project project = Application.getInstance().getCurrentProject();
			// Each project connection becomes one combo item whose source is stored under its
			// index. For example, the third connection becomes item 2 under key "source2", which
			// onSave rebuilds from getSelectionIndex.
			for (Source source : project.getConnections()) {
				coConn.add(source.getDisplayName());
				// Keyed by position, so two connections of the same name stay apart.
				coConn.setData("source" + (coConn.getItemCount() - 1), source);
			}
			shell.setDefaultButton(pbSave);
			// Starts disabled because the name is empty and no connection is chosen yet.
			// onInputChanged enables it.
			pbSave.setEnabled(false);
			ClientUtil.centerShell(shell);
		} catch (Throwable e) {
			UIExceptionHandler.showException(e);
		}
	}

	public ImportDefinition getImportDefintion() {
		return importDefintion;
	}

	public void setImportDefintion(ImportDefinition importDefintion) {
		this.importDefintion = importDefintion;
	}

	/**
	 * Enables pbSave only when the combo has a selection and ClientUtil.hasValue accepts the name
	 * field. For example, picking a connection while the name is still empty keeps the button
	 * disabled.
	 */
	protected void onInputChanged() {
		boolean isOK = false;
		if (coConn.getText().length() > 0 && ClientUtil.hasValue(txtName)) {
			isOK = true;
		}
		pbSave.setEnabled(isOK);
	}

	protected void onSave() {
		if (importDefintion == null) {
			importDefintion = new ImportDefinition();
		}
		// Trimmed, so " Sales " is stored as "Sales".
		String name = txtName.getText().trim();
		importDefintion.setModelName(name);
		importDefintion.setImportProcedures(cbStoredProcedures.getSelection());
		importDefintion.setImportTables(cbTables.getSelection());
		importDefintion.setImportTriggers(cbTriggers.getSelection());
		importDefintion.setImportViews(cbViews.getSelection());
		// Casts the source stored for the selected entry to SourceDatabase. pbSave is only
		// enabled once a connection is selected, so the lookup has a key.
		importDefintion.setConnection(((SourceDatabase) coConn.getData("source" + coConn.getSelectionIndex())).getConfig());

		saved = true;
		// Closing disposes the shell, which ends the loop in open(). Because saved is now true,
		// the definition is kept.
		shell.close();
	}

	protected void onCancel() {
		// open() would also clear the definition, since saved stays false on this path.
		setImportDefintion(null);
		shell.close();
	}
}
