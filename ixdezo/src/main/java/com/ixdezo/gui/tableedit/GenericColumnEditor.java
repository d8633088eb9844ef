/*
 * An SWT panel that edits one table column's metadata, held in a ColumnInfo, for the dialect
 * passed in. setColumn stores the model and the dialect's config, builds the type list, creates
 * the dialect's plugin editor by reflection the first time, and copies the column into the
 * widgets. Every user edit goes through setDirty, which turns Save and Cancel on or off. onSave
 * checks the numeric fields, writes the widgets back into the same ColumnInfo, lets the plugin
 * editor update it, and notifies the activity listener. setColumn must run before onSave or the
 * annotations button is used, because colInfo, config and dialect are null until then.
 */
package com.ixdezo.gui.tableedit;

import com.ixdezo.api.plugins.dialect.Dialect;
import com.ixdezo.api.plugins.dialect.IActivityListener;
import com.ixdezo.api.plugins.dialect.IColumnEditor;
import com.ixdezo.domain.Model;
import com.ixdezo.domain.dialect.DataType;
import com.ixdezo.domain.dialect.DialectConfig;
import com.ixdezo.domain.metamodel.ColumnInfo;
import com.ixdezo.domain.metamodel.ObjectInfo;
import com.ixdezo.domain.metamodel.TableInfo;
import com.ixdezo.gui.annotations.AnnotationsDlg;
import com.ixdezo.gui.util.ClientUtil;
import com.ixdezo.gui.util.MessageDialog;
import com.ixdezo.gui.widgets.ribbon.UI;

import java.util.Arrays;
import java.util.Collection;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;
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
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

public class GenericColumnEditor extends Composite
{
	/**
	 * Shown in the default-value combo when the column has no default. onSave turns this text, in
	 * any letter case, or an empty text back into a null default.
	 */
	private static final String NO_DEFAULT_VALUE = "No default value";
	
	private Label lblColumnName;
	private Text txtColName;
	private Label lblType;
	private Combo coType;
	private Label lblPrecisionOrLength;
	private Text txtPrecisionOrLength;
	private Label lblScale;
	private Text txtScale;
	private Button cbPrimaryKey;
	private Button cbNullable;
	private Label lblDefaultValue;
	private Combo coDefaultValue;
	private Label lblSpecificForDialect;
	/**
	 * Holds the dialect plugin editor. setColumn sets its content only while it is empty, so the
	 * first plugin created stays for every later column.
	 */
	private ScrolledComposite placeholder;
	
	private ColumnInfo colInfo;
	private TableInfo tableInfo;
	private Model metaModel;
	private DialectConfig config;
	/**
	 * Created by setColumn from the class name in the config. It stays null when the config names
	 * no class.
	 */
	private IColumnEditor pluginEditor;
	private IActivityListener activityListener;
	private Button pbSave;
	private Button pbCancel;
	private Composite pluginWrapper;
	/**
	 * Set by setDirty; together with the name and type texts it decides whether Save is enabled.
	 */
	private boolean isDirty;
	/**
	 * Until postInitGUI sets this, setDirty does nothing. pbSave and pbCancel, which setDirty
	 * touches, are created near the end of initGUI.
	 */
	private boolean isInitialized;
	private Button cbAutoIncrement;
	private Button pbAnnotations;
	private Dialect dialect;
		
	/**
	 * Create the composite
	 * @param parent
	 * @param style
	 */
	public GenericColumnEditor(Composite parent, int style)
	{
		// initGUI must come first: postInitGUI hides a label that initGUI creates and then turns
		// dirty tracking on.
		super(parent, style);
		initGUI();
		postInitGUI();
	}

	/**
	 * Initialize the GUI
	 */
	private void initGUI()
	{
		// Each FormAttachment(0, n) places an edge n pixels from the left or top edge, so the name
		// field spans x 119 to 382.
		setLayout(new FormLayout());
		
		lblColumnName = new Label(this, SWT.NONE);
		FormData fd_lblColumnName = new FormData();
		fd_lblColumnName.right = new FormAttachment(0, 114);
		fd_lblColumnName.top = new FormAttachment(0, 13);
		fd_lblColumnName.left = new FormAttachment(0, 10);
		lblColumnName.setLayoutData(fd_lblColumnName);
		lblColumnName.setText("Column name:");

		txtColName = new Text(this, SWT.BORDER);
		// All inputs start disabled; setColumn enables them through enableControls(true).
		txtColName.setEnabled(false);
		txtColName.addModifyListener(new ModifyListener()
		{
			@Override
			public void modifyText(ModifyEvent evt)
			{
				setDirty(true);
			}
		});
		FormData fd_txtColName = new FormData();
		fd_txtColName.right = new FormAttachment(0, 382);
		fd_txtColName.top = new FormAttachment(0, 10);
		fd_txtColName.left = new FormAttachment(0, 119);
		txtColName.setLayoutData(fd_txtColName);

		lblType = new Label(this, SWT.NONE);
		FormData fd_lblType = new FormData();
		fd_lblType.right = new FormAttachment(0, 65);
		fd_lblType.top = new FormAttachment(0, 42);
		fd_lblType.left = new FormAttachment(0, 10);
		lblType.setLayoutData(fd_lblType);
		lblType.setText("Type:");

		// The combo is read-only, so its text always equals a list item or is empty. That text is
		// the key for getData, which returns a DataType or ObjectInfo.
		coType = new Combo(this, SWT.READ_ONLY);
		coType.setEnabled(false);
		coType.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent event)
			{
				onDataTypeChanged();
			}
		});
		FormData fd_coType = new FormData();
		fd_coType.right = new FormAttachment(0, 382);
		fd_coType.top = new FormAttachment(0, 38);
		fd_coType.left = new FormAttachment(0, 119);
		coType.setLayoutData(fd_coType);

		lblPrecisionOrLength = new Label(this, SWT.NONE);
		FormData fd_lblPrecision = new FormData();
		fd_lblPrecision.right = new FormAttachment(0, 65);
		fd_lblPrecision.top = new FormAttachment(0, 70);
		fd_lblPrecision.left = new FormAttachment(0, 10);
		lblPrecisionOrLength.setLayoutData(fd_lblPrecision);
		lblPrecisionOrLength.setText("Precision:");

		txtPrecisionOrLength = new Text(this, SWT.BORDER);
		txtPrecisionOrLength.setEnabled(false);
		txtPrecisionOrLength.addModifyListener(new ModifyListener()
		{
			@Override
			public void modifyText(ModifyEvent evt)
			{
				setDirty(true);
			}
		});
		FormData fd_txtPrecision = new FormData();
		fd_txtPrecision.right = new FormAttachment(0, 195);
		fd_txtPrecision.top = new FormAttachment(0, 67);
		fd_txtPrecision.left = new FormAttachment(0, 119);
		txtPrecisionOrLength.setLayoutData(fd_txtPrecision);

		lblScale = new Label(this, SWT.NONE);
		FormData fd_lblScale = new FormData();
		fd_lblScale.right = new FormAttachment(0, 287);
		fd_lblScale.top = new FormAttachment(0, 70);
		fd_lblScale.left = new FormAttachment(0, 244);
		lblScale.setLayoutData(fd_lblScale);
		lblScale.setText("Scale:");

		txtScale = new Text(this, SWT.BORDER);
		txtScale.setEnabled(false);
		txtScale.addModifyListener(new ModifyListener()
		{
			@Override
			public void modifyText(ModifyEvent evt)
			{
				setDirty(true);
			}
		});
		FormData fd_txtScale = new FormData();
		fd_txtScale.right = new FormAttachment(0, 382);
		fd_txtScale.top = new FormAttachment(0, 67);
		fd_txtScale.left = new FormAttachment(0, 306);
		txtScale.setLayoutData(fd_txtScale);

		lblDefaultValue = new Label(this, SWT.NONE);
		FormData fd_lblDefaultValue = new FormData();
		fd_lblDefaultValue.right = new FormAttachment(0, 103);
		fd_lblDefaultValue.top = new FormAttachment(0, 98);
		fd_lblDefaultValue.left = new FormAttachment(0, 10);
		lblDefaultValue.setLayoutData(fd_lblDefaultValue);
		lblDefaultValue.setText("Default value:");

		// Unlike the type combo this one is editable, so the user can type any default or pick the
		// sentinel item.
		coDefaultValue = new Combo(this, SWT.BORDER);
		coDefaultValue.addModifyListener(new ModifyListener()
		{
			@Override
			public void modifyText(ModifyEvent evt)
			{
				setDirty(true);
			}
		});
		coDefaultValue.setEnabled(false);
		coDefaultValue.setItems(new String[] {NO_DEFAULT_VALUE});
		
		FormData fd_coDefaultValue = new FormData();
		// The right edge lines up with the scale field, so the combo spans the same width as the
		// other rows.
		fd_coDefaultValue.right = new FormAttachment(txtScale, 0, SWT.RIGHT);
		fd_coDefaultValue.top = new FormAttachment(0, 95);
		fd_coDefaultValue.left = new FormAttachment(0, 119);
		coDefaultValue.setLayoutData(fd_coDefaultValue);

		cbPrimaryKey = new Button(this, SWT.CHECK);
		cbPrimaryKey.setEnabled(false);
		FormData fd_cbPrimaryKey = new FormData();
		fd_cbPrimaryKey.right = new FormAttachment(0, 497);
		fd_cbPrimaryKey.top = new FormAttachment(0, 13);
		fd_cbPrimaryKey.left = new FormAttachment(0, 404);
		cbPrimaryKey.setLayoutData(fd_cbPrimaryKey);
		cbPrimaryKey.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent event)
			{
				onPrimaryKeySelected();
			}
		});
		cbPrimaryKey.setText("&Primary key");

		cbNullable = new Button(this, SWT.CHECK);
		cbNullable.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent evt)
			{
				onNullableSelected();
			}
		});
		cbNullable.setEnabled(false);
		FormData fd_cbNullable = new FormData();
		fd_cbNullable.right = new FormAttachment(0, 497);
		fd_cbNullable.top = new FormAttachment(0, 41);
		fd_cbNullable.left = new FormAttachment(0, 404);
		cbNullable.setLayoutData(fd_cbNullable);
		cbNullable.setText("&Allow nulls");

		lblSpecificForDialect = new Label(this, SWT.NONE);
		FormData fd_lblSpecificForDialect = new FormData();
		fd_lblSpecificForDialect.top = new FormAttachment(0, 135);
		fd_lblSpecificForDialect.left = new FormAttachment(0, 10);
		lblSpecificForDialect.setLayoutData(fd_lblSpecificForDialect);
		lblSpecificForDialect.setFont(SWTResourceManager.getBoldFont(lblColumnName.getFont()));
		lblSpecificForDialect.setText("Database specific details:");

		pbSave = new Button(this, SWT.NONE);
		pbSave.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent event)
			{
				onSave();
			}
		});
		// Save only changes the ColumnInfo held in memory.
		pbSave.setToolTipText("No changes will be made to the database");
		pbSave.setEnabled(false);
		FormData fd_pbSave = new FormData();
		fd_pbSave.right = new FormAttachment(0, 634);
		fd_pbSave.top = new FormAttachment(0, 10);
		fd_pbSave.left = new FormAttachment(0, 540);
		pbSave.setLayoutData(fd_pbSave);
		pbSave.setText("&Save");

		pbCancel = new Button(this, SWT.NONE);
		pbCancel.setEnabled(false);
		pbCancel.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent event)
			{
				onCancel();
			}
		});
		FormData fd_pbCancel = new FormData();
		fd_pbCancel.right = new FormAttachment(0, 634);
		fd_pbCancel.top = new FormAttachment(0, 41);
		fd_pbCancel.left = new FormAttachment(0, 540);
		pbCancel.setLayoutData(fd_pbCancel);
		pbCancel.setText("&Cancel");

		pluginWrapper = new Composite(this, SWT.NONE);
		pluginWrapper.setLayout(new FillLayout(SWT.HORIZONTAL));
		
		FormData fd_pluginWrapper = new FormData();
		// The plugin area fills the space below the dialect label, 4 pixels in from the right and
		// bottom edges.
		fd_pluginWrapper.bottom = new FormAttachment(100, -4);
		fd_pluginWrapper.right = new FormAttachment(100, -4);
		fd_pluginWrapper.top = new FormAttachment(lblSpecificForDialect, 6);
		fd_pluginWrapper.left = new FormAttachment(0);
		pluginWrapper.setLayoutData(fd_pluginWrapper);
		// With both expand flags set, the plugin content stretches to fill the visible area and
		// scroll bars appear only when it is larger.
		this.placeholder = new ScrolledComposite(pluginWrapper, SWT.H_SCROLL | SWT.V_SCROLL);
		this.placeholder.setLayout(new FillLayout());
		this.placeholder.setExpandHorizontal(true);
		this.placeholder.setExpandVertical(true);
		
		this.cbAutoIncrement = new Button(this, SWT.CHECK);
		this.cbAutoIncrement.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent evt)
			{
				onAutoIncSelected();
			}
		});
		this.cbAutoIncrement.setEnabled(false);
		FormData fd_cbAutoIncrement = new FormData();
		// Placed under the type combo and left-aligned with the nullable check box.
		fd_cbAutoIncrement.top = new FormAttachment(coType, 6);
		fd_cbAutoIncrement.left = new FormAttachment(cbNullable, 0, SWT.LEFT);
		this.cbAutoIncrement.setLayoutData(fd_cbAutoIncrement);
		this.cbAutoIncrement.setText("Auto increment");
		
		pbAnnotations = new Button(this, SWT.NONE);
		pbAnnotations.setToolTipText("Edit column annotations...");
		pbAnnotations.setImage(UI.Instance.getImage("img_proc"));
		pbAnnotations.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent evt)
			{
				onShowAnnotations();
			}
		});
		pbAnnotations.setEnabled(false);
		FormData fd_pbAnnotations = new FormData();
		fd_pbAnnotations.right = new FormAttachment(pbCancel, 0, SWT.RIGHT);
		fd_pbAnnotations.top = new FormAttachment(txtScale, 6);
		fd_pbAnnotations.left = new FormAttachment(pbCancel, 0, SWT.LEFT);
		pbAnnotations.setLayoutData(fd_pbAnnotations);
	}

	
	/**
	 * Opens the annotation dialog for the current column. Its callback only marks the editor
	 * dirty, so the user still has to press Save. setColumn shows the button only for logical
	 * dialect configs.
	 */
	protected void onShowAnnotations()
	{
		AnnotationsDlg.editAnnotations(getShell(), this.dialect, this.colInfo, () -> {
			this.setDirty(true);
		});
	}


	/**
	 * Clear input fields
	 */
	protected void onCancel()
	{
		clearInput();
	}

	/**
	 * Empties the fields and the plugin editor, removes every type item, disables all controls and
	 * clears the dirty flag. Because setColumn calls this first, its item-count check always finds
	 * the type combo empty and rebuilds the list.
	 */
	public void clearInput()
	{
		if (this.pluginEditor != null)
		{
			this.pluginEditor.clear();
		}
		txtColName.setText("");
		coDefaultValue.setText("");
		txtPrecisionOrLength.setText("");
		txtScale.setText("");
		coType.removeAll();
		cbNullable.setSelection(false);
		cbPrimaryKey.setSelection(false);
		enableControls(false);
		setDirty(false);
	}

	/**
	 * Enable controls
	 * @param enable
	 */
	protected void enableControls(boolean enable)
	{
		// Only direct children are visited; the plugin editor is covered through pluginWrapper.
		// Enabling also turns on Save and Cancel, and setColumn resets them at its end through
		// setDirty(false).
		for (Control control : getChildren())
		{
			control.setEnabled(enable);
		}
	}

	
	// HELPERS

	public static String unquote(String str)
	{
		// Strips one pair of matching outer quotes: 'abc' gives abc, "x" gives x, and '' gives an
		// empty string. Mixed quotes such as "x' and a lone quote are returned as they are. Null
		// is returned unchanged.
		if (str != null && str.length() > 1 && (str.startsWith("\"") && str.endsWith("\"") || str.startsWith("'") && str.endsWith("'")))
		{
			str = str.substring(1, str.length() - 1);
		}
		return str;
	}

	/**
	 * Blank text passes, as does any text that parses as an int after trimming, for example "-3"
	 * or " 12 ". "12.5" fails, and so does a number outside the int range.
	 */
	private static boolean isWholeNumberOrEmpty(String text)
	{
		try
		{
			Integer.parseInt(text.trim());
			return true;
		}
		catch (NumberFormatException e)
		{
			return text.trim().length() == 0;
		}
	}

	// EVENTS

	/**
	 * Save changes
	 */
	public void onSave()
	{
		// newType is null when the selected entry is an entity type (ObjectInfo) or its name is
		// not found in the config. In both cases the numeric check below is skipped.
		DataType newType = coType.getData(coType.getText()) instanceof ObjectInfo ? null : this.config.getDataTypeByName(this.coType.getText());
		// Save stops before anything is written when the size field is not whole for a length or
		// precision type, or the scale field is not whole for a scale type. For example, precision
		// "10" with scale "x" fails. Set and enum types skip the size check because that field
		// holds a comma list.
		if (newType != null && (!newType.isSetOrEnum() && (newType.isColumnLength() || newType.isPrecision()) && !isWholeNumberOrEmpty(this.txtPrecisionOrLength.getText())
			|| newType.isScale() && !isWholeNumberOrEmpty(this.txtScale.getText())))
		{
			MessageDialog.showError("Invalid input", "Length, precision and scale must be whole numbers");
			return;
		}
		// These fields are written before the type branch. They are therefore stored even when the
		// type is later reported as invalid.
		this.colInfo.setName(txtColName.getText());
		this.colInfo.setPrimaryKeyColumn(cbPrimaryKey.getSelection());
		this.colInfo.setAutoIncrement(cbAutoIncrement.getSelection());
		
		String defValue = this.coDefaultValue.getText();
		// An empty text or the sentinel clears the default; any other text loses one pair of outer
		// quotes, so 'N/A' is stored as N/A.
		if (defValue.length() == 0 || defValue.equalsIgnoreCase(NO_DEFAULT_VALUE))
		{
			defValue = null;
		}
		else
		{
			defValue = unquote(defValue);
		}
		
		this.colInfo.setDefaultValue(defValue);
		if (coType.getData(coType.getText()) instanceof ObjectInfo)
		{
			// For an entity type the qualified name is stored, for example package "com.x"
			// and name "Order" give "com.x.Order". The data type name is cleared and nullability
			// is written. Size and scale are left as they were.
			ObjectInfo objInfo = (ObjectInfo) coType.getData(coType.getText());
			final String pckName = objInfo.getAnnotations().getPackageName();
			this.colInfo.setFullyQualifiedTypeName(pckName + "." + objInfo.getName());
			this.colInfo.setDataTypename(null);
			this.colInfo.setNullable(this.cbNullable.getSelection() ? ColumnInfo.DB_YES : ColumnInfo.DB_NO);
		}
		else
		{		
			DataType type = this.config.getDataTypeByName(this.coType.getText());
			if (type != null)
			{
				this.colInfo.setDataTypename(type.getName());
				if (type.isSetOrEnum())
				{
					// The value list is replaced, not merged. StringUtils.split drops empty tokens
					// but does not trim each one: "a,,b" gives [a, b] and "a, b" gives [a, " b"].
					this.colInfo.getTypeValues().clear();
					this.colInfo.getTypeValues().addAll(Arrays.asList(StringUtils.split(this.txtPrecisionOrLength.getText().trim(), ",")));
				}
				else if (type.isColumnLength() || type.isPrecision())
				{
					if (this.txtPrecisionOrLength.getText().trim().length() > 0)
					{
						// Text that is not a whole number is rejected at the start of onSave,
						// before anything is written.
						this.colInfo.setColumnSize(Integer.parseInt(this.txtPrecisionOrLength.getText().trim()));
					}
					else
					{
						this.colInfo.setColumnSize(null);
					}
				}
				else
				{
					// Types without a length or precision always end up with a null size, whatever
					// the field shows.
					this.colInfo.setColumnSize(null);
				}
				// A scale is stored only for scale types with a non-blank field; in every other
				// case it is cleared.
				if (type.isScale() && this.txtScale.getText().trim().length() > 0)
				{
					this.colInfo.setDecimalDigits(Integer.parseInt(this.txtScale.getText().trim()));
				}
				else
				{
					this.colInfo.setDecimalDigits(null);
				}
				// For types that do not allow nulls, the column's nullable value is left as it
				// was.
				if (type.isNullable())
				{
					this.colInfo.setNullable(this.cbNullable.getSelection() ? ColumnInfo.DB_YES : ColumnInfo.DB_NO);
				}
				
				// An empty annotations collection is replaced with null.
				if (this.colInfo.getAnnotations() != null && this.colInfo.getAnnotations().isEmpty())
				{
					this.colInfo.setAnnotations(null);
				}
				
				
				// The plugin may change the column, for example its type name. When it reports
				// true, the combo shows the new name in lowercase, the same form as the combo's
				// keys.
				if (this.pluginEditor != null)
				{
					if (this.pluginEditor.updateColumnInfo())
					{
						this.coType.setText(this.colInfo.getDataTypename().toLowerCase());
					}
				}
			}
			else
			{
				MessageDialog.showError("Invalid data type",
					"The selected data type is not valid for the current dialect");
			}
		}
		
		
		// The listener receives activity code 1 and the edited column.
		if (this.activityListener != null)
		{
			this.activityListener.onActivity(1, colInfo);
		}

		// This disables Save and Cancel until the next edit.
		setDirty(false);
	}


	/**
	 * Save follows both the flag and enableSave's text checks; Cancel follows the flag alone.
	 */
	public void setDirty(boolean isDirty)
	{
		if (this.isInitialized)
		{
			this.isDirty = isDirty;
			enableSave();
			this.pbCancel.setEnabled(isDirty);
		}
	}


	/**
	 * Save is enabled only when the editor is dirty and both the name and the type text are
	 * non-blank. For example, a dirty editor with a blank name keeps Save disabled.
	 */
	private void enableSave()
	{
		boolean isOK = true;

		isOK = this.txtColName.getText().trim().length() > 0;
		isOK = isOK && this.coType.getText().trim().length() > 0;

		if (isOK)
		{
			this.pbSave.setEnabled(this.isDirty);
		}
		else
		{
			this.pbSave.setEnabled(false);
		}
	}


	public boolean isDirty()
	{
		return this.isDirty;
	}


	/**
	 * The dialect label stays hidden until setColumn finds a plugin editor class for the config.
	 */
	private void postInitGUI()
	{
		lblSpecificForDialect.setVisible(false);
		this.isInitialized = true;
	}

	protected void checkSubclass()
	{
		// Disable the check that prevents subclassing of SWT components
	}


	/**
	 * Only one listener is kept; a later call replaces it. onSave calls it after writing the
	 * column.
	 */
	public void setActivityListener(IActivityListener listener)
	{
		this.activityListener = listener;
	}


	/**
	 * The dialect must be non-null. Exceptions from loading or building the plugin class are
	 * passed to the caller.
	 */
	@SuppressWarnings("rawtypes")
	public void setColumn(Dialect dialect, Model metaModel, TableInfo tableInfo, ColumnInfo colInfo) throws Exception
	{
		this.metaModel = metaModel;
		this.tableInfo = tableInfo;
		this.colInfo = colInfo;
		this.dialect = dialect;
		this.config = dialect.getConfig();
		clearInput();
		enableControls(true);
		
		// The annotations button is shown only when the config is logical.
		this.pbAnnotations.setVisible(dialect.getConfig().getLogical());
		if (this.coType.getItemCount() == 0)
		{
			// The TreeSet sorts the types by their natural order and drops entries its compareTo
			// treats as equal. Each item is keyed by its lowercase name with the DataType as data.
			TreeSet<DataType> types = new TreeSet<DataType>();
			types.addAll(this.config.getDataTypes());
			for (DataType type : types)
			{
				this.coType.add(type.getName().toLowerCase());
				this.coType.setData(type.getName().toLowerCase(), type);
			}
			
			// For the JPA dialect, each TABLE object becomes a selectable type keyed by its name
			// with the ObjectInfo as data. onDataTypeChanged and onSave detect these entries with
			// instanceof.
			if (metaModel.getDialectName().equalsIgnoreCase("JPA"))
			{
				Collection<ObjectInfo> tables = metaModel.getObjectsByKind("TABLE");
				for (ObjectInfo table : tables)
				{
					this.coType.add(table.getName());
					this.coType.setData(table.getName(), table);
				}
			}
		}
		
		// The plugin is built at most once per editor. The first constructor returned by
		// getConstructors is called with (placeholder, SWT.NONE), and the result must be a
		// Composite that implements IColumnEditor.
		if (this.placeholder.getContent() == null && this.config.getColumnEditorClass() != null)
		{
			this.lblSpecificForDialect.setVisible(true);
				
			Class clazz = Class.forName(config.getColumnEditorClass());
			Composite plugin = (Composite) clazz.getConstructors()[0].newInstance(this.placeholder, SWT.NONE);
				
			plugin.layout();
			this.placeholder.setContent(plugin);
				
			this.pluginEditor = (IColumnEditor) plugin;
		}
			
		this.lblSpecificForDialect.setVisible(this.config.getColumnEditorClass() != null);
		
		if (this.pluginEditor != null)
		{
			// Any activity the plugin reports marks this editor dirty.
			this.pluginEditor.setColumnInfo(this.config, this.colInfo, new IActivityListener()
			{	
				@Override
				public void onActivity(int activity, Object userData)
				{
					setDirty(true);
				}
			});
		}
			
		
		// The type text is the data type name in lowercase, otherwise the simple name of the
		// entity type, otherwise empty.
		this.txtColName.setText(colInfo.getName());
		
		if (colInfo.getDataTypename() != null)
		{
			this.coType.setText(colInfo.getDataTypename().toLowerCase());
		}
		else if (colInfo.getFullyQualifiedTypeName() != null)
		{
			this.coType.setText(colInfo.getFullyQualifiedSimpleTypeName());
		}
		else
		{
			this.coType.setText("");
		}
		
		// A null nullable value is written into colInfo as "YES"; the box is checked when the
		// value is "YES" in any letter case.
		if (colInfo.getNullable() == null) colInfo.setNullable("YES");
		this.cbNullable.setSelection(colInfo.getNullable().equalsIgnoreCase("YES"));
		this.cbPrimaryKey.setSelection(colInfo.isPrimaryKeyColumn());
		
		// A primary key column is always shown as not nullable, and the box is locked.
		if (this.cbPrimaryKey.getSelection())
		{
			this.cbNullable.setSelection(false);
			this.cbNullable.setEnabled(false);
		}
		
		this.cbAutoIncrement.setSelection(colInfo.isAutoIncrement());
		
		if (colInfo.getDefaultValue() != null)
		{
			this.coDefaultValue.setText(colInfo.getDefaultValue());	
		}
		else 
		{
			this.coDefaultValue.setText(NO_DEFAULT_VALUE);
		}
		
		// Entity types only need onDataTypeChanged, which hides the size and default fields.
		if (colInfo.getFullyQualifiedTypeName() != null)
		{
			onDataTypeChanged();
		}
		else
		{
			DataType type = this.config.getDataTypeByName(colInfo.getDataTypename());	
			
			if (type != null)
			{
				// setPrecisionScaleVisibility empties both numeric fields, so they are filled only
				// after it runs. Filling them earlier would lose the values.
				onDataTypeChanged();
				setPrecisionScaleVisibility(type);
				
				if (type.isSetOrEnum())
				{
					// Set or enum values are joined with commas, for example [S, M, L] gives
					// "S,M,L".
					this.txtPrecisionOrLength.setText(StringUtils.join(colInfo.getTypeValues(), ","));
				}
				else
				{
					// A length type with a null size falls into the else branch. If it is not also
					// a precision or scale type, its field stays blank from the clearing above.
					if (type.isColumnLength() && colInfo.getColumnSize() != null)
					{
						this.txtPrecisionOrLength.setText((new Integer(colInfo.getColumnSize())).toString());
					}
					else 
					{  
						if (type.isPrecision())
						{					
							if (colInfo.getColumnSize() != null)
							{
								this.txtPrecisionOrLength.setText((new Integer(colInfo.getColumnSize())).toString());
							}
							else
							{
								this.txtPrecisionOrLength.setText("");
							}
						}
						if (type.isScale())
						{	
							if (colInfo.getDecimalDigits() != null)
							{
								this.txtScale.setText((new Integer(colInfo.getDecimalDigits())).toString());
							}
							else
							{
								this.txtScale.setText("");
							}
						}
					}
				}
			}
			else
			{
				// A missing type name leaves the type blank without an error; only an unknown
				// non-null name is reported.
				if (colInfo.getDataTypename() != null)
				{
					MessageDialog.showError("Invalid data type",
						"The plugin for " + this.config.getDialectName() +
						" does not recognize the data type " + 
						colInfo.getDataTypename().toLowerCase());
				}
			}
		}
	
		// This clears the dirty flag that onDataTypeChanged set during loading. Cancel is then
		// switched back on so the user can close the column without editing it.
		setDirty(false);
		this.pbCancel.setEnabled(true);
	}


	/**
	 * A null type changes nothing. Otherwise both fields are cleared, and the first matching kind
	 * decides what is shown: set or enum shows "Values:" only, length shows "Length:" only, and
	 * any other type shows precision and/or scale. For example, a type with precision and scale
	 * shows both fields, and a plain type shows neither.
	 */
	protected void setPrecisionScaleVisibility(DataType type)
	{
		if (type != null)
		{
			this.txtScale.setText("");
			this.txtPrecisionOrLength.setText("");
			
			if (type.isSetOrEnum())
			{
				this.lblPrecisionOrLength.setText("Values:");
				this.lblPrecisionOrLength.setVisible(true);
				this.txtPrecisionOrLength.setVisible(true);
				
				this.lblScale.setVisible(false);
				this.txtScale.setVisible(false);
			}
			else if (type.isColumnLength())
			{
				this.lblPrecisionOrLength.setText("Length:");
				this.lblPrecisionOrLength.setVisible(true);
				this.txtPrecisionOrLength.setVisible(true);
				
				this.lblScale.setVisible(false);
				this.txtScale.setVisible(false);
			}
			else
			{
				this.lblPrecisionOrLength.setVisible(false);
				this.txtPrecisionOrLength.setVisible(false);
				this.lblScale.setVisible(false);
				this.txtScale.setVisible(false);		
				if (type.isPrecision())
				{
					this.lblPrecisionOrLength.setText("Precision:");
					this.lblPrecisionOrLength.setVisible(true);
					this.txtPrecisionOrLength.setVisible(true);
				}
				if (type.isScale())
				{
					this.lblScale.setVisible(true);
					this.txtScale.setVisible(true);
				}
			}
		}
	}


	/**
	 * Entity types allow nullability only: auto increment and primary key are disabled with their
	 * selection kept, and the size and default fields are hidden. Every call marks the editor
	 * dirty, including calls made while setColumn loads a column.
	 */
	protected void onDataTypeChanged()
	{
		Object selectedType = this.coType.getData(this.coType.getText());
		if (selectedType instanceof ObjectInfo)
		{
			this.cbNullable.setEnabled(true);
			
			this.cbAutoIncrement.setEnabled(false);
			this.cbPrimaryKey.setEnabled(false);
			
			this.lblPrecisionOrLength.setVisible(false);
			this.txtPrecisionOrLength.setVisible(false);
			this.lblScale.setVisible(false);
			this.txtScale.setVisible(false);
			this.lblDefaultValue.setVisible(false);
			this.coDefaultValue.setVisible(false);
		}
		else
		{
			this.lblDefaultValue.setVisible(true);
			this.coDefaultValue.setVisible(true);
			
			// For non-entity entries the data is a DataType, or null when the type text is blank.
			// The plugin is told about the change even when it is null.
			DataType type = (DataType) this.coType.getData(this.coType.getText());
			if (this.pluginEditor != null)
			{
				this.pluginEditor.onDataTypeChanged(type);
			}
			// A type that does not allow nulls forces the box off and locks it.
			if (type != null && !type.isNullable())
			{
				this.cbNullable.setSelection(false);
				this.cbNullable.setEnabled(false);
			}
			else
			{
				this.cbNullable.setEnabled(true);
			}
			
			setPrecisionScaleVisibility(type);
			setAutoIncrementEnabled(type);
		}
		
		setDirty(true);
	}


	/**
	 * A null type leaves the check box as it is.
	 */
	private void setAutoIncrementEnabled(DataType type)
	{
		if (type != null) 
		{
			this.cbAutoIncrement.setEnabled(ClientUtil.safeBool(type.isAutoIncrementable(), false));
		}	
	}


	protected void onAutoIncSelected()
	{	
		setDirty(true);
	}


	/**
	 * Checking the primary key clears and locks the nullable box. Unchecking only unlocks it and
	 * does not restore the earlier checkmark.
	 */
	protected void onPrimaryKeySelected()
	{
		if (this.cbPrimaryKey.getSelection())
		{
			this.cbNullable.setSelection(false);
		}
		
		this.cbNullable.setEnabled(!this.cbPrimaryKey.getSelection());
		
		setDirty(true);
	}


	protected void onNullableSelected()
	{
		setDirty(true);
	}
	

	public void startEditingFocus()
	{
		this.txtColName.setFocus();
	}


	/**
	 * Only the column name is checked; a blank name shows an error and returns false. The type is
	 * not checked here.
	 */
	public boolean validate()
	{
		boolean valid = true;

		if (this.txtColName.getText().trim().length() == 0)
		{
			valid = false;
			MessageDialog.showError("Invalid intput", "You must specifify a column name");
		}
		
		return valid;
	}
}
