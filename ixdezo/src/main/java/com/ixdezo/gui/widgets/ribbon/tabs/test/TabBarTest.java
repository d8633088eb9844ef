/*
 * Builds a standalone SWT window that shows a TabFolderEx with three tabs, each holding its own
 * TestCtl page, and runs the event loop until the window closes. main creates the instance and
 * calls open, which must run initGUI first because initGUI is what assigns the shell field that
 * open then shows and polls. All widgets are created inside initGUI, and the first tab is selected
 * only after every item has been added.
 */
package com.ixdezo.gui.widgets.ribbon.tabs.test;

import com.ixdezo.gui.widgets.ribbon.RibbonResource;
import com.ixdezo.gui.widgets.ribbon.tabs.TabFolderEx;
import com.ixdezo.gui.widgets.ribbon.tabs.TabItemEx;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class TabBarTest {

	protected Shell shell;
	private Composite composite;
	private TabFolderEx tabFolderEx;
	private Label lblTabFolderTest;

	public static void main(String[] args) {
		try {
			TabBarTest window = new TabBarTest();
			window.open();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void open() {
		Display display = Display.getDefault();
		initGUI();
		shell.open();
		shell.layout();
		// readAndDispatch returns false when no event is pending, so the thread sleeps until one
		// arrives; the loop ends once the shell is disposed by closing the window.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}

	protected void initGUI() {
		shell = new Shell();
		shell.setSize(725, 470);
		shell.setText("FolderEx Test");
		shell.setLayout(new FillLayout(SWT.HORIZONTAL));
		
		composite = new Composite(shell, SWT.NONE);
		composite.setLayout(new FormLayout());
		
		tabFolderEx = new TabFolderEx(composite, SWT.BORDER | SWT.TOP);
		FormData fd_tabFolderEx_1 = new FormData();
		// The folder is inset 48 px left, 37 px right, 52 px top and 35 px bottom, so it grows
		// with the window, e.g. a 600 px wide composite gives a 515 px wide folder.
		fd_tabFolderEx_1.bottom = new FormAttachment(100, -35);
		fd_tabFolderEx_1.right = new FormAttachment(100, -37);
		fd_tabFolderEx_1.top = new FormAttachment(0, 52);
		fd_tabFolderEx_1.left = new FormAttachment(0, 48);
		tabFolderEx.setLayoutData(fd_tabFolderEx_1);
		
		lblTabFolderTest = new Label(composite, SWT.NONE);
		FormData fd_lblTabFolderTest = new FormData();
		fd_lblTabFolderTest.right = new FormAttachment(tabFolderEx, 236);
		// The label shares the folder's left edge, and its top at 32 px puts it 20 px above the
		// folder's top at 52 px.
		fd_lblTabFolderTest.left = new FormAttachment(tabFolderEx, 0, SWT.LEFT);
		fd_lblTabFolderTest.top = new FormAttachment(0, 32);
		lblTabFolderTest.setLayoutData(fd_lblTabFolderTest);
		lblTabFolderTest.setText("Tab folder test:");
		
		TabItemEx ti1 = new TabItemEx(tabFolderEx, 64);
		ti1.setText("Folder One");
		ti1.setImage(RibbonResource.getImage(getClass(), "/img/app/toolbar/folder.png"));
		// Each page is parented to the tab folder itself and then bound to its item with
		// setControl.
		TestCtl testCtl = new TestCtl(tabFolderEx, SWT.NONE);
		testCtl.setLayoutData(new FormData());
		ti1.setControl(testCtl);
		
		TabItemEx ti2 = new TabItemEx(tabFolderEx, 64);
		ti2.setText("Folder Two");
		ti2.setImage(RibbonResource.getImage(getClass(), "/img/app/toolbar/folder.png"));
		TestCtl testCtl_1 = new TestCtl(tabFolderEx, SWT.NONE);
		testCtl_1.setLayoutData(new FormData());
		ti2.setControl(testCtl_1);

		// The third item has no image and a long title.
		TabItemEx ti3 = new TabItemEx(tabFolderEx, 64);
		ti3.setText("Folder Three with long title");
		TestCtl testCtl_2 = new TestCtl(tabFolderEx, SWT.NONE);
		testCtl_2.setLayoutData(new FormData());
		ti3.setControl(testCtl_2);
		
		// Selection is set after all three items exist so the first page is the one shown.
		tabFolderEx.setSelection(ti1);		
	}
}
