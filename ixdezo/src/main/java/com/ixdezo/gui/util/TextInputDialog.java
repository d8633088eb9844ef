/*
 * Modal SWT dialog that asks for a piece of text and returns it trimmed. open() builds the widgets
 * in initGUI, fills in heading, label and initial value in postInitGUI, then runs an event loop
 * until the shell is disposed and returns result. OK stays disabled while the trimmed text is
 * empty, and onOK can reject the text as an identifier and keep the dialog open. Options such as
 * multi-line and identifier checking must be set before open(), because the widgets are created
 * there.
 */
package com.ixdezo.gui.util;

import java.util.regex.Pattern;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

public class TextInputDialog extends Dialog {

	/**
	 * Stays null unless the dialog closed through an accepted OK; Cancel, a rejected identifier
	 * and closing from the title bar all leave it null.
	 */
	protected Object result;
	protected Shell shell;
	private Button btnOk;
	private Button btnCancel;
	private Label lblHeading;
	private Text txtInput;
	private Label lblInput;
	private String heading;
	private String inputLabel;
	private String initialValue;
	private boolean multiLine;
	private boolean identifierCheck;

	public TextInputDialog(Shell parent, String heading, String inputLabel, String initialValue) {
		super(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		
		this.heading = heading;
		this.inputLabel = inputLabel;
		this.initialValue = initialValue;
		// Multi-line is the default; setMultiLine(false) before open() gives a single-line field.
		this.multiLine = true;
	}

	public Object open() {
		initGUI();
		postInitGUI();
		shell.open();
		shell.layout();
		Display display = getParent().getDisplay();
		// Blocks the caller in a nested event loop until onOK, onCancel or the window trim closes
		// the shell.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return result;
	}

	private void postInitGUI() {
		shell.setText(heading);
		if (initialValue != null) {
			txtInput.setText(initialValue);
			// Selecting the prefilled text lets the first keystroke replace it.
			txtInput.selectAll();
		}
		lblHeading.setText(heading);
		lblInput.setText(inputLabel);
		ClientUtil.centerShell(shell);
		txtInput.forceFocus();
		shell.setDefaultButton(btnOk);
		// Same rule as onModifyText, applied to the initial value: null or "  " leaves OK
		// disabled.
		btnOk.setEnabled(txtInput.getText().trim().length() > 0);
	}

	private void initGUI() {
		shell = new Shell(getParent(), getStyle());
		shell.setSize(425, 247);
		shell.setText("title");
		shell.setLayout(new FormLayout());

		btnOk = new Button(shell, SWT.NONE);
		btnOk.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent evt) {
				onOK();
			}
		});
		FormData fd_btnOk = new FormData();
		// Offsets count back from the right edge: OK spans 160 to 89 pixels from it, Cancel 76 to
		// 10, leaving a 13-pixel gap.
		fd_btnOk.left = new FormAttachment(100, -160);
		fd_btnOk.bottom = new FormAttachment(100, -10);
		fd_btnOk.right = new FormAttachment(100, -89);
		btnOk.setLayoutData(fd_btnOk);
		btnOk.setText("&OK");

		btnCancel = new Button(shell, SWT.NONE);
		btnCancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent evt) {
				onCancel();
			}
		});
		FormData fd_btnCancel = new FormData();
		fd_btnCancel.left = new FormAttachment(100, -76);
		fd_btnCancel.bottom = new FormAttachment(100, -10);
		fd_btnCancel.right = new FormAttachment(100, -10);
		btnCancel.setLayoutData(fd_btnCancel);
		btnCancel.setText("&Cancel");

		lblHeading = new Label(shell, SWT.NONE);
		lblHeading.setFont(SWTResourceManager.getFont("Segoe UI", 12, SWT.NORMAL));
		FormData fd_lblHeading = new FormData();
		fd_lblHeading.right = new FormAttachment(100, -10);
		fd_lblHeading.top = new FormAttachment(0, 16);
		fd_lblHeading.left = new FormAttachment(0, 16);
		lblHeading.setLayoutData(fd_lblHeading);
		lblHeading.setText("heading");

		// multiLine is read only here, so setMultiLine after open() has no effect on the shown
		// field.
		txtInput = new Text(shell, SWT.BORDER | (multiLine ? SWT.MULTI:0) );
		txtInput.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent evt) {
				onModifyText();
			}
		});
		FormData fd_text = new FormData();
		// The field starts 76 pixels down and ends 6 pixels above 80% of the shell's height,
		// keeping the bottom strip for the buttons.
		fd_text.bottom = new FormAttachment(80, -6);
		fd_text.right = new FormAttachment(100, -10);
		fd_text.left = new FormAttachment(0, 16);
		fd_text.top = new FormAttachment(0, 76);
		txtInput.setLayoutData(fd_text);

		lblInput = new Label(shell, SWT.NONE);
		FormData fd_lblInput = new FormData();
		fd_lblInput.right = new FormAttachment(100, -10);
		fd_lblInput.left = new FormAttachment(0, 16);
		fd_lblInput.top = new FormAttachment(0, 56);
		lblInput.setLayoutData(fd_lblInput);
		lblInput.setText("input");
	}

	public void setMultiLine(boolean multiLine) {
		this.multiLine = multiLine;
	}

	protected void onModifyText() {
		// Runs on every edit; whitespace-only text counts as empty.
		btnOk.setEnabled(txtInput.getText().trim().length() > 0);
	}

	protected void onOK() {
		result = txtInput.getText().trim();
		// The trimmed text must start with a letter or underscore and continue with letters,
		// digits or underscores: "_x1" passes, "1x" and "a-b" fail; on failure the shell stays
		// open for correction.
		if (identifierCheck && !Pattern.matches("^[a-zA-Z_][a-zA-Z0-9_]*$", (CharSequence) result)) {
			result = null;
			MessageDialog.showInfo("Invalid name", "Please type a valid identifier name containing only characters, numbers and underscores.");
		} else {
			shell.close();
		}
	}

	protected void onCancel() {
		result = null;
		shell.close();
	}

	public void setIdentifierCheck(boolean check) {
		this.identifierCheck = check;
	}
}
