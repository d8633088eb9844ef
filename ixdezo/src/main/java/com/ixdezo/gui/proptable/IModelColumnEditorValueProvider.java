package com.ixdezo.gui.proptable;

import java.util.Collection;

/**
 * The values a combo editor offers for an element, and the text shown for one such value.
 */
public interface IModelColumnEditorValueProvider {

    public Collection<Object> getEditorValues(Object element);

    public String getDisplayText(Object element);
}
