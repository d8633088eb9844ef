package com.ixdezo.api.plugins.dialect;

import com.ixdezo.domain.dialect.DataType;
import com.ixdezo.domain.dialect.DialectConfig;
import com.ixdezo.domain.metamodel.ColumnInfo;

/**
 * setColumnInfo hands the editor the dialect config, the column and a listener. updateColumnInfo
 * returns whether user changes altered the column.
 */
public interface IColumnEditor {

    /**
     * Initialize and set the current column selection for this editor.
     *
     * @param config the dialect definition
     * @param columnInfo    the column to edit
     */
    public void setColumnInfo(DialectConfig config, ColumnInfo columnInfo, IActivityListener listener);

    /**
     * Update current column selection for this editor with user changes.
     *
     * @return true if any updates has occurred
     */
    public boolean updateColumnInfo();

    /**
     * Clear this editor.
     */
    public void clear();

    /**
     * Verify user input
     *
     * @return true if no errors
     */
    public boolean verify();

    /**
     * Datatype changed in other part of UI
     *
     * @param type
     */
    public void onDataTypeChanged(DataType type);

}
