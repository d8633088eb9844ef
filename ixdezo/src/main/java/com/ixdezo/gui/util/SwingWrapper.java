package com.ixdezo.gui.util;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;

import javax.swing.JApplet;

import org.eclipse.swt.awt.SWT_AWT;
import org.eclipse.swt.widgets.Composite;

public class SwingWrapper {
	/**
	 * Wrap a Swing component and host it in an SWT composite
	 * @param parent
	 * @param swingComponent
	 */
	public static void wrap(Composite parent, Component swingComponent) {
		// Set before the AWT frame exists; it stops AWT erasing the background before painting,
		// which otherwise flickers inside SWT.
		System.setProperty("sun.awt.noerasebackground", "true");
		// wrap Swing Frame in SWT composite
		Frame frame = SWT_AWT.new_Frame(parent);
		// create AWT layout
		frame.setLayout(new BorderLayout());
		
		// create Swing JApplet
		JApplet applet = new JApplet();
		
		// add JApplet to the Center of the BorderLayout
		frame.add(applet, BorderLayout.CENTER);
		
		// JApplet.add forwards to the applet's content pane.
		applet.add(swingComponent);
	}
}
