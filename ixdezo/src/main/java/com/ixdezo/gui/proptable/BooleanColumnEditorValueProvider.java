/*
 * Supplies the two boolean choices for combo cell editors through one shared stateless instance.
 */
package com.ixdezo.gui.proptable;

import java.util.Arrays;
import java.util.Collection;

/**
 * Offers true and false.
 */
public class BooleanColumnEditorValueProvider implements IModelColumnEditorValueProvider {

    public static final BooleanColumnEditorValueProvider INSTANCE = new BooleanColumnEditorValueProvider();

    @Override
    public Collection<Object> getEditorValues(Object element) {
        // Builds a new fixed-size list on each call, with TRUE offered first.
        return Arrays.asList(Boolean.TRUE, Boolean.FALSE);
    }

    @Override
    public String getDisplayText(Object element) {
        // A null value is shown as "null".
        return String.valueOf(element);
    }
}
