/*
 * SWT composite that shows a ribbon element's tooltip as a bold heading above a description label.
 * The constructor builds both labels with placeholder text, then fills them from the element's
 * tooltip. The command's key stroke is added to the heading when a binding whose key does not
 * start with an underscore exists. With no element or tooltip the placeholders stay, and a tooltip
 * without text disposes the description label.
 */
package com.ixdezo.gui.widgets.ribbon;

import com.ixdezo.gui.widgets.ribbon.commands.Stroke;
import com.ixdezo.gui.widgets.ribbon.config.Binding;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.wb.swt.SWTResourceManager;

public class TooltipOverlay extends Composite {
	private org.eclipse.swt.widgets.Label lblText;
	private org.eclipse.swt.widgets.Label lblHeading;
	
	
	public TooltipOverlay(Composite parent, RibbonElement element) {
		super(parent, SWT.BORDER);
		setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		initGUI();
		
		// The bold font can only be set after initGUI has created the label.
		lblHeading.setFont(RibbonResource.getBoldFont(getFont()));
		
		if(element == null || element.getTooltip() == null)
			return;
		
		if(element.getTooltip().getHeading() != null) {
			String heading = element.getTooltip().getHeading();
			
			
			// Append the key binding, unless it is an internal one (prefixed with "_").
			if(element.getCommand() != null) {
				Binding binding = UI.Instance.getBindingFromCommand(element.getCommand());
				if(binding != null && binding.getKey() != null && !binding.getKey().startsWith("_")) {
					heading += " (" + new Stroke(binding.getKey()).toString() + ")";
				}
			}
			
			lblHeading.setText(heading);
		}
		
		if(element.getTooltip().getText() != null) {		
				// "<br>" markers become line breaks, so "Copy<br>Selection" shows on two lines.
				lblText.setText(element.getTooltip().getText().replaceAll("<br>", "\n"));
		}
		else
			lblText.dispose();
	}

	/**
	 * Creates the heading and text labels.
	 */
	private void initGUI() {
		setBackgroundMode(SWT.INHERIT_DEFAULT);
		
		FormLayout formLayout = new FormLayout();
		formLayout.marginBottom = 10;
		setLayout(formLayout);
		
		lblHeading = new org.eclipse.swt.widgets.Label(this, SWT.NONE);
		FormData fd_lblPasteItem = new FormData();
		// The heading spans from 5 px off the left edge to 16 px short of the right edge, 8 px
		// below the top.
		fd_lblPasteItem.right = new FormAttachment(100, -16);
		fd_lblPasteItem.top = new FormAttachment(0, 8);
		fd_lblPasteItem.left = new FormAttachment(0, 5);
		lblHeading.setLayoutData(fd_lblPasteItem);
		lblHeading.setText("...");
		
		lblText = new org.eclipse.swt.widgets.Label(this, SWT.NONE);
		FormData fd_lblText = new FormData();
		// The description sits 7 px below the heading, ends 8 px from the right edge and shares
		// the heading's left edge.
		fd_lblText.top = new FormAttachment(lblHeading, 7);
		fd_lblText.right = new FormAttachment(100, -8);
		lblText.setLayoutData(fd_lblText);
		fd_lblText.left = new FormAttachment(lblHeading, 0, SWT.LEFT);
		lblText.setText("No description available");

	}
	

	
	
	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}
}
