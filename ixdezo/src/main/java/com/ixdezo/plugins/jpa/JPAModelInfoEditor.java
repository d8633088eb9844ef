/*
 * SWT form for editing a JPA model's package name, output directory, table prefix and default ID
 * field. setModelInfo copies these values into four text fields and clears the dirty flag. Any
 * later edit marks the form dirty and reports a modification to the activity listener.
 * updateModelInfo copies the fields back into the model info only when the form is dirty.
 */
package com.ixdezo.plugins.jpa;

import com.ixdezo.api.plugins.dialect.IActivityListener;
import com.ixdezo.api.plugins.dialect.IModelInfoEditor;
import com.ixdezo.domain.ModelObject;
import com.ixdezo.domain.dialect.DialectConfig;
import com.ixdezo.gui.util.ClientUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

public class JPAModelInfoEditor extends Composite implements IModelInfoEditor {
    
	private JPAModelInfo modelInfo;
	private IActivityListener activityListener;
	@SuppressWarnings("unused")
	private DialectConfig config;
	/**
	 * Set by any text change after setModelInfo, and decides whether updateModelInfo copies the
	 * field values back.
	 */
	private boolean dirty;
	private Label lblCodeGeneration;
	private Label lblPackageName;
	private Text txtPackageName;
	private Label lblOutputDirectory;
	private Text txtOutputDir;
	private Label lblTablePrefix;
	private Text txtTablePrefix;
	private Label lblDefaultIdField;
	private Text txtDefaultID;
    
	public JPAModelInfoEditor(Composite parent, int style) {
        super(parent, style);
        initGUI();
	}
	
	private void initGUI() {
		
		// With a null layout, every control is placed by absolute pixel bounds, so moving one
		// control means adjusting its neighbours' bounds by hand.
		setLayout(null);
			
		lblCodeGeneration = new Label(this,SWT.NONE);
		lblCodeGeneration.setFont(SWTResourceManager.getBoldFont(getFont()));
		lblCodeGeneration.setBounds(10, 10, 142, 15);
		lblCodeGeneration.setText("Code generation:");
		
		lblPackageName = new Label(this, SWT.NONE);
		lblPackageName.setBounds(10, 49, 121, 15);
		lblPackageName.setText("Package name:");
			
		txtPackageName = new Text(this,SWT.BORDER);
		// All four text fields use this listener. Every change calls setDirty(true), which
		// notifies the activity listener on each edit, not only the first.
		txtPackageName.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent evt) {
				setDirty(true);
			}
		});
		txtPackageName.setBounds(143, 46, 275, 21);

		lblOutputDirectory = new Label(this, SWT.NONE);
		lblOutputDirectory.setBounds(10, 85, 121, 15);
		lblOutputDirectory.setText("Output directory:");
		
		txtOutputDir = new Text(this,SWT.BORDER);
		txtOutputDir.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent evt) {
				setDirty(true);
			}
		});
		txtOutputDir.setBounds(143, 82, 275, 21);

		lblTablePrefix = new Label(this, SWT.NONE);
		lblTablePrefix.setBounds(10, 122, 114, 15);
		lblTablePrefix.setText("Table prefix:");
		
		txtTablePrefix = new Text(this,SWT.BORDER);
		txtTablePrefix.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent evt) {
				setDirty(true);
			}
		});
		txtTablePrefix.setBounds(143, 116, 275, 21);
		
		lblDefaultIdField = new Label(this, SWT.NONE);
		lblDefaultIdField.setBounds(10, 158, 114, 15);
		lblDefaultIdField.setText("Default ID field:");

		txtDefaultID = new Text(this,SWT.BORDER);
		txtDefaultID.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent evt) {
				setDirty(true);
			}
		});
		txtDefaultID.setBounds(143, 152, 275, 21);
		
	}
	
	/**
	 * The listener is stored before the fields are filled because setText fires the modify
	 * listeners, which call setDirty and then the listener. dirty is reset afterwards so the
	 * loaded values do not count as edits. The cast fails with ClassCastException for any
	 * ModelObject that is not a JPAModelInfo, and a null model leaves the fields' current text in
	 * place.
	 */
	@Override
	public void setModelInfo(ModelObject modelInfo, DialectConfig dialectConfig, IActivityListener listener) {
		this.modelInfo = (JPAModelInfo)modelInfo;
		activityListener = listener;
		config = dialectConfig;
		if (this.modelInfo != null) {
			txtPackageName.setText(ClientUtil.safeString(this.modelInfo.getPackageName()));
			txtOutputDir.setText(ClientUtil.safeString(this.modelInfo.getOutputDirectory()));
			txtTablePrefix.setText(ClientUtil.safeString(this.modelInfo.getTablePrefix()));
			txtDefaultID.setText(ClientUtil.safeString(this.modelInfo.getDefaultIdField()));
		}
		dirty = false;
	}
	
	/**
	 * When nothing was edited, returns the model info unchanged, which may be null. Otherwise it
	 * creates a model info if none was given and overwrites all four properties from the fields.
	 */
	@Override
	public ModelObject updateModelInfo() {
		if (dirty) {
			if (modelInfo == null) {
				modelInfo = new JPAModelInfo();
			}
			modelInfo.setPackageName(ClientUtil.stringOrNull(txtPackageName));
			modelInfo.setOutputDirectory(ClientUtil.stringOrNull(txtOutputDir));
			modelInfo.setTablePrefix(ClientUtil.stringOrNull(txtTablePrefix));
			modelInfo.setDefaultIdField(ClientUtil.stringOrNull(txtDefaultID));
		}
		return modelInfo;
	}

	@Override
	public void clear() {
	}

	/*
	 * Allows this SWT Composite to be subclassed
	 */
	@Override
	protected void checkSubclass() {
	}

	@Override
	public boolean verify() {
		return true;
	}
	
	/**
	 * Only a change to dirty sends a notification. setModelInfo must have run first so that the
	 * listener is set when the user types.
	 */
	protected void setDirty(boolean dirty) {
	   this.dirty = dirty;
	   if (dirty) {
	       activityListener.onActivity(IActivityListener.ACTIVITY_MODIFICATION,null);
	   }
	}
	
}
