/*
 * Dialog that asks for a dialect and a name for a new, empty model. open builds the widgets, lists
 * the application's dialects, runs an event loop until the shell is disposed, and returns
 * dialogResult. Create model is enabled only when both a dialect and a name are given. After
 * SWT.OK, read the choices from getName and getDialect.
 */
package com.ixdezo.gui;

import com.ixdezo.domain.dialect.DialectConfig;
import com.ixdezo.gui.util.ClientUtil;
import com.ixdezo.gui.util.UIExceptionHandler;
import com.ixdezo.gui.widgets.ribbon.UI;

import java.util.List;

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

public class CreateEmptyModelDlg extends Dialog {


	/**
	 * Set to SWT.OK by onSave and SWT.CANCEL by onCancel. It stays 0 when the window's close box
	 * closes the shell.
	 */
	protected int dialogResult;
	protected Shell shell;
	private Composite composite;
	private Label lblNewModelName;
	private Text txtName;
	private Label lblConnection;
	private Combo coDialects;
	private Button pbSave;
	private Button pbCancel;
	private Label lblNewLabel;
	private Label lblDatabaseConnection;
	private Label lblImportTablesAnd;
	private String dialect;
	private String name;

	/**
	 * Create the dialog.
	 */
	public CreateEmptyModelDlg(Shell parent, int style) {
		super(parent, style);
	}

	/**
	 * Open the dialog.
	 * @return the result
	 */
	public Object open() {
		initGUI();
		postInitGUI();

		shell.open();
		shell.layout();
		Display display = getParent().getDisplay();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return dialogResult;
	}

	/**
	 * Create contents of the dialog.
	 */
	private void initGUI() {
		// The shell takes the style passed to the constructor, so the caller decides modality and
		// trim.
		shell = new Shell(getParent(), getStyle());
		shell.setSize(583, 266);
		shell.setText("Create model");

		composite = new Composite(shell, SWT.BORDER);
		composite.setBackground(SWTResourceManager.getColor(255, 255, 255));
		composite.setBounds(10, 63, 557, 122);
		composite.setLayout(null);
		composite.setLayout(null);

		lblNewModelName = new Label(composite, SWT.NONE);
		lblNewModelName.setBounds(21, 62, 89, 15);
		lblNewModelName.setText("Model name:");
		lblNewModelName.setBackground(SWTResourceManager.getColor(255, 255, 255));

		txtName = new Text(composite, SWT.BORDER);
		txtName.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent arg0) {
				onInputChanged();
			}
		});
		txtName.setBounds(115, 59, 231, 20);

		lblConnection = new Label(composite, SWT.NONE);
		lblConnection.setBounds(21, 24, 77, 15);
		lblConnection.setText("Dialect:");
		lblConnection.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));

		coDialects = new Combo(composite, SWT.READ_ONLY);
		coDialects.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				onInputChanged();
			}
		});
		coDialects.setBounds(115, 21, 231, 23);

		pbSave = new Button(shell, SWT.NONE);
		pbSave.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				onSave();
			}
		});
		pbSave.setBounds(368, 200, 97, 25);
		pbSave.setText("Create model");

		pbCancel = new Button(shell, SWT.NONE);
		pbCancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				onCancel();
			}
		});
		pbCancel.setBounds(471, 200, 96, 25);
		pbCancel.setText("Cancel");

		lblNewLabel = new Label(shell, SWT.NONE);
		lblNewLabel.setImage(UI.Instance.getImage("img_model_add_large"));
		lblNewLabel.setBounds(10, 10, 37, 47);

		lblDatabaseConnection = new Label(shell, SWT.NONE);
		lblDatabaseConnection.setFont(SWTResourceManager.getFont("Segoe UI", 12, SWT.NORMAL));
		lblDatabaseConnection.setBounds(62, 13, 445, 25);
		lblDatabaseConnection.setText("Create empty model");

		lblImportTablesAnd = new Label(shell, SWT.NONE);
		lblImportTablesAnd.setBounds(63, 37, 508, 15);
		lblImportTablesAnd.setText("Creates a new empty model");
	}

	private void postInitGUI() {
		try {
			List<DialectConfig> configs = Application.getInstance().getServices().getDialectConfigs();
			// Every dialect config is listed. Unlike ConnectionDlg, nothing is filtered by its
			// hide flag.
			for(DialectConfig config: configs) {
				coDialects.add(config.getDialectName());
			}

			shell.setDefaultButton(pbSave);
			// Starts disabled because both fields are empty until the user fills them.
			pbSave.setEnabled(false);

			ClientUtil.centerShell(shell);
		} catch(Throwable e) {
			UIExceptionHandler.showException(e);
		}
	}

	protected void onInputChanged() {
		boolean isOK = false;
		// The read-only combo has non-empty text only after the user picks a dialect.
		if( coDialects.getText().length() > 0 && ClientUtil.hasValue(txtName)) {
			isOK = true;
		}

		pbSave.setEnabled(isOK);
	}

	protected void onSave() {
		// The result and the values are set before close, so they are ready when open's loop ends
		// and it returns.
		dialogResult = SWT.OK;
		name = txtName.getText().trim();
		dialect = coDialects.getText();
		shell.close();
	}

	protected void onCancel() {
		dialogResult = SWT.CANCEL;
		// Only the dialect is cleared; name keeps whatever an earlier save stored.
		dialect = null;
		shell.close();
	}

	public String getDialect() {
		return dialect;
	}

	public String getName() {
		return name;
	}

	public int getDialogResult() {
		return dialogResult;
	}
}
