/*
 * Provides a panel that edits a script and runs it against whichever source is chosen in the
 * connection combo. For a database source, the selected SQL goes through a pooled JDBC connection
 * into an SQLRunner, which calls back into this class to fill result tabs. For a visual model
 * source, the script goes to a ModelAPIImpl as JavaScript. The editor is a Swing RSyntaxTextArea
 * embedded in SWT, so events that start on the Swing thread are posted to the SWT display thread,
 * and the reverse is done for background metadata loading. Loading and saving go through an
 * optional AbstractScriptMarshaller, whose edits drive the save button and the " *" mark on the
 * owning tab.
 */
package com.ixdezo.gui.sql;

import com.ixdezo.analyzers.IAnalyzerProgress;
import com.ixdezo.analyzers.db.ConnectionProvider;
import com.ixdezo.analyzers.db.MetadataCache;
import com.ixdezo.analyzers.db.PoolManager;
import com.ixdezo.analyzers.db.SQLRunner;
import com.ixdezo.analyzers.db.SQLRunnerResult;
import com.ixdezo.api.ModelAPIImpl;
import com.ixdezo.api.ModelIssue;
import com.ixdezo.api.OptionConstants;
import com.ixdezo.api.javadoc.JavaDoc;
import com.ixdezo.api.javadoc.JavaDocClass;
import com.ixdezo.api.javadoc.JavaDocField;
import com.ixdezo.api.javadoc.JavaDocLoader;
import com.ixdezo.api.javadoc.JavaDocMethod;
import com.ixdezo.api.javadoc.JavaDocParam;
import com.ixdezo.api.plugins.dialect.IActivityListener;
import com.ixdezo.domain.Model;
import com.ixdezo.domain.config.DatabaseConnectionDefinition;
import com.ixdezo.domain.config.Project;
import com.ixdezo.domain.config.Source;
import com.ixdezo.domain.config.SourceDatabase;
import com.ixdezo.domain.config.SourceVisualModel;
import com.ixdezo.domain.config.SqlShortcut;
import com.ixdezo.domain.dialect.DialectConfig;
import com.ixdezo.domain.metamodel.ColumnInfo;
import com.ixdezo.domain.metamodel.ForeignKeyInfo;
import com.ixdezo.domain.metamodel.IndexInfo;
import com.ixdezo.domain.metamodel.ObjectInfo;
import com.ixdezo.domain.metamodel.TableInfo;
import com.ixdezo.domain.metamodel.TriggerInfo;
import com.ixdezo.gui.Application;
import com.ixdezo.gui.clipboard.Clipboard;
import com.ixdezo.gui.clipboard.ClipboardHandler;
import com.ixdezo.gui.modelling.diagram.VisualModel;
import com.ixdezo.gui.util.ClientUtil;
import com.ixdezo.gui.util.DragDropManager;
import com.ixdezo.gui.util.MessageDialog;
import com.ixdezo.gui.util.SwingWrapper;
import com.ixdezo.gui.util.UIExceptionHandler;
import com.ixdezo.gui.view.IView;
import com.ixdezo.gui.view.ViewController;
import com.ixdezo.gui.widgets.datalist.DatalistCtl;
import com.ixdezo.gui.widgets.ribbon.RibbonCanvas;
import com.ixdezo.gui.widgets.ribbon.UI;
import com.ixdezo.gui.widgets.ribbon.tabs.TabItemEx;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.swing.DropMode;
import javax.swing.SwingUtilities;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.JTextComponent;

import liquibase.util.StringUtils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.wb.swt.SWTResourceManager;
import org.fife.ui.autocomplete.AbstractCompletion;
import org.fife.ui.autocomplete.AutoCompletion;
import org.fife.ui.autocomplete.BasicCompletion;
import org.fife.ui.autocomplete.CompletionProvider;
import org.fife.ui.autocomplete.DefaultCompletionProvider;
import org.fife.ui.autocomplete.ShorthandCompletion;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.SyntaxConstants;
import org.fife.ui.rtextarea.RTextScrollPane;

/**
 * Implement a SQL script editor with ability to execute any SQL commands or load/save scripts.
 */
public class SQLExecutor extends Composite implements IView, SQLRunnerResult, ClipboardHandler {

	/**
	 * Fixed title of the single text result tab; findTextResultTab finds that tab by this exact
	 * text, spaces included.
	 */
	private static final String RESULT_TAB_TEXT = " Result ";

	private SashForm sashForm;
	private Composite frmEditor;
	private Composite frmResult;
	private RSyntaxTextArea textArea;
	private RTextScrollPane scrollPane;
	private Composite frmTop;
	private ToolBar toolBar;
	private ToolItem tiExecute;
	private Label lblConnection;
	private Combo cbModels1;
	private SourceDatabase databaseSource;
	/**
	 * Sash weights saved when the result pane is hidden, so that showing it again restores the
	 * user's split instead of a default one.
	 */
	private int[] currentSashWeights;
	private ToolItem tiToggleResultPane;
	private ToolItem tiAutoCommit;
	/**
	 * When true, each execution takes a fresh connection and closes it afterwards; when false, one
	 * connection is kept between runs so that uncommitted work survives until a commit is issued.
	 */
	private boolean autoCommit;
	private DefaultCompletionProvider autoCompleteProvider;
	private ToolBar toolBarSave;
	private ToolItem tiSave;
	private AbstractScriptMarshaller marshaller;
	private CTabFolder tabFolder;
	/**
	 * Connection kept open between executions only when autoCommit is off; it is closed and nulled
	 * on every connection change and on close.
	 */
	private Connection connection = null;
	private TabItemEx owningTab;
	private ModelAPIImpl modelAPI;
	private Button cbUserDefinedSql;
	/**
	 * True when the panel is registered with the view controller as a standalone view; the same
	 * flag decides whether onClose unregisters it.
	 */
	private boolean viewMode = true;
	private SourceVisualModel visualModelSource;
	private IActivityListener activityListener;
	private ViewController viewController;
	/**
	 * Provider of the current connection, kept so each statement tab's DatalistCtl can be given it
	 * together with the connection.
	 */
	private ConnectionProvider provider;

	/**
	 * Create the composite light version.
	 * @param parent
	 * @param style
	 */
	public SQLExecutor(Composite parent, int style) {
		// Light version: viewMode keeps its default of true, so this panel is registered as a view
		// as well.
		super (parent, style);

		initGUI();
		postInitGUI();
	}

	/**
	 * Create the composite.
	 * @param parent
	 * @param style
	 */
	public SQLExecutor(Composite parent, int style, Boolean viewMode) {
		super(parent, style);
		this.viewMode = viewMode;

		initGUI();
		postInitGUI();
	}

	/**
	 * Initialize GUI
	 */
	private void initGUI() {
		// The 10 pixel margins frame the whole sash form inside this composite.
		FillLayout fillLayout = new FillLayout(SWT.HORIZONTAL);
		fillLayout.marginWidth = 10;
		fillLayout.marginHeight = 10;
		setLayout(fillLayout);

		sashForm = new SashForm(this, SWT.VERTICAL);

		frmTop = new Composite(sashForm, SWT.NONE);
		frmTop.setLayout(new FormLayout());

		// SWT.EMBEDDED is needed because postInitGUI places a Swing scroll pane inside this
		// composite.
		frmEditor = new Composite(frmTop, SWT.EMBEDDED);
		FormData fd_frmEditor = new FormData();
		// The editor starts 32 pixels down so that it sits below the toolbar row, which is
		// attached 4 pixels from the top.
		fd_frmEditor.top = new FormAttachment(0, 32);
		fd_frmEditor.bottom = new FormAttachment(100, -4);
		fd_frmEditor.right = new FormAttachment(100, -4);
		fd_frmEditor.left = new FormAttachment(0, 4);
		frmEditor.setLayoutData(fd_frmEditor);

		toolBar = new ToolBar(frmTop, SWT.FLAT | SWT.RIGHT);
		toolBar.setSize(714, 23);

		FormData fd_toolBar = new FormData();
		fd_toolBar.top = new FormAttachment(0, 4);
		fd_toolBar.left = new FormAttachment(0, 4);
		toolBar.setLayoutData(fd_toolBar);

		// Disabled until a connection or model is selected; selectConnection and
		// onSelectConnection turn it on.
		tiExecute = new ToolItem(toolBar, SWT.NONE);
		tiExecute.setToolTipText("Execute selected text (F5)");
		tiExecute.setEnabled(false);
		tiExecute.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent evt) {
				onExecute();
			}
		});
		tiExecute.setImage(UI.Instance.getImage("img_play"));
		tiExecute.setText("Execute");

		new ToolItem(toolBar, SWT.SEPARATOR);

		tiToggleResultPane = new ToolItem(toolBar, SWT.CHECK);
		tiToggleResultPane.setEnabled(false);
		tiToggleResultPane.setText("Result");
		tiToggleResultPane.setToolTipText("Show or hide result pane");
		tiToggleResultPane.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent evt) {
				onToggleResultPane();
			}
		});
		tiToggleResultPane.setImage(UI.Instance.getImage("img_split_vertical"));

		new ToolItem(toolBar, SWT.SEPARATOR);

		// Disabled until a database source is chosen; visual model sources keep it off because
		// they have no JDBC connection.
		tiAutoCommit = new ToolItem(toolBar, SWT.CHECK);
		tiAutoCommit.setEnabled(false);
		tiAutoCommit.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent evt) {
				onAutoCommit();
			}
		});
		tiAutoCommit.setToolTipText("If auto commit is on, any updates will be effectuated immediately. Otherwise a commit command is required.");
		tiAutoCommit.setImage(UI.Instance.getImage("img_autocommit"));
		tiAutoCommit.setText("Auto commit");

		// Hidden by postInitGUI and shown only by setMarshaller when the marshaller can write, so
		// getViewDirty can rely on its visibility.
		toolBarSave = new ToolBar(frmTop, SWT.FLAT | SWT.RIGHT);

		FormData fd_toolBarSave = new FormData();
		fd_toolBarSave.top = new FormAttachment(0, 4);
		toolBarSave.setLayoutData(fd_toolBarSave);

		tiSave = new ToolItem(toolBarSave, SWT.NONE);
		tiSave.setEnabled(false);
		tiSave.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent evt) {
				saveView();
			}
		});
		tiSave.setImage(UI.Instance.getImage("img_save"));
		tiSave.setText("Save script");

		lblConnection = new Label(frmTop, SWT.NONE);
		FormData fd_lblConnection = new FormData();
		fd_lblConnection.top = new FormAttachment(0, 8);
		fd_lblConnection.left = new FormAttachment(toolBar, 16);
		lblConnection.setLayoutData(fd_lblConnection);
		lblConnection.setText("Connection:");

		cbModels1 = new Combo(frmTop, SWT.READ_ONLY);
		cbModels1.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent evt) {
				onSelectConnection();
			}
		});
		FormData fd_cbModels1 = new FormData();
		fd_cbModels1.top = new FormAttachment(0, 5);
		// Both edges are offset from the label's left edge, giving the combo a fixed width of 304
		// pixels that starts 73 pixels right of the label.
		fd_cbModels1.right = new FormAttachment(lblConnection, 377, SWT.LEFT);
		fd_cbModels1.left = new FormAttachment(lblConnection, 73, SWT.LEFT);
		cbModels1.setLayoutData(fd_cbModels1);
		// The toolbars take the width their items need, and the controls right of them follow.
		fd_toolBarSave.left = new FormAttachment(cbModels1, 17);

		// Hidden in the normal script view; hideToolbar shows it when an object definition is
		// being edited.
		cbUserDefinedSql = new Button(frmTop, SWT.CHECK);
		cbUserDefinedSql.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent evt) {
				onSelectUserDefinedSql();
			}
		});
		cbUserDefinedSql.setVisible(false);

		FormData fd_cbUserDefinedSql = new FormData();
		fd_cbUserDefinedSql.top = new FormAttachment(0, 7);
		fd_cbUserDefinedSql.left = new FormAttachment(toolBarSave, 11);
		cbUserDefinedSql.setLayoutData(fd_cbUserDefinedSql);
		cbUserDefinedSql.setText(" User defined SQL");

		frmResult = new Composite(sashForm, SWT.NONE);
		FillLayout fl_frmResult = new FillLayout(SWT.HORIZONTAL);
		fl_frmResult.marginWidth = 4;
		fl_frmResult.marginHeight = 4;
		frmResult.setLayout(fl_frmResult);

		tabFolder = new CTabFolder(frmResult, SWT.BORDER);
		tabFolder.setSelectionBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		// Editor and result pane share the height 4 to 3, giving the editor four sevenths.
		sashForm.setWeights(new int[] {4, 3});

	}

	/**
	 * Initialize GUI after UI creation.
	 */
	private void postInitGUI() {

		// Only when the application is running
		if (Application.getInstance() != null) {
			// The text area and every later use of it exist only inside this guard, so methods
			// that touch textArea assume a running application.
			try {
				viewController = Application.getInstance().getViewController();
				// Field and toolbar check are set together so that the button state matches the
				// commit mode used by executeSQL.
				autoCommit = true;
				tiAutoCommit.setSelection(true);
				textArea = createTextArea();
				scrollPane = new RTextScrollPane(textArea, true);
				SwingWrapper.wrap(frmEditor, scrollPane);
				setScriptText("");
				toolBarSave.setVisible(false);

				textArea.addFocusListener(new FocusListener() {

					@Override
					public void focusGained(FocusEvent evt) {

						// Enable generic command
						UI.Instance.addContext("cmd_global_selectall", false);

						// Focus events arrive on the Swing thread, so the clipboard, view
						// activation and ribbon redraw are posted to the SWT display thread.
						Display.getDefault().asyncExec(() -> {
							Clipboard.getInstance().setHandler(SQLExecutor.this);
							viewController.activateView(SQLExecutor.this);
							RibbonCanvas.Instance.redraw();
						});
					}

					@Override
					public void focusLost(FocusEvent evt) {

						// Clears the clipboard handler on focus loss so that global copy and paste
						// no longer reach this editor.
						Display.getDefault().asyncExec(() -> {
							Clipboard.getInstance().setHandler(null);
							viewController.deactivateView(SQLExecutor.this);
							RibbonCanvas.Instance.redraw();
						});

						// Disable generic command
						UI.Instance.removeContext("cmd_global_selectall", false);
					}

				});

				// Only view-mode panels are registered; onClose unregisters under the same
				// condition.
				if (viewMode)
					viewController.registerView(this);

			} catch (Exception ex) {
				UIExceptionHandler.showException(ex);
			}
		}
	}

	public AbstractScriptMarshaller getMarshaller() {
		return marshaller;
	}

	public void setMarshaller(AbstractScriptMarshaller callback) {

		// The text is loaded while the field still holds the previous marshaller (null the first
		// time), so on a first set the edits from loading do not reach the marshaller branch of
		// the undo listener and do not mark the view dirty.
		if (callback != null) {
			try {
				setScriptText(callback.load());
				// The save toolbar appears only for writable marshallers, which also keeps
				// getViewDirty false for read-only scripts.
				if (!callback.isReadOnly())
					toolBarSave.setVisible(true);
			} catch (Exception e) {
				// On a load failure the marshaller is still assigned below, with the editor
				// keeping its previous text.
				UIExceptionHandler.showException(e);
			}
		}
		this.marshaller = callback;
	}

	protected void onToggleResultPane() {
		// The toggle's own check state is the wanted visibility; setResultVisible sets it again,
		// which keeps the two in step when the pane is shown by code.
		setResultVisible(tiToggleResultPane.getSelection());

	}

	protected void onAutoCommit() {
		autoCommit = tiAutoCommit.getSelection();
	}

	protected void onSelectUserDefinedSql() {
		// Changing the user-defined SQL flag counts as an activity for an object editor, the same
		// as a text edit.
		setDirty();
	}

	public void setScriptText(String script) {

		// Null and whitespace-only scripts become an empty editor; other text is kept exactly,
		// whitespace included.
		if (script == null || script.trim().length() == 0)
			script = "";

		// Caret and scroll are reset so that a newly loaded script is shown from its first line.
		textArea.setCaretPosition(0);
		textArea.setText(script);
		textArea.scrollRectToVisible(new Rectangle());
		// A new script also drops the output left from the previous one.
		clearTextResultTab();
		try {
			// Resets highlighting to SQL, which also undoes the JavaScript style set for a visual
			// model; any failure to set the style is ignored.
			textArea.setSyntaxEditingStyle(SyntaxConstants.SYNTAX_STYLE_SQL);
		} catch (Throwable e) {

		}
	}

	public void appendScriptText(String script) {
		textArea.append(script);
	}

	public void openForEditing(ObjectInfo obj) {
		// Object editing shows only the editor: toolbars and connection combo are hidden and the
		// result pane is collapsed.
		hideToolbar();

		cbUserDefinedSql.setSelection(obj.getUserDefinedSql());

		setScriptText(obj.getDefinition());
	}

	public void setActivityListener(IActivityListener activityListener) {
		this.activityListener = activityListener;
	}

	public boolean getUserDefinedSql() {
		return cbUserDefinedSql.getSelection();
	}

	/**
	 * The sash's maximized control becomes the editor part, so the result pane takes no space
	 * until this is reset.
	 */
	private void hideToolbar() {
		toolBar.setVisible(false);
		toolBarSave.setVisible(false);
		lblConnection.setVisible(false);
		cbModels1.setVisible(false);
		cbUserDefinedSql.setVisible(true);
		sashForm.setMaximizedControl(frmTop);
	}

	/**
	 * Notifies the listener only if one is set. It is called when the user-defined SQL flag
	 * or the text changes.
	 */
	private void setDirty() {
		// Activity code 3 is passed unchanged to the listener; this class gives it no other
		// meaning.
		if (activityListener != null)
			activityListener.onActivity(3, null);
	}

	public String getScriptText() {
		return textArea.getText();
	}

	public String getSelectedScriptText() {
		// Returns null when nothing is selected, which onExecute treats differently for database
		// and model sources.
		return textArea.getSelectedText();
	}

	public void setModelDiffUpdater(ModelAPIImpl modelAPI) {
		this.modelAPI = modelAPI;
		// A given model API pins the combo to that single source and selects it; with none, the
		// combo is refilled with project connections only, without models.
		if (modelAPI != null) {
			cbModels1.removeAll();
			cbModels1.add(modelAPI.getSource().getDisplayName());
			selectConnection(modelAPI.getSource());

		} else {
			cbModels1.removeAll();
			reloadConnectionsList(true, false);
			cbModels1.setEnabled(true);
		}
	}

	/**
	 * Set result pane visible / not visible.
	 * @param resultVisible
	 */
	public void setResultVisible(boolean resultVisible) {

		// Hiding stores the current split and gives the result pane weight 0; showing restores the
		// stored split only if one was saved, for example the initial {4, 3} after one hide.
		if (!resultVisible) {
			this.currentSashWeights = this.sashForm.getWeights();
			this.sashForm.setWeights(new int [] {1, 0});
		} else if (this.currentSashWeights != null)
			this.sashForm.setWeights(this.currentSashWeights);

		tiToggleResultPane.setSelection(resultVisible);
	}

	/**
	 * Empty override that lets SWT accept this Composite subclass instead of rejecting it in its
	 * subclassing check.
	 */
	@Override
	protected void checkSubclass() {
	}

	private CompletionProvider createCompletionProvider() {

		// isAutoActivateOkay always returns true, so activation is limited only by the rules set
		// next.
		autoCompleteProvider = new DefaultCompletionProvider() {

			@Override
			protected boolean isValidChar(char ch) {
				return super.isValidChar(ch);
			}

			@Override
			public boolean isAutoActivateOkay(JTextComponent textComponent) {
				return true;
			}

		};

		// SQL mode does not pop up while letters are typed; the popup opens automatically only
		// after a dot and otherwise on request. addAPIKeywords changes this to letters as well for
		// scripts.
		autoCompleteProvider.setAutoActivationRules(false, ".");

		// Add a couple of "shorthand" completions. These completions don't
		// require the input text to be the same thing as the replacement text.

		addBasicKeywords();

		return autoCompleteProvider;
	}

	private void addBasicKeywords() {

		// The provider is cleared first, so choosing another source replaces the earlier table and
		// API entries instead of adding to them.
		autoCompleteProvider.clear();
		autoCompleteProvider.addCompletion(new BasicCompletion(autoCompleteProvider, "select", "Select from table"));
		autoCompleteProvider.addCompletion(new BasicCompletion(autoCompleteProvider, "insert", "Insert into table"));
		autoCompleteProvider.addCompletion(new BasicCompletion(autoCompleteProvider, "delete", "Delete from table"));
		autoCompleteProvider.addCompletion(new BasicCompletion(autoCompleteProvider, "update"));
		autoCompleteProvider.addCompletion(new BasicCompletion(autoCompleteProvider, "count"));
		autoCompleteProvider.addCompletion(new BasicCompletion(autoCompleteProvider, "where"));
		autoCompleteProvider.addCompletion(new BasicCompletion(autoCompleteProvider, "order"));
		autoCompleteProvider.addCompletion(new BasicCompletion(autoCompleteProvider, "group"));
		autoCompleteProvider.addCompletion(new BasicCompletion(autoCompleteProvider, "by"));
		autoCompleteProvider.addCompletion(new BasicCompletion(autoCompleteProvider, "distinct"));
		autoCompleteProvider.addCompletion(new BasicCompletion(autoCompleteProvider, "max"));
		// Shorthand completions insert the second text when their input text, such as xfrom, is
		// chosen.
		autoCompleteProvider.addCompletion(new ShorthandCompletion(autoCompleteProvider, "xfrom",
				"select * from ", "select * from"));
		autoCompleteProvider.addCompletion(new ShorthandCompletion(autoCompleteProvider, "xinto",
				"insert into  values ()", "Insert values into table"));

		String expanded = "SELECT col, COUNT(*) FROM table GROUP BY col";
		autoCompleteProvider.addCompletion(new ShorthandCompletion(autoCompleteProvider, "xgroupcount",
				expanded, "Group by column and provide a count for each group"));

		// Add completions for the user defined SQL shortcuts, if any

		if (Application.getInstance().getGlobalSettings().getSqlShortcuts() != null) {
			for (SqlShortcut shortcut : Application.getInstance().getGlobalSettings().getSqlShortcuts()) {
				autoCompleteProvider.addCompletion(new ShorthandCompletion(autoCompleteProvider, shortcut.getShortcut(),
						shortcut.getSql(), shortcut.getDescription()));
			}
		}
	}

	private RSyntaxTextArea createTextArea() throws Exception {

		// The text area is sized to 25 rows by 70 columns.
		RSyntaxTextArea textArea = new RSyntaxTextArea(25, 70);

		try {
			// Failures while setting the syntax style are ignored so that the editor is still
			// created without highlighting.
			textArea.setSyntaxEditingStyle(SyntaxConstants.SYNTAX_STYLE_SQL);
		} catch (Throwable e1) {
		}

		textArea.setCurrentLineHighlightColor(new Color(244, 244, 244));
		textArea.setCaretPosition(0);
		textArea.requestFocusInWindow();
		textArea.setMarkOccurrences(true);
		textArea.setCodeFoldingEnabled(true);
		textArea.setClearWhitespaceLinesEnabled(false);
		textArea.setAntiAliasingEnabled(true);
		// Drops insert text at the drop point instead of replacing the selection.
		textArea.setDropMode(DropMode.INSERT);

		textArea.getDropTarget().addDropTargetListener(new DropTargetListener() {

			@Override
			public void dropActionChanged(DropTargetDragEvent dtde) {
			}

			@Override
			public void drop(DropTargetDropEvent dropEvt) {
				// Focus is requested so that the drop leaves the caret in the editor and the focus
				// listener activates this view.
				SQLExecutor.this.textArea.requestFocus();
			}

			@Override
			public void dragOver(DropTargetDragEvent dtde) {
			}

			@Override
			public void dragExit(DropTargetEvent dte) {

				DragDropManager mgr = Application.getInstance().getDragDropManager();
				// Leaving the text area makes the application's drag manager reject the drop, and
				// entering it registers this panel as the target.
				mgr.reject("Invalid drop target");
			}

			@Override
			public void dragEnter(DropTargetDragEvent dtde) {

				DragDropManager mgr = Application.getInstance().getDragDropManager();
				mgr.accept(SQLExecutor.this);
			}

		});

		textArea.getDocument().addUndoableEditListener(new UndoableEditListener(){
			@Override
			public void undoableEditHappened(UndoableEditEvent e) {
				// Every undoable edit, including text set by code, marks a marshalled script
				// dirty; the update is posted because the event comes on the Swing thread while
				// setDirty touches SWT widgets.
				if (marshaller != null)
					Display.getDefault().asyncExec(() -> { setDirty(true); });
				// An object editor's dialog hears of edits once it listens, after the object's
				// text is loaded, while it is open.
				else if (activityListener != null)
					Display.getDefault().asyncExec(() -> { if (!isDisposed()) setDirty(); });
			}
		});

		textArea.addKeyListener(new KeyListener(){

			@Override
			public void keyTyped(KeyEvent e) {
			}

			@Override
			public void keyReleased(KeyEvent e) {
				// F5 is caught on key release in Swing and run on the SWT thread, where onExecute
				// reads widgets and shows dialogs.
				if (e.getKeyCode() == KeyEvent.VK_F5)
					Display.getDefault().asyncExec(() -> { onExecute(); });
			}

			@Override
			public void keyPressed(KeyEvent e) {
			}

		});

		CompletionProvider provider = createCompletionProvider();
		// Auto completion is tied to the field provider created above, so later clear and add
		// calls on autoCompleteProvider change what this editor offers.
		AutoCompletion ac = new AutoCompletion(provider);
		ac.install(textArea);
		ac.setAutoCompleteEnabled(true);
		ac.setShowDescWindow(true);

		return textArea;
	}

	protected void onExecute() {

		// Only the selected text is run on a database; with no selection the result tab shows a
		// message and nothing is sent.
		String script = getSelectedScriptText();

		// The text tab is cleared before each run so that its output belongs only to this
		// execution.
		clearTextResultTab();

		if (databaseSource != null) {

			try {
				boolean executeSQL = true;

				if (script != null && script.length() > 0) {

					// The case-insensitive search for "drop " asks for confirmation; choosing No
					// skips execution but still passes the progress and cursor steps, which the
					// finally block undoes.
					if (script.toLowerCase().contains("drop "))
						executeSQL = SWT.YES == MessageDialog.showYesNo("Executing drop", "Confirm execution", "The selected script contains one or more DROP statements. Are you sure you want to execute this script ?", MessageDialog.MESSAGETYPE_WARNING);

					// Progress and wait cursor start before the run and are always stopped in the
					// finally block, even if executeSQL throws.
					Application.getInstance().startProgressIndicator("Executing SQL...");
					ClientUtil.showWaitCursor();
					if (executeSQL)
						executeSQL(script);

				} else {
					appendToTextResultTab("No commands were executed. Please select the commands to execute.", true);
					onCompleted();
				}

			} catch (Exception ex) {
				UIExceptionHandler.showException(ex);
			} finally {
				Application.getInstance().stopProgressIndicator();
				ClientUtil.hideWaitCursor();
			}

		} else if (modelAPI != null) {

			// Execute script through ModelAPI

			try {
				clearTextResultTab();
				// Scripts without a file marshaller run under the name "inline.js"; file scripts
				// use their source path.
				String path = "inline.js";
				if (getMarshaller() instanceof ScriptFileMarshaller)
					path = ((ScriptFileMarshaller)getMarshaller()).getSource();
				boolean wholeFile = false;
				// Unlike the database path, having no selection runs the whole script; only a script
				// backed by a file is flagged as wholeFile, since there is no file to load otherwise.
				if (script == null) {
					script = getScriptText();
					wholeFile = getMarshaller() instanceof ScriptFileMarshaller;
				}
				// The result text from the model API is shown as normal output, while any
				// exception becomes a red "[Script error]" entry and the result pane is still
				// shown by the finally block.
				String res = modelAPI.execute(script, path, wholeFile);
				modelAPI.redrawDiagrams();
				// Diagrams are redrawn after every run, and the model is saved only when the API
				// reports autosave.
				if (modelAPI.isAutosave())
					modelAPI.saveModel();
				appendToTextResultTab(res, false);
				setResultVisible(true);
				onCompleted();
			} catch (Exception e) {
				appendToTextResultTab("[Script error]: " + e.toString(), true);
			} finally {
				setResultVisible(true);
				onCompleted();
			}
		}
	}

	public void executeSQL(String script) throws Exception, SQLException {

		// With stopOnError set, the runner is created to stop at a failing statement.
		boolean stopOnError = true;

		try {
			// A new connection is obtained on every run in auto commit mode, or on the first run
			// in manual mode; in manual mode the open connection, with its transaction, is reused.
			if (autoCommit || this.connection == null) {
				closeCurrentConnection();
				// Find suitable connection provider for the current connection definition
				provider = PoolManager.getConnectionProvider(this.databaseSource.getConfig());

				// If the provider is not valid, connection stays null and the block below is
				// skipped, so nothing runs and no result is shown.
				if (provider.isValid()) {
					// Get connection from the provider
					this.connection = provider.getConnection();
					// The connection takes the panel's commit mode, so statements made through it
					// commit at once only in auto commit mode.
					this.connection.setAutoCommit(autoCommit);
				}
			}

			// Result pane is shown before running so the tabs the runner creates through the
			// callbacks are visible.
			if (this.connection != null) {

				setResultVisible(true);

				// Custom dialect support
				DialectConfig config = Application.getInstance().getServices().getDialectConfig(databaseSource.getConfig().getDialectName(), null);
				SQLRunner runner = new SQLRunner(this.connection, this, stopOnError, config);

				// Read script & feed in the runner which will handle the remaining
				StringReader reader = new StringReader(script);
				// runScript calls back into onRunnerStart, onStatementCompleted and onError of
				// this class while it reads the script.
				runner.runScript(reader);

				// If object is returned, we can notify the sender which is a particular object editor
				if (marshaller instanceof ObjectInfoMarshaller) {

					ObjectInfo obj = ((ObjectInfoMarshaller)marshaller).getObjectInfo();
					if (obj.getMessage() != null) {

						// Post the object's message on the event bus
						Application.getInstance().getEventBus().post(obj.getMessage());
					}
				}
			}
		} finally {

			// Close current connection
			if (autoCommit)
				closeCurrentConnection();
		}
	}

	private void closeCurrentConnection() {
		// Close failures are ignored, and in that case the field keeps the old connection.
		try {
			if (this.connection != null) {
				this.connection.close();
				this.connection = null;
			}
		} catch (Exception e) {

		}
	}

	protected void onSelectConnection() {

		try {
			// Closing and clearing the reference makes the next execute obtain a connection for
			// the newly selected source.
			closeCurrentConnection();
			connection = null;
			ClientUtil.showWaitCursor();
			// The combo's data map is keyed by display name, so the selected text finds the Source
			// stored by reloadConnectionsList; the blank first entry has no data and leads to the
			// else branch.
			Source source = (Source)cbModels1.getData(cbModels1.getText());

			if (source instanceof SourceDatabase) {
				databaseSource = (SourceDatabase) cbModels1.getData(cbModels1.getText());

				if (databaseSource != null) {
					// Table metadata may be slow to load, so keywords are gathered on a separate
					// thread while the UI stays responsive.
					Thread exec = new Thread(new Runnable(){
						@Override
						public void run() {
							addDatabaseItemsAsKeywords(databaseSource.getConfig());
						}
					}, "Get database");
					exec.start();

					// These checks repeat the enclosing null test, so here all three buttons are
					// enabled.
					tiExecute.setEnabled(databaseSource != null);
					tiToggleResultPane.setEnabled(databaseSource != null);
					tiAutoCommit.setEnabled(databaseSource != null);

					setResultVisible(true);
				}

			} else if (source instanceof SourceVisualModel) {

				visualModelSource = (SourceVisualModel) cbModels1.getData(cbModels1.getText());
				// Choosing a visual model loads it and wraps it in a new model API, then
				// selectConnection switches the editor to script mode.
				VisualModel visualModel = Application.getInstance().findOrLoadVisualModel(visualModelSource);
				this.modelAPI = new ModelAPIImpl(Application.getInstance().getCurrentProject(), visualModelSource, visualModel, null);
				selectConnection(source);

			} else {
				// For the blank entry every action is disabled, including save.
				tiSave.setEnabled(false);
				tiExecute.setEnabled(false);
				tiToggleResultPane.setEnabled(false);
				tiAutoCommit.setEnabled(false);
			}

		} catch (Exception ex) {
			UIExceptionHandler.showException(ex);
		} finally {
			ClientUtil.hideWaitCursor();
		}
	}

	/**
	 * Populate API keywords in editor
	 */
	private void addAPIKeywords() {

		try {
			// Model scripts are JavaScript, so highlighting changes from SQL; a failure to change
			// it is ignored.
			textArea.setSyntaxEditingStyle(SyntaxConstants.SYNTAX_STYLE_JAVASCRIPT);
		} catch (Throwable e) {

		}

		this.autoCompleteProvider.clear();
		// Parameter lists are opened with '(', separated by ", " and closed with ')', and
		// completions now also open automatically while letters are typed.
		this.autoCompleteProvider.setParameterizedCompletionParams('(', ", ", ')');
		this.autoCompleteProvider.setAutoActivationRules(true, ".");
		// "current" is offered as the entry point, followed by one completion for each documented
		// method of each class.
		this.autoCompleteProvider.addCompletion(new BasicCompletion(this.autoCompleteProvider, "current", "Current model updater", "Current model updater API instance."));

		try {
			JavaDoc doc = JavaDocLoader.load();

			for (JavaDocClass classDoc : doc.getClasses()) {

				if (classDoc.getMethods() != null) {

					for (Object obj : classDoc.getMethods()) {
						// Non-method entries in the method list are skipped.
						if (!(obj instanceof JavaDocMethod))
							continue;

						JavaDocMethod methDoc = (JavaDocMethod)obj;

						String params = "";
						String paramsSample = "";
						String paramsDoc = "";

						// Methods without a comment get a fixed italic note instead of a
						// description.
						String methodDoc = methDoc.getComment() == null ? "<i>No documentation available</i>" : methDoc.getComment().getDescription();

						if (methDoc.getParams() != null)
							for (JavaDocParam param : methDoc.getParams()) {

								// Separators go before every parameter except the first; for
								// params (String name, int depth) this gives params "String name,
								// int depth" and sample "\"name\", depth".
								if (params.length() > 0) {
									params += ", ";
									paramsSample += ", ";
									paramsDoc += "<br>";
								}

								params += param.getType() + " " + param.getName();

								// String parameters are quoted in the inserted sample so that the
								// expansion reads as a string literal.
								if (param.getType().equals("String"))
									paramsSample += "\"" + param.getName() + "\"";
								else
									paramsSample += param.getName();

								if (param.getComment() != null && param.getComment().length() > 0)
									paramsDoc += param.getName() + " - " + param.getComment();
							}

						// For a method find with the params above, the inserted text is
						// find("name", depth) and the description starts with the return type, as
						// in "T find(String name, int depth)".
						String expandTo = methDoc.getName() + "(" + paramsSample + ")";
						String signature = methDoc.getType() + " " + methDoc.getName() + "(" + params + ")";
						String fullDesc = "<b>" + signature + "</b>";
						if (methodDoc != null)
							fullDesc += "<p>" + methodDoc + "<p>" + paramsDoc;

						this.autoCompleteProvider.addCompletion(new BasicCompletion(this.autoCompleteProvider, expandTo, classDoc.getType() + " - " + signature, fullDesc));

					}
				}

				if (classDoc.getFields() != null) {

					for (JavaDocField fieldDoc : classDoc.getFields()) {

						// Fields become completions only for the OptionConstants and ModelIssue
						// classes; fields of other classes are skipped.
						if (classDoc.getFulltype().equals(OptionConstants.class.getName()) || classDoc.getFulltype().equals(ModelIssue.class.getName())) {

							this.autoCompleteProvider.addCompletion(new BasicCompletion(this.autoCompleteProvider, fieldDoc.getName(),
									classDoc.getType() + "." + fieldDoc.getName(), fieldDoc.getComment().getDescription()));

						}
					}
				}
			}
		} catch (Throwable ex) {
			// Any failure while loading or reading the API documentation is printed and ignored,
			// leaving whatever completions were already added.
			System.out.println("Ignored: " + ex);
		}
	}

	/**
	 * Populate editor with all known tables names and columns found in database.
	 * Also populate with some common commands.
	 * @param config
	 */
	private void addDatabaseItemsAsKeywords(DatabaseConnectionDefinition config) {

		try {

			// Add all known tables from database
			Set<String> keywords = new HashSet<String>();

			// Runs on the metadata thread, so text area and provider changes are made on the Swing
			// thread; invokeAndWait ensures the keyword set is filled before it is read below.
			SwingUtilities.invokeAndWait(() -> {
				try {
					textArea.setSyntaxEditingStyle(SyntaxConstants.SYNTAX_STYLE_SQL);
				} catch (Throwable e1) {
				}

				addBasicKeywords();

				for (Object obj : this.autoCompleteProvider.getCompletions(this.textArea)) {
					AbstractCompletion completion = (AbstractCompletion)obj;
					keywords.add(completion.getInputText());
				}
			});

			// Load database
			if (!MetadataCache.isCached(config))
				Display.getDefault().asyncExec(() -> {
					SQLExecutor.this.setEnabled(false);
					SQLExecutor.this.setCursor(SWTResourceManager.getCursor(SWT.CURSOR_WAIT));
					Application.getInstance().startProgressIndicator("Loading information about tables from " + config.getDatabaseName());
				});

			// The metadata load runs on this background thread; each progress callback refreshes
			// the progress indicator and returns true.
			Model model = MetadataCache.get(config, false, new IAnalyzerProgress() {
				@Override
				public boolean onProgress(boolean indeterminate, float percentageDone) {
					Application.getInstance().updateProgressIndicator();
					return true;
				}
			});

			Collection<ObjectInfo> tables = model.getObjectsByKind(TableInfo.class);

			// Completions are added on the Swing thread in one batch after the load; each table
			// adds its name and then its columns, indices, foreign keys and triggers, skipping
			// names already present.
			SwingUtilities.invokeAndWait(() -> {
			for (ObjectInfo table : tables) {

				// Add table name
				if (!keywords.contains(table.getName())) {
					this.autoCompleteProvider.addCompletion(new BasicCompletion(this.autoCompleteProvider, table.getName(), "Table"));
					keywords.add(table.getName());
				}

				// Add columns, indices, foreign keys and triggers
				for (ColumnInfo col : table.getColumns()) {

					if (!keywords.contains(col.getName())) {
						this.autoCompleteProvider.addCompletion(new BasicCompletion(this.autoCompleteProvider, col.getName(), "Column"));
						keywords.add(col.getName());
					}
				}

				// Items of the table kind are cast to TableInfo to reach indices, foreign keys and
				// triggers.
				for (IndexInfo idx : ((TableInfo)table).getIndices()) {

					if (!keywords.contains(idx.getName())) {
						this.autoCompleteProvider.addCompletion(new BasicCompletion(this.autoCompleteProvider, idx.getName(), "Index"));
						keywords.add(idx.getName());
					}
				}

				for (ForeignKeyInfo fkey : ((TableInfo)table).getFkeys()) {

					if (!keywords.contains(fkey.getName())) {
						this.autoCompleteProvider.addCompletion(new BasicCompletion(this.autoCompleteProvider, fkey.getName(), "Foreign key"));
						keywords.add(fkey.getName());
					}
				}

				for (TriggerInfo trigger : ((TableInfo)table).getTriggers()) {

					if (!keywords.contains(trigger.getName())) {
						this.autoCompleteProvider.addCompletion(new BasicCompletion(this.autoCompleteProvider, trigger.getName(), "Trigger"));
						keywords.add(trigger.getName());
					}
				}
			}
			});

		} catch (Exception e1) {
			// Load errors are shown, and the finally block still restores the enabled state,
			// cursor and progress indicator.
			UIExceptionHandler.showException(e1);
		} finally {
			Display.getDefault().asyncExec(new Runnable(){
				@Override
				public void run(){
					SQLExecutor.this.setEnabled(true);
					SQLExecutor.this.setCursor(null);
					Application.getInstance().stopProgressIndicator();
				}
			});
		}
	}

	/**
	 * Load connections list.
	 */
	public void reloadConnectionsList(boolean showConnections, boolean showModels) {

		cbModels1.removeAll();
		// The blank first entry lets the user choose no source; it has no data attached.
		cbModels1.add("");

		Project project = Application.getInstance().getCurrentProject();
		if (showConnections && project.getConnections() != null)
			for (Source source : project.getConnections()) {
				cbModels1.add(source.getDisplayName());
				// Data is keyed by display name, so a later source with the same name replaces the
				// earlier one in the lookup while both names appear in the list.
				cbModels1.setData(source.getDisplayName(), source);
			}

		if (showModels && project.getModels() != null)
			for (Source source : project.getModels()) {
				cbModels1.add(source.getDisplayName());
				cbModels1.setData(source.getDisplayName(), source);
			}

		// Selecting nothing disables the actions and the combo, and the combo is enabled again
		// right after, so the list stays usable.
		selectConnection(null);

		cbModels1.setEnabled(true);
	}

	/**
	 * Select the passed connection or model source.
	 * @param source
	 */
	public void selectConnection(Source source) {

		if (source instanceof SourceDatabase) {
			// Clears the model API before re-running the combo handler, so onExecute takes the
			// database path for this source.
			modelAPI = null;

			cbModels1.setText(source.getDisplayName());
			onSelectConnection();

			textArea.requestFocus();
			cbModels1.setEnabled(true);

		} else if (source instanceof SourceVisualModel) {

			// Dropping the connection reference and the database source makes onExecute take the
			// model API path.
			connection = null;
			databaseSource = null;

			tiExecute.setEnabled(true);
			tiToggleResultPane.setEnabled(true);
			tiAutoCommit.setEnabled(false);
			cbModels1.setText(source.getDisplayName());
			textArea.requestFocus();

			// API keywords replace SQL completions and switch highlighting to JavaScript.
			addAPIKeywords();

		} else {
			// Null or unknown sources disable execution and the combo itself.
			tiExecute.setEnabled(false);
			tiToggleResultPane.setEnabled(false);
			tiAutoCommit.setEnabled(false);
			cbModels1.setEnabled(false);
		}
	}

	@Override
	public void saveView() {

		if (marshaller != null) {
			try {
				// For object editors the user-defined SQL flag is copied into the object before
				// the marshaller saves, so both are saved together.
				if (marshaller instanceof ObjectInfoMarshaller) {

					ObjectInfo obj = ((ObjectInfoMarshaller)marshaller).getObjectInfo();
					obj.setUserDefinedSql(cbUserDefinedSql.getSelection());
				}
				marshaller.save(getScriptText());
				// Posted so that it runs after the dirty updates already queued by the undo
				// listener, leaving the view clean.
				Display.getCurrent().asyncExec(() -> setDirty(false));
			} catch (Exception ex) {
				UIExceptionHandler.showException(ex);
			}
		}
	}

	public void setDirty(boolean isDirty) {
		this.tiSave.setEnabled(isDirty);

		// Maintain the dirty state on the owning tab
		if (this.owningTab != null) {

			// Dirty adds " *" only once, turning "Script.sql" into "Script.sql *"; clearing
			// removes every '*' in the title and trims, which gives "Script.sql" again.
			String text = owningTab.getText().trim();

			if (isDirty) {

				if (!text.trim().endsWith("*"))
					this.owningTab.setText(text + " *");

			} else if (text.trim().endsWith("*")) {
				text = text.replaceAll("\\*", "").trim();
				this.owningTab.setText(text);
			}
		}
	}

	/**
	 * Generate SELECT statement for specified table and add it to the cursor position.
	 * @param table
	 * @param columns - column names or NULL to use *
	 */
	public void insertSelect(String table, String[] columns) {

		// Null or empty columns give "*"; for table T and columns {"a","b"} the text is "SELECT
		// a,b FROM T;".
		String cols = columns == null || columns.length == 0 ? "*" : StringUtils.join(columns, ",");
		String sql = "SELECT " + cols + " FROM " + table + ";";

		// Text goes in at the caret, and the range that starts at the caret after the insert and
		// is as long as the statement is then selected.
		this.textArea.insert(sql, this.textArea.getCaretPosition());

		// Select the inserted statement
		this.textArea.select(this.textArea.getCaretPosition(), this.textArea.getCaretPosition() + sql.length());
	}

	@Override
	public MenuItem getViewMenu() {
		// This view has no menu of its own.
		return null;
	}

	@Override
	public String getViewName() {

		String viewName = "Script";
		// With a marshaller the view is named by its source; otherwise it is called "Script".
		if (this.marshaller != null)
			viewName = this.marshaller.getSource();

		return viewName;
	}

	@Override
	public boolean getViewDirty() {

		// Only a writable, marshalled script whose save button is enabled counts as unsaved.
		if (toolBarSave.isVisible() && tiSave.isEnabled())
			return true;

		return false;
	}

	@Override
	public void onClose() {
		// Any connection still open from manual commit mode is closed, and the view is
		// unregistered only if it was registered.
		closeCurrentConnection();

		if (viewMode)
			Application.getInstance().getViewController().unregisterView(this);
	}

	@Override
	public void onRunnerStart() {
		// Every result tab is disposed at the start of a run, including the text tab, which
		// appendToTextResultTab creates again when needed.
		for (CTabItem ctrl: tabFolder.getItems()) {
			if (ctrl.getControl() != null)
				ctrl.getControl().dispose();
			ctrl.dispose();
		}
	}

	@Override
	public void onCompleted() {

		if(tabFolder.getItemCount() > 0) {

			// After a run the text tab is selected if there is one, otherwise the first statement
			// tab.
			CTabItem textTab = this.findTextResultTab();

			// Always select the text tab if any
			if (textTab != null)
				tabFolder.setSelection(textTab);
			else
				tabFolder.setSelection(0);
		}
	}

	@Override
	public boolean onStatementCompleted(String res) {
		// Returning true lets the runner go on after a statement without a result set.
		appendToTextResultTab(res, false);
		return true;
	}

	private void clearTextResultTab () {

		CTabItem textTab = this.findTextResultTab();

		if (textTab != null) {

			// The text tab's control is always a StyledText, as created in appendToTextResultTab.
			StyledText text = ((StyledText)textTab.getControl());
			text.setText("");
		}
	}

	private void appendToTextResultTab(String res, boolean isError) {

		CTabItem textTab = this.findTextResultTab();

		// Created on first use and marked closable; closing it disposes its StyledText through the
		// dispose listener.
		if (textTab == null) {
			textTab = new CTabItem(this.tabFolder, SWT.NONE);
			textTab.setText(RESULT_TAB_TEXT);
			textTab.setShowClose(true);
			StyledText text = new StyledText(this.tabFolder, SWT.V_SCROLL | SWT.H_SCROLL | SWT.MULTI);
			textTab.setControl(text);
			// A tab closed with its close button takes its control along.
			textTab.addDisposeListener(e -> text.dispose());
		}

		StyledText text = ((StyledText)textTab.getControl());

		// Each new entry is separated from earlier output by a blank line; for existing text
		// "abc", lengthNow is 5 and the new entry starts at offset 5.
		String resultText = text.getText();
		if (resultText.length() > 0)
			resultText += "\n\n";

		int lengthNow = resultText.length();

		resultText += res;
		text.setText(resultText);

		// Highlight in red any errors
		if (isError) {
			// Only the appended entry is shown in red, since the range starts at lengthNow and
			// spans res.length() characters.
			StyleRange styleRange = new StyleRange();
			styleRange.start = lengthNow;
			styleRange.length = res.length();
			styleRange.fontStyle = SWT.NONE;
			styleRange.foreground = SWTResourceManager.getColor(SWT.COLOR_RED);
			text.setStyleRange(styleRange);
		}
	}

	private CTabItem findTextResultTab() {

		CTabItem textTab = null;
		// Returns the first tab whose title matches exactly, or null when there is none, for
		// example after onRunnerStart disposed all tabs.
		for (CTabItem tab:this.tabFolder.getItems())

			if (tab.getText().equals(RESULT_TAB_TEXT)) {
				textTab = tab;
				break;
			}

		return textTab;
	}

	@Override
	public boolean onStatementCompleted(Connection conn, ResultSet res, String query, String command) {

		CTabItem tab = new CTabItem(this.tabFolder, SWT.NONE);

		// Titles longer than 40 characters are cut; a 50 character command keeps its first 40
		// characters followed by " ...".
		String title = command;
		if (title.length() > 40)
			title = title.substring(0, 40) + " ...";

		tab.setText(title);
		tab.setShowClose(true);

		Composite frame = new Composite(this.tabFolder, SWT.NONE);
		frame.setLayout(new FillLayout());
		tab.setControl(frame);
		// Disposing the tab also disposes its frame and the data list in it.
		tab.addDisposeListener(e -> frame.dispose());

		boolean cont = false;

		try {
			DatalistCtl ctl = new DatalistCtl(frame, SWT.NONE);
			// Returns false when the data list cannot be filled, after showing the error; true
			// means the result set was handed over.
			ctl.populate(provider, conn, res, query);
			cont = true;
		} catch (Exception ex) {
			UIExceptionHandler.showException(ex);
		}
		return cont;
	}

	@Override
	public void onError(String error) {
		// Runner errors are added to the text tab in red.
		appendToTextResultTab(error, true);
	}

	public void setTab(TabItemEx tab) {
		// Tab whose title carries the " *" dirty mark kept by setDirty(boolean).
		this.owningTab = tab;
	}

	public void clearInput() {
		// Resets the source, script and output, leaving the actions and the combo disabled until a
		// source is selected.
		selectConnection(null);
		setScriptText("");
		clearTextResultTab();
	}

	@Override
	public boolean canPaste() {
		// Paste is always offered; whether anything is inserted depends on the text area.
		return true;
	}

	@Override
	public boolean canCopy() {
		// Copy and cut are offered only when the text area has a selection.
		if (textArea.getSelectedText() != null)
			return true;
		else
			return false;
	}

	@Override
	public boolean canCut() {
		if (textArea.getSelectedText() != null)
			return true;
		else
			return false;
	}

	@Override
	public boolean canSelectAll() {
		// Select-all is offered only when the editor holds any text.
		if (textArea.getText().length() > 0)
			return true;
		else
			return false;
	}

	@Override
	public void onPaste() {
		// Clipboard commands go directly to the Swing text area's own clipboard actions.
		textArea.paste();
	}

	@Override
	public void onCopy() {
		textArea.copy();
	}

	@Override
	public void onCut() {
		textArea.cut();
	}

	@Override
	public void onSelectAll() {
		textArea.selectAll();
	}

}
