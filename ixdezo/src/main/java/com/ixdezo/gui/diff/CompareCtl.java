/*
 * Shows a side-by-side schema comparison between two project sources (database connections or
 * visual models), colours the differences, and builds a change script in an embedded SQL editor.
 * The user picks a master and a target in the two combos; onAnalyzeModels analyzes both, compares
 * them, fills both trees through updateTree, and flattens them into list1/list2 for next/previous
 * navigation. Selecting an item in the master tree runs onCreateScript for that change, and
 * scriptCache keeps the script per item so edits survive moving between items. Ribbon commands are
 * bound in postInitGUI, and reloadModelLists must fill the combos before any analysis can run.
 */
package com.ixdezo.gui.diff;

import com.ixdezo.analyzers.IAnalyzerProgress;
import com.ixdezo.analyzers.MetadataQuery;
import com.ixdezo.analyzers.SchemaAnalyzer;
import com.ixdezo.analyzers.db.DatabaseAnalyzer;
import com.ixdezo.analyzers.db.LiquibaseGenerator;
import com.ixdezo.analyzers.visualmodel.VisualModelAnalyzer;
import com.ixdezo.api.ModelAPIImpl;
import com.ixdezo.api.plugins.dialect.Dialect;
import com.ixdezo.domain.ComparisonResult;
import com.ixdezo.domain.Model;
import com.ixdezo.domain.config.GlobalSettings;
import com.ixdezo.domain.config.Project;
import com.ixdezo.domain.config.Source;
import com.ixdezo.domain.config.SourceDatabase;
import com.ixdezo.domain.config.SourceVisualModel;
import com.ixdezo.domain.dialect.DialectConfig;
import com.ixdezo.domain.metamodel.ColumnInfo;
import com.ixdezo.domain.metamodel.ForeignKeyInfo;
import com.ixdezo.domain.metamodel.IndexInfo;
import com.ixdezo.domain.metamodel.MetaInfo;
import com.ixdezo.domain.metamodel.ObjectInfo;
import com.ixdezo.domain.metamodel.StoredProcedureInfo;
import com.ixdezo.domain.metamodel.TableInfo;
import com.ixdezo.domain.metamodel.TriggerInfo;
import com.ixdezo.gui.Application;
import com.ixdezo.gui.modelling.diagram.VisualModel;
import com.ixdezo.gui.sql.SQLExecutor;
import com.ixdezo.gui.util.ClientUtil;
import com.ixdezo.gui.util.CompareException;
import com.ixdezo.gui.util.MessageDialog;
import com.ixdezo.gui.util.UIExceptionHandler;
import com.ixdezo.gui.widgets.ribbon.UI;
import com.ixdezo.gui.widgets.ribbon.commands.ContextUpdateNeededListener;
import com.ixdezo.services.impl.AppServices;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.io.FileUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.wb.swt.SWTResourceManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SWT composite that lays out the two source trees over a script editor and routes ribbon and tree
 * events to the comparison and script handlers below.
 */
public class CompareCtl extends Composite {

    private static Logger logger = LoggerFactory.getLogger(CompareCtl.class);

    private static AppServices services;

    private Composite composite;
    private SashForm sashForm;
    private Composite composite_1;
    private Composite composite_2;
    private CCombo cbModels1;
    private CCombo cbModels2;
    private Tree tree1;
    private Tree tree2;
    /**
     * Every item of tree1 in depth-first order, as built by flatten; null until an analysis
     * succeeds and again after clearInput, which switches off next/previous navigation.
     */
    private ArrayList<TreeItem> list1;
    /**
     * Same flattened list for tree2; findById searches it to select the target item that matches a
     * master item.
     */
    private ArrayList<TreeItem> list2;
    /**
     * Analysis results for master and target; onCreateScript passes both to the DDL generator, and
     * model2 also supplies the dialect name and version.
     */
    private Model model1;
    private Model model2;
    private Exception ex1;
    private Exception ex2;
    private ProgressBar progressBar;
    /**
     * Sources chosen at the last analysis; src2 is cast to SourceVisualModel or SourceDatabase
     * depending on which analyzer type analyzer2 turned out to be.
     */
    private Source src1;
    private Source src2;
    /**
     * Analyzers from the last analysis; onCreateScript picks the kind of script from the runtime
     * type of analyzer2.
     */
    private SchemaAnalyzer analyzer1;
    private SchemaAnalyzer analyzer2;
    private SashForm verticalSplit;
    private Composite frmScript;
    private SQLExecutor executor;
    private Menu ctxTreeMenu;
    private MenuItem miAddSelect;

    private long lastProgressUpdate = 0;
    private Label lblPickAModel;
    private Label lblToMakeThe;
    private MenuItem miHideUnmodifiedItems;
    /**
     * When true, master items whose compare state is equal are left out of tree1; this is loaded
     * from and saved to GlobalSettings.
     */
    private Boolean hideUnmodified = false;
    private Composite composite_3;
    private Label label;
    private Label lblDrop;
    private Label lblAddSwatch;
    private Label lblAdd;
    private Label lblChangeSwatch;
    private Label lblChange;
    private Label lblMaster;
    private Label lblUpdateThisTo;

    /**
     * Script text per master item, so a script the user edited is shown again when the item is
     * reselected; keyed by the MetaInfo objects themselves and emptied on each new analysis.
     */
    private HashMap<MetaInfo, String> scriptCache = new HashMap<>();
    /**
     * Master item whose script is currently in the editor; onSelectItem writes the editor text
     * back under this key before showing another item, and null means there is nothing to save.
     */
    private MetaInfo currentInfo;

    /**
     * initGUI has to run first because postInitGUI attaches listeners to and reads state into
     * widgets it creates.
     */
    public CompareCtl(Composite parent, int style) {
        super(parent, style);
        initGUI();
        postInitGUI();
    }

    /**
     * Builds the full widget tree: header text and the legend at the top, then a vertical split
     * holding the two source panes over the SQL script editor.
     */
    protected void initGUI() {
        FillLayout fillLayout = new FillLayout(SWT.HORIZONTAL);
        fillLayout.marginHeight = 8;
        fillLayout.marginWidth = 5;
        setLayout(fillLayout);

        Composite composite_5 = new Composite(this, SWT.NONE);
        composite_5.setLayout(new FormLayout());

        progressBar = new ProgressBar(composite_5, SWT.HORIZONTAL | SWT.INDETERMINATE);
        progressBar.setVisible(false);
        FormData fd_progressBar = new FormData();
        // Both attachments are measured from the right edge, so the bar stays 120 pixels wide and
        // sits 27 pixels in from the right whatever the window width.
        fd_progressBar.right = new FormAttachment(100, -27);
        fd_progressBar.left = new FormAttachment(100, -147);
        progressBar.setLayoutData(fd_progressBar);

        composite = new Composite(composite_5, SWT.NONE);
        composite.setBackground(SWTResourceManager.getColor(248, 248, 255));
        composite.setLayout(new FillLayout(SWT.HORIZONTAL));
        FormData fd_composite = new FormData();
        fd_composite.bottom = new FormAttachment(100, -3);
        fd_composite.right = new FormAttachment(100, -12);
        fd_composite.left = new FormAttachment(0, 12);
        composite.setLayoutData(fd_composite);

        // Upper half holds the master and target panes and lower half holds the script editor;
        // weights 2:2 give each half an equal share.
        verticalSplit = new SashForm(composite, SWT.VERTICAL);
        verticalSplit.setBackground(SWTResourceManager.getColor(245, 245, 245));

        sashForm = new SashForm(verticalSplit, SWT.NONE);
        sashForm.setBackground(SWTResourceManager.getColor(248, 248, 255));

        composite_1 = new Composite(sashForm, SWT.NONE);
        composite_1.setLayout(new FormLayout());

        cbModels1 = new CCombo(composite_1, SWT.BORDER);
        cbModels1.setToolTipText("Model or database to use as master in comparison");
        cbModels1.setEditable(false);
        cbModels1.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                onSourceChanged();
            }
        });
        FormData fd_cbModels1 = new FormData();
        fd_cbModels1.right = new FormAttachment(100, -12);
        fd_cbModels1.top = new FormAttachment(0, 23);
        fd_cbModels1.left = new FormAttachment(0, 4);
        cbModels1.setLayoutData(fd_cbModels1);

        tree1 = new Tree(composite_1, SWT.BORDER);
        tree1.setToolTipText("");
        FormData fd_tree1 = new FormData();
        fd_tree1.left = new FormAttachment(0, 4);
        fd_tree1.bottom = new FormAttachment(100, -13);
        fd_tree1.right = new FormAttachment(100, -12);
        fd_tree1.top = new FormAttachment(0, 50);
        tree1.setLayoutData(fd_tree1);

        // The context menu exists only on the master tree, so hiding unmodified items and adding
        // select statements always act on tree1.
        ctxTreeMenu = new Menu(tree1);
        tree1.setMenu(ctxTreeMenu);

        // Check item whose checked state mirrors hideUnmodified; postInitGUI sets it from stored
        // settings.
        miHideUnmodifiedItems = new MenuItem(ctxTreeMenu, SWT.CHECK);
        miHideUnmodifiedItems.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent evt) {
                onHideUnmodifiedItems();
            }

        });
        miHideUnmodifiedItems.setText("Hide unmodifed items");

        miAddSelect = new MenuItem(ctxTreeMenu, SWT.NONE);
        miAddSelect.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                onGenerateSelect();
            }
        });
        miAddSelect.setText("Add select statement to script");

        lblMaster = new Label(composite_1, SWT.NONE);
        FormData fd_lblMaster = new FormData();
        fd_lblMaster.top = new FormAttachment(0, 4);
        fd_lblMaster.left = new FormAttachment(0, 4);
        lblMaster.setLayoutData(fd_lblMaster);
        lblMaster.setText("Master");

        composite_2 = new Composite(sashForm, SWT.NONE);
        composite_2.setLayout(new FormLayout());

        cbModels2 = new CCombo(composite_2, SWT.BORDER);
        cbModels2.setToolTipText("Model or database to compare against");
        cbModels2.setEditable(false);
        cbModels2.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                onSourceChanged();
            }
        });
        FormData fd_cbModels2 = new FormData();
        fd_cbModels2.right = new FormAttachment(100, -4);
        fd_cbModels2.top = new FormAttachment(0, 23);
        fd_cbModels2.left = new FormAttachment(0, 12);
        cbModels2.setLayoutData(fd_cbModels2);

        tree2 = new Tree(composite_2, SWT.BORDER);
        FormData fd_tree2 = new FormData();
        fd_tree2.right = new FormAttachment(100, -4);
        fd_tree2.bottom = new FormAttachment(100, -13);
        fd_tree2.top = new FormAttachment(0, 50);
        fd_tree2.left = new FormAttachment(0, 12);
        tree2.setLayoutData(fd_tree2);

        lblUpdateThisTo = new Label(composite_2, SWT.NONE);
        FormData fd_lblUpdateThisTo = new FormData();
        fd_lblUpdateThisTo.top = new FormAttachment(0, 4);
        fd_lblUpdateThisTo.left = new FormAttachment(0, 12);
        lblUpdateThisTo.setLayoutData(fd_lblUpdateThisTo);
        lblUpdateThisTo.setText("Update this to look like master");
        // Equal weights give the master and target panes the same width.
        sashForm.setWeights(new int[] { 1, 1 });

        frmScript = new Composite(verticalSplit, SWT.NONE);

        FillLayout fl_frmScript = new FillLayout(SWT.HORIZONTAL);
        frmScript.setLayout(fl_frmScript);

        executor = new SQLExecutor(frmScript, SWT.NONE);

        // The cast assumes SQLExecutor sets a FillLayout on itself; only its margins are adjusted
        // here.
        FillLayout fillLayout_1 = (FillLayout) executor.getLayout();
        fillLayout_1.marginWidth = 2;
        fillLayout_1.marginHeight = 2;
        verticalSplit.setWeights(new int[] { 2, 2 });

        lblPickAModel = new Label(composite_5, SWT.NONE);
        FormData fd_lblPickAModel = new FormData();
        fd_lblPickAModel.bottom = new FormAttachment(0, 29);
        fd_lblPickAModel.right = new FormAttachment(0, 638);
        fd_lblPickAModel.top = new FormAttachment(0, 14);
        fd_lblPickAModel.left = new FormAttachment(0, 16);
        lblPickAModel.setLayoutData(fd_lblPickAModel);
        lblPickAModel.setText(
                "Choose models and databases to use as a master and target. Analyzing differences will show which changes ");
        lblPickAModel.setForeground(SWTResourceManager.getColor(96, 96, 96));

        lblToMakeThe = new Label(composite_5, SWT.NONE);
        FormData fd_lblToMakeThe = new FormData();
        fd_lblToMakeThe.bottom = new FormAttachment(0, 49);
        fd_lblToMakeThe.right = new FormAttachment(0, 418);
        fd_lblToMakeThe.top = new FormAttachment(0, 34);
        fd_lblToMakeThe.left = new FormAttachment(0, 16);
        lblToMakeThe.setLayoutData(fd_lblToMakeThe);
        lblToMakeThe.setText("are required to make the target look like master.");
        lblToMakeThe.setForeground(SWTResourceManager.getColor(96, 96, 96));

        composite_3 = new Composite(composite_5, SWT.NONE);
        // The main area starts 68 pixels down so that the two header labels above it stay visible.
        fd_composite.top = new FormAttachment(0, 68);
        // With no layout manager, the legend labels below are placed with the fixed pixel bounds
        // given to each.
        composite_3.setLayout(null);
        FormData fd_composite_3 = new FormData();
        fd_composite_3.bottom = new FormAttachment(lblToMakeThe, 0, SWT.BOTTOM);
        fd_composite_3.right = new FormAttachment(100, -12);
        fd_composite_3.top = new FormAttachment(0, 4);
        fd_composite_3.left = new FormAttachment(100, -275);
        composite_3.setLayoutData(fd_composite_3);

        // Legend swatches use the same colour families as the text colours setStateColor gives
        // master items: gray for drop, blue for add, green for change.
        label = new Label(composite_3, SWT.NONE);
        label.setToolTipText("An item marked gray will be dropped from the database");
        label.setBounds(59, 24, 20, 15);
        label.setText(" ");
        label.setBackground(SWTResourceManager.getColor(SWT.COLOR_GRAY));

        lblDrop = new Label(composite_3, SWT.NONE);
        lblDrop.setBounds(86, 24, 31, 15);
        lblDrop.setText("Drop");
        lblDrop.setForeground(SWTResourceManager.getColor(128, 128, 128));

        lblAddSwatch = new Label(composite_3, SWT.NONE);
        lblAddSwatch.setToolTipText("An item marked blue will be added to the database.");
        lblAddSwatch.setBounds(125, 24, 20, 15);
        lblAddSwatch.setText(" ");
        lblAddSwatch.setBackground(SWTResourceManager.getColor(100, 149, 237));

        lblAdd = new Label(composite_3, SWT.NONE);
        lblAdd.setBounds(151, 24, 30, 15);
        lblAdd.setText("Add");
        lblAdd.setForeground(SWTResourceManager.getColor(128, 128, 128));

        lblChangeSwatch = new Label(composite_3, SWT.NONE);
        lblChangeSwatch.setToolTipText("An item marked green indicates a change will occur in the database.");
        lblChangeSwatch.setBounds(185, 24, 20, 15);
        lblChangeSwatch.setText(" ");
        lblChangeSwatch.setBackground(SWTResourceManager.getColor(60, 179, 113));

        lblChange = new Label(composite_3, SWT.NONE);
        lblChange.setBounds(212, 24, 41, 15);
        lblChange.setText("Change");
        lblChange.setForeground(SWTResourceManager.getColor(128, 128, 128));

    }

    /**
     * Loads persisted preferences and wires the trees and the ribbon commands; it runs once, after
     * every widget exists.
     */
    private void postInitGUI() {

        // If settings cannot be read, hideUnmodified keeps its initial value of false and the menu
        // check stays cleared.
        try {
            GlobalSettings settings = Application.getInstance().getServices().openSettings();
            hideUnmodified = Boolean.TRUE.equals(settings.getDiffHideUnmodifiedItems());
            miHideUnmodifiedItems.setSelection(hideUnmodified);
        } catch (Exception e) {
        }

        executor.setResultVisible(false);

        // Single clicks and default selection (double-click or Enter) are both routed to
        // onSelectItem, so either one refreshes the script for the item.
        tree1.addSelectionListener(new SelectionListener() {

            @Override
            public void widgetDefaultSelected(SelectionEvent event) {
                onSelectItem(tree1);
            }

            @Override
            public void widgetSelected(SelectionEvent event) {
                onSelectItem(tree1);
            }

        });

        tree2.addSelectionListener(new SelectionListener() {

            @Override
            public void widgetDefaultSelected(SelectionEvent event) {
                onSelectItem(tree2);
            }

            @Override
            public void widgetSelected(SelectionEvent event) {
                onSelectItem(tree2);
            }

        });

        // Registers a ribbon context callback; the ribbon calls it whenever a context update is
        // requested, for example from reloadModelLists.
        UI.Instance.getContextNeededListeners().add((ContextUpdateNeededListener) () -> determineContext());

        // Each ribbon command id is bound to a handler; scriptall calls onCreateScript(true),
        // which scripts every change at once instead of only the selected item.
        UI.Instance.bind("cmd_compare_schema_analyze", (evt) -> onAnalyzeModels());
        UI.Instance.bind("cmd_compare_schema_comparetext", (evt) -> onShowTextDiff());
        UI.Instance.bind("cmd_compare_schema_nextdiff", (evt) -> onNextDifference());
        UI.Instance.bind("cmd_compare_schema_prevdiff", (evt) -> onPrevDifference());
        UI.Instance.bind("cmd_compare_schema_scriptall", (evt) -> onCreateScript(true));

    }

    private void determineContext() {
    }

    /**
     * Writes the definitions of the items selected in both trees to two temporary files and opens
     * an external diff tool on them.
     */
    protected void onShowTextDiff() {

        try {
            // The relative path resolves against the process working directory; the directory is
            // created if missing, and old .out files are removed before new ones are written.
            File diffTmp = new File("difftmp");
            diffTmp.mkdir();

            for (File f : diffTmp.listFiles()) {
                if (f.getName().endsWith(".out")) {
                    f.delete();
                }
            }

            String path = null;
            GlobalSettings settings = Application.getInstance().getServices().openSettings();

            path = settings.getDiffToolPath();

            // The tool path is asked for only once; after the user chooses a file it is saved in
            // settings and reused without asking again.
            if (path == null) {
                path = ClientUtil.openFile(getShell(), "Select diff or merge tool", "*.*");

                if (path != null) {
                    settings.setDiffToolPath(path);
                    Application.getInstance().getServices().putSettings(settings);
                }
            }

            if (path != null) {
                MetaInfo info1 = null;
                MetaInfo info2 = null;

                TreeItem[] sel = tree1.getSelection();

                // Exactly one item must be selected in each tree, otherwise that side's info stays
                // null and the information message below is shown.
                if (sel != null && sel.length == 1) {
                    info1 = (MetaInfo) sel[0].getData();
                }

                sel = tree2.getSelection();

                if (sel != null && sel.length == 1) {
                    info2 = (MetaInfo) sel[0].getData();
                }

                // Only items that report a definition, such as procedures, triggers or views, get
                // past this check, and the ObjectInfo casts below run only after it.
                if (info1 == null || info2 == null || !info1.hasDefinition() || !info2.hasDefinition()) {
                    MessageDialog.showInfo("Show differences", "Please select two procedures, triggers or views to be compared.");
                    return;
                }

                String def1 = ((ObjectInfo) info1).getDefinition();

                // A missing definition is written as an empty file so the tool still gets two
                // files to compare.
                if (def1 == null) {
                    def1 = "";
                }

                String def2 = ((ObjectInfo) info2).getDefinition();

                if (def2 == null) {
                    def2 = "";
                }

                String file1 = "difftmp/left.out";
                String file2 = "difftmp/right.out";

                // Old files are deleted first so a stale comparison is never shown if a write
                // fails.
                new File(file1).delete();
                new File(file2).delete();

                // Write the definitions to files
                FileUtils.writeStringToFile(new File(file1), def1);
                FileUtils.writeStringToFile(new File(file2), def2);

                // The tool is started with the two file paths as arguments and is not waited on;
                // its output is not read.
                Runtime.getRuntime().exec(new String[] { path, file1, file2 });
            } else {
                MessageDialog.showInfo("Show differences", "No diff tool available");
            }
        } catch (Exception ex) {
            UIExceptionHandler.showException(ex);

        }

    }

    /**
     * Moves the master selection back to the nearest earlier item whose state is not equal, and
     * selects the matching target item.
     */
    protected void onPrevDifference() {

        if (list1 != null) {

            // With no single selection the search starts from the end of the list; for five items,
            // i begins at 4. If the selected item is not in list1, indexOf gives -1, i starts at
            // -2 and nothing moves.
            int idx = list1.size();
            TreeItem[] sel = tree1.getSelection();

            if (sel != null && sel.length == 1) {
                idx = indexOf(sel[0], list1);
            }

            TreeItem[] items = list1.toArray(new TreeItem[list1.size()]);

            try {
                // Walks back from the item just before the selection; with the selection at index
                // 3 it checks 2, 1 and 0 in that order.
                for (int i = idx - 1; items.length > 0 && i >= 0; i--) {
                    MetaInfo info = (MetaInfo) items[i].getData();

                    // Header nodes such as Columns carry no data and are skipped, as are items
                    // whose state is equal.
                    if (info != null && info.getCompareState() != MetaInfo.COMPARE_EQUAL) {
                        tree1.setSelection(items[i]);
                        // onSelectItem runs before the target is selected, so the script shown
                        // belongs to the master item.
                        onSelectItem(tree1);

                        // The partner item is found by matching the master's logical ID against
                        // logical IDs in the target tree, ignoring case.
                        TreeItem other = findById(list2, info.getLogicalID());

                        if (other != null) {
                            tree2.setSelection(other);
                        }

                        break;
                    }
                }
            } catch (IndexOutOfBoundsException ex) {
                // End of array
                executor.setScriptText("");
            }

        }

    }

    /**
     * Moves the master selection forward to the next item whose state is not equal, mirroring
     * onPrevDifference.
     */
    protected void onNextDifference() {

        if (list1 != null) {

            // With no selection the search starts at index 1, so item 0, the Tables header with no
            // data, is never visited.
            int idx = 0;
            TreeItem[] sel = tree1.getSelection();

            if (sel != null && sel.length == 1) {
                idx = indexOf(sel[0], list1);
            }

            TreeItem[] items = list1.toArray(new TreeItem[list1.size()]);

            try {
                for (int i = idx + 1; i < items.length; i++) {
                    MetaInfo info = (MetaInfo) items[i].getData();

                    if (info != null && info.getCompareState() != MetaInfo.COMPARE_EQUAL) {
                        tree1.setSelection(items[i]);
                        onSelectItem(tree1);

                        // The target item is matched by logical ID without regard to case; if none
                        // matches, the target tree selection is left as it was.
                        TreeItem other = findById(list2, info.getLogicalID());

                        if (other != null) {
                            tree2.setSelection(other);
                        }

                        break;
                    }
                }
            } catch (IndexOutOfBoundsException ex) {
                // End of array
                executor.setScriptText("");
            }

        }

    }

    /**
     * Searches by object identity, not equals, and returns the first matching position or -1 when
     * the item is not in the list.
     */
    private int indexOf(TreeItem item, ArrayList<TreeItem> list) {
        int res = -1;

        int i = 0;

        for (TreeItem listItem : list) {
            if (item == listItem) {
                res = i;
                break;
            }

            i++;
        }

        return res;
    }

    /**
     * Builds the change script for the selected master item, or for every top-level object when
     * allChanges is true, and puts it in the editor; returns false only when the target analyzer
     * is neither a visual-model nor a database analyzer.
     */
    protected boolean onCreateScript(boolean allChanges) {
        boolean res = true;

        try {
            if (allChanges) {
                // Selecting the first root and clearing currentInfo stops a later onSelectItem
                // from saving the whole-schema script into the cache under a single item.
                tree1.setSelection(tree1.getItem(0));
                currentInfo = null;
            }

            if (tree1.getSelectionCount() == 1 || allChanges) {
                ArrayList<MetaInfo> changes = new ArrayList<>();

                if (allChanges) {
                    // Collects only the second level of the tree, meaning tables, views and
                    // procedures under each group header. Columns, keys, indexes and triggers are
                    // not collected as items of their own; they remain inside their table.
                    for (TreeItem item : tree1.getItems()) {
                        for (TreeItem node : item.getItems()) {
                            changes.add((MetaInfo) node.getData());
                        }
                    }
                } else {
                    changes.add((MetaInfo) tree1.getSelection()[0].getData());
                }

                // A visual-model target gets a change description from ModelAPIImpl, and that same
                // object is passed to the executor as its model diff updater.
                if (analyzer2 instanceof VisualModelAnalyzer) {
                    VisualModel visualModel = Application.getInstance().findOrLoadVisualModel((SourceVisualModel) src2);

                    ModelAPIImpl modelAPI = new ModelAPIImpl(Application.getInstance().getCurrentProject(), (SourceVisualModel) src2, visualModel, changes);

                    String changeDescription = modelAPI.createScript();

                    executor.setScriptText(changeDescription);
                    executor.setModelDiffUpdater(modelAPI);
                } else if (analyzer2 instanceof DatabaseAnalyzer) {
                    // Clears any updater left over from an earlier visual-model comparison before
                    // DDL is generated.
                    executor.setModelDiffUpdater(null);

                    // The dialect comes from the target model, since the DDL has to run against
                    // the target database.
                    DialectConfig config = Application.getInstance().getServices().getDialectConfig(model2.getDialectName(), model2.getDialectVersion());
                    LiquibaseGenerator ddlGenerator = new LiquibaseGenerator(Dialect.getDialect(config), ((SourceDatabase) src2).getConfig());

                    String ddlStatements = null;

                    try {
                        // The wait cursor is hidden in finally, so it is reset even when
                        // generation throws.
                        ClientUtil.showWaitCursor();
                        ddlStatements = ddlGenerator.generate(model1, model2, changes);
                    } finally {
                        ClientUtil.hideWaitCursor();
                    }

                    // A null result from the generator is shown as an empty script.
                    if (ddlStatements != null) {
                        executor.setScriptText(ddlStatements);
                    } else {
                        executor.setScriptText("");
                    }

                } else {
                    res = false;
                }
            }
        } catch (CompareException cex) {
            MessageDialog.showInfo("Compare error", cex.getMessage());
        } catch (Throwable ex) {
            UIExceptionHandler.showException(ex);
        }

        return res;
    }

    /**
     * Runs a full comparison: it reads the chosen sources, warns about unsaved models, analyzes
     * both sides, compares them and rebuilds both trees and the navigation lists.
     */
    protected void onAnalyzeModels() {
        try {
            ClientUtil.showWaitCursor();
            this.getShell().update();
            // The editor, the script cache and currentInfo are reset first, so no script from an
            // earlier comparison is kept or saved.
            executor.setScriptText("");
            scriptCache.clear();
            currentInfo = null;

            int idx1 = cbModels1.getSelectionIndex();
            int idx2 = cbModels2.getSelectionIndex();

            // Both combos hold the same sources in the same order, so the same index in each means
            // the same source and is rejected; -1 means that combo has no selection.
            if (idx1 != -1 && idx2 != -1 && idx1 != idx2) {
                // Compare two different models/databases

                src1 = (Source) cbModels1.getData("source" + idx1);
                src2 = (Source) cbModels2.getData("source" + idx2);

                boolean cont = true;

                if (src1 instanceof SourceVisualModel && Application.getInstance().isModelDirty((SourceVisualModel) src1)) {
                    cont = SWT.YES == MessageDialog.showYesNo("Comparing model", "Model has changed",
                            "The model " + src1.getDisplayName() + " has unsaved changes.\n\nDo you still want to compare?", MessageDialog.MESSAGETYPE_INFO);
                }

                // The warning for the target is checked only if the user did not already stop at
                // the master warning, and it adds that unsaved target changes are lost if the
                // model is updated.
                if (cont && src2 instanceof SourceVisualModel && Application.getInstance().isModelDirty((SourceVisualModel) src2)) {
                    cont = SWT.YES == MessageDialog.showYesNo("Comparing model", "Model has changed",
                            "The model " + src2.getDisplayName()
                                    + " has unsaved changes. These changes will be discarded if you choose to update the model.\n\nDo you still want to compare?",
                            MessageDialog.MESSAGETYPE_INFO);
                }

                if (cont) {
                    Application.getInstance().startProgressIndicator("Comparing models...");

                    // Both analyzers share this callback; it only refreshes the application
                    // progress indicator, and returning true asks the analyzer to go on.
                    IAnalyzerProgress progress = new IAnalyzerProgress() {
                        @Override
                        public boolean onProgress(boolean indeterminate, float percentageDone) {
                            Application.getInstance().updateProgressIndicator();
                            return true;
                        }
                    };

                    analyzer1 = SchemaAnalyzer.getAnalyzer(src1, progress);
                    analyzer2 = SchemaAnalyzer.getAnalyzer(src2, progress);

                    // Both sides are analyzed with a new, unconfigured MetadataQuery, one after
                    // the other on the calling thread.
                    model1 = analyzer1.analyze(new MetadataQuery());
                    model2 = analyzer2.analyze(new MetadataQuery());

                    ComparisonResult comparison = Application.getInstance().getServices().compare(model1, model2);

                    // When compare returns null, the trees and lists from the previous run stay on
                    // screen.
                    if (comparison != null) {
                        updateTree(comparison.getModel1(), tree1);
                        updateTree(comparison.getModel2(), tree2);

                        list1 = flatten(tree1);
                        list2 = flatten(tree2);
                    }

                }
            } else {
                MessageDialog.showError("Select models", "Please select two different models in the dropdown boxes and try again.");
            }
        } catch (Exception ex) {
            UIExceptionHandler.showException(ex);
        } finally {
            Application.getInstance().stopProgressIndicator();
            ClientUtil.hideWaitCursor();
        }

    }

    /**
     * Only master items are coloured, using blue for add, green for different and gray for drop;
     * items that are equal and every item in the target tree keep the default colour.
     */
    private void setStateColor(MetaInfo metaInfo, TreeItem item, Tree tree) {
        if (tree == tree1) {
            if (metaInfo.getCompareState() == ObjectInfo.COMPARE_ADD) {
                item.setForeground(SWTResourceManager.getColor(0, 0, 192));
            } else if (metaInfo.getCompareState() == ObjectInfo.COMPARE_DIFFERENT) {
                item.setForeground(SWTResourceManager.getColor(0, 128, 0));
            } else if (metaInfo.getCompareState() == ObjectInfo.COMPARE_DROP) {
                item.setForeground(SWTResourceManager.getColor(128, 128, 128));
            }
        }
    }

    /**
     * Builds a depth-first pre-order list that matches the order items appear on screen, which
     * next/previous navigation depends on.
     */
    private ArrayList<TreeItem> flatten(Tree tree) {
        ArrayList<TreeItem> list = new ArrayList<>();

        for (TreeItem item : tree.getItems()) {
            list.add(item);

            flattenChildren(item, list);
        }

        return list;
    }

    /**
     * Recursively appends each child and then that child's own descendants before moving on to the
     * next sibling.
     */
    private void flattenChildren(TreeItem item, ArrayList<TreeItem> list) {
        TreeItem[] children = item.getItems();

        for (int i = 0; i < item.getItemCount(); i++) {
            list.add(children[i]);

            flattenChildren(children[i], list);
        }
    }

    /**
     * Rebuilds one tree from a compared model: Tables, Views and Stored procedures group headers,
     * with columns, foreign keys, indexes and triggers under each table.
     */
    private void updateTree(Model model, Tree tree) throws Exception {
        Dialect dialect = Dialect.getDialect(Application.getInstance().getServices().getDialectConfig(model.getDialectName(), model.getDialectVersion()));

        tree.removeAll();

        // Copying the keys into a TreeSet puts objects in sorted name order, so both trees list
        // them the same way.
        SortedSet<String> keys = new TreeSet<>(model.getObjectsByName().keySet());

        TreeItem tiTables = new TreeItem(tree, SWT.NONE);
        tiTables.setText("Tables");
        tiTables.setImage(UI.Instance.getImage("img_tables"));

        TreeItem tiViews = new TreeItem(tree, SWT.NONE);
        tiViews.setText("Views");
        tiViews.setImage(UI.Instance.getImage("img_views"));

        TreeItem tiProcNode = new TreeItem(tree, SWT.NONE);
        tiProcNode.setText("Stored procedures");
        // The procedures header starts with no data; it receives data only when the model holds a
        // stored procedure group.
        tiProcNode.setData(null);
        tiProcNode.setImage(UI.Instance.getImage("img_proc"));

        for (String key : keys) {
            ObjectInfo info1 = model.getObjectsByName().get(key);

            // Hiding unmodified items applies only to tables and views in the master tree; the
            // target tree always shows everything.
            boolean exclude = tree == tree1 && hideUnmodified && info1.getCompareState() == MetaInfo.COMPARE_EQUAL;

            if (info1 instanceof TableInfo && !exclude) {
                // Views arrive as TableInfo with kind "VIEW" and are listed as leaves under the
                // Views header without column details.
                if (info1.getKind().equals("VIEW")) {
                    TreeItem tiTable = new TreeItem(tiViews, SWT.NONE);
                    tiTable.setText(info1.getName());
                    tiTable.setData(info1);
                    tiTable.setImage(UI.Instance.getImage("img_view"));
                    setStateColor(info1, tiTable, tree);
                } else {
                    TreeItem tiTable = new TreeItem(tiTables, SWT.NONE);
                    tiTable.setText(info1.getName());
                    tiTable.setData(info1);
                    tiTable.setImage(UI.Instance.getImage("img_table"));
                    setStateColor(info1, tiTable, tree);

                    // Every table gets a Columns header even when it has no columns, while the
                    // foreign key, index and trigger headers appear only when the table has at
                    // least one.
                    TreeItem tiCols = new TreeItem(tiTable, SWT.NONE);
                    tiCols.setText("Columns");
                    tiCols.setImage(UI.Instance.getImage("img_column"));

                    TableInfo table = (TableInfo) info1;

                    for (ColumnInfo ci : table.getColumns()) {
                        TreeItem tiCol = new TreeItem(tiCols, SWT.NONE);
                        tiCol.setText(ci.getName() + ": " + dialect.getTypeString(model, ci, true));
                        tiCol.setData(ci);

                        if (ci.isPrimaryKeyColumn()) {
                            tiCol.setImage(UI.Instance.getImage("img_column_pkey"));
                        } else {
                            tiCol.setImage(UI.Instance.getImage("img_column"));
                        }
                        setStateColor(ci, tiCol, tree);
                    }

                    if (table.getFkeys().size() > 0) {
                        TreeItem tiFKeys = new TreeItem(tiTable, SWT.NONE);
                        tiFKeys.setText("Foreign keys");
                        tiFKeys.setImage(UI.Instance.getImage("img_fkey"));

                        for (ForeignKeyInfo fkey : table.getFkeys()) {
                            TreeItem tiFKey = new TreeItem(tiFKeys, SWT.NONE);
                            tiFKey.setText(fkey.getName());
                            tiFKey.setImage(UI.Instance.getImage("img_fkey"));
                            tiFKey.setData(fkey);
                            setStateColor(fkey, tiFKey, tree);

                            ArrayList<String> cols = fkey.getSourceColumns();
                            ArrayList<String> targetCols = fkey.getTargetColumns();

                            // Source and target columns are paired by position; for two source
                            // columns a and b pointing at table T with columns x and y, the rows
                            // read a ⇨ T#x and b ⇨ T#y. A key with no target or no source columns
                            // shows a single "Invalid foreign key" row.
                            if (fkey.getTarget() != null && cols.size() > 0) {
                                for (int i = 0; i < cols.size(); i++) {
                                    TreeItem tiCol = new TreeItem(tiFKey, SWT.NONE);
                                    tiCol.setText(cols.get(i) + " \u21E8 " + fkey.getTarget().getName() + "#" + targetCols.get(i));
                                    tiCol.setImage(UI.Instance.getImage("img_column"));
                                }
                            } else {
                                TreeItem tiCol = new TreeItem(tiFKey, SWT.NONE);
                                tiCol.setText("Invalid foreign key");
                                tiCol.setImage(UI.Instance.getImage("img_column"));
                            }
                        }
                    }

                    if (((TableInfo) info1).getIndices().size() > 0) {
                        TreeItem tiIndices = new TreeItem(tiTable, SWT.NONE);
                        tiIndices.setText("Indexes");
                        tiIndices.setImage(UI.Instance.getImage("img_index"));

                        for (IndexInfo index : ((TableInfo) info1).getIndices()) {
                            TreeItem tiIndex = new TreeItem(tiIndices, SWT.NONE);
                            tiIndex.setText(index.getName());
                            tiIndex.setImage(UI.Instance.getImage("img_index"));
                            tiIndex.setData(index);
                            setStateColor(index, tiIndex, tree);

                            // Index column rows are not coloured and are not scripted on their
                            // own; they only show which columns the index covers.
                            for (ColumnInfo col : index.getColumns()) {
                                TreeItem tiCol = new TreeItem(tiIndex, SWT.NONE);
                                tiCol.setText(col.getName());
                                tiCol.setData(col);
                                tiCol.setImage(UI.Instance.getImage("img_column"));
                            }
                        }
                    }

                    if (((TableInfo) info1).getTriggers().size() > 0) {
                        TreeItem tiTriggers = new TreeItem(tiTable, SWT.NONE);
                        tiTriggers.setText("Triggers");
                        tiTriggers.setImage(UI.Instance.getImage("img_trigger"));

                        for (TriggerInfo trigger : ((TableInfo) info1).getTriggers()) {
                            TreeItem tiTrigger = new TreeItem(tiTriggers, SWT.NONE);
                            tiTrigger.setText(trigger.getName());
                            tiTrigger.setImage(UI.Instance.getImage("img_trigger"));
                            tiTrigger.setData(trigger);
                            setStateColor(trigger, tiTrigger, tree);
                        }
                    }

                }
            } else if (info1 instanceof StoredProcedureInfo) {
                tiProcNode.setData(info1);

                for (ObjectInfo proc : info1.getChildren()) {
                    TreeItem tiProc = new TreeItem(tiProcNode, SWT.NONE);
                    tiProc.setText(proc.getName());
                    tiProc.setData(proc);
                    tiProc.setImage(UI.Instance.getImage("img_proc"));
                    setStateColor(proc, tiProc, tree);
                }
            }
        }

        // Remove views and procedures node if not needed
        if (tiViews.getItemCount() == 0) {
            // Empty Views and Stored procedures headers are removed, while Tables is always kept
            // and expanded.
            tiViews.dispose();
        }

        if (tiProcNode.getItemCount() == 0) {
            tiProcNode.dispose();
        }

        tiTables.setExpanded(true);
    }

    /**
     * Returns the first item whose logical ID matches id ignoring case; items with no data, such
     * as group headers, are skipped, and null is returned when nothing matches.
     */
    private TreeItem findById(ArrayList<TreeItem> items, String id) {
        TreeItem res = null;

        for (TreeItem item : items) {
            if (item.getData() == null) {
                continue;
            }

            MetaInfo info = (MetaInfo) item.getData();
            String uniqueId = info.getLogicalID();

            if (uniqueId != null && uniqueId.equalsIgnoreCase(id)) {
                res = item;
                break;
            }
        }

        return res;
    }

    /**
     * Fills both combos with the project's connections and then its models in the same order, so
     * index i in either combo refers to the same source.
     */
    public void reloadModelLists() {
        executor.reloadConnectionsList(true, false);

        cbModels1.removeAll();
        cbModels2.removeAll();

        Project project = Application.getInstance().getCurrentProject();

        if (project.getConnections() != null) {
            for (Source source : project.getConnections()) {
                cbModels1.add(source.getDisplayName());
                cbModels2.add(source.getDisplayName());

                // The data key uses the index the item has just received, which is item count
                // minus one, so for the third source added the key is "source2".
                cbModels1.setData("source" + (cbModels1.getItemCount() - 1), source);
                cbModels2.setData("source" + (cbModels2.getItemCount() - 1), source);
            }
        }

        if (project.getModels() != null) {
            for (SourceVisualModel source : project.getModels()) {
                cbModels1.add(source.getDisplayName());
                cbModels1.setData("source" + (cbModels1.getItemCount() - 1), source);

                cbModels2.add(source.getDisplayName());
                cbModels2.setData("source" + (cbModels2.getItemCount() - 1), source);
            }
        }

        // Turns on the comparison context and asks the ribbon to refresh, so the compare commands
        // become available.
        UI.Instance.addContext("ctx_project_compare_schema_selected");
        UI.Instance.contextUpdateNeeded();
    }

    /**
     * Shows the script for the selected item; the editor text of the previous master item is first
     * saved to the cache so user edits are not lost.
     */
    protected void onSelectItem(Tree tree) {
        try {
            if (currentInfo != null) {
                scriptCache.put(currentInfo, executor.getScriptText());
            }

            executor.setScriptText("");

            boolean canGenerateScript = false;

            // Only the first selected item is used.
            TreeItem selected = tree.getSelection()[0];
            MetaInfo selectedInfo = null;

            if (selected.getData() != null) {
                selectedInfo = (MetaInfo) selected.getData();

                // Scripts are made only for items that differ and are not procedure groups, so
                // headers, equal items and procedure groups leave the editor empty.
                if (selectedInfo.getCompareState() != MetaInfo.COMPARE_EQUAL && !selectedInfo.isProcedureGroup()) {
                    canGenerateScript = true;
                }
            }

            // Only master-tree selections produce a script; selecting in the target tree clears
            // the editor and currentInfo.
            if (tree == tree1 && canGenerateScript) {
                String cachedScript = scriptCache.get(selectedInfo);

                if (cachedScript != null) {
                    executor.setScriptText(cachedScript);
                } else {
                    // On a cache miss the script is generated and then cached right away, so
                    // reselecting the item later does not generate it again.
                    onCreateScript(false);
                    scriptCache.put(selectedInfo, executor.getScriptText());
                }

                currentInfo = selectedInfo;
            } else {
                currentInfo = null;
            }
        } catch (Exception ex) {
            UIExceptionHandler.showException(ex);
        }
    }

    protected void onSourceChanged() {

    }

    /**
     * Inserts a SELECT into the editor for the selected master item: a table gives no column list,
     * a column gives its parent table with that one column, and any other node does nothing.
     */
    protected void onGenerateSelect() {
        String table = null;
        String[] columns = null;

        if (tree1.getSelectionCount() == 1) {
            Object item = tree1.getSelection()[0].getData();

            if (item instanceof TableInfo) {
                table = ((TableInfo) item).getName();
            } else if (item instanceof ColumnInfo) {
                ColumnInfo col = (ColumnInfo) item;
                table = col.getParent().getName();
                columns = new String[] { col.getName() };
            }

            if (table != null) {
                executor.insertSelect(table, columns);
            }
        }
    }

    /**
     * Flips the filter, saves it to settings, and runs a full analysis again to rebuild the trees,
     * so the current combo selections must still name two different sources.
     */
    protected void onHideUnmodifiedItems() {
        try {
            hideUnmodified = !hideUnmodified;

            GlobalSettings settings = Application.getInstance().getServices().openSettings();

            settings.setDiffHideUnmodifiedItems(hideUnmodified);

            Application.getInstance().getServices().putSettings(settings);

            onAnalyzeModels();
        } catch (Exception ex) {
            UIExceptionHandler.showException(ex);
        }

    }

    /**
     * Resets the view by selecting the first entry in both combos, emptying both trees, dropping
     * the navigation lists and clearing the editor; with both combos on the same index, analysis
     * is refused until one of them is changed.
     */
    public void clearInput() {
        cbModels1.select(0);
        cbModels2.select(0);
        tree1.removeAll();
        tree2.removeAll();
        list1 = null;
        list2 = null;
        executor.clearInput();
    }

}
