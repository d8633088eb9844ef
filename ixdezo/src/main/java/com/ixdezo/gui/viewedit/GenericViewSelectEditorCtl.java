/*
 * Edits the select type and restriction type of a view held in a GenericViewInfo through two
 * combos. setSelectInfo loads the stored values and records the listener. Any change reports
 * activity, and updateViewInfo writes the combo text back, storing null for an empty choice.
 */
package com.ixdezo.gui.viewedit;

import com.ixdezo.api.plugins.dialect.IActivityListener;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class GenericViewSelectEditorCtl extends Composite {
	private GenericViewInfo genericInfo;
	private IActivityListener listener;
	private Combo coSelectType;
	private Combo coRestrictionType;

	/**
	 * Create the composite
	 * 
	 * @param parent
	 * @param style
	 */
	public GenericViewSelectEditorCtl(final Composite parent,
			final int style) {
		super(parent, style);
		initGUI();
		// Fill the combos
		coSelectType.setItems(new String[] { "", "Distinct" });
		coRestrictionType.setItems(new String[] { "", "With check option" });
	}

	/**
	 * Initialize the GUI
	 */
	private void initGUI() {
		final Label lblSelectType = new Label(this, SWT.NONE);
		lblSelectType.setText("Select type:");
		lblSelectType.setBounds(10, 13, 74, 15);

		// Without SWT.READ_ONLY the combo accepts typed text as well as the listed items.
		coSelectType = new Combo(this, SWT.NONE);
		coSelectType.addModifyListener(new ModifyListener() {
			public void modifyText(final ModifyEvent e) {
				onModify();
			}
		});
		coSelectType.setBounds(116, 10, 182, 23);

		final Label lblRestrictionType = new Label(this, SWT.NONE);
		lblRestrictionType.setText("Restriction type:");
		lblRestrictionType.setBounds(10, 50, 90, 15);

		coRestrictionType = new Combo(this, SWT.NONE);
		coRestrictionType.addModifyListener(new ModifyListener() {
			public void modifyText(final ModifyEvent e) {
				onModify();
			}
		});
		coRestrictionType.setBounds(116, 47, 182, 23);
	}

	/**
	 * Set the information for the control
	 * 
	 * @param genericInfo
	 * @param listener
	 */
	public void setSelectInfo(GenericViewInfo genericInfo, IActivityListener listener) {
		this.listener = listener;
		this.genericInfo = genericInfo;
		// A null value leaves the combo text unchanged; setText raises a Modify event, which
		// reaches the listener assigned just above.
		if (genericInfo.getSelectType() != null)
			coSelectType.setText(genericInfo.getSelectType());
		if (genericInfo.getRestrictionType() != null)
			coRestrictionType.setText(genericInfo.getRestrictionType());
	}
	
	/**
	 * Update the view information with the edits
	 */
	public void updateViewInfo() {
		// Empty text becomes null; for example, choosing the blank entry stores null, while
		// "Distinct" is stored verbatim.
		genericInfo.setSelectType(coSelectType.getText().length() > 0 ? coSelectType.getText() : null);
		genericInfo.setRestrictionType(coRestrictionType.getText().length() > 0 ? coRestrictionType.getText() : null);
	}
	
	/**
	 * Unlike the clause editor, edits made before setSelectInfo find no listener and are not
	 * reported.
	 */
	protected void onModify() {
		// Notify the listener that the selection settings were modified
		if (listener != null)
			listener.onActivity(3, null);
	}
	
}
