/*
 * Edits MySQL table options (engine, version, character set and collation) that are kept in a
 * MySqlTableInfo attached to a TableInfo as plugin data. No layout is set, so each widget is
 * placed by absolute bounds. setTableInfo loads the widgets from the plugin data and creates that
 * data when it is missing; updateTableInfo copies the widget values back. Engine, charset and
 * collation selections report a modification through onModify, and the version field has no
 * listener.
 */
package com.ixdezo.plugins.mysql;

import com.ixdezo.api.plugins.dialect.IActivityListener;
import com.ixdezo.api.plugins.dialect.ITableEditor;
import com.ixdezo.domain.dialect.DialectConfig;
import com.ixdezo.domain.metamodel.CollationInfo;
import com.ixdezo.domain.metamodel.TableInfo;
import com.ixdezo.gui.util.ClientUtil;
import com.ixdezo.gui.util.UIExceptionHandler;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * MySql table editor.
 */
public class MySqlTableEditor extends Composite implements ITableEditor, MySqlConstants {
	private Label lblEngine;
	private Combo coEngine;
	private Label lblVersion;
	private Text txtVersion;
	private TableInfo tableInfo;
	/**
	 * Plugin data of tableInfo; updateTableInfo writes into it.
	 */
	private MySqlTableInfo mySqlInfo;
	private IActivityListener listener;
	private Label lblCharacterSet;
	private Combo coCharset;
	private Label lblCollation;
	private Combo coCollation;
	private DialectConfig dialectConfig;

	/**
	 * Creates the MySql table editor.
	 * @param parent the parent component.
	 * @param style the SWT styles.
	 */
	public MySqlTableEditor(Composite parent, int style) {
		super(parent, style);
		this.initGUI();
	}

	/**
	 * Initializes the GUI components.
	 */
	private void initGUI() {
		lblEngine = new Label(this, SWT.NONE);
		lblEngine.setBounds(10, 10, 55, 15);
		lblEngine.setText("Engine:");
		
		// In a read-only SWT combo, setText only selects an item that matches the text, so a
		// stored engine outside this list is not shown and clear's empty text selects the default
		// entry.
		coEngine = new Combo(this, SWT.READ_ONLY);
		coEngine.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent evt) {
				onModify();
			}
		});
		coEngine.setItems(new String[] {
			ENGINE_DEFAULT,
			ENGINE_INNODB, ENGINE_MYISAM, 
			ENGINE_MERGE, ENGINE_MEMORY, ENGINE_BDB, 
			ENGINE_FEDERATED, ENGINE_ARCHIVE, 
			ENGINE_CSV, ENGINE_BLACKHOLE});
		coEngine.setBounds(120, 7, 180, 23);

		lblVersion = new Label(this, SWT.NONE);
		lblVersion.setBounds(10, 46, 55, 15);
		lblVersion.setText("Version:");
		
		// No listener is attached, so version edits are only picked up by updateTableInfo.
		txtVersion = new Text(this, SWT.BORDER);
		txtVersion.setBounds(120, 43, 180, 21);
		
		lblCharacterSet = new Label(this, SWT.NONE);
		lblCharacterSet.setText("Character set:");
		lblCharacterSet.setBounds(10, 84, 97, 15);
		
		coCharset = new Combo(this, SWT.NONE);
		coCharset.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent evt) {
				onCharsetSelected();
			}
		});
		coCharset.setBounds(120, 80, 180, 23);
		
		lblCollation = new Label(this, SWT.NONE);
		lblCollation.setText("Collation:");
		lblCollation.setBounds(10, 113, 55, 15);
		
		coCollation = new Combo(this, SWT.NONE);
		coCollation.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent evt) {
				onCollationSelected();
			}
		});
		coCollation.setBounds(120, 109, 180, 23);
	}

	/**
	 * Allows subclassing of the SWT widget.
	 */
	protected void checkSubclass() {}
	
	/**
	 * Sets the table info to edit.
	 * @see ITableEditor#setTableInfo(DialectConfig, TableInfo, IActivityListener)
	 */
	public void setTableInfo(DialectConfig config, TableInfo tableInfo, IActivityListener listener) {
        this.tableInfo = tableInfo;
        // Plugin data must be null or a MySqlTableInfo; any other type fails this cast before the
        // try block.
        this.mySqlInfo = (MySqlTableInfo) tableInfo.getPluginData();
        this.listener = listener;
        this.dialectConfig = config;
        if(this.mySqlInfo == null) {
        	this.mySqlInfo = new MySqlTableInfo();
        	tableInfo.setPluginData(this.mySqlInfo);
        }
        
        // Engine and version are copied only when the plugin data has them.
        if(mySqlInfo.getEngine() != null)
			coEngine.setText(mySqlInfo.getEngine());
		if(mySqlInfo.getVersion() != null)
			txtVersion.setText(mySqlInfo.getVersion());
		
		// The charset stuff is managed independently.
		try {
	    	// Lists are rebuilt so that charsets from an earlier table do not pile up; the empty
	    	// entry means no charset.
	    	coCharset.removeAll();
	    	coCollation.removeAll();
	    	coCharset.add("");
	    	if(config != null) {
		    	List<CollationInfo> collations = config.getCollations();
		    	if(collations != null) {
		    		String prev = "";
		    		for(CollationInfo coll : collations) {
		    			// Duplicates are skipped only against the previous charset, so the
		    			// collations are expected to be grouped by charset.
		    			if(!coll.getCharset().equals(prev))
		    				coCharset.add(coll.getCharset());
		    			prev = coll.getCharset();
		    		}
		    	}
		    	
		    	// The charset is set before populateCollations, which filters on it; the stored
		    	// collation then replaces any default it selected.
		    	if(ClientUtil.isValidString(mySqlInfo.getCharset())) {
			       	coCharset.setText(mySqlInfo.getCharset());	    	
			       	populateCollations();
		    	}
		    	
		       	if(ClientUtil.isValidString(mySqlInfo.getCollation()))
			       	coCollation.setText(mySqlInfo.getCollation());
		    }
	    }
	    catch(Exception ex) {
	    	// Errors while filling the charset lists are shown to the user instead of thrown.
	    	UIExceptionHandler.showException(ex);
	    }
	}

	/**
	 * @see ITableEditor#updateTableInfo()
	 */
	public void updateTableInfo() {
		// The engine text is stored as it is, empty for the default entry; the version is trimmed,
		// and charset and collation go through stringOrNull.
		this.mySqlInfo.setEngine(coEngine.getText());
		this.mySqlInfo.setVersion(txtVersion.getText().trim());
		this.mySqlInfo.setCharset(ClientUtil.stringOrNull(coCharset.getText()));
		this.mySqlInfo.setCollation(ClientUtil.stringOrNull(coCollation.getText()));
	}

	/**
	 * @see ITableEditor#clear()
	 */
	public void clear() {
		// Only engine and version are reset; the charset and collation combos keep their content.
		coEngine.setText("");
		txtVersion.setText("");
	}

	/**
	 * @see ITableEditor#verify()
	 */
	public boolean verify() {
		return true;
	}
	
	/**
     * Method to set the dirty flag.
     * @param dirty if true, the table is dirty, if false it is not.
     */
    private void setDirty(boolean dirty) {
    	// The argument is ignored, so every call notifies through onModify.
    	onModify();
    }

	/**
	 * Event handler for a modification.
	 */
	protected void onModify() {
		// Events that arrive before setTableInfo has supplied a listener are dropped.
		if(listener != null)
			listener.onActivity(IActivityListener.ACTIVITY_MODIFICATION, null);
		
	}

	protected void onCharsetSelected() {
		populateCollations();
		setDirty(true);	
	}

	/**
	 * Populates the collation drop down based on the current
	 * charset selection.
	 */
	public void populateCollations() {
    	coCollation.removeAll();
    	if(dialectConfig != null) {
	    	List<CollationInfo> collations = dialectConfig.getCollations();
	    	if(collations != null) {
    			String charset = coCharset.getText();
	    		for(CollationInfo coll : collations) {
	    			// The exact, case-sensitive charset match decides which collations are listed,
	    			// and the last matching default collation stays selected.
	    			if(coll.getCharset().equals(charset)) {
		    			coCollation.add(coll.getCollation());
		    			if(coll.isDefaultCollation())
		    				coCollation.setText(coll.getCollation());
	    			}
    			}
	    	}

	    }	
	}

	protected void onCollationSelected() {
		setDirty(true);    
	}


}
