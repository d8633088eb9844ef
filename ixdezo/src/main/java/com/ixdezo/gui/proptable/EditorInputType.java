/*
 * Lists the input kinds a cell's text editor can be set to accept.
 */
package com.ixdezo.gui.proptable;

/**
 * What a text editor accepts.
 */
public enum EditorInputType {
    ALPHABET,
    NUMERIC_UNSIGNED_DECIMAL,
    NUMERIC_SIGNED_DECIMAL,
    NUMERIC_UNSIGNED_INT,
    NUMERIC_SIGNED_INT,
    NUMERIC_NEG_ONLY_DECIMAL,
    NUMERIC_NEG_ONLY_INT
}
