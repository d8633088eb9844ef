package com.ixdezo.api.plugins.dialect;

import com.ixdezo.domain.dialect.DialectConfig;
import com.ixdezo.domain.metamodel.TableInfo;

/**
 * updateTableInfo returns nothing, so callers cannot tell from it whether the table changed.
 * verify reports whether input has no errors.
 */
public interface ITableEditor {
	
	 /**
     * Initialize and set the current table selection for this editor.
     *
     * @param config the dialect config
     * @param tableInfo    the table to edit
     */
    public void setTableInfo(DialectConfig config, TableInfo tableInfo, IActivityListener listener);

    /**
     * Update current table selection for this editor with user changes.
     * 
     */
    public void updateTableInfo();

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

}
