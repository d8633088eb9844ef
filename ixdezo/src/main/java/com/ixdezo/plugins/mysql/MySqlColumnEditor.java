/*
 * Edits the MySQL-specific parts of a column (unsigned, zero fill, character set and collation)
 * and keeps them in a MySqlColumnInfo attached to the column as plugin data. setColumnInfo has to
 * run before any user event, because it stores the activity listener that setDirty calls and the
 * plugin data object that updateColumnInfo writes into. onDataTypeChanged enables the controls the
 * chosen data type allows, and updateZeroFillUnsignedState keeps zero fill dependent on unsigned.
 * The charset drop-down lists the charsets from the dialect's collations, and picking one refills
 * the collation drop-down through populateCollations.
 */
package com.ixdezo.plugins.mysql;

import com.ixdezo.api.plugins.dialect.IActivityListener;
import com.ixdezo.api.plugins.dialect.IColumnEditor;
import com.ixdezo.domain.dialect.DataType;
import com.ixdezo.domain.dialect.DialectConfig;
import com.ixdezo.domain.metamodel.CollationInfo;
import com.ixdezo.domain.metamodel.ColumnInfo;
import com.ixdezo.gui.util.ClientUtil;
import com.ixdezo.gui.util.MessageDialog;
import com.ixdezo.gui.util.UIExceptionHandler;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * MySql implementation of a column editor.
 */
public class MySqlColumnEditor extends Composite implements IColumnEditor {

	/**
	 * Plugin data of colInfo, either taken from it or created and attached in setColumnInfo;
	 * updateColumnInfo writes the widget values here.
	 */
	private MySqlColumnInfo mysqlColInfo;
	private ColumnInfo colInfo;
	private Button cbUnsigned;
	private IActivityListener activityListener;
	private Combo coCharset;
	private Label lblCharacterSet;
	private Label lblCollation;
	private Combo coCollation;
	private Button cbZeroFill;
	private DialectConfig dialectConfig;
	/**
	 * Set only by onDataTypeChanged and false until then, so zero fill cannot be enabled before a
	 * data type is known.
	 */
	private boolean zeroFillable;

	/**
	 * Creates the MySql column editor.
	 * @param parent the parent component.
	 * @param style the SWT styles.
	 */
	public MySqlColumnEditor(Composite parent, int style) {
		super(parent, style);
		initGUI();
		postInitGUI();
	}

	/**
	 * Initializes the GUI.
	 */
	private void initGUI() {
		setLayout(new FormLayout());
		this.cbUnsigned = new Button(this, SWT.CHECK);
		FormData fd_cbUnsigned = new FormData();
		// A FormAttachment with numerator 0 is a fixed pixel offset from the left or top edge, so
		// every control here sits at an absolute position; for example, the unsigned box spans x
		// 320 to 399.
		fd_cbUnsigned.right = new FormAttachment(0, 399);
		fd_cbUnsigned.left = new FormAttachment(0, 320);
		this.cbUnsigned.setLayoutData(fd_cbUnsigned);
		this.cbUnsigned.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent evt) {
				onUnsignedSelected();
			}
		});
		// Starts disabled; onDataTypeChanged enables it only for signable data types.
		this.cbUnsigned.setEnabled(false);
		this.cbUnsigned.setText("Unsigned");

		this.coCharset = new Combo(this, SWT.NONE);
		// The top edge of the unsigned box is still applied even though it is set after
		// setLayoutData, because the FormData is read only when the layout runs.
		fd_cbUnsigned.top = new FormAttachment(0, 20);
		this.coCharset.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent evt) {
				onCharsetSelected();
			}
		});
		FormData fd_coCharset = new FormData();
		fd_coCharset.right = new FormAttachment(0, 300);
		fd_coCharset.top = new FormAttachment(0, 15);
		fd_coCharset.left = new FormAttachment(0, 120);
		this.coCharset.setLayoutData(fd_coCharset);
				
		this.lblCharacterSet = new Label(this, SWT.NONE);
		FormData fd_lblCharacterSet = new FormData();
		fd_lblCharacterSet.right = new FormAttachment(0, 107);
		fd_lblCharacterSet.top = new FormAttachment(0, 19);
		fd_lblCharacterSet.left = new FormAttachment(0, 10);
		this.lblCharacterSet.setLayoutData(fd_lblCharacterSet);
		this.lblCharacterSet.setText("Character set:");
		
		this.lblCollation = new Label(this, SWT.NONE);
		FormData fd_lblCollation = new FormData();
		fd_lblCollation.right = new FormAttachment(0, 65);
		fd_lblCollation.top = new FormAttachment(0, 48);
		fd_lblCollation.left = new FormAttachment(0, 10);
		this.lblCollation.setLayoutData(fd_lblCollation);
		this.lblCollation.setText("Collation:");
		
		this.coCollation = new Combo(this, SWT.NONE);
		this.coCollation.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent evt) {
				onCollationSelected();
			}
		});
		FormData fd_coCollation = new FormData();
		fd_coCollation.left = new FormAttachment(0, 120);
		fd_coCollation.right = new FormAttachment(0, 300);
		fd_coCollation.top = new FormAttachment(0, 44);
		this.coCollation.setLayoutData(fd_coCollation);

		cbZeroFill = new Button(this, SWT.CHECK);
		cbZeroFill.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent evt) {
				onZeroFillSelected();
			}
		});
		FormData fd_cbZeroFill = new FormData();
		fd_cbZeroFill.top = new FormAttachment(0, 49);
		fd_cbZeroFill.right = new FormAttachment(0, 413);
		fd_cbZeroFill.left = new FormAttachment(0, 320);
		cbZeroFill.setLayoutData(fd_cbZeroFill);
		cbZeroFill.setEnabled(false);
		cbZeroFill.setText("Zero fill");
	}

	/**
	 * Unchecking unsigned clears and disables zero fill before the modification is reported.
	 */
	protected void onUnsignedSelected() {
		updateZeroFillUnsignedState();
		setDirty(true);
	}

	protected void onZeroFillSelected() {
		updateZeroFillUnsignedState();
		setDirty(true);
	}

	/**
	 * Logically disables zero fill unless unsigned is enabled.
	 */
	private void updateZeroFillUnsignedState() {
		// Zero fill is only offered while unsigned is checked and the data type allows it;
		// otherwise any zero fill selection is cleared.
		if(!this.cbUnsigned.getSelection() || !this.zeroFillable) {
			// Clearing the selection here means zero fill never stays checked while unsigned is
			// off or the type is not zero-fillable.
			this.cbZeroFill.setSelection(false);
			this.cbZeroFill.setEnabled(false);
		}
		else {
			this.cbZeroFill.setEnabled(true);
		}
		// Mysql automatically sets the unsigned modifier if zerofill is set.
		if(this.cbZeroFill.getSelection())
			this.cbUnsigned.setSelection(true);
	}

	/**
	 * Notifies the listener of user activity.
	 */
	protected void setDirty(boolean dirty) {
        // Only a true argument notifies; the listener comes from setColumnInfo and must be set by
        // the time a widget event arrives.
        if(dirty)
            this.activityListener.onActivity(IActivityListener.ACTIVITY_MODIFICATION, null);
    }

	/**
	 * Runs after the GUI components have been created.
	 */
	private void postInitGUI() {
	}

	/**
	 * Allows subclassing of the SWT widget.
	 */
	protected void checkSubclass() {}

	/**
	 * @see IColumnEditor#setColumnInfo(DialectConfig, ColumnInfo, IActivityListener)
	 */
	public void setColumnInfo(DialectConfig config, ColumnInfo colInfo,
				IActivityListener listener) {
		this.colInfo = colInfo;
        // Plugin data must be null or a MySqlColumnInfo; any other type fails this cast outside
        // the try block below.
        this.mysqlColInfo = (MySqlColumnInfo) colInfo.getPluginData();
        this.activityListener = listener;
        this.dialectConfig = config;
        // When the column has no plugin data yet, a new object is attached so updateColumnInfo
        // always has a target.
        if(this.mysqlColInfo == null) {
        	mysqlColInfo = new MySqlColumnInfo();
        	colInfo.setPluginData(mysqlColInfo);
        }
        // Stored flags are passed to safeBool with false as the fallback before they set the
        // checkboxes.
        this.cbUnsigned.setSelection(ClientUtil.safeBool(mysqlColInfo.getIsUnsigned(), false));
        this.cbZeroFill.setSelection(ClientUtil.safeBool(mysqlColInfo.getZeroFill(), false));
	    try {
	    	// Both lists are emptied first so that loading another column does not add its
	    	// charsets to the old entries.
	    	coCharset.removeAll();
	    	coCollation.removeAll();
	    	// The leading empty entry lets the user choose no charset, which updateColumnInfo
	    	// stores through stringOrNull.
	    	coCharset.add("");
	    	if(config != null) {
		    	List<CollationInfo> collations = config.getCollations();
		    	if(collations != null) {
		   			// Duplicates are skipped only against the previous entry, so charsets appear
		   			// once only if the collations are grouped by charset; for example, utf8, utf8,
		   			// latin1, utf8 lists utf8 twice.
		   			String prev = "";
		    		for(CollationInfo coll : collations) {
		    			if(!coll.getCharset().equals(prev))
		    				coCharset.add(coll.getCharset());
		    			prev = coll.getCharset();
		    		}
		    	}

		    	// populateCollations filters by the combo's text, so the charset is set first; it
		    	// may preselect the charset's default collation, which the stored collation on the
		    	// next step then replaces.
		    	if(ClientUtil.isValidString(mysqlColInfo.getCharset())) {
			       	coCharset.setText(mysqlColInfo.getCharset());	    	
			       	populateCollations();
		    	}
		    	
		       	if(ClientUtil.isValidString(mysqlColInfo.getCollation()))
			       	coCollation.setText(mysqlColInfo.getCollation());
	    	}
	    }
	    catch(Exception ex) {
	    	// Failures while filling the lists are shown to the user instead of thrown; the
	    	// checkbox values set above stay in place.
	    	UIExceptionHandler.showException(ex);
	    }
	}

	/**
	 * @see IColumnEditor#updateColumnInfo()
	 */
	public boolean updateColumnInfo() {
		// Only a data type rename makes this true; the plugin data below is written in every call.
		boolean colChanged = false;
        this.mysqlColInfo.setIsUnsigned(ClientUtil.trueOrNull(this.cbUnsigned.getSelection()));
        this.mysqlColInfo.setZeroFill(ClientUtil.trueOrNull(this.cbZeroFill.getSelection()));
        // Charset and collation combo text goes through stringOrNull before it is stored.
        this.mysqlColInfo.setCharset(ClientUtil.stringOrNull(coCharset.getText()));
        this.mysqlColInfo.setCollation(ClientUtil.stringOrNull(coCollation.getText()));
        
        // If numeric selected, then offer to switch the data type to decimal.
        if(colInfo.getDataTypename().equalsIgnoreCase("numeric") &&
        		SWT.YES == MessageDialog.showYesNo("Data type", "Numeric to decimal conversion", "MySQL numeric is implemented as decimal. To avoid false positives during comparison, it is recommended that you use 'decimal' instead of 'numeric'. Would you like to switch to decimal now?", MessageDialog.MESSAGETYPE_WARNING)) {
        	// Asked on every call while the type name is numeric and the user answers no; the type
        	// name must be non-null for equalsIgnoreCase.
        	colInfo.setDataTypename("decimal");
        	colChanged = true;
        }
        
        return colChanged;
	}
	
    /**
     * @see IColumnEditor#verify()
     */
	public boolean verify() {
		// No MySQL-specific check is made, so the column is always accepted.
		return true;
	}

	/**
	 * Sets the unsigned and zero fill checkboxes and the character set
	 * enabled state according to the data type.
	 * @see IColumnEditor#onDataTypeChanged(DataType)
	 */
	public void onDataTypeChanged(DataType data) {
		// A null data type leaves every control as it is.
		if(data != null) {
			this.cbUnsigned.setEnabled(ClientUtil.safeBool(data.getIsSignable(), false));
			// Kept in a field because updateZeroFillUnsignedState reads it again on each checkbox
			// click.
			this.zeroFillable = ClientUtil.safeBool(data.getIsZeroFillable(), false);
			this.cbZeroFill.setEnabled(this.zeroFillable);
			// Runs after zero fill has been enabled from the type, so zero fill is disabled again
			// when unsigned is not checked; a zero-fillable type with unsigned off ends with zero
			// fill disabled.
			updateZeroFillUnsignedState();
			
			// Only the Character category (in any case) keeps charset and collation; for any other
			// type they are blanked, so updateColumnInfo stores them empty.
			if(data.getCategory().equalsIgnoreCase("Character")) {
				coCharset.setEnabled(true);
				coCollation.setEnabled(true);
			}
			else {
				coCharset.setText("");
				coCollation.setText("");
				coCharset.setEnabled(false);
				coCollation.setEnabled(false);
			}
			
		}
	}

	/**
	 * A new charset rebuilds the collation list before the change is reported.
	 */
	protected void onCharsetSelected() {
	    populateCollations();
		setDirty(true);    
	}
	
	/**
	 * Populates the collation drop down based on the current
	 * charset selection.
	 */
	public void populateCollations() {
    	// Emptied first; with no dialect config the list stays empty.
    	coCollation.removeAll();
    	if(dialectConfig != null) {
	    	List<CollationInfo> collations = dialectConfig.getCollations();
	    	if(collations != null) {
    			String charset = coCharset.getText();
	    		for(CollationInfo coll : collations) {
	    			// The match is exact and case-sensitive; if several matching collations are
	    			// flagged as default, the last one stays selected.
	    			if(coll.getCharset().equals(charset)) {
		    			coCollation.add(coll.getCollation());
		    			if(coll.isDefaultCollation())
		    				coCollation.setText(coll.getCollation());
	    			}
    			}
	    	}

	    }	
	}

	/**
	 * Only reports the change; the collation text is read later in updateColumnInfo.
	 */
	protected void onCollationSelected() {
		setDirty(true);    
	}

	/**
	 * Clears the content.
	 * @see IColumnEditor#clear()
	 */
	public void clear() {
		// Resets only the two checkboxes; the charset and collation combos keep their lists and
		// text.
		this.cbUnsigned.setSelection(false);
		this.cbUnsigned.setEnabled(false);
		this.cbZeroFill.setSelection(false);
		this.cbZeroFill.setEnabled(false);
	}
}
