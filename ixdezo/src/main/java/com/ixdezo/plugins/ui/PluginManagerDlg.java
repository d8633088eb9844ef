/*
 * Lists each UI task plugin in an SWT table with a checkbox that shows whether the plugin is
 * active. Each plugin's flag lives in its own storage file, named after the plugin's path plus
 * .config. The file is read when the table is filled and written back when Ok is pressed. open
 * builds the widgets, fills the table and centers the shell, then runs the event loop until the
 * shell is disposed.
 */
package com.ixdezo.plugins.ui;

import com.ixdezo.api.plugins.TaskPluginRegistry;
import com.ixdezo.domain.config.GenericConfigMap;
import com.ixdezo.domain.task.TaskPlugin;
import com.ixdezo.gui.util.ClientUtil;
import com.ixdezo.gui.util.UIExceptionHandler;
import com.ixdezo.persistence.DomainObjectStorage;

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

public class PluginManagerDlg extends Dialog {
	/**
	 * Suffix added to a plugin's path to name the file that holds its settings map.
	 */
	private static final String CONFIG_EXT = ".config";
	/**
	 * Map key whose Boolean value records the checkbox state.
	 */
	private static final String CONFIG_KEY_ACTIVE = "active";
	
	protected Object result;
	protected Shell shell;

	private Label lblIcon;
	private Label lblActivatePlugins;
	private Label lblRestartNote;
	private Table lstPlugins;
	private TableColumn tblclmnPlugin;
	private Button btnok;
	
	/**
	 * Create the dialog.
	 * @param parent
	 * @param style
	 */
	public PluginManagerDlg(Shell parent, int style) {
		// The text set here becomes the shell title once initGUI creates the shell.
		super(parent, style);
		setText("Plugins");
	}

	/**
	 * Open the dialog.
	 * @return the result
	 */
	public Object open() {
		// initGUI must run first, since postInitGUI fills and centers the shell it creates.
		initGUI();
		postInitGUI();
		shell.open();
		shell.layout();
		Display display = getParent().getDisplay();
		// Blocks the caller and dispatches events until onOK or the window's close button disposes
		// the shell.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return result;
	}

	private void initGUI() {
		shell = new Shell(getParent(), getStyle());
		shell.setSize(606, 394);
		shell.setText(getText());
		FormLayout formLayout = new FormLayout();
		shell.setLayout(formLayout);
		
		lblIcon = new Label(shell, SWT.NONE);
		FormData fd_lblIcon = new FormData();
		// FormAttachment(0, n) puts an edge n pixels from the shell's top or left, so these labels
		// keep fixed positions when the shell is resized.
		fd_lblIcon.top = new FormAttachment(0, 23);
		fd_lblIcon.left = new FormAttachment(0, 21);
		lblIcon.setLayoutData(fd_lblIcon);
		lblIcon.setImage(SWTResourceManager.getImage(PluginManagerDlg.class, "/img/app/toolbar/task/box_software_32x32.png"));
		
		lblActivatePlugins = new Label(shell, SWT.NONE);
		FormData fd_lblActivatePlugins = new FormData();
		fd_lblActivatePlugins.right = new FormAttachment(0, 360);
		fd_lblActivatePlugins.top = new FormAttachment(0, 23);
		fd_lblActivatePlugins.left = new FormAttachment(0, 65);
		lblActivatePlugins.setLayoutData(fd_lblActivatePlugins);
		lblActivatePlugins.setFont(SWTResourceManager.getBoldFont(lblActivatePlugins.getFont()));
		lblActivatePlugins.setText("Activate and deactivate plugins");
		
		lblRestartNote = new Label(shell, SWT.NONE);
		// Setting the icon's right edge after setLayoutData still takes effect, because the label
		// holds this same FormData object and the layout is computed later.
		fd_lblIcon.right = new FormAttachment(0, 59);
		FormData fd_lblRestartNote = new FormData();
		fd_lblRestartNote.right = new FormAttachment(0, 486);
		fd_lblRestartNote.top = new FormAttachment(0, 50);
		fd_lblRestartNote.left = new FormAttachment(0, 65);
		lblRestartNote.setLayoutData(fd_lblRestartNote);
		lblRestartNote.setText("A restart of KeyDeveloper is required to load and unload plugins");
		
		lstPlugins = new Table(shell, SWT.BORDER | SWT.CHECK | SWT.FULL_SELECTION);
		FormData fd_lstPlugins = new FormData();
		// Offsets against 100 percent tie the table to the bottom and right edges, so it grows
		// with the shell and leaves room for the Ok button below.
		fd_lstPlugins.bottom = new FormAttachment(100, -55);
		fd_lstPlugins.right = new FormAttachment(100, -16);
		fd_lstPlugins.top = new FormAttachment(0, 93);
		fd_lstPlugins.left = new FormAttachment(0, 21);
		lstPlugins.setLayoutData(fd_lstPlugins);
		lstPlugins.setHeaderVisible(true);
		lstPlugins.setLinesVisible(true);
		
		tblclmnPlugin = new TableColumn(lstPlugins, SWT.NONE);
		tblclmnPlugin.setWidth(451);
		tblclmnPlugin.setText("Plugin");
		
		btnok = new Button(shell, SWT.NONE);
		btnok.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent evt) {
				onOK();
			}
		});
		FormData fd_btnok = new FormData();
		fd_btnok.right = new FormAttachment(100, -16);
		fd_btnok.bottom = new FormAttachment(100, -14);
		fd_btnok.top = new FormAttachment(100, -39);
		fd_btnok.left = new FormAttachment(100, -92);
		btnok.setLayoutData(fd_btnok);
		btnok.setText("&Ok");
	}

	private void postInitGUI() {
		ClientUtil.centerShell(shell);
		
		try {
			for (TaskPlugin plugin : TaskPluginRegistry.getUIPlugins()) {				
				TableItem ti = new TableItem(lstPlugins, SWT.NONE);
				// The plugin is stored on the row so onOK can map each row back to its config
				// file.
				ti.setData(plugin);
				ti.setText(plugin.getName());				
				
				// check if this item is active - load associated .config file
				DomainObjectStorage conf = new DomainObjectStorage(plugin.getPath() + CONFIG_EXT);
				GenericConfigMap map = (GenericConfigMap) conf.load();
				// A null map or an absent key leaves the row unchecked.
				if (map != null && map.getMap().containsKey(CONFIG_KEY_ACTIVE)) {
					ti.setChecked((Boolean) map.getMap().get(CONFIG_KEY_ACTIVE));
				}
			}
		} catch (Exception ex) {
			UIExceptionHandler.showException(ex);
		}
	}
	
	
	protected void onOK() {
		try {
			for (TableItem item : lstPlugins.getItems()) {
				TaskPlugin plugin = (TaskPlugin) item.getData();
				
				DomainObjectStorage conf = new DomainObjectStorage(plugin.getPath() + CONFIG_EXT);
				GenericConfigMap map = (GenericConfigMap) conf.load();
				
				// With no stored map a new one is created; otherwise the other stored keys are
				// kept and only the active entry is overwritten.
				if (map == null) {
					map = new GenericConfigMap();					
				}
				
				map.getMap().put(CONFIG_KEY_ACTIVE, item.getChecked());
				
				conf.save(map);
			}
			
			// The dialog closes only after every row has been saved. A failure part way leaves the
			// earlier files written and the dialog open while the error is shown.
			shell.close();
		} catch (Exception ex) {
			UIExceptionHandler.showException(ex);			
		}
	}
}
