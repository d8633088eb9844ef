package com.ixdezo.plugins.mysql;

import com.ixdezo.api.plugins.dialect.IActivityListener;
import com.ixdezo.api.plugins.dialect.IModelInfoEditor;
import com.ixdezo.domain.ModelObject;
import com.ixdezo.domain.dialect.DialectConfig;
import com.ixdezo.domain.metamodel.CollationInfo;
import com.ixdezo.gui.util.ClientUtil;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * MySql implementation of the model info editor. This
 * is used to edit model level information such as
 * the default character set and collation.
 */
public class MySqlModelInfoEditor extends Composite implements IModelInfoEditor{

	private MySqlModelInfo modelInfo;
	private IActivityListener activityListener;
	private DialectConfig config;
	private boolean dirty;
	private Label lblDefaultCharacterSet;
	private Combo coCharset;
	private Label lblDefaultCollation;
	private Combo coCollation;

	/**
	 * Creates the MySql model info editor.
	 * @param parent the parent composite.
	 * @param style the SWT styles.
	 */
	public MySqlModelInfoEditor(Composite parent, int style) {
		super(parent, style);
		this.initGUI();
	}

	/**
	 * Initializes the GUI.
	 */
	private void initGUI() {
		// No layout manager; every control is placed with fixed setBounds coordinates.
		setLayout(null);
		
		lblDefaultCharacterSet = new Label(this, SWT.NONE);
		lblDefaultCharacterSet.setBounds(10, 10, 224, 15);
		lblDefaultCharacterSet.setText("Default character set:");
		
		coCharset = new Combo(this, SWT.NONE);
		coCharset.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent evt) {
				onCharsetSelected();
			}
		});
		coCharset.setBounds(10, 31, 235, 23);
		
		lblDefaultCollation = new Label(this, SWT.NONE);
		lblDefaultCollation.setBounds(10, 76, 196, 15);
		lblDefaultCollation.setText("Default collation:");
		
		coCollation = new Combo(this, SWT.NONE);
		coCollation.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent evt) {
				onCollationSelected();
			}
		});
		coCollation.setBounds(10, 97, 235, 23);
		
	}

	/**
	 * Allows subclassing of the SWT widget.
	 */
	protected void checkSubclass() {}

	/**
	 * @see IModelInfoEditor#setModelInfo(ModelObject, DialectConfig, IActivityListener)
	 */
	public void setModelInfo(ModelObject minfo, DialectConfig dialectConfig,
			IActivityListener listener) {
		this.modelInfo = (MySqlModelInfo) minfo;
        this.activityListener = listener;
        this.config = dialectConfig;
        
        // Both lists are rebuilt on each call; the blank first charset lets the model carry no
        // default charset.
        coCharset.removeAll();
    	coCollation.removeAll();
    	coCharset.add("");

    	// The dialect config is used directly, so it must not be null here. A charset is added
    	// only when it differs from the previous entry, which assumes collations grouped by
    	// charset.
    	List<CollationInfo> collations = dialectConfig.getCollations();
    	if(collations != null) {
    		String prev = "";
    		for(CollationInfo coll : collations) {
    			if(!coll.getCharset().equals(prev))
    				coCharset.add(coll.getCharset());
    			prev = coll.getCharset();
    		}
    	}

    	// A null model info leaves only the charset list filled. The charset goes in first so
    	// populateCollations can preselect its default collation, which a stored default collation
    	// then replaces.
    	if(modelInfo != null) {
	    	if(ClientUtil.isValidString(modelInfo.getDefaultCharset())) {
		       	coCharset.setText(modelInfo.getDefaultCharset());
		       	populateCollations();
	    	}
	    	if(ClientUtil.isValidString(modelInfo.getDefaultCollation()))
		       	coCollation.setText(modelInfo.getDefaultCollation());
	    }
    	// Loading ends in a clean state, so only a later user selection makes updateModelInfo
    	// write anything.
    	this.dirty = false;
	}
	
	protected void onCharsetSelected() {
		populateCollations();
		setDirty(true);	
	}

	protected void onCollationSelected() {
		setDirty(true);
	}


    /**
     * Protected method to set the dirty flag.
     * @param dirty if true, the model info is dirty, if false it is not.
     */
    protected void setDirty(boolean dirty) {
    	// The flag is kept even when false; the listener is notified only for true and must have
    	// been supplied by setModelInfo.
    	this.dirty = dirty;
        if(dirty) {
            this.activityListener.onActivity(IActivityListener.ACTIVITY_MODIFICATION, null);
        }
    }

	/**
	 * Populates the collation drop down based on the current
	 * charset selection.
	 */
	public void populateCollations() {
    	coCollation.removeAll();
    	// Uses the config from setModelInfo, so that call must come first. Matching is exact, and
    	// a default-flagged collation becomes the shown text.
    	List<CollationInfo> collations = config.getCollations();
    	if(collations != null) {
			String charset = coCharset.getText();
    		for(CollationInfo coll : collations) {
    			if(coll.getCharset().equals(charset)) {
	    			coCollation.add(coll.getCollation());
	    			if(coll.isDefaultCollation())
	    				coCollation.setText(coll.getCollation());
    			}
			}
    	}
	}

	/**
	 * @see IModelInfoEditor#updateModelInfo()
	 */
	public ModelObject updateModelInfo() {
		// Without user edits the object passed to setModelInfo is returned untouched, possibly
		// null; after an edit a missing one is created so the selection is kept.
		if(this.dirty) {
			if(this.modelInfo == null)
				modelInfo = new MySqlModelInfo();
			modelInfo.setDefaultCharset(ClientUtil.stringOrNull(coCharset.getText()));
			modelInfo.setDefaultCollation(ClientUtil.stringOrNull(coCollation.getText()));		
		}
		return this.modelInfo;
	}

	/**
	 * @see IModelInfoEditor#clear()
	 */
	public void clear() {
	}
	
	/**
     * @see IModelInfoEditor#verify()
     */
	public boolean verify() {
		return true;
	}

}
