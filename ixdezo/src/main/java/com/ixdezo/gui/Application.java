/*
 * Starts the program and builds the main window, then opens projects, models, scripts, tasks,
 * connections and comparisons as tabs in response to ribbon commands, explorer double-clicks and
 * calls from scripts. main sets the base directory and the exception handler, the constructor
 * publishes the single instance and loads services and settings, and postInitGUI builds the
 * widgets, binds the commands and opens the active UI plugins. The current project is shared
 * state: setProject stores it, retitles the window, rebuilds the explorer and posts its connection
 * list on the event bus. Each tab holds one view, and its data tells the kind: a file path for
 * scripts and tasks, the plugin definition for plugin tabs. Progress calls may come from any
 * thread and are moved to the UI thread.
 */
package com.ixdezo.gui;

import com.google.common.eventbus.EventBus;
import com.ixdezo.analyzers.MetadataQuery;
import com.ixdezo.analyzers.SchemaAnalyzer;
import com.ixdezo.analyzers.db.PoolManager;
import com.ixdezo.analyzers.xmi.XmiAnalyzer;
import com.ixdezo.api.IApplicationUI;
import com.ixdezo.api.plugins.TaskPluginRegistry;
import com.ixdezo.api.plugins.ui.IUIPlugin;
import com.ixdezo.domain.Model;
import com.ixdezo.domain.config.GlobalSettings;
import com.ixdezo.domain.config.ImportDefinition;
import com.ixdezo.domain.config.Project;
import com.ixdezo.domain.config.Source;
import com.ixdezo.domain.config.SourceDatabase;
import com.ixdezo.domain.config.SourceScript;
import com.ixdezo.domain.config.SourceTask;
import com.ixdezo.domain.config.SourceVisualModel;
import com.ixdezo.domain.config.SourceXMI;
import com.ixdezo.domain.config.GenericConfigMap;
import com.ixdezo.domain.task.Task;
import com.ixdezo.domain.task.TaskPlugin;
import com.ixdezo.gui.clipboard.Clipboard;
import com.ixdezo.gui.diff.CompareContentsCtl;
import com.ixdezo.gui.diff.CompareCtl;
import com.ixdezo.gui.events.ReloadConnectionListEvent;
import com.ixdezo.gui.modelling.ModellingCtl;
import com.ixdezo.gui.modelling.VisualModelMaker;
import com.ixdezo.gui.modelling.diagram.VisualModel;
import com.ixdezo.gui.modelling.diagram.versioning.ModelUpgrader;
import com.ixdezo.gui.sql.SQLExecutor;
import com.ixdezo.gui.sql.ScriptFileMarshaller;
import com.ixdezo.gui.tasks.TaskCtl;
import com.ixdezo.gui.util.ClientUtil;
import com.ixdezo.gui.util.DragDropManager;
import com.ixdezo.gui.util.MessageDialog;
import com.ixdezo.gui.util.TextInputDialog;
import com.ixdezo.gui.util.UIExceptionHandler;
import com.ixdezo.gui.view.IView;
import com.ixdezo.gui.view.IViewListener;
import com.ixdezo.gui.view.ViewController;
import com.ixdezo.gui.widgets.ribbon.RibbonCanvas;
import com.ixdezo.gui.widgets.ribbon.RibbonShell;
import com.ixdezo.gui.widgets.ribbon.UI;
import com.ixdezo.gui.widgets.ribbon.tabs.TabFolderEx;
import com.ixdezo.gui.widgets.ribbon.tabs.TabFolderExAdapter;
import com.ixdezo.gui.widgets.ribbon.tabs.TabFolderExEvent;
import com.ixdezo.gui.widgets.ribbon.tabs.TabItemEx;
import com.ixdezo.marketplace.AutoUpdateClient;
import com.ixdezo.persistence.DomainObjectStorage;
import com.ixdezo.plugins.ui.PluginManagerDlg;
import com.ixdezo.reporting.HtmlReportGenerator;
import com.ixdezo.reporting.ReportDialog;
import com.ixdezo.reporting.ReportSettings;
import com.ixdezo.services.impl.AppServices;
import com.ixdezo.util.AppConstants;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The program's start and its main window: the ribbon, a project explorer on the left, the tab
 * folder of open documents and a progress line at the bottom. There is one instance, reachable
 * through getInstance; every public member is also reachable from scripts as "app".
 */
public class Application extends RibbonShell implements IViewListener, IApplicationUI {
	/**
	 * Only plugin loading and settings saving log here; both of these failures are logged instead
	 * of being shown in a dialog.
	 */
	private static Logger logger = LoggerFactory.getLogger(Application.class);

	/**
	 * The ribbon definition, read from the configuration directory of the base directory.
	 */
	public static final String RIBBON_FILE = "ribbon.xml";
	/**
	 * Filter of the file dialog in selectProjectFile, used both for creating and for opening a
	 * project.
	 */
	public static final String[] FILEOPEN_PROJECT_EXTENSIONS = { "*.kdp" };
	/**
	 * Filter of the file dialog in onImportXmiModel.
	 */
	public static final String[] FILEOPEN_XMI_EXTENSIONS = { "*.xmi" };
	/**
	 * UI plugins whose .plugin file names an IUIPlugin class as uid are opened at start when the
	 * plugin manager marked them active.
	 */
	private static final String PLUGIN_CONFIG_EXT = ".config";
	/**
	 * Key in the plugin's stored GenericConfigMap; only a value equal to Boolean.TRUE counts, so a
	 * missing key or the string "true" leaves the plugin closed.
	 */
	private static final String PLUGIN_CONFIG_KEY_ACTIVE = "active";

	/**
	 * Set in the constructor and never cleared; getInstance returns null before the first
	 * Application is built.
	 */
	private static Application instance;

	/**
	 * Opens and saves settings and projects, and is reached through getInstance to look up dialect
	 * configurations.
	 */
	private AppServices services;
	/**
	 * Read once in the constructor and changed in place by dialogs and actions; it is written back
	 * only in shellClosed.
	 */
	private GlobalSettings globalSettings;
	/**
	 * setProject posts a ReloadConnectionListEvent here each time a project is set, so registered
	 * listeners get the new connection list.
	 */
	private EventBus eventBus;
	private ViewController viewController;
	private DragDropManager dragDropManager;
	/**
	 * Null while no project is open; most project commands check it through hasProject.
	 */
	private Project currentProject;

	/**
	 * Items hold their Source as data; group nodes have none, so double-clicking a group opens
	 * nothing.
	 */
	private Tree treeProject;
	/**
	 * Tab data tells the kind of tab: a path string for scripts and tasks, a TaskPlugin for plugin
	 * tabs, and nothing for models, connections and comparisons.
	 */
	private TabFolderEx tabFolder;
	private Label lblProgress;
	private ProgressBar progressBar;

	/**
	 * Starts the program. The base directory (holding config/ and scripting/) is the first
	 * argument, or the working directory without one.
	 */
	public static void main(String[] args) throws Exception {
		// The display comes first: loading ClientUtil asks for a cursor, and AppServices reports
		// errors in dialogs.
		Display display = Display.getDefault();
		// new File("").getAbsolutePath() gives the working directory, so without an argument the
		// base directory is the directory the program was started from.
		ClientUtil.setBaseDir(new File(args.length > 0 ? args[0] : "").getAbsolutePath());
		// Uncaught exceptions on any thread are passed to UIExceptionHandler.
		Thread.setDefaultUncaughtExceptionHandler(new UIExceptionHandler());

		new Application().open();

		PoolManager.shutdown();
		display.dispose();
		// Embedded Swing editors leave AWT threads behind, which would keep the JVM alive.
		System.exit(0);
	}

	/**
	 * Builds only the non-visual state; the widgets are created later in postInitGUI. Any
	 * exception from AppServices or openSettings propagates out of main before a window appears.
	 */
	public Application() throws Exception {
		// Set before any widget exists, since widgets ask for the instance while they are built.
		instance = this;
		services = new AppServices();
		globalSettings = services.openSettings();
		eventBus = new EventBus();
		viewController = new ViewController();
		viewController.registerListener(this);
		dragDropManager = new DragDropManager();
		// Applied again in onPreferences once the preferences dialog has been accepted.
		RibbonCanvas.setRibbonBackground(globalSettings.getRibbonBackground());
	}

	public static Application getInstance() {
		return instance;
	}

	/**
	 * Runs r on the UI thread later; callable from any thread.
	 */
	public static void asyncExec(Runnable r) {
		// The runnable is queued for the UI event loop and nothing waits for it, so its effects
		// are not yet visible when this call returns.
		Display.getDefault().asyncExec(r);
	}

	@Override
	protected void postInitGUI() {
		super.postInitGUI();
		// The ribbon must be loaded before anything asks UI for images, keys or bindings.
		reload(ClientUtil.getConfigDir() + File.separator + RIBBON_FILE);
		setTitle(AppConstants.APP_TITLE);
		// No placement exists until the window has once been closed in normal size; until then the
		// shell keeps its default bounds.
		if (globalSettings.getAppWindowPlacement() != null) {
			shell.setBounds(globalSettings.getAppWindowPlacement());
		}

		// The sash holds the explorer tree and the main area side by side, split by the weights
		// set below.
		SashForm sashForm = new SashForm(getContentComposite(), SWT.NONE);

		treeProject = new Tree(sashForm, SWT.NONE);
		// Only default selection (double click or Enter) opens a source; a plain click just
		// selects it, which the edit-connection command reads.
		treeProject.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetDefaultSelected(SelectionEvent evt) {
				if (evt.item != null && evt.item.getData() instanceof Source) {
					openSource((Source) evt.item.getData());
				}
			}
		});

		Composite frmMain = new Composite(sashForm, SWT.NONE);
		frmMain.setLayout(new FormLayout());

		tabFolder = new TabFolderEx(frmMain, SWT.BORDER);
		FormData fd_tabFolder = new FormData();
		fd_tabFolder.top = new FormAttachment(0);
		fd_tabFolder.left = new FormAttachment(0);
		fd_tabFolder.right = new FormAttachment(100);
		// Leaves 24 pixels under the tab folder for the progress label and bar.
		fd_tabFolder.bottom = new FormAttachment(100, -24);
		tabFolder.setLayoutData(fd_tabFolder);
		tabFolder.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent evt) {
				onTabSelected();
			}
		});
		// Closing a tab through its close button goes through onTabClosing, which can keep the tab
		// open.
		tabFolder.addTabFolderExListener(new TabFolderExAdapter() {
			@Override
			public void close(TabFolderExEvent evt) {
				onTabClosing(evt);
			}
		});

		lblProgress = new Label(frmMain, SWT.NONE);
		FormData fd_lblProgress = new FormData();
		fd_lblProgress.left = new FormAttachment(0, 4);
		// Stops 210 pixels from the right edge: room for the 200-pixel bar placed 4 pixels from
		// the edge, plus a small gap.
		fd_lblProgress.right = new FormAttachment(100, -210);
		fd_lblProgress.bottom = new FormAttachment(100, -4);
		lblProgress.setLayoutData(fd_lblProgress);

		progressBar = new ProgressBar(frmMain, SWT.SMOOTH);
		FormData fd_progressBar = new FormData();
		fd_progressBar.right = new FormAttachment(100, -4);
		fd_progressBar.bottom = new FormAttachment(100, -4);
		fd_progressBar.width = 200;
		progressBar.setLayoutData(fd_progressBar);
		// Stays hidden until startProgressIndicator shows it.
		progressBar.setVisible(false);

		// Gives the explorer about a fifth of the width and the tab area the rest.
		sashForm.setWeights(new int[] {200, 800});
		getContentComposite().layout();

		bindCommands();
		// No other tab exists yet, so plugin tabs are the first tabs of the folder.
		loadUIPlugins();

		if (globalSettings.getAutoupdateEnabled()) {
			// The time is stored before the check runs, so it is recorded even when the check
			// fails; it reaches disk with the settings on exit.
			globalSettings.setLastVersionCheck(System.currentTimeMillis());
			new AutoUpdateClient().checkForUpdates();
		}
	}

	/**
	 * Each binding ties a command id of the ribbon definition loaded in postInitGUI to its
	 * handler.
	 */
	private void bindCommands() {
		// Closing the shell leads to shellClosed, where a cancel on unsaved changes stops the
		// exit.
		UI.Instance.bind("cmd_sys_exit", evt -> shell.close());
		// The clipboard commands go to the handler Clipboard returns at the moment of the click,
		// not to one fixed here.
		UI.Instance.bind("cmd_global_copy", evt -> Clipboard.getInstance().getHandler().onCopy());
		UI.Instance.bind("cmd_global_cut", evt -> Clipboard.getInstance().getHandler().onCut());
		UI.Instance.bind("cmd_global_paste", evt -> Clipboard.getInstance().getHandler().onPaste());
		UI.Instance.bind("cmd_global_selectall", evt -> Clipboard.getInstance().getHandler().onSelectAll());
		UI.Instance.bind("cmd_file_save", evt -> onSave());
		UI.Instance.bind("cmd_file_close", evt -> onCloseTab());
		UI.Instance.bind("cmd_file_open", evt -> onOpenScript());
		UI.Instance.bind("cmd_task_open", evt -> onOpenTask());
		UI.Instance.bind("cmd_project_new", evt -> onNewProject());
		UI.Instance.bind("cmd_project_open", evt -> onOpenProject());
		UI.Instance.bind("cmd_project_save", evt -> onSaveProject());
		UI.Instance.bind("cmd_project_close", evt -> onCloseProject());
		// A null source makes the dialog create a connection, which onEditConnection then appends
		// to the project.
		UI.Instance.bind("cmd_project_connection_add", evt -> onEditConnection(null));
		UI.Instance.bind("cmd_project_connection_edit", evt -> {
			// Only a selected connection item qualifies; a selected model, script or group node
			// shows the hint instead.
			if (getSelectedSource(SourceDatabase.class) != null) onEditConnection(getSelectedSource(SourceDatabase.class));
			else MessageDialog.showInfo("Edit connection", "Please select a connection in the project explorer.");
		});
		UI.Instance.bind("cmd_project_model_new", evt -> onNewModel());
		UI.Instance.bind("cmd_project_model_import", evt -> onImportModel());
		UI.Instance.bind("cmd_project_model_import_xmi", evt -> onImportXmiModel());
		// Both commands share onNewProjectFile; the extension decides whether an empty file or an
		// empty task is written.
		UI.Instance.bind("cmd_project_script_new", evt -> onNewProjectFile("New script", ".sql"));
		UI.Instance.bind("cmd_project_task_new", evt -> onNewProjectFile("New task", ".task"));
		UI.Instance.bind("cmd_project_compare_schema", evt -> onOpenCompare(false));
		UI.Instance.bind("cmd_project_compare_contents", evt -> onOpenCompare(true));
		UI.Instance.bind("cmd_project_variables", evt -> {
			// hasProject shows its own message when no project is open.
			if (hasProject()) new ProjectVariablesDlg(shell, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL).open();
		});
		UI.Instance.bind("cmd_model_properties", evt -> {
			// Does nothing unless a model tab is selected.
			if (getCurrentModelCtl() != null) new ModelPropertiesDlg(shell, SWT.NONE).open();
		});
		UI.Instance.bind("cmd_model_export_report", evt -> onExportReport());
		UI.Instance.bind("cmd_app_preferences", evt -> onPreferences());
		UI.Instance.bind("cmd_app_plugins", evt -> new PluginManagerDlg(shell, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL).open());
	}

	//============= Project =============

	@Override
	public Project openProject(String path) throws Exception {
		// Unlike onOpenProject, tabs already open stay open; only the current project and the
		// explorer change.
		Project project = services.openProject(path);
		// A missing file loads as null.
		if (project == null) {
			throw new FileNotFoundException("The project file " + path + " does not exist");
		}
		// The project is saved where it was found, even if the file was moved.
		project.setPath(new File(path).getAbsolutePath());
		setProject(project);
		return project;
	}

	@Override
	public Project getCurrentProject() {
		return currentProject;
	}

	@Override
	public UI getRibbonUI() {
		return UI.Instance;
	}

	public String getProjectPath() {
		return currentProject != null ? currentProject.getPath() : null;
	}

	/**
	 * The folder holding the project file; relative script names resolve against it.
	 */
	public File getCurrentProjectDirecotry() {
		// Without a project the base directory is returned instead.
		return currentProject != null ? new File(currentProject.getPath()).getAbsoluteFile().getParentFile() : new File(ClientUtil.getBasedir());
	}

	private void setProject(Project project) {
		currentProject = project;
		// The title shows only the file name of the project, e.g. "demo.kdp" after the application
		// title.
		setTitle(project != null ? AppConstants.APP_TITLE + " - " + new File(project.getPath()).getName() : AppConstants.APP_TITLE);
		refreshExplorer();
		if (project != null) {
			// Closing the project (null) posts nothing.
			eventBus.post(new ReloadConnectionListEvent(project.getConnections()));
		}
	}

	protected void onNewProject() {
		// The path is asked for before tabs are closed, so cancelling the dialog leaves the open
		// documents alone.
		String path = selectProjectFile(SWT.SAVE);
		if (path != null && closeAllTabs()) {
			try {
				Project project = new Project();
				project.setPath(new File(path).getAbsolutePath());
				// The project file is written before its content directory is created; mkdirs
				// leaves an existing directory as it is.
				services.putProject(project);
				new File(project.getContentDirectory()).mkdirs();
				setProject(project);
			} catch (Exception ex) {
				UIExceptionHandler.showException(ex);
			}
		}
	}

	protected void onOpenProject() {
		String path = selectProjectFile(SWT.OPEN);
		if (path != null && closeAllTabs()) {
			try {
				openProject(path);
			} catch (Exception ex) {
				UIExceptionHandler.showException(ex);
			}
		}
	}

	protected void onSaveProject() {
		if (currentProject != null) {
			try {
				// Writes to the path the project holds; with no project open the command does
				// nothing.
				services.putProject(currentProject);
			} catch (Exception ex) {
				UIExceptionHandler.showException(ex);
			}
		}
	}

	protected void onCloseProject() {
		if (closeAllTabs()) {
			// The project is dropped only when every non-plugin tab was closed; otherwise it stays
			// current.
			setProject(null);
		}
	}

	private String selectProjectFile(int style) {
		FileDialog dlg = new FileDialog(shell, style);
		dlg.setText(style == SWT.SAVE ? "New project" : "Open project");
		dlg.setFilterExtensions(FILEOPEN_PROJECT_EXTENSIONS);
		// The remembered directory is shared by the new and open dialogs.
		if (globalSettings.getLastProjectDirectory() != null) {
			dlg.setFilterPath(globalSettings.getLastProjectDirectory());
		}
		String path = dlg.open();
		if (path != null) {
			// Remembered only for an accepted dialog; it reaches disk with the other settings when
			// the window closes.
			globalSettings.setLastProjectDirectory(new File(path).getAbsoluteFile().getParent());
		}
		return path;
	}

	private boolean hasProject() {
		// Shows the hint as a side effect, so callers need no message of their own.
		if (currentProject == null) {
			MessageDialog.showInfo("No project", "Please create or open a project first.");
		}
		return currentProject != null;
	}

	protected void onEditConnection(SourceDatabase source) {
		if (hasProject()) {
			// A null getSource after the dialog is treated as cancel: nothing is added or saved.
			ConnectionDlg dlg = new ConnectionDlg(shell, SWT.NONE);
			dlg.setSource(source);
			dlg.open();
			if (dlg.getSource() != null) {
				if (source == null) {
					// An edited connection is already in the list, so only a new one is appended.
					currentProject.getConnections().add(dlg.getSource());
				}
				onSaveProject();
				// Setting the same project again rebuilds the explorer and reposts the connections
				// so the change shows.
				setProject(currentProject);
			}
		}
	}

	protected void onNewModel() {
		if (hasProject()) {
			CreateEmptyModelDlg dlg = new CreateEmptyModelDlg(shell, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
			dlg.open();
			// Only an OK result creates the model; its dialect and name come from the dialog.
			if (dlg.getDialogResult() == SWT.OK) {
				try {
					addModel(new VisualModelMaker().createModel(currentProject, dlg.getDialect(), dlg.getName()));
				} catch (Exception ex) {
					UIExceptionHandler.showException(ex);
				}
			}
		}
	}

	protected void onImportModel() {
		if (hasProject()) {
			CreateModelDlg dlg = new CreateModelDlg(shell, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
			dlg.open();
			// A null definition is treated as a cancelled dialog.
			ImportDefinition def = dlg.getImportDefintion();
			if (def != null) {
				try {
					// The wait cursor is hidden in finally, so a failed import does not leave it
					// showing.
					ClientUtil.showWaitCursor();
					addModel(new VisualModelMaker().importModel(currentProject, def, true));
				} catch (Exception ex) {
					UIExceptionHandler.showException(ex);
				} finally {
					ClientUtil.hideWaitCursor();
				}
			}
		}
	}

	/**
	 * Creates a logical (JPA) model from an XMI file, named after the file.
	 */
	protected void onImportXmiModel() {
		if (hasProject()) {
			FileDialog dlg = new FileDialog(shell, SWT.OPEN);
			dlg.setFilterExtensions(FILEOPEN_XMI_EXTENSIONS);
			String path = dlg.open();
			if (path != null) {
				try {
					ClientUtil.showWaitCursor();
					SourceXMI source = new SourceXMI();
					source.setModelFilePath(path);
					// The cast relies on getAnalyzer returning an XmiAnalyzer for an XMI source;
					// any other analyzer ends in a ClassCastException, which the catch shows.
					XmiAnalyzer analyzer = (XmiAnalyzer) SchemaAnalyzer.getAnalyzer(source, null);
					Model model = analyzer.analyze(new MetadataQuery());
					// The name is set after analysis and before the visual model is made, e.g.
					// "shop" for a file named shop.xmi.
					analyzer.getXmiModel().setName(FilenameUtils.getBaseName(path));
					addModel(new VisualModelMaker().importModel(currentProject, analyzer.getXmiModel(), model));
				} catch (Exception ex) {
					UIExceptionHandler.showException(ex);
				} finally {
					ClientUtil.hideWaitCursor();
				}
			}
		}
	}

	/**
	 * Adds a model just written into the content directory to the project, and opens it.
	 */
	private void addModel(VisualModel model) throws Exception {
		// Only the file name is stored; getModelPath resolves it against the content directory
		// when the model is opened.
		SourceVisualModel source = new SourceVisualModel();
		source.setName(model.getName());
		source.setModelFilePath(new File(model.getPath()).getName());
		currentProject.getModels().add(source);
		// The project is saved at once, so the new model entry is kept even if the window closes
		// without a project save.
		services.putProject(currentProject);
		refreshExplorer();
		openModel(model);
	}

	/**
	 * Creates an empty script, or a task without steps, in the content directory and opens it.
	 */
	protected void onNewProjectFile(String heading, String extension) {
		if (hasProject()) {
			// A null name, which the checks below handle, creates nothing.
			TextInputDialog dlg = new TextInputDialog(shell, heading, "Name", null);
			dlg.setMultiLine(false);
			String name = (String) dlg.open();
			// an extension of the same kind that the user typed stays (x.js), a bare name gets the given one
			Source typed = name != null ? toSource(new File(name)) : null;
			// When the typed name maps to the same source class as the given extension, the typed
			// extension is used, e.g. "load.sql" for a new script gives load.sql, not
			// load.sql.sql; a name of another kind keeps its dot and gets the given extension
			// appended.
			if (typed != null && typed.getClass() == toSource(new File(extension)).getClass()) {
				extension = name.substring(name.lastIndexOf('.'));
				name = name.substring(0, name.lastIndexOf('.'));
			}
			// The name is trimmed for the validity check and for the file name; the extension is
			// appended after trimming.
			if (name != null && ClientUtil.isValidFilename(name.trim())) {
				try {
					File file = new File(currentProject.getContentDirectory(), name.trim() + extension);
					// A task file must hold a saved Task object, while a script can start empty;
					// touch leaves an existing script's content in place.
					if (extension.equals(".task")) {
						new DomainObjectStorage(file.getPath()).save(new Task());
					} else {
						FileUtils.touch(file);
					}
					refreshExplorer();
					// toSource maps the new file back to a script or task source, which openSource
					// opens in its own tab.
					openSource(toSource(file));
				} catch (Exception ex) {
					UIExceptionHandler.showException(ex);
				}
			}
		}
	}

	protected void onOpenScript() {
		FileDialog dlg = new FileDialog(shell, SWT.OPEN);
		dlg.setFilterExtensions(AppConstants.FILEOPEN_SCRIPT_EXTENSIONS);
		String path = dlg.open();
		if (path != null) {
			// A script opened this way can lie outside the project and is not added to the
			// explorer.
			openSource(new SourceScript().setPath(path));
		}
	}

	protected void onOpenTask() {
		FileDialog dlg = new FileDialog(shell, SWT.OPEN);
		dlg.setFilterExtensions(AppConstants.FILEOPEN_TASK_EXTENSIONS);
		String path = dlg.open();
		if (path != null) {
			// Same as onOpenScript, for task files; no project is needed.
			openSource(new SourceTask().setPath(path));
		}
	}

	//============= Explorer =============

	/**
	 * Lists the project's connections and models, and the scripts and tasks stored in its content
	 * directory.
	 */
	private void refreshExplorer() {
		// Rebuilt from scratch on every call, so expansion and selection are lost.
		treeProject.removeAll();
		if (currentProject != null) {
			addExplorerNode("Connections", "img_database_large", currentProject.getConnections());
			addExplorerNode("Models", "img_project_model", currentProject.getModels());
			List<Source> scripts = new ArrayList<>();
			List<Source> tasks = new ArrayList<>();
			// listFiles returns null when the content directory does not exist or cannot be read,
			// which the check below skips.
			File[] files = new File(currentProject.getContentDirectory()).listFiles();
			if (files != null) {
				for (File file : files) {
					// Files that are neither scripts nor tasks give null and are left out.
					Source source = toSource(file);
					if (source instanceof SourceScript) {
						scripts.add(source);
					} else if (source instanceof SourceTask) {
						tasks.add(source);
					}
				}
			}
			addExplorerNode("Scripts", "img_play", scripts);
			addExplorerNode("Tasks", "img_project_task", tasks);
		}
	}

	/**
	 * The group node is added even for an empty list, so all four groups show while a project is
	 * open.
	 */
	private void addExplorerNode(String title, String image, List<? extends Source> sources) {
		TreeItem node = new TreeItem(treeProject, SWT.NONE);
		node.setText(title);
		node.setImage(UI.Instance.getImage("img_folder"));
		if (sources != null) {
			for (Source source : sources) {
				TreeItem item = new TreeItem(node, SWT.NONE);
				item.setText(source.getDisplayName());
				item.setImage(UI.Instance.getImage(image));
				// For connections and models this is the project's own object, so editing it
				// changes the project.
				item.setData(source);
			}
		}
		node.setExpanded(true);
	}

	/**
	 * A script or task source for a file of the content directory, or null for other files.
	 */
	private Source toSource(File file) {
		// Lower-casing lets "LOAD.SQL" match as well, as long as the patterns are lower case.
		String name = file.getName().toLowerCase();
		for (String ext : AppConstants.FILEOPEN_SCRIPT_EXTENSIONS) {
			// substring(1) drops the "*" of a pattern like "*.sql", and the catch-all "*.*" is
			// skipped; script patterns are tried before task patterns, so a name matching both
			// counts as a script.
			if (!ext.equals("*.*") && name.endsWith(ext.substring(1))) {
				return new SourceScript().setPath(file.getAbsolutePath());
			}
		}
		for (String ext : AppConstants.FILEOPEN_TASK_EXTENSIONS) {
			if (name.endsWith(ext.substring(1))) {
				return new SourceTask().setPath(file.getAbsolutePath());
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private <T extends Source> T getSelectedSource(Class<T> type) {
		T res = null;
		// Only the first selected item counts, and only when its data is of the asked type;
		// anything else gives null.
		if (treeProject.getSelectionCount() > 0 && type.isInstance(treeProject.getSelection()[0].getData())) {
			res = (T) treeProject.getSelection()[0].getData();
		}
		return res;
	}

	//============= Documents =============

	/**
	 * Opens a source in a tab of its own, or selects the tab that already shows it.
	 */
	public void openSource(Source source) {
		try {
			if (source instanceof SourceVisualModel) {
				// findOrLoadVisualModel returns the instance already open, so openModel's identity
				// check then finds and selects its tab.
				openModel(findOrLoadVisualModel((SourceVisualModel) source));
			} else if (source instanceof SourceDatabase) {
				// Connections are not looked up among open tabs: each call opens another SQL tab
				// on that connection.
				SQLExecutor executor = new SQLExecutor(tabFolder, SWT.NONE, true);
				TabItemEx ti = addTab(source.getDisplayName(), executor);
				executor.setTab(ti);
				// The connection list is loaded before selectConnection, which picks this source
				// from it.
				executor.reloadConnectionsList(true, true);
				executor.selectConnection(source);
				selectTab(ti);
			} else if (source instanceof SourceScript) {
				String path = ((SourceScript) source).getPath();
				// Script tabs are found by their path string, so one file opened twice gets one
				// tab when the paths match exactly.
				TabItemEx ti = findTabByData(path);
				if (ti == null) {
					SQLExecutor executor = new SQLExecutor(tabFolder, SWT.NONE, true);
					ti = addTab(source.getDisplayName(), executor);
					ti.setData(path);
					executor.setTab(ti);
					executor.setMarshaller(new ScriptFileMarshaller(path));
					// The connection list is loaded only while a project is open.
					if (currentProject != null) {
						executor.reloadConnectionsList(true, true);
					}
				}
				selectTab(ti);
			} else if (source instanceof SourceTask) {
				String path = ((SourceTask) source).getPath();
				TabItemEx ti = findTabByData(path);
				if (ti == null) {
					TaskCtl taskCtl = new TaskCtl(tabFolder, SWT.NONE);
					taskCtl.setTaskPath(path);
					ti = addTab(source.getDisplayName(), taskCtl);
					ti.setData(path);
				}
				selectTab(ti);
			}
		} catch (Exception ex) {
			// Errors go to UIExceptionHandler.showException and are not rethrown, so callers,
			// scripts included, see no exception.
			UIExceptionHandler.showException(ex);
		}
	}

	private void openModel(VisualModel model) {
		// Matched by object identity, not by path; a second loaded copy of the same file would get
		// a second tab.
		TabItemEx ti = findModelTab(model);
		if (ti == null) {
			ModellingCtl ctl = new ModellingCtl(tabFolder, SWT.NONE);
			// The tab exists before setModel, which may mark it dirty.
			ti = addTab(model.getName(), ctl);
			ctl.setModel(model);
		}
		selectTab(ti);
	}

	protected void onOpenCompare(boolean contents) {
		if (hasProject()) {
			// Every call adds a new comparison tab; these tabs carry no data, so closeAllTabs
			// disposes them.
			Control ctl = contents ? new CompareContentsCtl(tabFolder, SWT.NONE) : new CompareCtl(tabFolder, SWT.NONE);
			selectTab(addTab(contents ? "Compare contents" : "Compare schemas", ctl));
		}
	}

	private TabItemEx addTab(String title, Control control) {
		// Every tab gets a close button, plugin tabs included.
		TabItemEx ti = new TabItemEx(tabFolder, SWT.CLOSE);
		ti.setText(title);
		ti.setControl(control);
		return ti;
	}

	private void selectTab(TabItemEx ti) {
		tabFolder.setSelection(ti, true);
		// Selecting the tab that is already selected sends no event.
		onTabSelected();
	}

	private TabItemEx findTabByData(Object data) {
		TabItemEx res = null;
		for (TabItemEx ti : tabFolder.getItems()) {
			// data must not be null; tabs without data never match.
			if (data.equals(ti.getData())) {
				res = ti;
				break;
			}
		}
		return res;
	}

	private TabItemEx findModelTab(VisualModel model) {
		TabItemEx res = null;
		for (TabItemEx ti : tabFolder.getItems()) {
			if (ti.getControl() instanceof ModellingCtl && ((ModellingCtl) ti.getControl()).getModel() == model) {
				res = ti;
				break;
			}
		}
		return res;
	}

	/**
	 * Lets the view in the selected tab take over the ribbon commands.
	 */
	protected void onTabSelected() {
		TabItemEx ti = tabFolder.getSelection();
		if (ti != null) {
			Control control = ti.getControl();
			// Comparison views reload their model lists on each selection, so they offer the
			// models open at that time.
			if (control instanceof ModellingCtl) {
				((ModellingCtl) control).activate();
			} else if (control instanceof CompareCtl) {
				((CompareCtl) control).reloadModelLists();
			} else if (control instanceof CompareContentsCtl) {
				((CompareContentsCtl) control).reloadModelLists();
			}
		}
	}

	/**
	 * Asks before a tab with unsaved changes is closed; a cancel keeps the tab.
	 */
	protected void onTabClosing(TabFolderExEvent evt) {
		TabItemEx ti = (TabItemEx) evt.item;
		if (ti.getControl() instanceof IView) {
			IView view = (IView) ti.getControl();
			if (view.getViewDirty()) {
				// Any " *" in the tab title is removed for the question.
				int answer = MessageDialog.showYesNoCancel("Close", "", ti.getText().replace(" *", "") + " has unsaved changes. Save them?", MessageDialog.MESSAGETYPE_WARNING);
				if (answer == SWT.CANCEL) {
					// doit false tells the folder to keep the tab.
					evt.doit = false;
					return;
				}
				if (answer == SWT.YES) {
					// On No the changes are dropped and the tab still closes.
					view.saveView();
				}
			}
			// onClose runs for every closing view, saved or not, before its control is disposed.
			view.onClose();
		}
		if (ti.getControl() != null) {
			// Controls that are not views, such as plugin UIs, are disposed here as well.
			ti.getControl().dispose();
		}
		// The folder does not repaint its headings when its last tab goes.
		asyncExec(() -> {
			if (!tabFolder.isDisposed()) {
				tabFolder.getRenderer().redraw();
			}
		});
	}

	/**
	 * Closes every tab but the UI plugins' (they stay for the session and follow the project's
	 * connections), asking for each with unsaved changes. False when one was kept open.
	 */
	private boolean closeAllTabs() {
		// Plugin tabs are counted and kept; every other tab is disposed.
		int pluginTabs = 0;
		for (TabItemEx ti : tabFolder.getItems()) {
			if (ti.getData() instanceof TaskPlugin) {
				pluginTabs++;
			} else {
				ti.dispose();
			}
		}
		return tabFolder.getItemCount() == pluginTabs;
	}

	protected void onCloseTab() {
		if (tabFolder.getSelection() != null) {
			tabFolder.getSelection().dispose();
		}
	}

	protected void onSave() {
		if (tabFolder.getSelection() != null && tabFolder.getSelection().getControl() instanceof IView) {
			((IView) tabFolder.getSelection().getControl()).saveView();
		}
	}

	public ModellingCtl getCurrentModelCtl() {
		// tabFolder is null until postInitGUI has run, while the instance already exists.
		TabItemEx ti = tabFolder != null ? tabFolder.getSelection() : null;
		return ti != null && ti.getControl() instanceof ModellingCtl ? (ModellingCtl) ti.getControl() : null;
	}

	public ModellingCtl findModelController(VisualModel model) {
		TabItemEx ti = findModelTab(model);
		// The cast holds because findModelTab returns only tabs whose control is a ModellingCtl.
		return ti != null ? (ModellingCtl) ti.getControl() : null;
	}

	/**
	 * The tab showing the model; the model must be open.
	 */
	public TabItemEx findTab(VisualModel model) {
		return findModelTab(model);
	}

	/**
	 * The model of an open tab, else the model loaded from the source's file (a relative path is
	 * relative to the project's content directory).
	 */
	public VisualModel findOrLoadVisualModel(SourceVisualModel source) throws Exception {
		// Both sides are absolute paths: getModelPath makes this one absolute, and loaded models
		// get the same form through setPath below.
		String path = getModelPath(source);
		for (TabItemEx ti : tabFolder.getItems()) {
			if (ti.getControl() instanceof ModellingCtl && path.equals(((ModellingCtl) ti.getControl()).getModel().getPath())) {
				return ((ModellingCtl) ti.getControl()).getModel();
			}
		}
		// A null load result is turned into a FileNotFoundException.
		VisualModel model = (VisualModel) new DomainObjectStorage(path).load();
		if (model == null) {
			throw new FileNotFoundException("The model file " + path + " does not exist");
		}
		model.setPath(path);
		// Upgraded only when loaded from the file, after the path is set; an instance already open
		// is returned as it is.
		ModelUpgrader.upgrade(model);
		return model;
	}

	private String getModelPath(SourceVisualModel source) {
		String path = source.getModelFilePath();
		// Relative paths need an open project, e.g. "shop" becomes the content directory, a
		// separator and "shop".
		if (!new File(path).isAbsolute()) {
			path = currentProject.getContentDirectory() + File.separator + path;
		}
		return new File(path).getAbsolutePath();
	}

	public boolean isModelDirty(SourceVisualModel source) {
		String path = getModelPath(source);
		for (TabItemEx ti : tabFolder.getItems()) {
			if (ti.getControl() instanceof ModellingCtl && path.equals(((ModellingCtl) ti.getControl()).getModel().getPath())) {
				// Only an open model can be dirty; a model with no tab reports false.
				return ((ModellingCtl) ti.getControl()).isDirty();
			}
		}
		return false;
	}

	public SourceScript findGlobalScriptByName(String name) {
		return findScript(ClientUtil.getScriptingDir(), name);
	}

	public SourceScript findProjectScriptByName(String name) {
		// Null without a project; the global scripts are not searched instead.
		return currentProject != null ? findScript(currentProject.getContentDirectory(), name) : null;
	}

	private SourceScript findScript(String dir, String name) {
		// Extensions are tried in the order of SCRIPT_EXTENSIONS and the first existing file wins;
		// the name is expected without extension.
		for (String ext : AppConstants.SCRIPT_EXTENSIONS) {
			File file = new File(dir, name + "." + ext);
			if (file.exists()) {
				return new SourceScript().setPath(file.getAbsolutePath());
			}
		}
		return null;
	}

	//============= Dialogs =============

	protected void onPreferences() {
		// A non-null result means the dialog was accepted; the new values are then read from
		// globalSettings, not from the result.
		Object settings = new Preferences(shell, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL).open();
		if (settings != null) {
			RibbonCanvas.setRibbonBackground(globalSettings.getRibbonBackground());
			for (TabItemEx ti : tabFolder.getItems()) {
				// Each open model view gets the changed settings.
				if (ti.getControl() instanceof ModellingCtl) {
					((ModellingCtl) ti.getControl()).onPreferencesChanged(globalSettings);
				}
			}
			RibbonCanvas.Instance.redraw();
		}
	}

	/**
	 * Writes the documentation of every open model, diagrams included, into the chosen directory.
	 * The report skeleton is taken from report/ in the base directory.
	 */
	protected void onExportReport() {
		ReportDialog dlg = new ReportDialog(shell, SWT.NONE);
		dlg.setReportSettings(globalSettings.getReportSettings());
		ReportSettings settings = dlg.open();
		if (settings != null) {
			// Declared outside the try so finally can delete the temporary copy; deleteQuietly
			// ignores null when createTempDirectory failed.
			File work = null;
			try {
				ClientUtil.showWaitCursor();
				// The new report settings are kept even if the export then fails.
				globalSettings.setReportSettings(settings);
				// The generator fills a fresh copy of the skeleton, which finalizeExport copies to the target.
				work = java.nio.file.Files.createTempDirectory("report").toFile();
				FileUtils.copyDirectory(new File(ClientUtil.getBasedir(), "report"), work);
				// The img folder exists afterwards whether or not the skeleton has one; mkdirs
				// leaves an existing one alone.
				new File(work, "img").mkdirs();
				HtmlReportGenerator generator = new HtmlReportGenerator(work.getPath(), settings.getTargetDirectory(), settings);
				generator.initialize();
				StringBuilder index = new StringBuilder();
				// Only models open in tabs are exported, in tab order.
				for (TabItemEx ti : tabFolder.getItems()) {
					if (ti.getControl() instanceof ModellingCtl) {
						ModellingCtl ctl = (ModellingCtl) ti.getControl();
						generator.onNewModel(ctl.getModel());
						if (settings.isIncludeDiagrams()) {
							ctl.onExportReport(generator);
						}
						index.append(generator.getJSONIndexNode(ctl.getModel()));
					}
				}
				// index.js holds a JavaScript array of the index nodes, written as UTF-8 into the
				// work copy before finalizeExport.
				FileUtils.write(new File(work, "index.js"), "var reportIndex = [" + index + "];", "UTF-8");
				generator.finalizeExport();
				if (settings.isOpenResult()) {
					// Program.launch opens the page with the system's default handler.
					Program.launch(settings.getTargetDirectory() + File.separator + "index.html");
				}
			} catch (Exception ex) {
				UIExceptionHandler.showException(ex);
			} finally {
				FileUtils.deleteQuietly(work);
				ClientUtil.hideWaitCursor();
			}
		}
	}

	public void onNewVersionAvailable() {
		// Only reports where the installer was put; nothing is run.
		MessageDialog.showInfo("New version", "A new version has been downloaded to "
				+ ClientUtil.getBasedir() + File.separator + AutoUpdateClient.UPDATE_INSTALLER_EXE + ". Run it to update.");
	}

	//============= Plugins =============

	/**
	 * Opens a tab for each active UI plugin. The uid of the plugin's definition names its
	 * IUIPlugin class.
	 */
	private void loadUIPlugins() {
		try {
			// A registry failure ends the whole loop, while the inner try keeps one broken plugin
			// from stopping the rest.
			for (TaskPlugin plugin : TaskPluginRegistry.getUIPlugins()) {
				try {
					// The state file is the definition's path plus ".config"; a missing file loads
					// as null and the plugin stays closed.
					GenericConfigMap map = (GenericConfigMap) new DomainObjectStorage(plugin.getPath() + PLUGIN_CONFIG_EXT).load();
					if (map != null && Boolean.TRUE.equals(map.getMap().get(PLUGIN_CONFIG_KEY_ACTIVE))) {
						// The uid must name an IUIPlugin class with a no-argument constructor the
						// code may call.
						IUIPlugin uiPlugin = (IUIPlugin) Class.forName(plugin.getUid()).getDeclaredConstructor().newInstance();
						uiPlugin.onPluginLoaded();
						// Tab data is the plugin definition, which closeAllTabs uses to keep these
						// tabs.
						addTab(plugin.getName(), uiPlugin.getPluginUI(tabFolder, SWT.NONE)).setData(plugin);
					}
				} catch (Exception ex) {
					logger.error("Could not load the UI plugin " + plugin.getName(), ex);
				}
			}
		} catch (Exception ex) {
			logger.error("Could not load UI plugins", ex);
		}
	}

	//============= Progress =============

	public void startProgressIndicator(String message) {
		runOnUI(() -> {
			// The message is captured by the lambda; called off the UI thread, the text appears
			// later.
			lblProgress.setText(message);
			progressBar.setSelection(0);
			progressBar.setVisible(true);
			// update paints at once, so the bar shows even while the UI thread is busy with the
			// work.
			progressBar.update();
			lblProgress.update();
		});
	}

	/**
	 * Advances the bar one step, wrapping at the end; callable from any thread.
	 */
	public void updateProgressIndicator() {
		runOnUI(() -> {
			// With SWT's default maximum of 100, 99 goes to 100 and 100 wraps to 0.
			progressBar.setSelection((progressBar.getSelection() + 1) % (progressBar.getMaximum() + 1));
			progressBar.update();
		});
	}

	public void stopProgressIndicator() {
		runOnUI(() -> {
			lblProgress.setText("");
			// The bar's position is kept; the next start sets it back to 0.
			progressBar.setVisible(false);
		});
	}

	private void runOnUI(Runnable r) {
		// getCurrent is non-null only on the UI thread, where r can run at once.
		if (Display.getCurrent() != null) {
			r.run();
		} else {
			asyncExec(() -> {
				// The window may be gone by the time the queued call runs, so nothing runs once
				// the bar is disposed.
				if (!progressBar.isDisposed()) {
					r.run();
				}
			});
		}
	}

	//============= Exit =============

	/**
	 * Closing the window (cmd_sys_exit) asks for unsaved changes; a cancel keeps the window open.
	 * The window placement is stored in the settings.
	 */
	@Override
	public void shellClosed(ShellEvent evt) {
		if (viewController.isDirtyViews()) {
			int answer = MessageDialog.showYesNoCancel("Exit", "", "There are unsaved changes. Save them before exiting?", MessageDialog.MESSAGETYPE_WARNING);
			if (answer == SWT.CANCEL) {
				evt.doit = false;
				return;
			}
			// On Yes every dirty tab view is saved; on No the changes are dropped and the window
			// closes.
			if (answer == SWT.YES) {
				for (TabItemEx ti : tabFolder.getItems()) {
					if (ti.getControl() instanceof IView && ((IView) ti.getControl()).getViewDirty()) {
						((IView) ti.getControl()).saveView();
					}
				}
			}
		}
		try {
			// Placement is recorded only in normal state, so a maximized window keeps the last
			// normal bounds.
			if (!shell.getMaximized() && !shell.getMinimized()) {
				globalSettings.setAppWindowPlacement(shell.getBounds());
			}
			// Settings are written on every close that was not cancelled; a write error is only
			// logged and does not stop the exit.
			services.putSettings(globalSettings);
		} catch (Exception ex) {
			logger.error("Could not save the settings", ex);
		}
	}

	//============= Views =============

	@Override
	public void onViewActivated(IView view) {
		// The selected main tab, not the focused view, decides what the application commands act on.
	}

	@Override
	public void onViewDeactivated(IView view) {
	}

	//============= State =============

	public AppServices getServices() {
		// Also reached through getInstance by DatabaseConnectionDefinition.getUrl to load dialect
		// configurations.
		return services;
	}

	public GlobalSettings getGlobalSettings() {
		return globalSettings;
	}

	public EventBus getEventBus() {
		// setProject posts ReloadConnectionListEvent on this bus; other parts reach it through
		// this getter.
		return eventBus;
	}

	public ViewController getViewController() {
		return viewController;
	}

	public DragDropManager getDragDropManager() {
		return dragDropManager;
	}
}
