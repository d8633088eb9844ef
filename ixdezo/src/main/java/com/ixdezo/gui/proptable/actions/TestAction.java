/*
 * Menu or toolbar action that, when run, calls the base behaviour and then shows a fixed
 * information dialog.
 */
package com.ixdezo.gui.proptable.actions;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

public class TestAction extends Action {	
	public TestAction(String name) {
		super(name);
	}
	 
	 public void run() {
		super.run();
		MessageDialog.openInformation(Display.getDefault().getActiveShell(), "Test", "Test action.....");		
	}
}
