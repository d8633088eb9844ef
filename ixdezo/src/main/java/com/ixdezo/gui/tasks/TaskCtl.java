/*
 * Edits and runs a stored task as an SWT view: a tree of step groups and steps, a property table
 * for the selected step, and a status table for run results. setTaskPath loads the Task from a
 * path, and reloadTree rebuilds tree items that carry the domain objects as data. Selecting an
 * item sets currentGroup or currentStep, which the ribbon commands bound in postInitGUI act on.
 * Each edit changes the task in memory and saveView writes the whole task back to the same path.
 * Running a step finds the plugin's script, merges stored values over plugin defaults, substitutes
 * ${...} variables and executes it through ScriptRunner; reportStatus then fills the status table
 * from the last returned API.
 */
package com.ixdezo.gui.tasks;

import com.ixdezo.api.IModelAPI;
import com.ixdezo.api.PathInfo;
import com.ixdezo.api.ScriptRunner;
import com.ixdezo.api.plugins.TaskPluginRegistry;
import com.ixdezo.domain.config.Project;
import com.ixdezo.domain.config.SourceScript;
import com.ixdezo.domain.task.Step;
import com.ixdezo.domain.task.StepGroup;
import com.ixdezo.domain.task.Task;
import com.ixdezo.domain.task.TaskPlugin;
import com.ixdezo.domain.task.TaskPluginProperty;
import com.ixdezo.gui.Application;
import com.ixdezo.gui.SelectTaskDlg;
import com.ixdezo.gui.proptable.IModelNotificationListener;
import com.ixdezo.gui.proptable.ModelProperty;
import com.ixdezo.gui.proptable.PropertyViewerUI;
import com.ixdezo.gui.util.ClientUtil;
import com.ixdezo.gui.util.MessageDialog;
import com.ixdezo.gui.util.TextInputDialog;
import com.ixdezo.gui.util.UIExceptionHandler;
import com.ixdezo.gui.view.ViewComposite;
import com.ixdezo.gui.widgets.ribbon.UI;
import com.ixdezo.persistence.DomainObjectStorage;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Optional;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.wb.swt.SWTResourceManager;

public class TaskCtl extends ViewComposite {
	private SashForm sashForm;
	private TabFolder tfTasks;
	private TabFolder tfProps;

	private TabItem tiTasks;
	private TabItem tiProps;

	private Composite frmTasks;
	private Composite frmProps;

	private Tree treeTasks;
	private TreeColumn trclmnTask;
	private TreeColumn trclmnDescription;

	/**
	 * Storage location used by both loadTask and save, so changing it redirects later saves too.
	 */
	private String path;
	private Task task;

	private PropertyViewerUI propertyUI;
	private TaskPropertyViewerContentProvider propModel;
	private ArrayList<ModelProperty> properties;

	/**
	 * The selection handlers set one of currentStep and currentGroup and null the other; move,
	 * delete and run commands pick their target from whichever is non-null.
	 */
	private Step currentStep;
	private StepGroup currentGroup;
	private SashForm frmStepSash;
	private Table tblStatus;
	private TableColumn tblclmnDescription;

	/**
	 * Overwritten only when ScriptRunner returns without throwing; reportStatus reads whatever it
	 * holds once a run finishes.
	 */
	private IModelAPI apiImpl; // last call to api

	/**
	 * initGUI must come first because postInitGUI attaches listeners to treeTasks and builds the
	 * property viewer inside frmProps.
	 */
	public TaskCtl(Composite parent, int style) {
		super(parent, style);

		initGUI();
		postInitGUI();
	}

	/**
	 * Builds a horizontal sash holding the Tasks tab (tree above the status table) and the
	 * Properties tab.
	 */
	private void initGUI() {
		FillLayout fillLayout = new FillLayout(SWT.HORIZONTAL);
		fillLayout.marginWidth = 6;
		fillLayout.marginHeight = 6;
		setLayout(fillLayout);

		sashForm = new SashForm(this, SWT.NONE);

		tfTasks = new TabFolder(sashForm, SWT.NONE);

		tiTasks = new TabItem(tfTasks, SWT.NONE);
		tiTasks.setText(" Tasks ");

		frmTasks = new Composite(tfTasks, SWT.NONE);
		tiTasks.setControl(frmTasks);
		FillLayout fl_frmTasks = new FillLayout(SWT.HORIZONTAL);
		fl_frmTasks.marginWidth = 4;
		fl_frmTasks.marginHeight = 4;
		frmTasks.setLayout(fl_frmTasks);

		frmStepSash = new SashForm(frmTasks, SWT.VERTICAL);
		frmStepSash.setSashWidth(1);
		frmStepSash.setBackground(SWTResourceManager.getColor(SWT.COLOR_GRAY));

		treeTasks = new Tree(frmStepSash, SWT.NONE);
		treeTasks.setLinesVisible(true);
		treeTasks.setHeaderVisible(true);

		trclmnTask = new TreeColumn(treeTasks, SWT.NONE);
		trclmnTask.setWidth(300);
		trclmnTask.setText("Name");

		trclmnDescription = new TreeColumn(treeTasks, SWT.NONE);
		trclmnDescription.setWidth(400);
		trclmnDescription.setText("Description");

		tblStatus = new Table(frmStepSash, SWT.FULL_SELECTION);
		tblStatus.setHeaderVisible(true);

		tblclmnDescription = new TableColumn(tblStatus, SWT.NONE);
		tblclmnDescription.setWidth(600);
		tblclmnDescription.setText("Task Execution Status");

		// SWT needs one weight per child, so this follows the creation of both the tree and the
		// table; 4:1 gives the tree four fifths of the height.
		frmStepSash.setWeights(new int[] { 4, 1 });

		tfProps = new TabFolder(sashForm, SWT.NONE);

		tiProps = new TabItem(tfProps, SWT.NONE);
		tiProps.setText(" Properties ");

		frmProps = new Composite(tfProps, SWT.NONE);
		frmProps.setLayout(new GridLayout());
		frmProps.setLayoutData(new GridData(GridData.FILL_BOTH));
		tiProps.setControl(frmProps);
		// With 5:2 the tasks side gets about 71% of the width and the properties side about 29%.
		sashForm.setWeights(new int[] { 5, 2 });
	}

	private void postInitGUI() {
		// Each ribbon command id is routed to a handler; the ctx_ contexts added in
		// onTreeItemSelected decide when these commands apply.
		UI.Instance.bind("cmd_task_run_selection", (e) -> onRunSelection());
		UI.Instance.bind("cmd_task_run_all", (e) -> onRunAll());
		UI.Instance.bind("cmd_task_addgroup", (e) -> onAddGroup());
		UI.Instance.bind("cmd_task_addtask", (e) -> onAddTask());
		UI.Instance.bind("cmd_task_delete", (e) -> onDelete());
		UI.Instance.bind("cmd_task_moveup", (e) -> onMoveUp());
		UI.Instance.bind("cmd_task_movedown", (e) -> onMoveDown());

		treeTasks.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent evt) {
				onTreeItemSelected();
			}
		});
		configurePropertyTable();
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void configurePropertyTable() {
		propModel = new TaskPropertyViewerContentProvider();

		propertyUI = new PropertyViewerUI(frmProps, propModel);
		propertyUI.hideToolbar();

		// Only notifyUpdate and notifyUpdateFailure do anything; the other callbacks are left
		// empty.
		propModel.addModelNotificationListeners(new IModelNotificationListener<ModelProperty>() {
			@Override
			public void refresh() {
			}

			@Override
			public void notifysetInput(Collection<ModelProperty> input) {
			}

			@Override
			public void notifyUpdateFailure(ModelProperty element, String errorMsg) {
				System.out.println(new StringBuilder("ERROR:").append(element.getName()).append(":").append(errorMsg).toString());
			}

			@Override
			public void notifyUpdate(ModelProperty element, Object oldValue, Object newValue) {
				// The row holds only the display name, so the plugin property is found again by
				// name to get the key the value is stored under; when two properties share a name
				// the first one wins. It assumes currentStep is set, as it is whenever
				// onStepSelected filled the table.
				Optional<TaskPluginProperty> match = currentStep.getTaskPlugin().getProperties().stream().filter(prop -> prop.getName().equals(element.getName())).findFirst();

				if (match.isPresent()) {
					TaskPluginProperty taskProp = match.get();
					// The new value is stored under the plugin key and the task is saved right
					// away, so every edit reaches storage at once.
					currentStep.getProperties().put(taskProp.getKey(), newValue);
					saveView();
				} else {
					MessageDialog.showError("Could not find property", new StringBuilder("Property missing: ").append(element.getName()).toString());
				}
			}

			@Override
			public void notifyRemove(Collection<ModelProperty> properties) {
			}

			@Override
			public void notifyAdd(Collection<ModelProperty> properties) {
			}
		});
		properties = new ArrayList<ModelProperty>();
		propertyUI.expandAll();
		propertyUI.setLayoutData(new GridData(GridData.FILL_BOTH));
		propertyUI.setVisible(false);
	}

	/**
	 * Builds one table row per plugin property. A stored value overrides the default, and the
	 * value is converted by the declared type name: "java.lang.Boolean" with stored "true" gives
	 * Boolean.TRUE, and any other type gets the value's toString. An unknown type name makes
	 * Class.forName throw, and a property with no stored value and a null default throws on
	 * toString; onStepSelected catches both.
	 */
	private void addProperties(Step step) throws Exception {
		// The same properties list is handed to the provider again below, so it is detached before
		// being cleared and refilled.
		propModel.setInput(null);
		properties.clear();

		for (TaskPluginProperty prop : step.getTaskPlugin().getProperties()) {
			Object val = step.getProperties().get(prop.getKey());
			val = val != null ? val : prop.getDefaultValue();

			@SuppressWarnings("rawtypes")
			Class type = Class.forName(prop.getType());
			if (type == Boolean.class) {
				val = Boolean.valueOf(val.toString());
			} else {
				val = val.toString();
			}

			ModelProperty modelProp = new ModelProperty(prop.getName(), val, type);
			modelProp.setDescription(prop.getDescription());
			properties.add(modelProp);
		}
		propertyUI.expandAll();
		propModel.setInput(properties);
	}

	/**
	 * Both contexts are removed first so that only the one matching the new selection stays
	 * active. Only the first selected item is read, so the event must come with a non-empty
	 * selection.
	 */
	protected void onTreeItemSelected() {
		UI.Instance.removeContext("ctx_task_taskgroup_selected");
		UI.Instance.removeContext("ctx_task_task_selected");

		Object obj = treeTasks.getSelection()[0].getData();
		if (obj instanceof StepGroup) {
			UI.Instance.addContext("ctx_task_taskgroup_selected");
			onStepGroupSelected();
		} else if (obj instanceof Step) {
			UI.Instance.addContext("ctx_task_task_selected");
			onStepSelected();
		}
	}

	private void onStepGroupSelected() {
		currentStep = null;
		currentGroup = (StepGroup) treeTasks.getSelection()[0].getData();

		propertyUI.setVisible(false);
	}

	private void onStepSelected() {
		try {
			currentGroup = null;
			currentStep = (Step) treeTasks.getSelection()[0].getData();

			propModel.setInput(null);
			propertyUI.setVisible(true);
			addProperties(currentStep);
		} catch (Throwable ex) {
			UIExceptionHandler.showException(ex);
		}
	}

	/**
	 * If loadTask fails before task is reassigned, task stays the same object and the old path is
	 * restored, so later saves still go to the file the shown task came from.
	 */
	public void setTaskPath(String path) {
		String oldPath = this.path;
		Task oldTask = task;
		this.path = path;
		loadTask();
		if (task == oldTask) {
			this.path = oldPath;
		}
	}

	private void loadTask() {
		try {
			DomainObjectStorage store = new DomainObjectStorage(path);
			task = (Task) store.load();

			// A null load result becomes an empty Task, so the tree and later edits always have an
			// object to work on.
			if (task == null) {
				task = new Task();
			}
			reloadTree();
		} catch (Throwable ex) {
			UIExceptionHandler.showException(ex);
		}
	}

	private void onAddGroup() {
		try {
			TextInputDialog txtDlg = new TextInputDialog(getShell(), "Add group", "Group name", null);
			txtDlg.setMultiLine(false);
			String name = (String) txtDlg.open();

			// A null from the dialog adds nothing; any other name, empty included, appends a group
			// at the end of the task.
			if (name != null) {
				StepGroup group = new StepGroup();
				group.setName(name);
				task.getStepGroups().add(group);
				saveView();
				reloadTree();
			}
		} catch (Throwable e) {
			UIExceptionHandler.showException(e);
		}
	}

	private void onAddTask() {
		try {
			SelectTaskDlg taskDlg = new SelectTaskDlg(getShell(), (SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM));

			taskDlg.open();
			String file = taskDlg.getSelectedPath();

			if (file != null) {
				TaskPlugin plugin = TaskPluginRegistry.getByAbsolutePath(new File(file).getAbsolutePath());
				System.out.println(new StringBuilder("Found plugin with uid: ").append(plugin.getUid()).append(":").append(plugin.getName()).append(", propcount:").append(plugin.getProperties().size()).toString());

				// The new step joins the first selected item, which must be a group; if a step
				// item is selected the cast fails and the catch below reports it.
				TreeItem tiGroup = treeTasks.getSelection()[0];
				StepGroup group = (StepGroup) tiGroup.getData();

				Step step = new Step();
				step.setTaskUid(plugin.getUid());
				step.setTaskPlugin(plugin);
				group.getSteps().add(step);

				// The node is added under the existing group item instead of rebuilding the whole
				// tree.
				addStepNode(tiGroup, step);
				saveView();
			}
		} catch (Exception ex) {
			UIExceptionHandler.showException(ex);
		}
	}

	/**
	 * A step moves within the step list of its parent tree item's group, a group moves within the
	 * task; the save runs even when nothing moved.
	 */
	private void onMoveUp() {
		try {
			if (currentStep != null) {
				StepGroup group = (StepGroup) treeTasks.getSelection()[0].getParentItem().getData();
				swapUp(group.getSteps(), currentStep);
			} else if (currentGroup != null) {
				swapUp(task.getStepGroups(), currentGroup);
			}
			saveView();
		} catch (Throwable ex) {
			UIExceptionHandler.showException(ex);
		}
	}

	private void onMoveDown() {
		try {
			if (currentStep != null) {
				StepGroup group = (StepGroup) treeTasks.getSelection()[0].getParentItem().getData();
				swapDown(group.getSteps(), currentStep);
			} else if (currentGroup != null) {
				swapDown(task.getStepGroups(), currentGroup);
			}
			saveView();
		} catch (Throwable ex) {
			UIExceptionHandler.showException(ex);
		}
	}

	/**
	 * Swaps the item with its predecessor: [A,B,C] with C at index 2 becomes [A,C,B]. Index 0 or
	 * -1 (absent) changes nothing. The rebuild discards every item, so the moved object is
	 * selected again by its data. A programmatic setSelection sends no selection event, so
	 * currentStep or currentGroup keeps pointing at the moved object and repeated moves work.
	 */
	private void swapUp(@SuppressWarnings("rawtypes") ArrayList list, Object item) throws Throwable {
		int idx = list.indexOf(item);

		if (idx > 0) {
			list.set(idx, list.get(idx - 1));
			list.set(idx - 1, item);
			reloadTree();
			treeTasks.setSelection(ClientUtil.findByData(treeTasks.getItems(), item));
		}
	}

	/**
	 * Swaps the item with its successor: [A,B,C] with A at index 0 becomes [B,A,C]; the last
	 * element (index size-1) stays where it is.
	 */
	private void swapDown(@SuppressWarnings("rawtypes") ArrayList list, Object item) throws Throwable {
		int idx = list.indexOf(item);

		if (idx < list.size() - 1) {
			list.set(idx, list.get(idx + 1));
			list.set(idx + 1, item);
			reloadTree();
			treeTasks.setSelection(ClientUtil.findByData(treeTasks.getItems(), item));
		}
	}

	private void onDelete() {
		if (SWT.YES == MessageDialog.showYesNo("Delete selection", "", "Are you sure you want to delete the selected tasks?", MessageDialog.MESSAGETYPE_WARNING)) {
			try {
				// Removing a group also drops every step inside it. The matching context and
				// current reference are cleared so commands no longer target the removed object.
				if (currentGroup != null) {
					task.getStepGroups().remove(currentGroup);
					UI.Instance.removeContext("ctx_task_taskgroup_selected");
					currentGroup = null;
				} else if (currentStep != null) {
					StepGroup group = (StepGroup) treeTasks.getSelection()[0].getParentItem().getData();
					group.getSteps().remove(currentStep);
					UI.Instance.removeContext("ctx_task_task_selected");
					currentStep = null;
					propertyUI.setVisible(false);
				}
				saveView();
				reloadTree();
			} catch (Throwable ex) {
				UIExceptionHandler.showException(ex);
			}
		}
	}

	/**
	 * Rebuilds the tree from the task in list order. Each item's data is its StepGroup or Step,
	 * which the selection handlers and ClientUtil.findByData rely on. Group items fill only the
	 * name column.
	 */
	private void reloadTree() throws Throwable {
		treeTasks.removeAll();

		for (StepGroup group : task.getStepGroups()) {
			TreeItem tiGroup = new TreeItem(treeTasks, SWT.NONE);
			tiGroup.setText(new String[] { group.getName() });
			tiGroup.setImage(UI.Instance.getImage("img_task_group"));
			tiGroup.setData(group);

			for (Step step : group.getSteps()) {
				// Steps read from storage may have only their uid, so the plugin is looked up once
				// and kept on the step for later display and runs.
				if (step.getTaskPlugin() == null) {
					step.setTaskPlugin(TaskPluginRegistry.getTaskPluginByUid(step.getTaskUid()));
				}
				addStepNode(tiGroup, step);
			}
			tiGroup.setExpanded(true);
		}
	}

	/**
	 * The step must already have its plugin set, since the name and description columns come from
	 * it.
	 */
	public void addStepNode(TreeItem tiGroup, Step step) {
		TreeItem tiStep = new TreeItem(tiGroup, SWT.NONE);
		tiStep.setText(new String[] { step.getTaskPlugin().getName(), step.getTaskPlugin().getDescription() });
		tiStep.setImage(UI.Instance.getImage("img_project_task"));
		tiStep.setData(step);
	}

	/**
	 * Runs every step of every group in list order on the calling thread, timed in wall-clock
	 * milliseconds. runStep catches its own errors, so one failing step does not stop the ones
	 * after it.
	 */
	private void onRunAll() {
		long start = System.currentTimeMillis();

		tblStatus.removeAll();
		task.getStepGroups().forEach(group -> group.getSteps().forEach(step -> runStep(step)));
		long end = System.currentTimeMillis();
		reportStatus(end - start);
	}

	/**
	 * Runs one step or every step of the selected group. With nothing selected nothing runs, but
	 * reportStatus still adds its rows.
	 */
	private void onRunSelection() {
		long start = System.currentTimeMillis();

		tblStatus.removeAll();
		if (currentStep != null) {
			runStep(currentStep);
		} else if (currentGroup != null) {
			currentGroup.getSteps().forEach(step -> runStep(step));
		}
		long end = System.currentTimeMillis();
		reportStatus(end - start);
	}

	/**
	 * Adds error, warning and info rows in that order from the held API's executor status. The
	 * success row appears whenever no error rows were added, including when no API is held: 0
	 * errors, 2 warnings and 120 ms give two warning rows then "Completed successfully in 120 ms".
	 */
	private void reportStatus(long timing) {
		int errors = 0;

		if (apiImpl != null && apiImpl.getTaskExecutor() != null && apiImpl.getTaskExecutor().getStatus() != null) {
			for (String err : apiImpl.getTaskExecutor().getStatus().getErrors()) {
				TableItem ti = new TableItem(tblStatus, SWT.NONE);
				ti.setText(err);
				ti.setImage(UI.Instance.getImage("img_error"));
				errors++;
			}

			for (String err : apiImpl.getTaskExecutor().getStatus().getWarnings()) {
				TableItem ti = new TableItem(tblStatus, SWT.NONE);
				ti.setText(err);
				ti.setImage(UI.Instance.getImage("img_warning"));
			}

			for (String err : apiImpl.getTaskExecutor().getStatus().getInfos()) {
				TableItem ti = new TableItem(tblStatus, SWT.NONE);
				ti.setText(err);
				ti.setImage(UI.Instance.getImage("img_info"));
			}
		}

		if (errors == 0) {
			TableItem ti = new TableItem(tblStatus, SWT.NONE);
			ti.setText(new StringBuilder("Completed successfully in ").append(timing).append(" ms").toString());
			ti.setImage(UI.Instance.getImage("img_overlay_ok"));
		}
	}

	private void runStep(Step step) {
		try {
			// The plugin path is that of its .plugin file, and findPluginScript adds the script
			// extension to it.
			String script = findPluginScript(step.getTaskPlugin().getPath());

			if (script != null) {
				SourceScript source = new SourceScript().setExternal(true).setPath(script);
				// A copy, so plugin defaults and variable substitution never change the values
				// stored on the step and saved with the task.
				HashMap<String, Object> allProps = new HashMap<String, Object>(step.getProperties());

				// Take task plugin properties:
				step.getTaskPlugin().getProperties().forEach(taskProp -> {
					try {
						Object defaultVal = taskProp.getDefaultValue();

						// Stored values win because putIfAbsent fills only missing keys. A Boolean
						// default is taken as a string and parsed, so any value other than "true"
						// (case ignored) becomes false.
						if (Class.forName(taskProp.getType()) == Boolean.class) {
							defaultVal = Boolean.valueOf((String) defaultVal);
						}
						allProps.putIfAbsent(taskProp.getKey(), defaultVal);
					} catch (Exception ex) {
						// Class.forName throws a checked exception that cannot leave the lambda,
						// so it is wrapped and reaches the outer catch of this method.
						throw new RuntimeException(ex);
					}
				});
				PathInfo pathInfo = new PathInfo();

				// Replacing values of keys that already exist is not a structural change to the
				// HashMap, so iterating keySet while putting is allowed here.
				for (String key : allProps.keySet()) {
					try {
						allProps.put(key, replaceVariables(allProps.get(key), pathInfo));
					} catch (IllegalArgumentException ex) {
						MessageDialog.showError("Invalid variable", ex.getMessage());
						// The first bad variable ends this step without executing its script.
						return;
					}
				}

				try {
					apiImpl = ScriptRunner.executeWithProperties(source, allProps);
				} catch (Throwable ex) {
					UIExceptionHandler.showException(ex);
				}
			} else {
				MessageDialog.showError("Could not run task", "No script file was found for the selected task");
			}
		} catch (Throwable ex) {
			UIExceptionHandler.showException(ex);
		}
	}

	/**
	 * Only String values are changed. Built-in path tokens are replaced first and project task
	 * variables second, so a project variable named like a built-in, such as PATH_DATA, never
	 * takes effect. Example: "${PATH_DATA}/out" becomes the data directory followed by "/out".
	 */
	private Object replaceVariables(Object val, PathInfo pathInfo) {
		// Allow replace of standard globals, or globals defined
		// as project variables.
		if (val instanceof String) {
			val = ((String) val).replace("${PATH_PROJECT_FILE}", String.valueOf(pathInfo.getProject()));
			val = ((String) val).replace("${PATH_PROJECT_CONTENT}", pathInfo.getProjectContent());
			val = ((String) val).replace("${PATH_SCRIPTING}", pathInfo.getScripting());
			val = ((String) val).replace("${PATH_CONFIG}", pathInfo.getConfig());
			val = ((String) val).replace("${PATH_OS_APPDATA}", pathInfo.getAppdata());
			val = ((String) val).replace("${PATH_DATA}", pathInfo.getDatadir());
			val = ((String) val).replace("${PATH_USER}", pathInfo.getUser());
			val = ((String) val).replace("${PATH_STARTUP}", pathInfo.getStartup());
			
			Project project = Application.getInstance().getCurrentProject();
			
			if (project != null) {
				for (String taskVar : project.getTaskVariables().keySet()) {
					val = ((String) val).replace(new StringBuilder("${").append(taskVar).append("}").toString(), (CharSequence) project.getTaskVariables().get(taskVar));
				}
			}
			
			// Any leftover '$', '{' and '}' anywhere in the string, in any order, counts as an
			// unknown variable: "${FOO}" with no project variable FOO throws and runStep shows the
			// message.
			if (((String) val).indexOf('$') != -1 && (((String) val).indexOf('{') != -1 && ((String) val).indexOf('}') != -1)) {
				throw new IllegalArgumentException(new StringBuilder("Unknown variable referenced in ").append(val).toString());
			}
		}
		return val;
	}

	/**
	 * Returns the path with the first existing extension, for example "tasks/foo.plugin" gives
	 * "tasks/foo.plugin.js", or null when neither file exists.
	 */
	private String findPluginScript(String path) {
		String res = path;
		String extJS = ".js";
		String extJAVASCRIPT = ".javascript";

		// The .js extension is tried before .javascript
		if (new File(path + extJS).exists()) {
			res += extJS;
		} else if (new File(path + extJAVASCRIPT).exists()) {
			res += extJAVASCRIPT;
		} else {
			res = null;
		}
		return res;
	}

	/**
	 * Writes the whole task to path; failures are shown instead of thrown, so callers such as
	 * onDelete go on to rebuild the tree anyway.
	 */
	private void save() {
		try {
			DomainObjectStorage store = new DomainObjectStorage(path);
			store.save(task);
		} catch (Exception ex) {
			UIExceptionHandler.showException(ex);
		}
	}

	@Override
	public void saveView() {
		save();
	}
}
