/*
 * An SWT dialog for editing an interface's name and its list of method signatures, with a Swing
 * syntax-highlighting editor embedded in it for typing one signature at a time. The caller passes
 * in the interface, model and dialect through setInfo and then calls open. open builds the
 * widgets, loads the table from the interface and runs the event loop until the shell is disposed.
 * Each table row carries its MethodInfo as item data. The add, update and delete handlers change
 * only the table; save copies the rows back into the interface when Done is pressed.
 */
package com.ixdezo.gui.tableedit;

import com.ixdezo.api.plugins.dialect.Dialect;
import com.ixdezo.domain.metamodel.InterfaceInfo;
import com.ixdezo.domain.metamodel.MethodInfo;
import com.ixdezo.domain.metamodel.ObjectInfo;
import com.ixdezo.gui.Application;
import com.ixdezo.gui.annotations.AnnotationsDlg;
import com.ixdezo.gui.util.ClientUtil;
import com.ixdezo.gui.util.DragDropManager;
import com.ixdezo.gui.util.MessageDialog;
import com.ixdezo.gui.util.SwingWrapper;
import com.ixdezo.gui.util.UIExceptionHandler;
import com.ixdezo.gui.widgets.ribbon.UI;

import java.awt.Color;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Collection;

import javax.swing.DropMode;
import javax.swing.text.JTextComponent;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.fife.ui.autocomplete.AutoCompletion;
import org.fife.ui.autocomplete.BasicCompletion;
import org.fife.ui.autocomplete.CompletionProvider;
import org.fife.ui.autocomplete.DefaultCompletionProvider;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rtextarea.RTextScrollPane;

/**
 * The dialog edits the InterfaceInfo given to setInfo in place and returns that same object from
 * open, so a caller can also read the changes from its own reference.
 */
public class InterfaceEditDlg extends Dialog {

	protected Object result;
	protected Shell shell;
	private Composite composite;
	private Label lblIcon;
	private Label lblEdit;
	/**
	 * The interface being edited. save writes the name and method list into it, and the annotation
	 * buttons edit it or its methods.
	 */
	private InterfaceInfo serviceInfo;
	private Label lblEditMethodsOn;
	private Table table;
	private TableColumn tcMethod;
	private Label lblSignature;
	private Composite frmEditor;
	private Button pbAnnotations;
	/**
	 * Read by addBasicKeywords to build the completion list and passed to AnnotationsDlg; a null
	 * dialect makes the keyword loop throw.
	 */
	private Dialect dialect;
	private DefaultCompletionProvider autoCompleteProvider;
	private RSyntaxTextArea  methodSpec;
	private RTextScrollPane scrollPane;
	/**
	 * Source of the "TABLE" objects offered as completions.
	 */
	private com.ixdezo.domain.Model model;
	private Button pbAdd;
	private Button pbDelete;
	private Label lblInterfaceName;
	private Text interfaceName;
	private Button btnDone;
	private boolean isDirty;
	private Button pbMethodAnnotations;
	/**
	 * MethodInfo loaded in the editor or created to hold method annotations before Add. null means
	 * none; onCancelEditing resets it.
	 */
	private MethodInfo method;

	public InterfaceEditDlg(Shell parent, int style) {
		super(parent, style);
		setText("Interface");
	}

	/**
	 * Blocks in the SWT read-and-dispatch loop until the shell is disposed, either by onDone or by
	 * closing the window, which skips save.
	 */
	public Object open() {
		// initGUI must run first because postInitGUI embeds the editor in frmEditor and fills
		// table and interfaceName.
		initGUI();
		postInitGUI();
		shell.open();
		shell.layout();
		Display display = getParent().getDisplay();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return serviceInfo;
	}
	
	private void initGUI() {
		
		shell = new Shell(getParent(), getStyle());
		// Offsets with numerator 0 below are fixed pixel positions; numerator 100 with a negative
		// offset tracks the right or bottom edge, so resizing stretches the table and editor while
		// fixed widgets stay put.
		shell.setSize(644, 540);
		shell.setText(getText());
		shell.setLayout(new FillLayout(SWT.HORIZONTAL));
		
		composite = new Composite(shell, SWT.NONE);
		composite.setLayout(new FormLayout());
		
		lblIcon = new Label(composite, SWT.NONE);
		FormData fd_lblEditMethodsOn = new FormData();
		fd_lblEditMethodsOn.right = new FormAttachment(0, 60);
		fd_lblEditMethodsOn.top = new FormAttachment(0, 16);
		fd_lblEditMethodsOn.left = new FormAttachment(0, 16);
		lblIcon.setLayoutData(fd_lblEditMethodsOn);
		lblIcon.setText(" ");
		lblIcon.setImage(UI.Instance.getImage("img_service_large"));
		
		lblEdit = new Label(composite, SWT.NONE);
		lblEdit.setText("Edit interface");
		lblEdit.setFont(org.eclipse.wb.swt.SWTResourceManager.getFont("Segoe UI", 11, SWT.BOLD));
		FormData fd_labelEdit = new FormData();
		fd_labelEdit.bottom = new FormAttachment(0, 35);
		fd_labelEdit.right = new FormAttachment(0, 408);
		fd_labelEdit.top = new FormAttachment(0, 11);
		fd_labelEdit.left = new FormAttachment(lblIcon, 6);
		lblEdit.setLayoutData(fd_labelEdit);
		
		lblEditMethodsOn = new Label(composite, SWT.NONE);
		FormData fd_lblEditMethods = new FormData();
		fd_lblEditMethods.right = new FormAttachment(0, 416);
		fd_lblEditMethods.top = new FormAttachment(lblEdit);
		fd_lblEditMethods.left = new FormAttachment(lblEdit, 0, SWT.LEFT);
		lblEditMethodsOn.setLayoutData(fd_lblEditMethods);
		lblEditMethodsOn.setText("Edit methods on the interface");
		
		table = new Table(composite, SWT.BORDER | SWT.FULL_SELECTION);
		
		// Clicking a row loads its method into the editor and switches the Add button into Update
		// mode.
		table.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent evt) {
				onMethodSelected();
			}
		});
		FormData fd_table = new FormData();
		// The table's top sits at 20% of the height plus 6 px and its bottom 214 px above the
		// bottom edge. For a 500 px client area that gives top 106 and bottom 286.
		fd_table.bottom = new FormAttachment(100, -214);
		fd_table.right = new FormAttachment(100, -18);
		fd_table.top = new FormAttachment(20, 6);
		fd_table.left = new FormAttachment(lblIcon, 0, SWT.LEFT);
		table.setLayoutData(fd_table);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		
		tcMethod = new TableColumn(table, SWT.NONE);
		tcMethod.setWidth(576);
		tcMethod.setText("Methods");
		
		lblSignature = new Label(composite, SWT.NONE);
		FormData fd_lblSignature = new FormData();
		fd_lblSignature.right = new FormAttachment(0, 344);
		fd_lblSignature.left = new FormAttachment(0, 16);
		fd_lblSignature.top = new FormAttachment(0, 348);
		lblSignature.setLayoutData(fd_lblSignature);
		lblSignature.setText("Signature (press ESC to cancel editing)");
		
		// Embedded composite that hosts the Swing method editor
		frmEditor = new Composite(composite, SWT.EMBEDDED);
		FormData fd_frmEditor = new FormData();
		fd_frmEditor.right = new FormAttachment(100, -18);
		fd_frmEditor.bottom = new FormAttachment(0, 404);
		fd_frmEditor.top = new FormAttachment(lblSignature);
		fd_frmEditor.left = new FormAttachment(lblSignature, 0, SWT.LEFT);
		frmEditor.setLayoutData(fd_frmEditor);
		
		pbAnnotations = new Button(composite, SWT.NONE);
		pbAnnotations.setImage(UI.Instance.getImage("img_proc"));
		pbAnnotations.setToolTipText("Interface annotations");
		pbAnnotations.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent evt) {
				onAnnotationsSelected();
			}
		});
		FormData fd_pbAnnotations = new FormData();
		fd_pbAnnotations.top = new FormAttachment(0, 80);
		fd_pbAnnotations.bottom = new FormAttachment(0, 102);
		fd_pbAnnotations.left = new FormAttachment(100, -71);
		fd_pbAnnotations.right = new FormAttachment(100, -18);
		pbAnnotations.setLayoutData(fd_pbAnnotations);
		
		pbAdd = new Button(composite, SWT.NONE);
		pbAdd.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent evt) {
				onAddOrUpdateSelected();
			}
		});
		FormData fd_pbAdd = new FormData();
		fd_pbAdd.right = new FormAttachment(0, 88);
		fd_pbAdd.top = new FormAttachment(0, 412);
		fd_pbAdd.left = new FormAttachment(frmEditor, 0, SWT.LEFT);
		pbAdd.setLayoutData(fd_pbAdd);
		pbAdd.setText("Add");
		
		pbDelete = new Button(composite, SWT.NONE);
		// Stays disabled until a row is selected; onMethodSelected enables it and onCancelEditing
		// disables it again.
		pbDelete.setEnabled(false);
		pbDelete.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent evt) {
				onDeleteSelected();
			}
		});
		FormData fd_pbDelete = new FormData();
		fd_pbDelete.right = new FormAttachment(0, 167);
		fd_pbDelete.top = new FormAttachment(pbAdd, 0, SWT.TOP);
		fd_pbDelete.left = new FormAttachment(0, 94);
		pbDelete.setLayoutData(fd_pbDelete);
		pbDelete.setText("Delete");
		
		lblInterfaceName = new Label(composite, SWT.NONE);
		FormData fd_lblInterfaceName = new FormData();
		fd_lblInterfaceName.top = new FormAttachment(0, 60);
		fd_lblInterfaceName.left = new FormAttachment(lblIcon, 0, SWT.LEFT);
		lblInterfaceName.setLayoutData(fd_lblInterfaceName);
		lblInterfaceName.setText("Interface name:");
		
		interfaceName = new Text(composite, SWT.BORDER);
		FormData fd_text = new FormData();
		fd_text.right = new FormAttachment(100, -86);
		fd_text.top = new FormAttachment(lblInterfaceName, 6);
		fd_text.left = new FormAttachment(0, 16);
		interfaceName.setLayoutData(fd_text);
		
		btnDone = new Button(composite, SWT.NONE);
		btnDone.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent evt) {
				onDone();
			}
		});
		FormData fd_btnDone = new FormData();
		fd_btnDone.right = new FormAttachment(100, -18);
		fd_btnDone.left = new FormAttachment(100, -90);
		fd_btnDone.bottom = new FormAttachment(100, -10);
		btnDone.setLayoutData(fd_btnDone);
		btnDone.setText("Done");
		
		// Has only an image and no text; it edits annotations of the method in the editor, or of a
		// new one.
		pbMethodAnnotations = new Button(composite, SWT.NONE);
		pbMethodAnnotations.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent evt) {
				onMethodAnnotationSelected();
			}
		});
		pbMethodAnnotations.setImage(UI.Instance.getImage("img_proc"));
		FormData fd_button = new FormData();
		fd_button.right = new FormAttachment(0, 232);
		fd_button.top = new FormAttachment(pbDelete, 0, SWT.TOP);
		fd_button.left = new FormAttachment(0, 173);
		pbMethodAnnotations.setLayoutData(fd_button);
	}

	/**
	 * The dialog closes only when the name is valid. On failure it stays open, but save has
	 * already rewritten the method list.
	 */
	protected void onDone() {
		if (save()) {
			shell.close();
		}
	}

	/**
	 * The trimmed name must be non-empty and letters or digits only, so "OrderSvc" is accepted and
	 * "Order_Svc" or "Order Svc" are rejected. The method list is replaced by the table rows in
	 * display order whether or not the name passed.
	 */
	private boolean save() {
		boolean isOK = true;
		String name = interfaceName.getText().trim();
		if (name.length() != 0 && StringUtils.isAlphanumeric(name)) {
			serviceInfo.setName(name);
		} else {
			isOK = false;
			MessageDialog.showInfo("Invalid input", "Invalid interface name");
		}
		serviceInfo.getMethods().clear();
		for (TableItem item : table.getItems()) {
			MethodInfo method = (MethodInfo) item.getData();
			serviceInfo.getMethods().add(method);
		}
		return isOK;
	}

	/**
	 * Reads the first selected row, the only one since the table lacks SWT.MULTI. The row's method
	 * is stored in the field so the method-annotations button acts on it.
	 */
	protected void onMethodSelected() {
		pbAdd.setText("Update");
		pbDelete.setEnabled(true);
		method = (MethodInfo) table.getSelection()[0].getData();
		methodSpec.setText(method.toString());
		methodSpec.grabFocus();
	}

	/**
	 * Validates the trimmed text through a throwaway MethodInfo with no owner. On failure it shows
	 * a message and leaves the text for correction.
	 */
	protected void onAddOrUpdateSelected() {
		String uml = "";
		if (new MethodInfo(null).isValid(methodSpec.getText().trim())) {
			uml = methodSpec.getText().trim();
			// The button label is the only record of mode: "Update" parses the text into the
			// selected row's existing MethodInfo in place and refreshes the row with its toString.
			if (pbAdd.getText().equals("Update")) {
				MethodInfo method = (MethodInfo) table.getSelection()[0].getData();
				method.fromString(uml);
				table.getSelection()[0].setText(method.toString());
			} else {
				// Reuses the MethodInfo created by onMethodAnnotationSelected, so annotations set
				// before Add stay with the new method.
				if (method == null) method = new MethodInfo(serviceInfo);
				method.fromString(uml);
				TableItem ti = new TableItem(table, SWT.NONE);
				ti.setText(method.toString());
				ti.setData(method);
	       }
			// Clearing the editor and the method field here makes the next Add create a fresh
			// MethodInfo instead of reusing this one.
			onCancelEditing();
			
		} else {
			MessageDialog.showInfo("Invalid input", "Invalid method specification");
		}

	}

	/**
	 * Disposing the row only removes it from the table. The MethodInfo leaves the interface when
	 * save rebuilds the list, and editing is reset even when the user answers No.
	 */
	protected void onDeleteSelected() {
		if (SWT.YES == MessageDialog.showYesNo("Delete method", "", "Are you sure you want to delete the method?",MessageDialog.MESSAGETYPE_INFO)) {
			table.getSelection()[0].dispose();
		}
		onCancelEditing();
	}

	/**
	 * Also reached from the Swing editor's ESC key. It returns the dialog to Add mode and drops
	 * any pending method.
	 */
	protected void onCancelEditing() {
		pbAdd.setText("Add");
		methodSpec.setText("");
		pbDelete.setEnabled(false);
		setDirty(false);
		method = null;
	}

	protected void onAnnotationsSelected() {
	   AnnotationsDlg.editAnnotations(shell, dialect, serviceInfo, () -> {
	        setDirty(true);
	      });

	}
	
	protected void onMethodAnnotationSelected() {
	   // With nothing selected, a new MethodInfo owned by serviceInfo is created to carry the
	   // annotations. It is added to the table only if Add succeeds next and is dropped by
	   // onCancelEditing.
	   if (method == null) method = new MethodInfo(serviceInfo);
	   AnnotationsDlg.editAnnotations(shell, dialect, method, () -> {
	        setDirty(true);
	      });

	}
	
	private void setDirty(boolean dirty) {
		isDirty = dirty;
	}

	/**
	 * Any exception here, including the one addBasicKeywords throws when dialect or model is null,
	 * is reported through UIExceptionHandler and open still shows the shell.
	 */
	private void postInitGUI() {
		
		ClientUtil.centerShell(shell);
		
		try {
			methodSpec = createTextArea();
			scrollPane = new RTextScrollPane(methodSpec, false);
			SwingWrapper.wrap(frmEditor, scrollPane);
			
			methodSpec.setText("");
			methodSpec.addKeyListener(new KeyListener() {
				@Override
				public void keyTyped(KeyEvent e) {
				}

				@Override
				public void keyReleased(KeyEvent e) {
				}

				@Override
				public void keyPressed(KeyEvent e) {
					if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
						// Key events arrive on the Swing event thread; asyncExec runs
						// onCancelEditing on the SWT UI thread that owns pbAdd and pbDelete.
						Display.getDefault().asyncExec(() -> onCancelEditing());
					}
				}
			});
			// With no interface set, the name field and table stay empty.
			if (serviceInfo != null) {
				interfaceName.setText(ClientUtil.safeString(serviceInfo.getName()));
				// Each row stores the MethodInfo object itself, which the edit handlers and save
				// read back through getData.
				serviceInfo.getMethods().forEach(m -> {
					TableItem ti = new TableItem(table, SWT.NONE);
					ti.setText(m.toString());
					ti.setData(m);
				});
			}
		} catch (Exception ex) {
			UIExceptionHandler.showException(ex);
		}

	}

	private RSyntaxTextArea createTextArea() throws Exception {
		// Preferred size is 25 rows by 70 columns; the signatures are highlighted with Java syntax
		// rules.
		RSyntaxTextArea textArea = new RSyntaxTextArea(25, 70);
		textArea.setSyntaxEditingStyle("text/java");
		textArea.setCurrentLineHighlightColor(new Color(244, 244, 244));
		textArea.setCaretPosition(0);
		textArea.requestFocusInWindow();
		textArea.setMarkOccurrences(true);
		textArea.setCodeFoldingEnabled(true);
		textArea.setClearWhitespaceLinesEnabled(false);
		textArea.setAntiAliasingEnabled(true);
		textArea.setDropMode(DropMode.INSERT);
		// Entering the editor during a drag registers this dialog with the application's
		// DragDropManager as the accepting target, and leaving rejects with a message. A drop only
		// moves focus to the editor, while DropMode.INSERT places the text at the drop point.
		textArea.getDropTarget().addDropTargetListener(new DropTargetListener() {
			@Override
			public void dropActionChanged(DropTargetDragEvent dtde) {
			}

			@Override
			public void drop(DropTargetDropEvent dropEvt) {
				methodSpec.requestFocus();
			}

			@Override
			public void dragOver(DropTargetDragEvent dtde) {
			}

			@Override
			public void dragExit(DropTargetEvent dte) {
				DragDropManager mgr = Application.getInstance().getDragDropManager();
				mgr.reject("Invalid drop target");
			}

			@Override
			public void dragEnter(DropTargetDragEvent dtde) {
				DragDropManager mgr = Application.getInstance().getDragDropManager();
				mgr.accept(InterfaceEditDlg.this);
			}
		});
		// The provider filled by createCompletionProvider is installed with auto-completion on and
		// the description window shown.
		CompletionProvider provider = createCompletionProvider();
		AutoCompletion ac = new AutoCompletion(provider);
		ac.install(textArea);
		ac.setAutoCompleteEnabled(true);
		ac.setShowDescWindow(true);
		
		return textArea;
	}

	private CompletionProvider createCompletionProvider() {
		autoCompleteProvider = new DefaultCompletionProvider() {
			@Override
			protected boolean isValidChar(char ch) {
				return super.isValidChar(ch);
			}
			// Returning true lets the popup open automatically whatever the surrounding text.
			public boolean isAutoActivateOkay(JTextComponent arg) {
				return true;
			}
		};
		// false means typing letters does not open the popup automatically; only "." does.
		autoCompleteProvider.setAutoActivationRules(false, ".");
		addBasicKeywords();
		return autoCompleteProvider;
	}
	
	/**
	 * Rebuilds the list from scratch: "void", then each data type name from the dialect config,
	 * then each model object of kind "TABLE". For example, a table named Customer gives the
	 * completion "Customer" described as "Customer entity".
	 */
	private void addBasicKeywords() {
		autoCompleteProvider.clear();
		
		autoCompleteProvider.addCompletion(new BasicCompletion(autoCompleteProvider, "void", "no return type"));
		
		for (com.ixdezo.domain.dialect.DataType dt : dialect.getConfig().getDataTypes()) {
			autoCompleteProvider.addCompletion(new BasicCompletion(autoCompleteProvider, dt.getName(), dt.getName()+" data type"));
		}
		
		Collection<ObjectInfo> entities = model.getObjectsByKind("TABLE");
		for (ObjectInfo entity: entities) {
			autoCompleteProvider.addCompletion(new BasicCompletion(autoCompleteProvider, entity.getName(), entity.getName()+" entity"));
		}
		
	}

	/**
	 * Must be called before open, which reads all three values while building the editor and
	 * loading the table.
	 */
	public void setInfo(InterfaceInfo sinfo, com.ixdezo.domain.Model model, Dialect dialect) {
		this.serviceInfo = sinfo;
		this.dialect = dialect;
		this.model = model;
		
	}
	
}
