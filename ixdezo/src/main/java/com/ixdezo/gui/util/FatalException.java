package com.ixdezo.gui.util;

/**
 * An error the application cannot continue after: UIExceptionHandler shows it and then ends the
 * process. Unchecked.
 */
public class FatalException extends RuntimeException {

	public FatalException(String message) {
		super(message);
	}

	public FatalException(String message, Throwable cause) {
		super(message, cause);
	}
}
