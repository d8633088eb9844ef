/*
 * Modal editor for the current project's task variables. open() builds the widgets, loads the
 * variables into a key/value control, then runs the SWT event loop until the shell is disposed.
 * onOK copies the edited entries back into the project's own variable map and sends the whole
 * project to the backend service. If that send throws, the map is restored to its earlier
 * contents, so the in-memory project matches what is stored. Cancel just closes the shell.
 */
package com.ixdezo.gui;

import com.ixdezo.api.PathInfo;
import com.ixdezo.gui.util.ClientUtil;
import com.ixdezo.gui.util.UIExceptionHandler;
import com.ixdezo.gui.widgets.keyvalue.KeyValueCtl;

import java.util.HashMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wb.swt.SWTResourceManager;

public class ProjectVariablesDlg extends Dialog {

	protected Object result;
	protected Shell dlgShell;
	private Label lblHeading;
	private Label lblTheseVariablesCan;
	private KeyValueCtl keyValueCtl;
	private Button pbOK;
	private Button pbCancel;
	private Label lblDoubleclickAnItem;

	/**
	 * Create the dialog.
	 * 
	 * @param parent
	 * @param style
	 */
	public ProjectVariablesDlg(Shell parent, int style) {
		super(parent, style);
		setText("SWT Dialog");
	}

	/**
	 * Open the dialog.
	 * 
	 * @return the result
	 */
	public Object open() {
		// Both setup steps must run before the shell is shown: postInitGUI uses the widgets that
		// initGUI creates, and it centers the shell while the shell is still hidden.
		initGUI();
		postInitGUI();
		dlgShell.open();
		dlgShell.layout();
		Display display = getParent().getDisplay();
		// open() blocks here until the shell is disposed, either by onOK, by onCancel or by the
		// window's close box.
		while (!dlgShell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return result;
	}

	/**
	 * Create contents of the dialog.
	 */
	private void initGUI() {
		dlgShell = new Shell(getParent(), getStyle());
		dlgShell.setSize(564, 521);
		dlgShell.setText("Project Variables");
		dlgShell.setLayout(new FormLayout());

		lblHeading = new Label(dlgShell, SWT.NONE);
		FormData fd_lblHeading = new FormData();
		fd_lblHeading.bottom = new FormAttachment(0, 35);
		fd_lblHeading.right = new FormAttachment(0, 455);
		fd_lblHeading.top = new FormAttachment(0, 10);
		fd_lblHeading.left = new FormAttachment(0, 10);
		lblHeading.setLayoutData(fd_lblHeading);
		lblHeading.setText("Set project variables");
		lblHeading.setFont(SWTResourceManager.getFont("Segoe UI", 12, SWT.NORMAL));

		lblTheseVariablesCan = new Label(dlgShell, SWT.NONE);
		FormData fd_lblTheseVariablesCan = new FormData();
		fd_lblTheseVariablesCan.bottom = new FormAttachment(0, 56);
		fd_lblTheseVariablesCan.left = new FormAttachment(lblHeading, 0, SWT.LEFT);
		fd_lblTheseVariablesCan.top = new FormAttachment(0, 41);
		lblTheseVariablesCan.setLayoutData(fd_lblTheseVariablesCan);
		lblTheseVariablesCan.setText("Variables can be referenced from task properties using ${VARIABLE_NAME}");

		keyValueCtl = new KeyValueCtl(dlgShell, SWT.NONE);
		FormData fd_keyValueCtl = new FormData();
		// Attachments with numerator 100 count back from the bottom or right edge, so the list
		// grows with the shell and leaves 49 pixels at the bottom for the button row and the hint
		// label.
		fd_keyValueCtl.bottom = new FormAttachment(100, -49);
		fd_keyValueCtl.right = new FormAttachment(100, -14);
		fd_keyValueCtl.left = new FormAttachment(0, 10);
		fd_keyValueCtl.top = new FormAttachment(0, 76);
		keyValueCtl.setLayoutData(fd_keyValueCtl);

		pbOK = new Button(dlgShell, SWT.NONE);
		pbOK.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent evt) {
				onOK();
			}
		});
		FormData fd_pbOK = new FormData();
		// OK spans right-177 to right-101 and Cancel spans right-90 to right-14, so each is 76
		// pixels wide with an 11-pixel gap between them; both sit in the band from 36 to 11 pixels
		// above the bottom.
		fd_pbOK.left = new FormAttachment(100, -177);
		fd_pbOK.right = new FormAttachment(100, -101);
		fd_pbOK.bottom = new FormAttachment(100, -11);
		fd_pbOK.top = new FormAttachment(100, -36);
		pbOK.setLayoutData(fd_pbOK);
		pbOK.setText("OK");

		pbCancel = new Button(dlgShell, SWT.NONE);
		pbCancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent evt) {
				onCancel();
			}
		});
		FormData fd_pbCancel = new FormData();
		fd_pbCancel.bottom = new FormAttachment(100, -11);
		fd_pbCancel.right = new FormAttachment(100, -14);
		fd_pbCancel.top = new FormAttachment(100, -36);
		fd_pbCancel.left = new FormAttachment(100, -90);
		pbCancel.setLayoutData(fd_pbCancel);
		pbCancel.setText("Cancel");

		lblDoubleclickAnItem = new Label(dlgShell, SWT.NONE);
		lblDoubleclickAnItem.setForeground(SWTResourceManager.getColor(SWT.COLOR_DARK_GRAY));
		FormData fd_lblDoubleclickAnItem = new FormData();
		fd_lblDoubleclickAnItem.bottom = new FormAttachment(100, -16);
		fd_lblDoubleclickAnItem.left = new FormAttachment(0, 12);
		lblDoubleclickAnItem.setLayoutData(fd_lblDoubleclickAnItem);
		lblDoubleclickAnItem.setText("Double-click an item to edit. Press Esc to cancel editing.");

	}

	/**
	 * Fill the GUI controls and hook up Esc handling.
	 */
	private void postInitGUI() {
		PathInfo pathInfo = new PathInfo();
		System.out.println("Paths: "+pathInfo);
		ClientUtil.centerShell(dlgShell);
		
		// The project's current variable map is the control's starting data; onOK collects the
		// edited result with getUpdatedMap.
		keyValueCtl.setSource(Application.getInstance().getCurrentProject().getTaskVariables());
		keyValueCtl.setKeyLabel("Variable name");
		
		// In an SWT dialog shell, Esc normally traverses out and closes the shell. Here it is
		// routed to the key/value control to cancel an in-place edit, and doit = false keeps the
		// shell open.
		dlgShell.addListener(SWT.Traverse, new Listener() {
			public void handleEvent(Event e) {
				if (e.detail == SWT.TRAVERSE_ESCAPE) {
					keyValueCtl.onEsc();
					e.doit = false;
				}
			}
		});
	}

	/**
	 * Collect GUI data and close the dialog, posting the changes to the project.
	 */
	protected void onOK() {
		HashMap<String, String> map = null;
		HashMap<String, String> previous = null;
		try {
			// The map is changed in place, so the project object passed to putProject below
			// already carries the new values.
			map = Application.getInstance().getCurrentProject().getTaskVariables();			
			// The snapshot is taken before clear() so a later failure can restore the old entries.
			// If getTaskVariables or this copy throws, previous stays null and nothing is
			// restored.
			previous = new HashMap<String, String>(map);
			// replace map items with changed ones.
			map.clear();
			// Clearing first makes keys removed in the editor disappear. If the map held {A=1,
			// B=2} and the updated map is {A=1, C=3}, the result is {A=1, C=3}, whereas putAll
			// alone would leave B=2 behind.
			map.putAll(keyValueCtl.getUpdatedMap());
			Application.getInstance().getServices().putProject(Application.getInstance().getCurrentProject());
			dlgShell.close();
		} catch (Throwable ex) {
			// Puts back the values that were not stored, then reports the error with the dialog
			// still open and the user's edits still in the control.
			if (previous != null) {
				map.clear();
				map.putAll(previous);
			}
			UIExceptionHandler.showException(ex);
		}
	}

	/**
	 *  Close dialog without updating the backend project.
	 */
	protected void onCancel() {
		dlgShell.close();
	}
}
