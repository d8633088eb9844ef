/*
 * Adapts a view's TableInfo to the IViewEditor interface with one shared GenericViewInfo and two
 * lazily created controls. Callers must obtain each control through its getter before calling the
 * matching set method or updateViewInfo, because those act only on controls already created.
 */
package com.ixdezo.gui.viewedit;

import com.ixdezo.api.plugins.dialect.IActivityListener;
import com.ixdezo.api.plugins.dialect.IViewEditor;
import com.ixdezo.domain.metamodel.TableInfo;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class GenericViewEditor implements IViewEditor {
	private GenericViewInfo genericInfo;
	private GenericViewSelectEditorCtl ctlViewSelectEditor;
	private GenericViewClauseEditorCtl ctlViewClauseEditor;

	/**
	 * Constructor
	 * @param tableInfo
	 */
	public GenericViewEditor(TableInfo tableInfo) {
		// Reuses the info already attached to the table, so earlier edits are shown again.
		genericInfo = (GenericViewInfo)tableInfo.getPluginData();
		if (genericInfo == null) {
			genericInfo = new GenericViewInfo();
			// Attaching the new info to the table keeps later updates on that table.
			tableInfo.setPluginData(genericInfo);
		}
	}

	@Override
	public void setSelectInfo(TableInfo viewInfo, IActivityListener listener) {
		// The viewInfo argument is not used; the shared genericInfo is passed instead, and nothing
		// happens before the control exists.
		if (ctlViewSelectEditor != null)
			ctlViewSelectEditor.setSelectInfo(genericInfo, listener);
	}

	@Override
	public void setClauseInfo(TableInfo viewInfo, IActivityListener listener) {
		if (ctlViewClauseEditor != null)
			ctlViewClauseEditor.setClauseInfo(genericInfo, listener);
	}

	@Override
	public GenericViewSelectEditorCtl getViewSelectEditor(Composite parent) {
		// Created once; later calls return the same control, and the parent passed on the first
		// call is used.
		if (ctlViewSelectEditor == null)
			ctlViewSelectEditor = new GenericViewSelectEditorCtl(parent, SWT.NONE);
		return ctlViewSelectEditor;
	}

	@Override
	public GenericViewClauseEditorCtl getViewClauseEditor(Composite parent) {
		if (ctlViewClauseEditor == null)
			ctlViewClauseEditor = new GenericViewClauseEditorCtl(parent, SWT.NONE);
		return ctlViewClauseEditor;
	}

	@Override
	public void updateViewInfo() {
		// Both controls must already exist.
		ctlViewClauseEditor.updateViewInfo();
		ctlViewSelectEditor.updateViewInfo();
	}

}
