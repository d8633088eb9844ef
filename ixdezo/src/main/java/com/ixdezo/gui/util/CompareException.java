package com.ixdezo.gui.util;

/**
 * A comparison or change script cannot be produced; the message is shown to the user as
 * information. Unchecked.
 */
public class CompareException extends RuntimeException {

	public CompareException(String message) {
		super(message);
	}
}
