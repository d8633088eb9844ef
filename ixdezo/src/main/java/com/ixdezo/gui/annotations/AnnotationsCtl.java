package com.ixdezo.gui.annotations;

import com.ixdezo.domain.annotations.AnnotationContainer;
import com.ixdezo.gui.Application;
import com.ixdezo.gui.util.ClientUtil;
import com.ixdezo.gui.util.DragDropManager;
import com.ixdezo.gui.util.SwingWrapper;
import com.ixdezo.gui.util.UIExceptionHandler;

import java.awt.Color;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;

import javax.swing.DropMode;
import javax.swing.text.JTextComponent;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.fife.ui.autocomplete.AutoCompletion;
import org.fife.ui.autocomplete.BasicCompletion;
import org.fife.ui.autocomplete.CompletionProvider;
import org.fife.ui.autocomplete.DefaultCompletionProvider;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rtextarea.RTextScrollPane;

public class AnnotationsCtl extends Composite {

	private AnnotationContainer annotations;
	private DefaultCompletionProvider autoCompleteProvider;
	private RSyntaxTextArea textArea;
	private RTextScrollPane scrollPane;
	private Composite frmEditor;

	/**
	 * Create the composite.
	 * @param parent
	 * @param style
	 */
	public AnnotationsCtl(Composite parent, int style) {
		super(parent, style);
	}

	/**
	 * Create contents of the composite.
	 */
	void initGUI() {
		setLayout(new FormLayout());
		
		// embedded composite hosting the Swing editor
		frmEditor = new Composite(this, SWT.EMBEDDED);
		FormData fd_frmEditor = new FormData();
		fd_frmEditor.bottom = new FormAttachment(100, -10);
		fd_frmEditor.right = new FormAttachment(100, -10);
		fd_frmEditor.top = new FormAttachment(0, 12);
		fd_frmEditor.left = new FormAttachment(0, 10);
		frmEditor.setLayoutData(fd_frmEditor);
	}

	void postInitGUI() {
		try {
			textArea = createTextArea();
			scrollPane = new RTextScrollPane(textArea, false);
			SwingWrapper.wrap(frmEditor, scrollPane);
			textArea.setText("");
		} catch (Exception ex) {
			UIExceptionHandler.showException(ex);
		}
		
	}

	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}
	
	public void setAnnotations(AnnotationContainer annotations) {
		this.annotations = annotations;
		textArea.setText(ClientUtil.safeString(annotations.getSource()));
	}
	
	
	private RSyntaxTextArea createTextArea() throws Exception {

		RSyntaxTextArea textArea = new RSyntaxTextArea(25, 70);
		textArea.setSyntaxEditingStyle("text/java");
		textArea.setCurrentLineHighlightColor(new Color(0xf4f4f4));
        textArea.setCaretPosition(0);
        textArea.requestFocusInWindow();
        textArea.setMarkOccurrences(true);
        textArea.setCodeFoldingEnabled(true);
        textArea.setClearWhitespaceLinesEnabled(false);
        textArea.setAntiAliasingEnabled(true);		
		textArea.setDropMode(DropMode.INSERT);
		
		textArea.getDropTarget().addDropTargetListener(new DropTargetListener() {
			
			@Override
			public void dropActionChanged(DropTargetDragEvent dtde) {
			}
			
			@Override
			public void drop(DropTargetDropEvent dropEvt) {
				AnnotationsCtl.this.textArea.requestFocus();					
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
				mgr.accept(AnnotationsCtl.this);
			}
		});
		
		// Force auto-completion to trigger when the user types "."
        CompletionProvider provider = createCompletionProvider();
        AutoCompletion ac = new AutoCompletion(provider);
        ac.install(textArea);

        // This lets us hit Ctrl+Space to trigger list explicitly
        ac.setAutoCompleteEnabled(true);
        ac.setShowDescWindow(true);

        return textArea;
		
	}
	
    private CompletionProvider createCompletionProvider() {

        autoCompleteProvider = new DefaultCompletionProvider() {

            @Override
            protected boolean isValidChar(char ch) {

                return ch == '@' || super.isValidChar(ch);
            }
            
            public boolean isAutoActivateOkay(JTextComponent comp) {
                return true;
            }
        };

        autoCompleteProvider.setAutoActivationRules(false, ".");

        addBasicKeywords();

        return autoCompleteProvider;
    }


    private void addBasicKeywords() {

    	autoCompleteProvider.clear();
    	
        autoCompleteProvider.addCompletion(new BasicCompletion(autoCompleteProvider, "@Entity", "Entity"));
        autoCompleteProvider.addCompletion(new BasicCompletion(autoCompleteProvider, "@Id", "Primary key mapping"));
        autoCompleteProvider.addCompletion(new BasicCompletion(autoCompleteProvider, "@Generated", "Value automatically generated"));
        autoCompleteProvider.addCompletion(new BasicCompletion(autoCompleteProvider, "@Column", "Column"));

   
    }

	public void onSave() {
		if (annotations != null) {
			annotations.setSource(textArea.getText());
		}		
	}	
}
