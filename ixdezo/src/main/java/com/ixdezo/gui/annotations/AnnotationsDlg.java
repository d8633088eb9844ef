/*
 * Modal editor for an annotation container, with a UML tab and an annotations text tab that both
 * work on the same container. editAnnotations is the entry point: it makes sure the meta info has
 * a container, passes it in with setAnnotations, opens the dialog, and runs the caller's callback
 * only when open() returns SWT.OK. open() builds the tabs, gives the container to both controls
 * and blocks in the event loop. onOK makes each control write its edits into the container before
 * closing; onCancel closes without saving.
 */
package com.ixdezo.gui.annotations;

import com.ixdezo.api.plugins.dialect.Dialect;
import com.ixdezo.domain.annotations.AnnotationContainer;
import com.ixdezo.domain.metamodel.MetaInfo;
import com.ixdezo.gui.util.ClientUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

public class AnnotationsDlg extends Dialog {

	/**
	 * Once postInitGUI has run, this holds an Integer that is either SWT.OK or SWT.CANCEL;
	 * editAnnotations casts it to Integer.
	 */
	protected Object result;
	protected Shell dlgShell;
	private AnnotationsCtl annotationsCtl;
	private Composite composite;
	private Button btncancel;
	private Button btnok;
	private AnnotationContainer annotations;
	private TabFolder tabFolder;
	private TabItem tiAnnotations;
	private TabItem tbtmUmlTags;
	private UMLCtl umlCtl;

	/**
	 * Create the dialog.
	 * 
	 * @param parent
	 * @param style
	 */
	public AnnotationsDlg(Shell parent, int style) {
		super(parent, style);
		setText("SWT Dialog");
	}

	/**
	 * Open the dialog.
	 * 
	 * @return the result
	 */
	public Object open() {
		initGUI();
		postInitGUI();
		dlgShell.open();
		dlgShell.layout();
		ClientUtil.centerShell(dlgShell);
		Display display = getParent().getDisplay();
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
		dlgShell.setSize(632, 587);
		dlgShell.setText("Edit Annotations and UML tags");
		dlgShell.setLayout(new FormLayout());
		
		composite = new Composite(dlgShell, SWT.NONE);
		RowLayout rl_composite = new RowLayout(SWT.HORIZONTAL);
		rl_composite.spacing = 8;
		rl_composite.fill = true;
		rl_composite.pack = false;
		composite.setLayout(rl_composite);
		FormData fd_composite = new FormData();
		// The button row spans right-190 to right-7, which is 183 pixels. That holds two 80-pixel
		// buttons plus 8 pixels of spacing (168 pixels), and fill stretches the buttons to the
		// row's height.
		fd_composite.right = new FormAttachment(100, -7);
		fd_composite.top = new FormAttachment(100, -40);
		fd_composite.bottom = new FormAttachment(100, -12);
		fd_composite.left = new FormAttachment(100, -190);
		composite.setLayoutData(fd_composite);
		
		btnok = new Button(composite, SWT.NONE);
		btnok.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent evt) {
				onOK();
			}
		});
		btnok.setLayoutData(new RowData(80, SWT.DEFAULT));
		btnok.setText("&OK");
		
		btncancel = new Button(composite, SWT.NONE);
		btncancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent evt) {
				onCancel();
			}
		});
		btncancel.setLayoutData(new RowData(80, SWT.DEFAULT));
		btncancel.setText("&Cancel");
		
		tabFolder = new TabFolder(dlgShell, SWT.NONE);
		FormData fd_tabFolder = new FormData();
		fd_tabFolder.right = new FormAttachment(100, -7);
		// The tab folder stops 54 pixels above the bottom, just above the button row, which starts
		// 40 pixels above the bottom.
		fd_tabFolder.bottom = new FormAttachment(100, -54);
		fd_tabFolder.top = new FormAttachment(0, 8);
		fd_tabFolder.left = new FormAttachment(0, 4);
		tabFolder.setLayoutData(fd_tabFolder);
		
		// Tab items appear in creation order, so UML is the first tab and the one selected when
		// the dialog opens.
		tbtmUmlTags = new TabItem(tabFolder, SWT.NONE);
		tbtmUmlTags.setText(" UML ");
		 
		umlCtl = new UMLCtl(tabFolder, SWT.NONE);
		tbtmUmlTags.setControl(umlCtl);
		
		tiAnnotations = new TabItem(tabFolder, SWT.NONE);
		tiAnnotations.setText(" Annotations ");
		
		annotationsCtl = new AnnotationsCtl(tabFolder, SWT.NONE);
		tiAnnotations.setControl(annotationsCtl);
		// On GTK setControl moves the control into the notebook page, which drops the X windows
		// under it, so the embedded composite and the Swing editor are made only after that.
		annotationsCtl.initGUI();
		annotationsCtl.postInitGUI();

	}

	/**
	 * Pass the annotations to the editor controls.
	 */
	private void postInitGUI() {
		// setAnnotations must be called before open(). AnnotationsCtl.setAnnotations reads
		// annotations.getSource(), so a null container throws here.
		annotationsCtl.setAnnotations(annotations);
		umlCtl.setAnnotations(annotations);
		// default result is dialog cancelled, overridden by onOK().
		result = SWT.CANCEL;
	
	}

	/**
	 * Both controls copy their edits into the shared container before close(), because closing the
	 * shell disposes them.
	 */
	protected void onOK() {
		// need to update underlying object
		annotationsCtl.onSave();
		umlCtl.onSave();
		result = SWT.OK;
		dlgShell.close();
		
	}

	protected void onCancel() {
		result = SWT.CANCEL;
		dlgShell.close();
	}
	
	public void setAnnotations(AnnotationContainer annotations) {
		this.annotations = annotations;
	}
	
	public static void editAnnotations(Shell parent, Dialect dialect, MetaInfo metaInfo, Runnable onOK) {
		
		// A missing container is created from the dialect and attached to the meta info before the
		// dialog opens; it stays attached even if the user cancels.
		if (metaInfo.getAnnotations() == null) {
			metaInfo.setAnnotations(dialect.createAnnotationContainer());
		}
		AnnotationsDlg dlg = new AnnotationsDlg(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		dlg.setAnnotations(metaInfo.getAnnotations());
		// The Integer cast depends on result having been set in postInitGUI and overwritten only
		// by the two buttons. When onOK is null, nothing runs even after OK.
		if (((Integer)dlg.open()).intValue() == SWT.OK && onOK != null) {
			onOK.run();
		}
	}
}
