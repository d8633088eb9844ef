package com.ixdezo.api.plugins.dialect;

import com.ixdezo.domain.ModelObject;
import com.ixdezo.domain.dialect.DialectConfig;

/**
 * Unlike the column and table editors, setModelInfo takes the model object before the config, and
 * updateModelInfo returns the object instead of a flag.
 */
public interface IModelInfoEditor {
	
	 /**
     * Initialize and set the current Model info selection for this editor.
     *
     * @param config the dialect config
     * @param modelInfo    the Model info to edit
     */
    public void setModelInfo(ModelObject modelInfo, DialectConfig config, IActivityListener listener);

    /**
     * Update current Model info selection for this editor with user changes.
     *
     * @return the updated Model info
     */
    public ModelObject updateModelInfo();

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
