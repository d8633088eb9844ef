/*
 * Edits the WHERE, GROUP BY and HAVING text of a view held in a GenericViewInfo. setClauseInfo
 * loads the stored clauses into three text fields. Every edit reports activity to the listener,
 * and updateViewInfo writes the field text back into the same info object.
 */
package com.ixdezo.gui.viewedit;

import com.ixdezo.api.plugins.dialect.IActivityListener;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class GenericViewClauseEditorCtl extends Composite {
	private GenericViewInfo genericInfo;
	/**
	 * Null until setClauseInfo is called, so edits made earlier report nothing.
	 */
	private IActivityListener listener;
	private Text txtWhere;
	private Text txtGroupBy;
	private Text txtHaving;

	/**
	 * Create the composite
	 * 
	 * @param parent
	 * @param style
	 */
	public GenericViewClauseEditorCtl(final Composite parent,
			final int style) {
		super(parent, style);
		initGUI();
	}

	/**
	 * Initialize the GUI
	 */
	private void initGUI() {
		final Label lblWhere = new Label(this, SWT.NONE);
		lblWhere.setText("Where:");
		lblWhere.setBounds(10, 10, 55, 15);

		txtWhere = new Text(this, SWT.BORDER | SWT.WRAP | SWT.V_SCROLL
				| SWT.MULTI);
		txtWhere.addModifyListener(new ModifyListener() {
			public void modifyText(final ModifyEvent e) {
				onModify();
			}
		});
		txtWhere.setBounds(10, 31, 608, 97);

		final Label lblGroupBy = new Label(this, SWT.NONE);
		lblGroupBy.setText("Group By:");
		lblGroupBy.setBounds(10, 162, 55, 15);

		txtGroupBy = new Text(this, SWT.BORDER | SWT.WRAP | SWT.V_SCROLL
				| SWT.MULTI);
		txtGroupBy.addModifyListener(new ModifyListener() {
			public void modifyText(final ModifyEvent e) {
				onModify();
			}
		});
		txtGroupBy.setBounds(10, 183, 608, 97);

		final Label lblHaving = new Label(this, SWT.NONE);
		lblHaving.setText("Having:");
		lblHaving.setBounds(10, 322, 55, 15);

		txtHaving = new Text(this, SWT.BORDER | SWT.WRAP | SWT.V_SCROLL
				| SWT.MULTI);
		txtHaving.addModifyListener(new ModifyListener() {
			public void modifyText(final ModifyEvent e) {
				onModify();
			}
		});
		txtHaving.setBounds(10, 343, 608, 97);
	}

	/**
	 * Set the information for the control
	 * 
	 * @param genericInfo
	 * @param listener
	 */
	public void setClauseInfo(GenericViewInfo genericInfo, IActivityListener listener) {
		// The listener is assigned before the fields are filled, so the Modify events raised by
		// setText reach it during loading.
		this.listener = listener;
		this.genericInfo = genericInfo;
		// A null clause leaves the field as it is rather than clearing it.
		if (genericInfo.getWhereClause() != null)
			txtWhere.setText(genericInfo.getWhereClause());
		if (genericInfo.getGroupByClause() != null)
			txtGroupBy.setText(genericInfo.getGroupByClause());
		if (genericInfo.getHavingClause() != null)
			txtHaving.setText(genericInfo.getHavingClause());
	}
	
	/**
	 * Update the view information with the edits
	 */
	public void updateViewInfo() {
		// Text is copied as is, so an empty field stores an empty string, not null.
		genericInfo.setWhereClause(txtWhere.getText());
		genericInfo.setGroupByClause(txtGroupBy.getText());
		genericInfo.setHavingClause(txtHaving.getText());
	}
	
	protected void onModify() {
		// Notify the listener that the clauses were modified
		if (listener != null)
			listener.onActivity(3, null);
	}
	
}
