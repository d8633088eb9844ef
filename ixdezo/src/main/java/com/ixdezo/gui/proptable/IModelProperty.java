package com.ixdezo.gui.proptable;

/**
 * A property shown in the property table.
 */
public interface IModelProperty {

    /**
     * The value's type; it selects the editor and the editor values.
     */
    public Class getType();
}
