/*
 * A form for viewing and editing the foreign-key relations of one table. The table's relations are
 * listed in an SWT table, and the fields below it edit the relation in selectedRel: its name,
 * skip-DDL flag, bidirectional flag, target entity, the names and cardinalities of its source and
 * target roles, and its annotations. setTableInfo must run before anything else, because the list,
 * the entity combo and the handlers read tableInfo and metaModel. Selecting a row or pressing
 * Insert loads or creates selectedRel. Each edit calls onModify, and onSave writes the fields back
 * into the table's foreign-key list. Target selection, the annotation dialogs and the default
 * roles change selectedRel at once, so Cancel, which only clears the form, leaves those changes on
 * the object.
 */
package com.ixdezo.gui.tableedit;

import com.ixdezo.api.plugins.dialect.Dialect;
import com.ixdezo.api.plugins.dialect.IActivityListener;
import com.ixdezo.domain.Model;
import com.ixdezo.domain.metamodel.ForeignKeyInfo;
import com.ixdezo.domain.metamodel.ObjectInfo;
import com.ixdezo.domain.metamodel.RelationRole;
import com.ixdezo.domain.metamodel.TableInfo;
import com.ixdezo.gui.annotations.AnnotationsDlg;
import com.ixdezo.gui.modelling.ModellingCtl;
import com.ixdezo.gui.util.ClientUtil;
import com.ixdezo.gui.util.MessageDialog;
import com.ixdezo.gui.widgets.ribbon.UI;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

public class LogicalRelationsCtl extends Composite {
	
	/**
	 * Name given to a relation made by prepareNewRelation. onCancel compares against it, ignoring
	 * case, to decide whether the selected row belongs to an unsaved relation.
	 */
	private static final String NEW_RELATION_NAME = "NewRelation";
	private Label label;
	private Label lblPressInsTo;
	private Table tblRelations;
	private TableColumn tblclmnRelName;
	private Label lblRelName;
	private Text txtName;
	private Label lblEntities;
	private Button cbSkipGeneration;
	private Button pbSave;
	private Button pbCancel;
	
	/**
	 * Table whose getFkeys list is edited in place: onSave adds to it and deleteRelation removes
	 * from it.
	 */
	private TableInfo tableInfo;
	/**
	 * Optional. Each call site checks it for null. It is passed 3 with null after an edit, 2 with
	 * the removed relation after a delete, and 1 with null after a save.
	 */
	private IActivityListener activityListener;
	/**
	 * Set by onModify and reset in onCancel and after a successful save.
	 */
	private boolean isDirty;
	/**
	 * Relation whose values the fields show. It is null after clearInput. Handlers such as onSave,
	 * onTargetSelected and the annotation buttons dereference it, and they can only be reached
	 * while the controls are enabled.
	 */
	private ForeignKeyInfo selectedRel;
	private Menu miRel;
	private MenuItem miRelAdd;
	private MenuItem miRelDelete;
	private Combo coEntities;
	private Label lblSourceName;
	private Text txtSourceName;
	private Label lblTargetName;
	private Text txtTargetName;
	private Button cbBiDirectional;
	private ModellingCtl ctlModel;
	/**
	 * Supplies the names for the target combo and resolves the chosen target by its lowercased
	 * name.
	 */
	private Model metaModel;
	private Button pbAnnotationsRel;
	/**
	 * Passed on to the annotation dialogs.
	 */
	private Dialect dialect;
	private Combo coSourceCardinality;
	private Combo coTargetCardinality;
	private Button pbAnnotationsSource;
	private Button pbAnnotationsTarget;

	/**
	 * Every editing control starts disabled, so the form does nothing useful until setTableInfo is
	 * called and a row is selected.
	 */
	public LogicalRelationsCtl(Composite parent, int style) {
		super(parent, style);
		initGUI();
		postInitGUI();
	}
	
	private void initGUI() {
		// With a null layout, every child is placed by its own absolute setBounds. Moving or
		// resizing a control means editing those numbers.
		setLayout(null);
		{
			label = new Label(this, SWT.NONE);
			label.setBounds(10, 20, 16, 16);
			label.setImage(UI.Instance.getImage("img_hint"));
		}
		{
			lblPressInsTo = new Label(this, SWT.NONE);
			lblPressInsTo.setBounds(40, 20, 826, 15);
			lblPressInsTo.setText("Press Ins to add a relation, Del to delete the selected relation.");
			lblPressInsTo.setForeground(SWTResourceManager.getColor(128, 128, 128));
		}
		{
			tblRelations = new Table(this, SWT.BORDER | SWT.FULL_SELECTION);
			// Enter, Insert and Delete are handled on key release by onRelationListKeyReleased.
			tblRelations.addKeyListener(new KeyAdapter() {
				@Override
				public void keyReleased(KeyEvent evt) {
					onRelationListKeyReleased(evt);
				}
			});
			tblRelations.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent evt) {
					onRelationSelected();
				}
			});
			tblRelations.setBounds(10, 57, 893, 220);
			tblRelations.setLinesVisible(true);
			tblRelations.setHeaderVisible(true);
			{
				tblclmnRelName = new TableColumn(tblRelations, SWT.NONE);
				tblclmnRelName.setWidth(576);
				tblclmnRelName.setText("Relation name");
			}
			{
				// The context menu offers the same add and delete actions as the Insert and Delete
				// keys.
				miRel = new Menu(tblRelations);
				tblRelations.setMenu(miRel);
				{
					miRelAdd = new MenuItem(miRel, SWT.NONE);
					miRelAdd.addSelectionListener(new SelectionAdapter() {
						@Override
						public void widgetSelected(SelectionEvent evt) {
							prepareNewRelation();
						}
					});
					miRelAdd.setText("Add relation");
				}
				{
					miRelDelete = new MenuItem(miRel, SWT.NONE);
					miRelDelete.addSelectionListener(new SelectionAdapter() {
						@Override
						public void widgetSelected(SelectionEvent evt) {
							deleteRelation();
						}
					});
					miRelDelete.setText("Delete relation");
				}
			}
		}
		{
			lblRelName = new Label(this, SWT.NONE);
			lblRelName.setBounds(10, 291, 201, 15);
			lblRelName.setText("Relation name:");
		}
		{
			txtName = new Text(this, SWT.BORDER);
			// SWT fires ModifyEvent for setText calls made in code as well as for typing. Loading
			// or clearing the fields therefore also runs onModify.
			txtName.addModifyListener(new ModifyListener() {
				@Override
				public void modifyText(ModifyEvent evt) {
					onModify();
				}
			});
			txtName.setBounds(10, 312, 468, 21);
			// The relation fields stay disabled until enableControls(true) runs on selection or
			// creation.
			txtName.setEnabled(false);
		}
		{
			lblEntities = new Label(this, SWT.NONE);
			lblEntities.setBounds(10, 386, 100, 15);
			lblEntities.setText("Target entity:");
		}
		{
			cbSkipGeneration = new Button(this, SWT.CHECK);
			cbSkipGeneration.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent evt) {
					onModify();
				}
			});
			cbSkipGeneration.setBounds(10, 347, 254, 16);
			cbSkipGeneration.setText("Do not generate code for this relation");
			cbSkipGeneration.setEnabled(false);
		}
		{
			pbSave = new Button(this, SWT.NONE);
			pbSave.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent evt) {
					onSave();
				}
			});
			pbSave.setBounds(807, 286, 98, 25);
			pbSave.setText("&Save");
			pbSave.setEnabled(false);
		}
		{
			pbCancel = new Button(this, SWT.NONE);
			pbCancel.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent evt) {
					onCancel();
				}
			});
			pbCancel.setBounds(807, 314, 98, 25);
			pbCancel.setText("Cancel");
			pbCancel.setEnabled(false);
		}
		{
			coEntities = new Combo(this, SWT.READ_ONLY);
			coEntities.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent evt) {
					onTargetSelected();
				}
			});
			coEntities.setEnabled(false);
			coEntities.setBounds(10, 407, 404, 23);
		}
		{
			lblSourceName = new Label(this, SWT.NONE);
			lblSourceName.setBounds(10, 450, 107, 15);
			lblSourceName.setText("Source role:");
		}
		{
			txtSourceName = new Text(this, SWT.BORDER);
			txtSourceName.addModifyListener(new ModifyListener() {
				@Override
				public void modifyText(ModifyEvent evt) {
					onModify();
				}
			});
			txtSourceName.setEnabled(false);
			txtSourceName.setBounds(10, 471, 212, 21);
		}
		{
			lblTargetName = new Label(this, SWT.NONE);
			lblTargetName.setBounds(282, 450, 100, 15);
			lblTargetName.setText("Target name:");
		}
		{
			txtTargetName = new Text(this, SWT.BORDER);
			txtTargetName.addModifyListener(new ModifyListener() {
				@Override
				public void modifyText(ModifyEvent evt) {
					onModify();
				}
			});
			txtTargetName.setEnabled(false);
			txtTargetName.setBounds(282, 471, 236, 21);
		}
		{
			cbBiDirectional = new Button(this, SWT.CHECK);
			cbBiDirectional.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent evt) {
					onBiDirectionalClicked();
				}
			});
			cbBiDirectional.setEnabled(false);
			cbBiDirectional.setBounds(436, 411, 107, 16);
			cbBiDirectional.setText("Bi-directional");
		}
		{
			pbAnnotationsRel = new Button(this, SWT.NONE);
			pbAnnotationsRel.setEnabled(false);
			pbAnnotationsRel.setToolTipText("Edit annotations");
			pbAnnotationsRel.setImage(UI.Instance.getImage("img_proc"));
			pbAnnotationsRel.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent evt) {
					onShowAnnotationsRel();
				}
			});
			pbAnnotationsRel.setBounds(484, 311, 34, 24);
		}
		{
			coSourceCardinality = new Combo(this, SWT.READ_ONLY);
			coSourceCardinality.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent evt) {
					onSourceCardinalitySelected();
				}
			});
			coSourceCardinality.setEnabled(false);
			// These strings are shown through RelationRole.getCardinalityString and parsed back by
			// fromCardinalityExpression in onSave.
			coSourceCardinality.setItems(new String[] {"0..1", "0..*", "1..1", "1..*"});
			coSourceCardinality.setBounds(10, 498, 172, 23);
		}
		{
			coTargetCardinality = new Combo(this, SWT.READ_ONLY);
			coTargetCardinality.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent evt) {
					onTargetCardinalitySelected();
				}
			});
			coTargetCardinality.setEnabled(false);
			coTargetCardinality.setItems(new String[] {"0..1", "0..*", "1..1", "1..*"});
			coTargetCardinality.setBounds(282, 498, 196, 23);
		}
		{
			pbAnnotationsSource = new Button(this, SWT.NONE);
			pbAnnotationsSource.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent evt) {
					onShowAnnotationsSource();
				}
			});
			pbAnnotationsSource.setEnabled(false);
			pbAnnotationsSource.setToolTipText("Edit annotations");
			pbAnnotationsSource.setImage(UI.Instance.getImage("img_proc"));
			pbAnnotationsSource.setBounds(188, 498, 34, 23);
		}
		{
			pbAnnotationsTarget = new Button(this, SWT.NONE);
			pbAnnotationsTarget.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent evt) {
					onShowAnnotationsTarget();
				}
			});
			pbAnnotationsTarget.setEnabled(false);
			pbAnnotationsTarget.setToolTipText("Edit annotations");
			pbAnnotationsTarget.setImage(UI.Instance.getImage("img_proc"));
			pbAnnotationsTarget.setBounds(484, 498, 34, 23);
		}
	}
	
	private void postInitGUI() {
		 
	}
	
	protected void onTargetCardinalitySelected() {
		onModify();
	}

	protected void onSourceCardinalitySelected() {
		onModify();
	}

	/**
	 * The target name is filled with the lowercased entity name, and the target is looked up in
	 * metaModel with that same lowercased key. Choosing "Customer" sets the target name to
	 * "customer", looks up "customer", and sets selectedRel's target immediately, before Save.
	 */
	protected void onTargetSelected() {
		onModify();
		txtTargetName.setText(coEntities.getText().toLowerCase());
		selectedRel.setTarget(metaModel.getObjectsByName().get(coEntities.getText().toLowerCase()));
	}

	public void setActivityListener(IActivityListener activityListener) {
		this.activityListener = activityListener;
	}

	/**
	 * The three fields are stored first because both populate methods read them. Everything is
	 * then disabled, since populateRelationList has just cleared the selection.
	 */
	public void setTableInfo(Dialect dialect, Model metaModel, TableInfo ti) {
		this.tableInfo = ti;
		this.metaModel = metaModel;
		this.dialect = dialect;
		
		populateRelationList();
		populateEntityList();
		
		enableControls(false);
		pbSave.setEnabled(false);
		pbCancel.setEnabled(false);
	}

	/**
	 * Marks the form dirty and enables Save and Cancel. Text, checkbox, combo and annotation
	 * changes all lead here.
	 */
	protected void onModify() {
		this.isDirty = true;
		pbSave.setEnabled(true);
		pbCancel.setEnabled(true);
		if (activityListener != null)
			activityListener.onActivity(3, null);
	}

	/**
	 * onModify runs first. Checking the box while the source role is blank fills it with the
	 * lowercased table name, so table "Orders" gives "orders". Checking it with a name already
	 * present keeps that name. Unchecking always clears the source role field.
	 */
	protected void onBiDirectionalClicked() {
		onModify();
		if (this.cbBiDirectional.getSelection() && this.txtSourceName.getText().trim().length() == 0)
			this.txtSourceName.setText(tableInfo.getName().toLowerCase());
		else if (!cbBiDirectional.getSelection())
			this.txtSourceName.setText("");
	}

	public boolean isDirty() {
		return isDirty;
	}

	/**
	 * clearInput runs first, so no stale relation stays selected. Each row stores its
	 * ForeignKeyInfo as data, which onRelationSelected and openRelation read back.
	 */
	void populateRelationList() {
		clearInput();
		tblRelations.removeAll();
		for (ForeignKeyInfo fkey : tableInfo.getFkeys()) {
			TableItem ti = new TableItem(tblRelations, SWT.NONE);
			ti.setText(fkey.getName());
			ti.setData(fkey);
		}
	}
	
	/**
	 * Only objects of kind TableInfo whose isTable is true are offered as targets.
	 */
	private void populateEntityList() {
		this.coEntities.removeAll();
		for (ObjectInfo info: this.metaModel.getObjectsByKind(TableInfo.class))
			if (info.isTable())
				this.coEntities.add(info.getName());
	}

	/**
	 * Acts only when exactly one row is selected. A missing source role gets low 0 and high -1,
	 * and a missing target role gets low 0 and high 1. These roles are set on the relation object
	 * itself, so the cardinality combos always have a role to read.
	 */
	public void onRelationSelected() {
		if (tblRelations.getSelectionCount() == 1) {
			selectedRel = (ForeignKeyInfo) tblRelations.getSelection()[0].getData();
			
			if (selectedRel.getSourceRole() == null) {
				selectedRel.setSourceRole(new RelationRole(selectedRel));
				selectedRel.getSourceRole().setCardinalityLow(0);
				selectedRel.getSourceRole().setCardinalityHigh(-1);
			}
			if (selectedRel.getTargetRole() == null) {
				selectedRel.setTargetRole(new RelationRole(selectedRel));
				selectedRel.getTargetRole().setCardinalityLow(0);
				selectedRel.getTargetRole().setCardinalityHigh(1);
			}
			this.txtName.setText(selectedRel.getName());
			this.txtSourceName.setText(ClientUtil.safeString(selectedRel.getSourceRole() != null ? selectedRel.getSourceRole().getName():""));
			this.txtTargetName.setText(ClientUtil.safeString(selectedRel.getTargetRole() != null ? selectedRel.getTargetRole().getName():""));
			this.cbSkipGeneration.setSelection(selectedRel.isSkipGenerateDDL());
			this.cbBiDirectional.setSelection(selectedRel.isBidirectional());
			this.coEntities.setText(selectedRel.getTarget() != null ? selectedRel.getTarget().getName() : "");
			this.coSourceCardinality.setText(selectedRel.getSourceRole().getCardinalityString());
			this.coTargetCardinality.setText(selectedRel.getTargetRole().getCardinalityString());
			
			enableControls(true);
			// Save is disabled last because the setText calls above fire ModifyEvent. Through
			// onModify they would otherwise leave Save enabled for an unchanged relation.
			pbSave.setEnabled(false);
			pbCancel.setEnabled(true);
		}
	}

	protected void checkSubclass() {
	}

	/**
	 * Enter moves focus to the name field. Insert starts a new relation. Del deletes the selected
	 * relation after confirmation.
	 */
	protected void onRelationListKeyReleased(KeyEvent evt) {
		if (evt.keyCode == SWT.CR || evt.keyCode == SWT.LF) {
			// Edit the name of the selected item.
			txtName.setFocus();
		} else if (evt.keyCode == SWT.INSERT) {
			prepareNewRelation();
		} else if (evt.keyCode == SWT.DEL) {
			deleteRelation();
		}
	}

	/**
	 * Does nothing when no relation is selected. After a Yes answer it removes the relation from
	 * the table's foreign keys and disposes the selected row.
	 */
	private void deleteRelation() {
		if (selectedRel != null) {
			if (SWT.YES == MessageDialog.showYesNo(
				"Delete relation",
				"Confirm delete",
				"Are you sure you want to delete the selected relation?",
				MessageDialog.MESSAGETYPE_INFO)) 
			{
				// Kept because clearInput below sets selectedRel to null, and the listener must
				// still receive the removed relation.
				ForeignKeyInfo deletedRel = selectedRel;
				this.tableInfo.getFkeys().remove(selectedRel);
				tblRelations.getSelection()[0].dispose();
				
				clearInput();
				
				enableControls(false);
				pbSave.setEnabled(false);
				pbCancel.setEnabled(false);
				if (activityListener != null)
					activityListener.onActivity(2, deletedRel);
			}
		}
	}

	protected void onCancel() {
		// A relation still named NEW_RELATION_NAME, in any letter case, and not yet among the
		// table's foreign keys is treated as a new row, and its table row is removed.
		if (selectedRel != null && selectedRel.getName().equalsIgnoreCase(NEW_RELATION_NAME)
				&& !tableInfo.getFkeys().contains(selectedRel)) {
			// The row was added by prepareNewRelation but never saved, so only the table row has
			// to go.
			tblRelations.remove(tblRelations.getSelectionIndex());
			tblRelations.update();
		}
		
		clearInput();
		
		enableControls(false);
		pbSave.setEnabled(false);
		pbCancel.setEnabled(false);
		
		isDirty = false;
	}

	/**
	 * Resets selectedRel and the text, entity and checkbox fields. The cardinality combos and the
	 * table selection are left as they are.
	 */
	private void clearInput() {
		this.selectedRel = null;
		this.txtName.setText("");
		this.txtSourceName.setText("");
		this.txtTargetName.setText("");
		this.coEntities.setText("");
		this.cbSkipGeneration.setSelection(false);
		this.cbBiDirectional.setSelection(false);
	}

	/**
	 * Covers every editing control except Save and Cancel, which each caller sets on its own.
	 */
	private void enableControls(boolean enable) {
		this.pbAnnotationsRel.setEnabled(enable);
		this.pbAnnotationsSource.setEnabled(enable);
		this.pbAnnotationsTarget.setEnabled(enable);
		this.txtName.setEnabled(enable);
		this.txtSourceName.setEnabled(enable);
		this.txtTargetName.setEnabled(enable);
		coSourceCardinality.setEnabled(enable);
		coTargetCardinality.setEnabled(enable);
		coEntities.setEnabled(enable);
		cbSkipGeneration.setEnabled(enable);
		this.cbBiDirectional.setEnabled(enable);
	}

	/**
	 * Name, skip flag and bidirectional flag are written before validation, so they stay on
	 * selectedRel even when an error stops the save. A blank source role is allowed only for a
	 * non-bidirectional relation, in which case the role is removed. A blank target role is always
	 * an error. Both messages can appear in one attempt, and on error Save stays enabled and
	 * isDirty stays set.
	 */
	protected void onSave() {
		boolean errors = false;
		
		selectedRel.setName(txtName.getText().trim());
		selectedRel.setSkipGenerateDDL(this.cbSkipGeneration.getSelection());
		selectedRel.setIsBidirectional(cbBiDirectional.getSelection());
		if (ClientUtil.stringOrNull(txtSourceName) != null) {
			if (selectedRel.getSourceRole() == null)
				selectedRel.setSourceRole(new RelationRole(selectedRel));
			selectedRel.getSourceRole().setName(ClientUtil.stringOrNull(txtSourceName));
			selectedRel.getSourceRole().fromCardinalityExpression(this.coSourceCardinality.getText());
		} else if (selectedRel.isBidirectional()){
			MessageDialog.showError("Invalid relation", "The source role name must be set for bidirectional relations.");
			errors = true;
		} else {
			selectedRel.setSourceRole(null);
		}
		if (ClientUtil.stringOrNull(txtTargetName) != null) {
			// The target role is not recreated here. It comes from onRelationSelected or
			// prepareNewRelation.
			selectedRel.getTargetRole().setName(ClientUtil.stringOrNull(txtTargetName));
			selectedRel.getTargetRole().fromCardinalityExpression(this.coTargetCardinality.getText());
		} else {
			MessageDialog.showError("Invalid relation", "The target role name is required");
			errors = true;
		}
		
		if (!errors) {
			// A relation created by prepareNewRelation joins the table's foreign keys only on its
			// first successful save.
			if (!tableInfo.getFkeys().contains(selectedRel))
				tableInfo.getFkeys().add(selectedRel);
			// Relabels the selected row, the one selectedRel was loaded from or created with.
			tblRelations.getSelection()[0].setText(selectedRel.getName());
			
			if (activityListener != null)
				activityListener.onActivity(1, null);
			
			pbSave.setEnabled(false);
			pbCancel.setEnabled(false);
			isDirty = false;
		}
	}

	/**
	 * Creates a logical ForeignKeyInfo with tableInfo as its source and fresh source and target
	 * roles, then adds a row carrying it and selects that row. Setting the selection in code fires
	 * no selection event, so onRelationSelected does not run. The txtName.setText call fires
	 * onModify, which enables Save and Cancel.
	 */
	public void prepareNewRelation() {
		enableControls(true);
		clearInput();
		txtName.setText(NEW_RELATION_NAME);
		cbSkipGeneration.setSelection(false);
		coEntities.setText("");
		
		// clearInput above has already nulled selectedRel. This replaces it with the new relation.
		selectedRel = new ForeignKeyInfo(tableInfo);
		selectedRel.setSource(tableInfo);
		selectedRel.setIsLogical(true);
		selectedRel.setName(txtName.getText());
		selectedRel.setSourceRole(new RelationRole(selectedRel));
		selectedRel.setTargetRole(new RelationRole(selectedRel));
		
		TableItem tiRel = new TableItem(tblRelations, SWT.NONE);
		tiRel.setText(selectedRel.getName());
		tiRel.setData(selectedRel);
		tblRelations.setSelection(tiRel);
	}

	/**
	 * The dialog gets the relation itself and a callback that runs onModify.
	 */
	protected void onShowAnnotationsRel() {
		AnnotationsDlg.editAnnotations(getShell(), dialect, this.selectedRel, ()->onModify());
	}

	/**
	 * Edits the source role. After onRelationSelected or prepareNewRelation it exists.
	 */
	protected void onShowAnnotationsSource() {
		AnnotationsDlg.editAnnotations(getShell(), dialect, this.selectedRel.getSourceRole(), ()->onModify());
	}

	protected void onShowAnnotationsTarget() {
		AnnotationsDlg.editAnnotations(getShell(), dialect, this.selectedRel.getTargetRole(), ()->onModify());
	}

	/**
	 * A relation with a null or empty name is named "FK_" followed by the current time in
	 * milliseconds. Its row is found by data, relabelled and selected, and the name field is
	 * focused with its text selected. Otherwise rows are matched by exact name, and the first
	 * match is selected.
	 */
	public void openRelation(ForeignKeyInfo fkeyInfo) {
		if (fkeyInfo.getName() == null || fkeyInfo.getName().equals("")) {
			fkeyInfo.setName("FK_" + System.currentTimeMillis());
			TableItem selected = ClientUtil.findByData(this.tblRelations, fkeyInfo);
			if (selected != null) {
				selected.setText(fkeyInfo.getName());
				this.tblRelations.setSelection(selected);
				this.txtName.setFocus();
				this.txtName.selectAll();
			}
		} else {
			for (TableItem ti : this.tblRelations.getItems()) {
				// Every row's data is a ForeignKeyInfo, set by populateRelationList or
				// prepareNewRelation.
				ForeignKeyInfo fkey = (ForeignKeyInfo)ti.getData();
				if (fkey.getName().equals(fkeyInfo.getName())) {
					this.tblRelations.setSelection(ti);
					onRelationSelected();
					break;
				}
			}
	    }
		// Runs in both branches: after a match it reloads the row just selected, otherwise it
		// loads whatever row is selected.
		onRelationSelected();
	}
	
}
