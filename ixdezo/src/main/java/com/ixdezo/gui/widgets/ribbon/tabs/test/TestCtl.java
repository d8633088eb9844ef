/*
 * A white composite with a FormLayout holding a label, a bordered text field and a button at fixed
 * offsets; TabBarTest uses it as the page content for each tab. The constructor calls initGUI
 * after super, so the children are created inside the already built composite.
 */
package com.ixdezo.gui.widgets.ribbon.tabs.test;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

public class TestCtl extends Composite {
	private Label lblTestComposite;
	private Text text;
	private Button btnNewButton;

	/**
	 * Create the composite.
	 * @param parent
	 * @param style
	 */
	public TestCtl(Composite parent, int style) {
		super(parent, style);
		initGUI();
	}

	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}
	
	private void initGUI() {
		setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		setLayout(new FormLayout());
		
		lblTestComposite = new Label(this, SWT.NONE);
		// The label gets the same white background as the composite so it does not show as a grey
		// box.
		lblTestComposite.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		FormData fd_lblTestComposite = new FormData();
		fd_lblTestComposite.right = new FormAttachment(0, 209);
		fd_lblTestComposite.top = new FormAttachment(0, 10);
		fd_lblTestComposite.left = new FormAttachment(0, 10);
		lblTestComposite.setLayoutData(fd_lblTestComposite);
		lblTestComposite.setText("Test composite");
		
		text = new Text(this, SWT.BORDER);
		FormData fd_text = new FormData();
		// The text field runs from 10 px on the left to 154 px short of the right edge, so it
		// widens with the page, e.g. a 400 px wide page gives a 236 px wide field.
		fd_text.right = new FormAttachment(100, -154);
		fd_text.top = new FormAttachment(0, 37);
		fd_text.left = new FormAttachment(0, 10);
		text.setLayoutData(fd_text);
		
		btnNewButton = new Button(this, SWT.NONE);
		FormData fd_btnNewButton = new FormData();
		// The button keeps its natural width, 10 px from the right edge, on the same top line as
		// the label.
		fd_btnNewButton.right = new FormAttachment(100, -10);
		fd_btnNewButton.top = new FormAttachment(0, 10);
		btnNewButton.setLayoutData(fd_btnNewButton);
		btnNewButton.setText("New Button");
	}

}
