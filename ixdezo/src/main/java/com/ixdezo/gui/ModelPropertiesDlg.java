/*
 * Edits the current model's name and description and, when the model's dialect supplies one, a
 * plugin editor for dialect-specific model data. open() builds the widgets. postInitGUI then loads
 * the model from the current ModellingCtl and asks the dialect for an editor, which it either
 * places on the second tab or removes that tab; if setup throws, the shell is disposed and open
 * returns without showing it. Edits to the text fields or activity in the plugin set a dirty flag.
 * onOK writes back to the model and marks the controller dirty only when something changed, and
 * onCancel asks before discarding changes.
 */
package com.ixdezo.gui;

import com.ixdezo.api.plugins.dialect.Dialect;
import com.ixdezo.api.plugins.dialect.IActivityListener;
import com.ixdezo.api.plugins.dialect.IModelInfoEditor;
import com.ixdezo.domain.dialect.DialectConfig;
import com.ixdezo.gui.modelling.ModellingCtl;
import com.ixdezo.gui.modelling.diagram.VisualModel;
import com.ixdezo.gui.util.ClientUtil;
import com.ixdezo.gui.util.MessageDialog;
import com.ixdezo.gui.util.UIExceptionHandler;
import com.ixdezo.gui.widgets.ribbon.UI;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

/**
 * Presents a dialog box for editing model properties.
 */
public class ModelPropertiesDlg extends Dialog {

	/**
	 * The model being edited. postInitGUI takes it from the current model controller, and onOK
	 * writes changes back into it.
	 */
	protected VisualModel model;
	protected Object result;
	protected Shell shlModelProperties;
	private Composite frmMain;
	private Label lblImg;
	private Label lblEditModelProperties;
	private TabFolder tabFolder;
	private TabItem tiGeneral;
	private Composite frmGeneral;
	private TabItem tiPlugin;
	private ScrolledComposite frmPlugin;
	private DialectConfig config;
	private Label lblModelName;
	private Text txtName;
	private Label lblDescription;
	private Text txtDesc;
	private Composite ctlDialectPlugin;
	private IModelInfoEditor modelInfoEditor;
	private IActivityListener actionListener;
	/**
	 * Set by the name, description and plugin listeners. postInitGUI resets it after loading, so
	 * only user edits count.
	 */
	private boolean dirty;
	private Button btnOk;
	private Composite frmButtons;
	private Button btnCancel;
	private String originalName;

	private ModellingCtl ctlModel;

	/**
	 * Creates the dialog.
	 * 
	 * @param parent
	 * @param style
	 */
	public ModelPropertiesDlg(Shell parent, int style) {
		super(parent, style);
		setText("Model properties");
	}

	/**
	 * Opens the dialog.
	 * 
	 * @return {@code SWT.OK} if changes were applied, otherwise {@code
	 *         SWT.CANCEL}.
	 */
	public Object open() {
		initGUI();
		postInitGUI();
		// postInitGUI disposes the shell after an error, and in that case the dialog returns
		// CANCEL without ever being shown.
		if (shlModelProperties.isDisposed())
			return result;
		shlModelProperties.open();
		shlModelProperties.layout();
		Display display = getParent().getDisplay();
		while (!shlModelProperties.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		return result;
	}

	/**
	 * Initializes GUI components.
	 */
	private void initGUI() {
		// The shell uses its own fixed style (application-modal and resizable), and the FormLayout
		// attachments below let the contents follow its size.
		shlModelProperties = new Shell(getParent(), SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL | SWT.RESIZE);
		shlModelProperties.setImage(UI.Instance.getImage("img_project_model"));
		shlModelProperties.setSize(680, 483);
		shlModelProperties.setText("Model Properties");
		shlModelProperties.setLayout(new FillLayout(SWT.HORIZONTAL));

		frmMain = new Composite(shlModelProperties, SWT.NONE);
		frmMain.setLayout(new FormLayout());

		lblImg = new Label(frmMain, SWT.NONE);
		lblImg.setImage(UI.Instance.getImage("img_model_large"));
		FormData fd_lblImg = new FormData();
		fd_lblImg.top = new FormAttachment(0, 20);
		fd_lblImg.left = new FormAttachment(0, 16);
		lblImg.setLayoutData(fd_lblImg);

		lblEditModelProperties = new Label(frmMain, SWT.NONE);
		lblEditModelProperties.setFont(SWTResourceManager.getFont("Segoe UI", 12, SWT.NORMAL));
		FormData fd_lblEditModelProperties = new FormData();
		fd_lblEditModelProperties.top = new FormAttachment(lblImg, 0, 128);
		fd_lblEditModelProperties.left = new FormAttachment(0, 76);
		lblEditModelProperties.setLayoutData(fd_lblEditModelProperties);
		lblEditModelProperties.setText("Edit model properties");

		tabFolder = new TabFolder(frmMain, SWT.NONE);
		FormData fd_tabFolder = new FormData();
		// The tab folder stretches with the shell but leaves 53 px at the bottom for the button
		// row, which sits between 45 px and 13 px above the bottom edge.
		fd_tabFolder.bottom = new FormAttachment(100, -53);
		fd_tabFolder.right = new FormAttachment(100, -16);
		fd_tabFolder.top = new FormAttachment(0, 72);
		fd_tabFolder.left = new FormAttachment(0, 16);
		tabFolder.setLayoutData(fd_tabFolder);

		tiGeneral = new TabItem(tabFolder, SWT.NONE);
		tiGeneral.setText(" General ");

		frmGeneral = new Composite(tabFolder, SWT.NONE);
		frmGeneral.setBackground(SWTResourceManager.getColor(240, 240, 240));
		tiGeneral.setControl(frmGeneral);
		frmGeneral.setLayout(new FormLayout());

		lblModelName = new Label(frmGeneral, SWT.NONE);
		FormData fd_lblModelName = new FormData();
		fd_lblModelName.right = new FormAttachment(0, 103);
		fd_lblModelName.top = new FormAttachment(0, 10);
		fd_lblModelName.left = new FormAttachment(0, 10);
		lblModelName.setLayoutData(fd_lblModelName);
		lblModelName.setText("Model name:");

		txtName = new Text(frmGeneral, SWT.BORDER);
		txtName.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent evt) {
				onModify();
			}
		});
		FormData fd_txtName = new FormData();
		// The right edge is attached 311 px from the right, so the name field widens as the dialog
		// grows.
		fd_txtName.right = new FormAttachment(100, -311);
		fd_txtName.top = new FormAttachment(0, 31);
		fd_txtName.left = new FormAttachment(0, 10);
		txtName.setLayoutData(fd_txtName);

		lblDescription = new Label(frmGeneral, SWT.NONE);
		FormData fd_lblDescription = new FormData();
		fd_lblDescription.top = new FormAttachment(0, 76);
		fd_lblDescription.left = new FormAttachment(0, 10);
		lblDescription.setLayoutData(fd_lblDescription);
		lblDescription.setText("Description:");

		// Description edits only mark the dialog dirty. Unlike the name, they never change whether
		// OK is enabled.
		txtDesc = new Text(frmGeneral, SWT.BORDER | SWT.MULTI);
		txtDesc.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent evt) {
				setDirty(true);
			}
		});
		FormData fd_txtDesc = new FormData();
		fd_txtDesc.bottom = new FormAttachment(100, -16);
		fd_txtDesc.right = new FormAttachment(100, -16);
		fd_txtDesc.top = new FormAttachment(0, 97);
		fd_txtDesc.left = new FormAttachment(0, 10);
		txtDesc.setLayoutData(fd_txtDesc);

		tiPlugin = new TabItem(tabFolder, SWT.NONE);
		tiPlugin.setText(" Dialect properties ");

		// Scrolled host for the dialect editor. postInitGUI turns on horizontal and vertical
		// expansion so the editor fills the visible area.
		frmPlugin = new ScrolledComposite(tabFolder, SWT.H_SCROLL | SWT.V_SCROLL);
		frmPlugin.setBackground(SWTResourceManager.getColor(240, 240, 240));
		tiPlugin.setControl(frmPlugin);
		frmPlugin.setLayout(new FillLayout(SWT.HORIZONTAL));

		frmButtons = new Composite(frmMain, SWT.NONE);
		RowLayout rl_frmButtons = new RowLayout(SWT.HORIZONTAL);
		rl_frmButtons.spacing = 5;
		rl_frmButtons.wrap = false;
		frmButtons.setLayout(rl_frmButtons);
		FormData fd_frmButtons = new FormData();
		fd_frmButtons.right = new FormAttachment(100, -16);
		fd_frmButtons.bottom = new FormAttachment(100, -13);
		fd_frmButtons.top = new FormAttachment(100, -45);
		// The button row is 192 px wide and anchored bottom-right, which fits two 80 px buttons
		// with 5 px spacing.
		fd_frmButtons.left = new FormAttachment(100, -192);
		frmButtons.setLayoutData(fd_frmButtons);

		btnOk = new Button(frmButtons, SWT.NONE);
		btnOk.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent evt) {
				onOK();
			}
		});
		btnOk.setLayoutData(new RowData(80, -1));
		btnOk.setText("OK");

		btnCancel = new Button(frmButtons, SWT.RIGHT_TO_LEFT);
		btnCancel.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent evt) {
				onCancel();
			}
		});
		btnCancel.setLayoutData(new RowData(80, -1));
		btnCancel.setText("Cancel");
	}

	/**
	 * OK is disabled while the trimmed name is empty, so "   " counts as empty. verify applies the
	 * same rule again.
	 */
	protected void onModify() {
		setDirty(true);
		btnOk.setEnabled(txtName.getText().trim().length() > 0);
	}

	/**
	 * The setText calls fire the modify listeners, which set dirty to true. postInitGUI clears the
	 * flag afterwards.
	 */
	private void setVisualModel(VisualModel model) {
		this.model = model;
		originalName = model.getName();
		txtName.setText(model.getName());
		txtDesc.setText(ClientUtil.safeString(model.getComment()));
	}

	/**
	 * Performs post-initialization tasks
	 */
	private void postInitGUI() {
		try {
			// Any exception from here on, such as one from a missing controller or dialect, goes
			// to the catch block, which disposes the shell.
			ctlModel = Application.getInstance().getCurrentModelCtl();

			setVisualModel(ctlModel.getModel());

			frmPlugin.setExpandHorizontal(true);
			frmPlugin.setExpandVertical(true);

			// Set up an action listener that sets the dirty flag when plugin
			// data is modified.
			actionListener = new IActivityListener() {
				public void onActivity(int activity, Object userData) {
					setDirty(true);
				}
			};

			// Create the plugin for model properties, if provided by a plugin.
			config = Application.getInstance().getServices()
					.getDialectConfig(model.getMetaModel().getDialectName(), model.getMetaModel().getDialectVersion());
			// The dialect is chosen by the meta model's dialect name and version. A null editor
			// means the dialect offers none, and a non-null control must also implement
			// IModelInfoEditor because of the cast below.
			ctlDialectPlugin = Dialect.getDialect(config).getModelInfoEditor(frmPlugin, SWT.NONE);
			if (ctlDialectPlugin != null) {
				modelInfoEditor = (IModelInfoEditor) ctlDialectPlugin;
				// Every activity callback from the editor marks the dialog dirty, whatever the
				// activity code.
				modelInfoEditor.setModelInfo(model.getMetaModel().getPluginData(), config, actionListener);
				frmPlugin.setContent(ctlDialectPlugin);
			} else {
				// With the tab disposed, only General remains, and modelInfoEditor stays null, so
				// verify and onOK skip the plugin.
				tiPlugin.dispose();
			}
			txtName.setFocus();
			// This undoes the dirty flag set while loading the fields, so a dialog the user has
			// not touched counts as clean.
			setDirty(false);
			ClientUtil.centerShell(shlModelProperties);
			// Closing through the window frame returns CANCEL. If an earlier step throws, the
			// error is shown, the dialog is not opened and CANCEL is returned.
			result = SWT.CANCEL;
		} catch (Exception ex) {
			UIExceptionHandler.showException(ex);
			setDirty(false);
			result = SWT.CANCEL;
			shlModelProperties.dispose();
		}
	}

	/**
	 * On valid input, changes are written only when the dialog is dirty. An unchanged dialog
	 * closes with CANCEL, so the caller sees no edit. Plugin data is written first, then the
	 * trimmed name and the description through stringOrNull. On invalid input, Yes closes with
	 * CANCEL and No keeps the dialog open.
	 */
	protected void onOK() {
		try {
			if (verify()) {
				if (isDirty()) {
					if (modelInfoEditor != null) {
						model.getMetaModel().setPluginData(modelInfoEditor.updateModelInfo());
					}
					model.setName(txtName.getText().trim());
					model.setComment(ClientUtil.stringOrNull(txtDesc));
					// Flags the model controller as changed, beyond this dialog's own result.
					ctlModel.setDirty(true);
					result = SWT.OK;
				} else {
					result = SWT.CANCEL;
				}
				shlModelProperties.close();
			} else {
				if (SWT.YES == MessageDialog.showYesNo("Invalid input", "",
						"The model properties contains invalid information. Do you still want to close the dialog? ",
						MessageDialog.MESSAGETYPE_WARNING)) {
					result = SWT.CANCEL;
					shlModelProperties.close();
				}
			}
		} catch (Exception ex) {
			// An error while applying is shown, and the dialog stays open with result unchanged.
			UIExceptionHandler.showException(ex);
		}
	}

	/**
	 * Verifies the input in the dialog.
	 * 
	 * @return {@code true} if there is no error.
	 */
	private boolean verify() {
		// The plugin editor's check runs before the name check, and only when an editor is
		// present.
		if ((modelInfoEditor != null && !modelInfoEditor.verify()))
			return false;
		if (txtName.getText().trim().length() <= 0)
			return false;
		return true;
	}

	/**
	 * A clean dialog closes at once. A dirty one closes only if the user confirms, and No keeps it
	 * open with the edits intact.
	 */
	protected void onCancel() {
		if (!isDirty() || SWT.YES == MessageDialog.showYesNo("Unsaved changes", "",
				"There are unsaved changes. Are you sure you want to cancel? ", MessageDialog.MESSAGETYPE_INFO)) {
			result = SWT.CANCEL;
			shlModelProperties.close();
		}
	}

	public boolean isDirty() {
		return dirty;
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}
}
