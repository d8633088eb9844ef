package com.ixdezo.api.plugins.dialect;

import com.ixdezo.domain.metamodel.TableInfo;

import org.eclipse.swt.widgets.Composite;

/**
 * Both getters build a Composite under the given parent. The setters take the view as a TableInfo
 * together with an activity listener.
 */
public interface IViewEditor {
    /**
     * View may implement their own columns selection editor
     *
     * @param parent
     * @return
     */
    public Composite getViewSelectEditor(Composite parent);

    /**
     * View may implement their own clause editors
     *
     * @param parent
     * @return
     */
    public Composite getViewClauseEditor(Composite parent);

    public void setSelectInfo(TableInfo viewInfo, IActivityListener listener);

    public void setClauseInfo(TableInfo viewInfo, IActivityListener listener);

    public void updateViewInfo();

}
