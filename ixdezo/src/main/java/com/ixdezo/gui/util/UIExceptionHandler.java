/*
 * Reports errors in a dialog; asyncExec queues it on the default Display's UI thread, so any
 * thread may call these methods. BailoutException is ignored, and FatalException ends the process
 * with status 1 once the message call returns.
 */
package com.ixdezo.gui.util;

import com.ixdezo.api.BailoutException;

import org.eclipse.swt.widgets.Display;

public class UIExceptionHandler implements Thread.UncaughtExceptionHandler {
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		try {
			showException(ex);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	public static void showException(Throwable ex) {
		if (!(ex instanceof BailoutException)) {
			Display.getDefault().asyncExec(() -> {
				MessageDialog.showMessage(ex, "Error", "", "An error occured. Please see details below.");
				if (ex instanceof FatalException) {
					System.exit(1);
				}
			});
		}
	}

	public static void showException(Throwable ex, String heading, String message) {
		if (!(ex instanceof BailoutException)) {
			Display.getDefault().asyncExec(() -> {
				MessageDialog.showMessage(ex, heading, "", message);
				if (ex instanceof FatalException) {
					System.exit(1);
				}
			});
		}
	}
}
