/*
 * Modal dialog for editing the connection settings of a SourceDatabase. Call setSource before open
 * to prefill the fields, then call getSource after open returns; a null result means the dialog
 * was cancelled. open builds the widgets, fills the database-type combo from the application's
 * dialect configurations, and runs its own event loop until the shell is disposed. Edits to the
 * text fields run onInputChanged, which decides whether Save and the two database-lookup buttons
 * are enabled. Test connection, Select and Create new each work through withTemporaryConnection,
 * which opens a short-lived connection provider built from the current field values.
 */
package com.ixdezo.gui;

import com.ixdezo.analyzers.db.ConnectionProvider;
import com.ixdezo.analyzers.db.PoolManager;
import com.ixdezo.api.BailoutException;
import com.ixdezo.api.plugins.dialect.Dialect;
import com.ixdezo.domain.config.DatabaseConnectionDefinition;
import com.ixdezo.domain.config.SourceDatabase;
import com.ixdezo.domain.dialect.DialectConfig;
import com.ixdezo.gui.util.ClientUtil;
import com.ixdezo.gui.util.MessageDialog;
import com.ixdezo.gui.util.UIExceptionHandler;
import com.ixdezo.gui.widgets.ribbon.UI;

import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

public class ConnectionDlg extends Dialog {
	protected Object result;
	protected Shell shell;
	private Composite composite;
	private Label label;
	private Text txtServer;
	private Label lblPort;
	private Text txtPort;
	private Label lblDatabaseName;
	private Text txtDatabase;
	private Label lblLoginUser;
	private Text txtUser;
	private Label lblPassword;
	private Text txtPassword;
	private Label lblDatabaseType;
	private Combo coDbType;
	private Button pbSave;
	private Button pbCancel;
	private Label lblHeadingImage;
	private Label lblDatabaseConnection;
	/**
	 * The connection being edited. A null value before open means a new connection is being
	 * created. onSave fills it in, and onCancel resets it to null.
	 */
	private SourceDatabase source;
	private Button btnTestConnection;
	private Button pbSelect;
	private Button pbCreateNew;
	private Label lblDescription;
	private Text txtDescription;
	
	/**
	 * Create the dialog.
	 */
	public ConnectionDlg(Shell parent, int style) {
		super(parent, style);
		
	}

	/**
	 * Open the dialog.
	 * @return the result
	 */
	public Object open() {
		// Must run before postInitGUI, which fills and reads the widgets that initGUI creates.
		initGUI();
		postInitGUI();
		
		shell.open();
		shell.layout();
		Display display = getParent().getDisplay();
		// Blocks the caller until onSave, onCancel or the window's close box disposes the shell.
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
		// APPLICATION_MODAL blocks input to the application's other windows while this dialog is
		// open.
		shell = new Shell(getParent(), SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		shell.setSize(583, 440);
		shell.setText("Edit Database Connection");
		
		composite = new Composite(shell, SWT.BORDER);
		composite.setBackground(SWTResourceManager.getColor(255, 255, 255));
		composite.setBounds(10, 63, 557, 300);
		// With no layout manager, every widget is placed by its absolute setBounds rectangle.
		composite.setLayout(null);
		composite.setLayout(null);
		
		// Read-only, so its text is always one of the dialect names added in postInitGUI, or
		// empty.
		coDbType = new Combo(composite, SWT.READ_ONLY);
		coDbType.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				onSelectDatabaseType();
			}
		});
		coDbType.setBounds(115, 21, 231, 23);
		
		label = new Label(composite, SWT.NONE);
		label.setBounds(20, 62, 66, 15);
		label.setText("Server:");
		label.setBackground(SWTResourceManager.getColor(255, 255, 255));
		
		txtServer = new Text(composite, SWT.BORDER);
		// SWT also fires modify events for programmatic setText calls, so the prefill in
		// postInitGUI re-runs onInputChanged for each field it sets.
		txtServer.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent arg0) {
				onInputChanged();
			}
		}); 
		txtServer.setBounds(115, 59, 231, 20);
		
		lblPort = new Label(composite, SWT.NONE);
		lblPort.setBounds(20, 88, 25, 15);
		lblPort.setText("Port:");
		lblPort.setBackground(SWTResourceManager.getColor(255, 255, 255));
		
		txtPort = new Text(composite, SWT.BORDER);
		txtPort.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent arg0) {
				onInputChanged();
			}
		}); 
		txtPort.setBounds(115, 85, 76, 20);
		
		lblDatabaseName = new Label(composite, SWT.NONE);
		lblDatabaseName.setBounds(20, 187, 84, 15);
		lblDatabaseName.setText("Database name:");
		lblDatabaseName.setBackground(SWTResourceManager.getColor(255, 255, 255));
		
		lblLoginUser = new Label(composite, SWT.NONE);
		lblLoginUser.setBounds(20, 123, 58, 15);
		lblLoginUser.setText("Login user:");
		lblLoginUser.setBackground(SWTResourceManager.getColor(255, 255, 255));
		
		txtUser = new Text(composite, SWT.BORDER);
		txtUser.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent arg0) {
				onInputChanged();
			}
		});
		txtUser.setBounds(115, 120, 231, 20);
		
		lblPassword = new Label(composite, SWT.NONE);
		lblPassword.setBounds(20, 146, 53, 15);
		lblPassword.setText("Password:");
		lblPassword.setBackground(SWTResourceManager.getColor(255, 255, 255));
		
		txtPassword = new Text(composite, SWT.BORDER | SWT.PASSWORD);
		txtPassword.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent arg0) {
				onInputChanged();
			}
		});
		txtPassword.setBounds(115, 146, 231, 20);
		
		lblDatabaseType = new Label(composite, SWT.NONE);
		lblDatabaseType.setBounds(20, 24, 77, 15);
		lblDatabaseType.setText("Database type:");
		lblDatabaseType.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		
		txtDatabase = new Text(composite, SWT.BORDER);
		txtDatabase.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent arg0) {
				onInputChanged();
			}
		});
		txtDatabase.setBounds(115, 184, 231, 20);
		
		pbSelect = new Button(composite, SWT.NONE);
		// Stays disabled until onInputChanged sees a type, server, integer port, user and
		// password.
		pbSelect.setEnabled(false);
		pbSelect.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent evt) {
				onSelectDatabase();
			}
		});
		pbSelect.setBounds(116, 210, 94, 25);
		pbSelect.setText("Select ▾");
		
		pbCreateNew = new Button(composite, SWT.NONE);
		pbCreateNew.setEnabled(false);
		pbCreateNew.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent evt) {
				onCreateNew();
			}
		});
		pbCreateNew.setBounds(216, 210, 94, 25);
		pbCreateNew.setText("Create new...");
		
		lblDescription = new Label(composite, SWT.NONE);
		lblDescription.setToolTipText("A descriptive name, such as \"Customer database in production\"");
		lblDescription.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		lblDescription.setBounds(20, 258, 90, 15);
		lblDescription.setText("Description:");
		
		txtDescription = new Text(composite, SWT.BORDER);
		txtDescription.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent arg0) {
				onInputChanged();
			}
		});
		txtDescription.setBounds(115, 255, 231, 21);
		
		pbSave = new Button(shell, SWT.NONE);
		pbSave.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent evt) {
				onSave();
			}
		});
		pbSave.setBounds(368, 377, 97, 25);
		pbSave.setText("Save");
		
		pbCancel = new Button(shell, SWT.NONE);
		pbCancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				onCancel();
			}
		});
		pbCancel.setBounds(471, 377, 96, 25);
		pbCancel.setText("Cancel");
		
		lblHeadingImage = new Label(shell, SWT.NONE);
		lblHeadingImage.setImage(UI.Instance.getImage("img_database_add_large"));
		lblHeadingImage.setBounds(10, 10, 37, 47);
		
		lblDatabaseConnection = new Label(shell, SWT.NONE);
		lblDatabaseConnection.setFont(SWTResourceManager.getFont("Segoe UI", 12, SWT.NORMAL));
		lblDatabaseConnection.setBounds(63, 20, 185, 37);
		lblDatabaseConnection.setText("Database connection");
		
		btnTestConnection = new Button(shell, SWT.NONE);
		btnTestConnection.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				onTestConnection();
			}
		});
		btnTestConnection.setBounds(10, 377, 116, 25);
		btnTestConnection.setText("Test connection");
	}
	
	private void postInitGUI() {
		
		try {
			// Dialects whose hide flag is Boolean true are skipped. A null flag counts as visible.
			List<DialectConfig> configs = Application.getInstance().getServices().getDialectConfigs();
			for(DialectConfig config: configs) {
				if(config.getHideInConnectionList() != null && config.getHideInConnectionList() == true)
					continue;
				
				coDbType.add(config.getDialectName());
				// Each config is stored on the combo under its dialect name, so
				// onSelectDatabaseType and withTemporaryConnection can look it up from the combo
				// text.
				coDbType.setData(config.getDialectName(), config);
			}
			
			if(source != null && source.getConfig() != null) {
				lblHeadingImage.setImage(UI.Instance.getImage("img_database_large"));
				DatabaseConnectionDefinition def = source.getConfig();
				// Setting the text programmatically fires no selection event, so an existing
				// definition keeps its stored port and user rather than the dialect defaults.
				coDbType.setText(ClientUtil.safeString(def.getDialectName()));
				txtServer.setText(ClientUtil.safeString(def.getServer()));
				txtPort.setText(ClientUtil.safeString(def.getPort()));
				txtDatabase.setText(ClientUtil.safeString(def.getDatabaseName()));
				txtUser.setText(ClientUtil.safeString(def.getUser()));
				txtPassword.setText(ClientUtil.safeString(def.getPassword()));
				txtDescription.setText(ClientUtil.safeString(def.getDescription()));
			}
			else {
				// For a new connection the default type is applied here. If no dialect named MySQL
				// is listed, the read-only combo stays empty and onSelectDatabaseType finds no
				// config.
				coDbType.setText("MySQL");
				onSelectDatabaseType();
			}
			
			shell.setDefaultButton(pbSave);
			// Runs after the prefill, whose modify events may already have enabled Save. Save
			// therefore starts disabled and is enabled only by a later edit.
			pbSave.setEnabled(false);
			
			ClientUtil.centerShell(shell);
		}
		catch(Throwable e) {
			UIExceptionHandler.showException(e);
		}
	}
	
	public SourceDatabase getSource() {
		return source;
	}

	public void setSource(SourceDatabase source) {
		this.source = source;
	}

	/**
	 * Recomputes the button states from the fields. Save needs a type, server, integer port, user
	 * and database name. Select and Create new need the same fields but a password in place of the
	 * database name. For example, server db, port 5432, user app, password x and an empty database
	 * name leave Save disabled but enable Select.
	 */
	protected void onInputChanged() {
		boolean isOK = false;
		boolean isDDLOK = false;
		if( coDbType.getText().length() > 0 && 
			ClientUtil.hasValue(txtServer) &&
			ClientUtil.hasValue(txtPort) && ClientUtil.hasIntegerValue(txtPort) && 
			ClientUtil.hasValue(txtUser)) {
			
			if(ClientUtil.hasValue(txtDatabase)) {
				isOK = true;
			}
			if(ClientUtil.hasValue(txtPassword)) {
				isDDLOK = true;
			}
		}
		
		pbSave.setEnabled(isOK);
		pbCreateNew.setEnabled(isDDLOK);
		pbSelect.setEnabled(isDDLOK);
	}

	/**
	 * Each selection overwrites the port and user with the dialect's defaults when it has them.
	 * The server is only set to localhost when it is blank.
	 */
	protected void onSelectDatabaseType() {
		DialectConfig config = (DialectConfig)coDbType.getData( coDbType.getText() );
		if(config != null && config.getDefaultPort() != null) {
			txtPort.setText( config.getDefaultPort() );
		}
		if(config != null && config.getDefaultUser() != null) {
			txtUser.setText( config.getDefaultUser() );
		}
		
		if(txtServer.getText().trim().length() == 0) {
			txtServer.setText("localhost");
		}
		
		onInputChanged();
		// Moves the caret to the password field, the one value a dialect cannot supply.
		txtPassword.forceFocus();
	}

	protected void onSave() {		
		// Has to run first, because reloadProvider reads the definition that updateSource has just
		// written.
		updateSource();
		
		PoolManager.reloadProvider(source.getConfig());
		
		shell.close();
	}
	
	/**
	 * Callback that receives the selected dialect's config together with an open connection for
	 * the duration of one withTemporaryConnection call.
	 */
	@FunctionalInterface
	interface ConnectionTask {
		void perform(DialectConfig config, Connection conn);
	}
	
	protected void onCreateNew() {
		// The input dialog is prefilled with the current database name. The validator rejects
		// blank or whitespace-only names, and cancelling creates nothing.
		InputDialog dlg = new InputDialog(shell, 
				"Create database", 
				"Database name:", 
				txtDatabase.getText(), 
				new IInputValidator() {				
					public String isValid(String str) {
						String res = null;
						if(str.trim().length() < 1) {
							res = "Please provide a database name";
						}
						return res;
					}
				}
			);
		if(dlg.open() == InputDialog.OK) {
			createDatabase( dlg.getValue() );
		}
	}
	
	/**
	 * Builds a throwaway connection definition from the trimmed server, port, user and password
	 * plus dbname, then runs the task on one connection. The connection is released only when the
	 * task returns normally. The provider is always shut down in finally, and errors during
	 * shutdown are ignored. A BailoutException ends the call silently. Any other failure,
	 * including a missing config when the combo is empty, is shown under errorTitle.
	 */
	private void withTemporaryConnection(String errorTitle, String dbname, ConnectionTask task) {
		ConnectionProvider prov = null;
		try {
			ClientUtil.showWaitCursor();

			DialectConfig config = (DialectConfig)coDbType.getData( coDbType.getText() );
			DatabaseConnectionDefinition tmp = new DatabaseConnectionDefinition(
				config.getDriverName(),
				config.createUrl(txtServer.getText().trim(), txtPort.getText().trim(), dbname),
				txtUser.getText().trim(),
				txtPassword.getText().trim()
			);

			prov = new ConnectionProvider(tmp);

			Connection conn = prov.getConnection();
			task.perform(config, conn);
			prov.releaseConnection(conn);
		}
		catch(BailoutException e) {
		}
		catch(Throwable ex) {
			// The wait cursor is hidden before the error dialog appears; finally hides it again on
			// every path.
			ClientUtil.hideWaitCursor();
			
			MessageDialog.showMessage(
					ex, 
					errorTitle, 
					"", 
					"Please see the attached error for more information."
				);
		}
		finally {
			ClientUtil.hideWaitCursor();
			try {
				if(prov != null) {
					prov.shutdown();
				}
			}
			catch(Exception e) {}
		}
	}

	private void createDatabase(String name) {

		// Connects with an empty database name rather than the name typed in txtDatabase.
		withTemporaryConnection("Could not create database", "", (config, conn) -> {
			try {
				// Substitutes the trimmed name for the $DATABASENAME$ placeholder in the dialect's
				// DDL template. For example, a template CREATE DATABASE $DATABASENAME$ with the
				// name " sales " becomes CREATE DATABASE sales.
				String ddl = config.getCreateDDL().replace("$DATABASENAME$", name.trim());
				try (Statement stmt = conn.createStatement()) {
					stmt.executeUpdate(ddl);
				}

				MessageDialog.showInfo(
						"Create database", 
						"Successfully created database!"
					);

				txtDatabase.setText(name);
			}
			catch(Throwable ex) {
				ClientUtil.hideWaitCursor();
				
				MessageDialog.showMessage(ex, 
					"Create failed", 
					"Could not create database", 
					"The database could not be created. Make sure you have specified the server, port, username and password correctly. Please see the attached error log for more information.");
			}
		});
	}

	protected void onSelectDatabase() {
		if(pbSelect.getMenu() != null) {
			pbSelect.getMenu().dispose();
		}
		
		// The menu is created before connecting so that the task can add one item per database
		// name returned by the dialect. Choosing an item copies its text into txtDatabase.
		Menu mnu = new Menu(shell);

		withTemporaryConnection("Could not create database", "", (config, conn) -> {
			try {
				List<String> names = Dialect.getDialect( config ).getDatabaseNames( conn );
				for(final String name: names) {
					final MenuItem item = new MenuItem(mnu, SWT.NONE);
					item.setText( name );
					item.addSelectionListener(new SelectionAdapter() {
						@Override
						public void widgetSelected(SelectionEvent evt) {
							txtDatabase.setText( item.getText() );
						}
					});
				}
			}
			catch(Throwable ex) {
				ClientUtil.hideWaitCursor();
				MessageDialog.showMessage(ex, "Database error", "Could not retrieve list of databases", "Please see the attached error log for more information.");
			}
		});

		// Converts the button's bottom-left corner from composite coordinates to display
		// coordinates, so the menu drops down directly under Select. It is shown even when the
		// lookup failed and the menu has no items.
		mnu.setLocation(
				composite.toDisplay(
				new Point(pbSelect.getLocation().x, pbSelect.getLocation().y + pbSelect.getSize().y)));
		mnu.setVisible(true);
	}
	
	protected void onTestConnection() {
		// Unlike Select and Create new, this connects to the typed database name, so the test also
		// checks that the database exists.
		withTemporaryConnection("Could not connect database", txtDatabase.getText().trim(), (config, conn) -> {
			MessageDialog.showInfo(
					"Connection test", 
					"Successfully connected to the database");
		});
	}

	/**
	 * Writes the trimmed field values into the source, creating the SourceDatabase and its
	 * definition only when they are absent. An existing definition is modified in place, so other
	 * holders of that object see the new values. The schema is reset on every save.
	 */
	private void updateSource() {
		DatabaseConnectionDefinition config;
		if(source == null) {
			source = new SourceDatabase();
			config = new DatabaseConnectionDefinition();
		}
		else {
			config = source.getConfig();
			if(config == null) {
				config = new DatabaseConnectionDefinition();
			}
		}		
		source.setConfig(config);
		
		String server = txtServer.getText().trim();
		String port = txtPort.getText().trim();
		String database = txtDatabase.getText().trim();
			
		config.setDialectName(coDbType.getText());
		config.setDatabaseName(database);
		config.setPort(port);
		config.setServer(server);
		config.setUser( txtUser.getText().trim() );
		config.setPassword( txtPassword.getText().trim() );
		config.setDescription( ClientUtil.stringOrNull(txtDescription) );
		config.setSchema("");
	}
	
	protected void onCancel() {
		// A null source tells the caller that nothing was saved. An edited source is not modified,
		// because updateSource never ran.
		setSource(null);
		shell.close();
	}
}
