/*
 * Shows a modal message box whose text, icon and buttons are set through setters before open() is
 * called. open() builds the widgets, postInit copies the stored fields into them and picks the
 * button set from the mode and the icon and colours from the message type, then a local event loop
 * blocks until the shell is disposed. Each button handler stores the button's data as the dialog
 * result and closes the shell. The static helpers wrap this sequence and, for question modes,
 * return getDialogResult() after open() returns.
 */
package com.ixdezo.gui.util;

import com.ixdezo.gui.Application;
import com.ixdezo.gui.widgets.ribbon.UI;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

public class MessageDialog extends Dialog {
	private Shell dialogShell;
	/**
	 * Buttons from left to right; their captions, visibility and result codes are assigned per
	 * mode in postInit.
	 */
	private Button btn1;
	private Button btn2;
	private Button btn3;
	private CLabel lbHeader;
	private Text txtDetailedMessage;
	private Label lblMessageText;
	private CLabel lbSubHeader;
	private Label lbPicture;
	private Composite ctlHeading;

	/**
	 * Tracks whether the details area is showing; only expandCollapse flips it.
	 */
	private boolean isExpanded = false;
	/**
	 * These texts are copied into the widgets only in postInit, so they must be set before open()
	 * to show up.
	 */
	private String heading = "";
	private String subHeading = "";
	private String message = "";
	private String details = "";
	
	public static final int MODE_MESSAGE = 0;
	public static final int MODE_YESNO = 1;
	public static final int MODE_YESNOCANCEL = 2;
	public static final int MODE_OKCANCEL = 3;
	public static final int MODE_YESNOALL = 4;

	public static final int MESSAGETYPE_INFO = 0;
	public static final int MESSAGETYPE_WARNING = 1;
	public static final int MESSAGETYPE_ERROR = 2;
	public static final int MESSAGETYPE_CRITIAL_WARNING = 3;

	private int messageType = MESSAGETYPE_INFO;
	private int mode = MODE_MESSAGE;
	/**
	 * Stays SWT.CANCEL when the shell is closed from its title bar rather than by a button.
	 */
	private int dialogResult = SWT.CANCEL;

	public MessageDialog(Shell parent, int style) {
		super(parent, style);
	}

    /**
     * Does not return until the dialog shell has been disposed, so the result can be read straight
     * after the call.
     */
    public void open() {
		try {
			Shell parent = getParent();
			
			dialogShell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
			FormLayout dialogShellLayout = new FormLayout();
			dialogShell.setLayout(dialogShellLayout);
			dialogShell.layout();
			dialogShell.pack();
			// This size is provisional; postInit resets the height to the collapsed 220 and
			// centres the shell.
			dialogShell.setSize(547, 383);

			{
				btn2 = new Button(dialogShell, SWT.PUSH | SWT.CENTER);
				btn2.setText("Show details >>");
				FormData btnMoreLessLData = new FormData();
				btn2.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent evt) {
						onButton2();
					}
				});
				btnMoreLessLData.height = 23;
				btnMoreLessLData.width = 91;
				// Offset -111 from the right edge with width 91 puts this button 6 pixels left of
				// btn3, which ends 14 from the edge (14+91+6=111); btn1 at -208 repeats the
				// 97-pixel step.
				btnMoreLessLData.right =  new FormAttachment(1000, 1000, -111);
				btnMoreLessLData.top =  new FormAttachment(0, 1000, 155);
				btn2.setLayoutData(btnMoreLessLData);
			}
			{
				lblMessageText = new Label(dialogShell, SWT.WRAP);
				lblMessageText.setText("<Lang feilmeldingstekst>");
				FormData lblMessageTextLData = new FormData();
				lblMessageTextLData.height = 79;
				lblMessageTextLData.width = 511;
				lblMessageTextLData.left =  new FormAttachment(0, 1000, 14);
				lblMessageTextLData.top =  new FormAttachment(0, 1000, 72);
				lblMessageText.setLayoutData(lblMessageTextLData);
			}
			{
				txtDetailedMessage = new Text(dialogShell, SWT.READ_ONLY | SWT.BORDER | SWT.V_SCROLL | SWT.MULTI | SWT.WRAP);
				txtDetailedMessage.setText("<Detailjert feilmeldingstekst>");
				FormData txtDetailedMessageLData = new FormData();
				txtDetailedMessageLData.height = 143;
				txtDetailedMessageLData.width = 483;
				txtDetailedMessageLData.left =  new FormAttachment(0, 1000, 12);
				txtDetailedMessageLData.top =  new FormAttachment(0, 1000, 195);
				txtDetailedMessageLData.right =  new FormAttachment(1000, 1000, -14);
				// The box stretches between y=195 and 11 pixels above the bottom, so at the
				// collapsed height it has no room and only the expanded height reveals it.
				txtDetailedMessageLData.bottom =  new FormAttachment(1000, 1000, -11);
				txtDetailedMessage.setLayoutData(txtDetailedMessageLData);
			}
			{
				ctlHeading = new Composite(dialogShell, SWT.NONE);
				FormLayout headingLayout = new FormLayout();
				FormData headingLData = new FormData();
				ctlHeading.setBackground(SWTResourceManager.getColor(244, 244, 244));
				headingLData.height = 59;
				headingLData.width = 427;
				headingLData.left =  new FormAttachment(0, 1000, 0);
				headingLData.right =  new FormAttachment(1000, 1000, 0);
				headingLData.top =  new FormAttachment(0, 1000, 0);
				ctlHeading.setLayoutData(headingLData);
				ctlHeading.setLayout(headingLayout);
				{
					lbPicture = new Label(ctlHeading, SWT.NONE);
					FormData lbPictureLData = new FormData();
					lbPicture.setForeground(SWTResourceManager.getColor(244, 244, 244));
					lbPicture.setBackground(SWTResourceManager.getColor(244, 244, 244));
					lbPictureLData.height = 50;
					lbPictureLData.width = 58;
					lbPictureLData.left =  new FormAttachment(0, 1000, 6);
					lbPictureLData.top =  new FormAttachment(0, 1000, 4);
					lbPicture.setLayoutData(lbPictureLData);
					lbPicture.setAlignment(SWT.CENTER);


				}
				{
					lbHeader = new CLabel(ctlHeading, SWT.NONE);
					FormLayout cLabel2Layout = new FormLayout();
					lbHeader.setText("<Feilmeldingstekst>");
					lbHeader.setBackground(SWTResourceManager.getColor(244, 244, 244));
					lbHeader.setFont(SWTResourceManager.getFont("Tahoma", 11, SWT.BOLD, false, false));
					FormData lbHeaderLData = new FormData();
					lbHeader.setLayout(cLabel2Layout);
					lbHeaderLData.height = 24;
					lbHeaderLData.width = 460;
					lbHeaderLData.left =  new FormAttachment(0, 1000, 71);
					lbHeaderLData.top =  new FormAttachment(0, 1000, 6);
					lbHeader.setLayoutData(lbHeaderLData);
				}
				{
					lbSubHeader = new CLabel(ctlHeading, SWT.NONE);
					lbSubHeader.setText("<Kort feilmelding>");
					lbSubHeader.setBackground(SWTResourceManager.getColor(244, 244, 244));
					FormData cLabel3LData = new FormData();
					cLabel3LData.height = 24;
					cLabel3LData.width = 464;
					cLabel3LData.left =  new FormAttachment(0, 1000, 72);
					cLabel3LData.top =  new FormAttachment(0, 1000, 29);
					lbSubHeader.setLayoutData(cLabel3LData);
				}
			}
			// The title bar shows the application name from the shared services.
			dialogShell.setText(Application.getInstance().getServices().getAppName());
			{
				btn3 = new Button(dialogShell, SWT.PUSH | SWT.CENTER);
				btn3.setText("OK");
				FormData btn3LData = new FormData();
				btn3.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent evt) {
						onButton3();
					}
				});
				btn3LData.height = 23;
				btn3LData.width = 91;
				btn3LData.right =  new FormAttachment(1000, 1000, -14);
				btn3LData.top =  new FormAttachment(0, 1000, 155);
				btn3.setLayoutData(btn3LData);
			}
			{
				btn1 = new Button(dialogShell, SWT.PUSH | SWT.CENTER);
				FormData button1LData = new FormData();
				btn1.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent evt) {
						onButton1();
					}
				});
				button1LData.height = 23;
				button1LData.width = 91;
				button1LData.right =  new FormAttachment(1000, 1000, -208);
				button1LData.top =  new FormAttachment(0, 1000, 155);
				btn1.setLayoutData(button1LData);
			}
			{
				Label lbSeparator = new Label(dialogShell, SWT.SEPARATOR | SWT.HORIZONTAL);
				FormData label1LData = new FormData();
				label1LData.height = 2;
				label1LData.width = 537;
				label1LData.left =  new FormAttachment(0, 1000, 1);
				label1LData.right =  new FormAttachment(1000, 1000, -1);
				label1LData.top =  new FormAttachment(0, 1000, 59);
				lbSeparator.setLayoutData(label1LData);
			}

		// Must run after all widgets exist and before the shell opens, since it writes into every
		// control and sets the final size.
		postInit();
		
		dialogShell.open();

		Display display = dialogShell.getDisplay();
		// Local event loop that keeps this call blocking until a handler closes the shell.
		while (!dialogShell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void postInit() {
		// Collapsed height; expandCollapse switches between this and 385.
		dialogShell.setSize(dialogShell.getSize().x, 220);

		ClientUtil.centerShell(dialogShell);
		txtDetailedMessage.setText(details);
		lbHeader.setText(heading);
		lbSubHeader.setText(subHeading);
		lblMessageText.setText(message);
		
		// Result codes are stored as each button's data and read back by the handlers; modes
		// without btn1 hide it so only two buttons appear.
		switch (mode) {
		case MODE_MESSAGE:
			btn1.setVisible(false);
			// With details present, btn2 keeps its "Show details >>" caption and acts as the
			// expand toggle in onButton2.
			if (details == null || details.length() == 0) {
				btn2.setText("Show details >>");
				btn2.setVisible(false);
				btn2.setData(0);
			}
			btn3.setText("OK");
			btn3.setVisible(true);
			btn3.setData(SWT.OK);
			break;
		
		case MODE_YESNO:
			btn1.setVisible(false);
			btn2.setText("Yes");
			btn2.setVisible(true);
			btn2.setData(SWT.YES);
			
			btn3.setText("No");
			btn3.setVisible(true);
			btn3.setData(SWT.NO);
			break;
		case MODE_YESNOCANCEL:
			btn1.setText("Yes");
			btn1.setVisible(true);
			btn1.setData(SWT.YES);

			btn2.setText("No");
			btn2.setVisible(true);
			btn2.setData(SWT.NO);

			btn3.setText("Cancel");
			btn3.setVisible(true);
			btn3.setData(SWT.CANCEL);

			break;
		case MODE_OKCANCEL:
			btn1.setVisible(false);
			
			btn2.setText("OK");
			btn2.setVisible(true);
			btn2.setData(SWT.OK);
			
			btn3.setText("Cancel");
			btn3.setVisible(true);
			btn3.setData(SWT.CANCEL);
			break;
			
		case MODE_YESNOALL:
			btn1.setText("Yes");
			btn1.setVisible(true);
			btn1.setData(SWT.YES);

			btn2.setText("No");
			btn2.setVisible(true);
			btn2.setData(SWT.NO);

			btn3.setText("Yes to all");
			btn3.setVisible(true);
			// "Yes to all" reports 1 rather than an SWT constant, so callers of showYesNoYesToAll
			// compare against 1.
			btn3.setData(1);
			break;
		}
		
		// A type outside the four cases leaves the picture label without an image.
		switch(messageType) {
		case MESSAGETYPE_INFO:
			lbPicture.setImage(UI.Instance.getImage("img_message_info"));
			break;
		case MESSAGETYPE_ERROR:
			lbPicture.setImage(UI.Instance.getImage("img_message_error"));
			break;
		case MESSAGETYPE_WARNING:
			lbPicture.setImage(UI.Instance.getImage("img_message_warning"));
			break;
		case MESSAGETYPE_CRITIAL_WARNING:
			lbPicture.setImage(UI.Instance.getImage("img_message_critical"));
			
			// Critical warnings get red heading text on a pale yellow band, and the details box and
			// its toggle are hidden.
			lbHeader.setForeground(SWTResourceManager.getColor(224, 0 ,0));
			lbHeader.setBackground(SWTResourceManager.getColor(255, 255 ,224));
			ctlHeading.setBackground(SWTResourceManager.getColor(255, 255 ,224));
			lbSubHeader.setBackground(SWTResourceManager.getColor(255, 255 ,224));
			lbPicture.setBackground(SWTResourceManager.getColor(255, 255 ,224));
			txtDetailedMessage.setVisible(false);
			if (mode == MODE_MESSAGE)
				btn2.setVisible(false);
			
			// A 547-wide, 220-high shell becomes 467 by 270, and the message label and the three
			// buttons are adjusted so the text fits and the buttons sit 50 pixels lower.
			dialogShell.setSize(dialogShell.getSize().x-80, dialogShell.getSize().y+50);
			lblMessageText.setSize(lblMessageText.getSize().x-80, lblMessageText.getSize().y);
			
			btn1.setLocation(btn1.getLocation().x, btn1.getLocation().y+50);
			btn2.setLocation(btn2.getLocation().x, btn2.getLocation().y+50);
			btn3.setLocation(btn3.getLocation().x, btn3.getLocation().y+50);

			break;
		}
			
		// Only info messages with details open already expanded; the toggle then reads "Hide
		// details >>".
		if (messageType == MESSAGETYPE_INFO && ClientUtil.isValidString(details))
			expandCollapse();
		
	}
	
	void onButton1() {
		// btn1 is visible only in the modes that give it an Integer code, so the cast matches the
		// data set in postInit.
		dialogResult = (Integer)btn1.getData();
		dialogShell.close();
	}
	
	void onButton2() {
		// In message mode btn2 is the details toggle and never closes the dialog; in every other
		// mode it returns its code.
		if (mode == MODE_MESSAGE)
			expandCollapse();
		else {
			dialogResult = (Integer)btn2.getData();
			dialogShell.close();
		}
	}

	/**
	 * Flips between heights 220 and 385 and updates the toggle caption; the width is left as it
	 * is.
	 */
	public void expandCollapse() {
		if (isExpanded) {
			dialogShell.setSize(dialogShell.getSize().x, 220);
			btn2.setText("Show details >>");
		} else {
			dialogShell.setSize(dialogShell.getSize().x, 385);
			btn2.setText("Hide details >>");
		}
		isExpanded = !isExpanded;		
	}
	
	void onButton3() {
		dialogResult = (Integer)btn3.getData();
		dialogShell.close();
	}
	
	public int getDialogResult() {
		return dialogResult;
	}

	public void setDialogResult(int dialogResult) {
		this.dialogResult = dialogResult;
	}
	
	
	public int getMode() {
		return mode;
	}
	
	public void setMode(int mode) {
		this.mode = mode;
	}
	
	public String getDetails() {
		return details;
	}
	
	/**
	 * Null becomes empty so the length check in postInit sees no details and hides the toggle.
	 */
	public void setDetails(String details) {
		if (details == null)
			details = "";
		this.details = details;
	}

	public String getHeading() {
		return heading;
	}

	public void setHeading(String heading) {
		this.heading = heading;
	}

	public String getSubHeading() {
		return subHeading;
	}

	public void setSubHeading(String subHeading) {
		this.subHeading = subHeading;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		if (message == null)
			message = "";
		this.message = message;
	}

	public int getMessageType() {
		return messageType;
	}

	public void setMessageType(int messageType) {
		this.messageType = messageType;
	}
	
	/**
	 * Helpers
	 * @param heading
	 * @param message
	 */
	public static void showError(String heading, String message) {
		showMessage(heading, "", message, "", MESSAGETYPE_ERROR);
	}

	public static void showInfo(String heading, String message) {
		showMessage(heading, "", message, "", MESSAGETYPE_INFO);
	}
	
	/**
	 * Uses the given parent when there is one and leaves the mode at message, so only OK and
	 * possibly the details toggle appear.
	 */
	public static void showMessage(Shell parent, String heading, String subHeading, String message, String details, int messageType) {
		// A null parent falls back to a new parent shell.
		if (parent == null)
			parent = ClientUtil.createParentShell();

		MessageDialog dlg = new MessageDialog(parent, SWT.NONE);

		dlg.setHeading(heading);
		dlg.setSubHeading(subHeading);
		dlg.setMessage(message);
		dlg.setDetails(details);
		dlg.setMessageType(messageType);

		dlg.open();
	}

	public static void showMessage(String heading, String subHeading, String message, String details, int messageType) {
		MessageDialog dlg = new MessageDialog(ClientUtil.createParentShell(), SWT.NONE);

		dlg.setHeading(heading);
		dlg.setSubHeading(subHeading);
		dlg.setMessage(message);
		dlg.setDetails(details);
		dlg.setMessageType(messageType);

		dlg.open();
	}

	/**
	 * Details combine the exception's localized message, or its toString when that is null, with
	 * the full stack trace captured through a StringWriter.
	 */
	public static void showMessage(Throwable e, String heading, String subHeading, String description) {
		Writer result = new StringWriter();
		String details = "";
		details = e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.toString();
		details += "\n\nStack trace:\n";
		PrintWriter pw = new PrintWriter(result);
		e.printStackTrace(pw);
		details += result.toString();
		MessageDialog dlg = new MessageDialog(ClientUtil.createParentShell(), SWT.NONE);
		dlg.setHeading(heading);
		dlg.setSubHeading(subHeading);
		dlg.setMessage(description);
		dlg.setDetails(details);
		dlg.setMessageType(MessageDialog.MESSAGETYPE_ERROR);
		dlg.open();
	}
	
	/**
	 * Returns SWT.OK or SWT.CANCEL, and SWT.CANCEL as well when the window is closed without a
	 * button.
	 */
	public static int showOkCancel(String heading, String subHeading, String message, int messageType) {
		MessageDialog dlg = new MessageDialog(ClientUtil.createParentShell(), SWT.NONE);

		dlg.setHeading(heading);
		dlg.setSubHeading(subHeading);
		dlg.setMessage(message);
		dlg.setDetails("");
		dlg.setMessageType(messageType);
		dlg.setMode(MODE_OKCANCEL);

		dlg.open();
		
		return dlg.getDialogResult();
	}

	public static void showOK(String heading, String subHeading, String message, int messageType) {
		MessageDialog dlg = new MessageDialog(ClientUtil.createParentShell(), SWT.NONE);

		dlg.setHeading(heading);
		dlg.setSubHeading(subHeading);
		dlg.setMessage(message);
		dlg.setDetails("");
		dlg.setMessageType(messageType);

		dlg.open();
	}

	public static void showWarning(String heading, String message) {
		showMessage(heading, "", message, "", MessageDialog.MESSAGETYPE_WARNING);
	}

	public static int showYesNoCancel(String heading, String subHeading, String message, int messageType) {
		MessageDialog dlg = new MessageDialog(ClientUtil.createParentShell(), SWT.NONE);
		dlg.setHeading(heading);
		dlg.setSubHeading(subHeading);
		dlg.setMessage(message);
		dlg.setDetails("");
		dlg.setMessageType(messageType);
		dlg.setMode(MODE_YESNOCANCEL);

		dlg.open();
		
		return dlg.getDialogResult();
	}

	public static int showYesNo(String heading, String subHeading, String message, int messageType) {
		MessageDialog dlg = new MessageDialog(ClientUtil.createParentShell(), SWT.NONE);
		dlg.setHeading(heading);
		dlg.setSubHeading(subHeading);
		dlg.setMessage(message);
		dlg.setDetails("");
		dlg.setMessageType(messageType);
		dlg.setMode(MODE_YESNO);

		dlg.open();
			
		return dlg.getDialogResult();
	}

	/**
	 * Returns SWT.YES, SWT.NO or 1 for "Yes to all", and SWT.CANCEL when the window is closed
	 * without a button.
	 */
	public static int showYesNoYesToAll(String heading, String subHeading, String message, int messageType) {
		MessageDialog dlg = new MessageDialog(ClientUtil.createParentShell(), SWT.NONE);
		
		dlg.setHeading(heading);
		dlg.setSubHeading(subHeading);
		dlg.setMessage(message);
		dlg.setDetails("");
		dlg.setMessageType(messageType);
		dlg.setMode(MODE_YESNOALL);

		dlg.open();
		
		return dlg.getDialogResult();
	}

}
