/*
 * A panel that lists a model's verifier issues in a tree grouped into errors, warnings and
 * information. Its context menu can jump to an issue's object, run autofix callbacks and ignore
 * issues. refresh rebuilds the tree from ModelVerifier and filters it through ignored, which looks
 * up keys in the global settings' verifier ignore map. The ignore actions write to that map, save
 * the settings and call refresh again. Each issue leaf carries its ModelIssue as item data, and
 * the selection-based handlers read it back from the single selected item.
 */
package com.ixdezo.gui.modelling;

import com.ixdezo.api.IModelFixCallback;
import com.ixdezo.api.ModelIssue;
import com.ixdezo.api.ModelVerifier;
import com.ixdezo.domain.Model;
import com.ixdezo.domain.config.GlobalSettings;
import com.ixdezo.domain.metamodel.MetaInfo;
import com.ixdezo.gui.Application;
import com.ixdezo.gui.util.MessageDialog;
import com.ixdezo.gui.util.ResourceMapper;
import com.ixdezo.gui.util.UIExceptionHandler;
import com.ixdezo.gui.widgets.ribbon.UI;

import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

public class ModelIssuesCtl extends Composite {
    private Tree tree;
    private Menu ctxMenu;
    private MenuItem miOpenInModelExplorer;
    private MenuItem miAutofixIssue;
    private MenuItem miAutofixAllIssuesKind;
    private MenuItem mnuIgnore;
    private Menu menu;
    private MenuItem miIgnoreSelectedIssue;
    private MenuItem miIgnoreAllSimilarIssues;
    private MenuItem miClearIgnores;
    private MenuItem miAutofixAllIssues;
    /**
     * Set by refresh; stays null until the first refresh, which the bulk autofix actions check.
     */
    private ModelVerifier verifier;
    /**
     * Loaded in postInitGUI; the ignore actions change its verifier ignore map and save the whole
     * settings object back.
     */
    private GlobalSettings settings;
    /**
     * Last model passed to refresh, reused by the ignore actions to rebuild the tree.
     */
    private Model model;

    public ModelIssuesCtl(Composite parent, int style) {
        super(parent, style);
        // initGUI must run first, because postInitGUI attaches a listener to the context menu that
        // initGUI creates.
        this.initGUI();
        this.postInitGUI();
    }

    /**
     * Initializes the GUI.
     **/
    private void initGUI() {
        this.setLayout(new FillLayout(SWT.HORIZONTAL));
        this.tree = new Tree(this, SWT.NONE);
        this.ctxMenu = new Menu(this.tree);
        this.tree.setMenu(this.ctxMenu);
        {
            this.miOpenInModelExplorer = new MenuItem(this.ctxMenu, SWT.NONE);
            this.miOpenInModelExplorer.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent evt) {
                    ModelIssuesCtl.this.onItemDoubleClicked();
                }
            });
            this.miOpenInModelExplorer.setText("Open in Model Explorer");
        }
        new MenuItem(this.ctxMenu, SWT.SEPARATOR);
        {
            this.miAutofixIssue = new MenuItem(this.ctxMenu, SWT.NONE);
            this.miAutofixIssue.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent evt) {
                    ModelIssuesCtl.this.onAutoFixIssue();
                }
            });
            this.miAutofixIssue.setText("Autofix issue");
        }
        {
            this.miAutofixAllIssuesKind = new MenuItem(this.ctxMenu, SWT.NONE);
            this.miAutofixAllIssuesKind.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent evt) {
                    ModelIssuesCtl.this.onAutoFixSimilarIssues();
                }
            });
            this.miAutofixAllIssuesKind.setText("Autofix all similar issues...");
        }
        {
            this.miAutofixAllIssues = new MenuItem(this.ctxMenu, SWT.NONE);
            this.miAutofixAllIssues.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent evt) {
                    ModelIssuesCtl.this.onAutoFixAllIssues();
                }
            });
            this.miAutofixAllIssues.setText("Autofix all issues...");
        }
        new MenuItem(this.ctxMenu, SWT.SEPARATOR);
        {
            // This item opens the Ignore submenu built below.
            this.mnuIgnore = new MenuItem(this.ctxMenu, SWT.CASCADE);
            this.mnuIgnore.setText("Ignore");
            {
                this.menu = new Menu(this.mnuIgnore);
                this.mnuIgnore.setMenu(this.menu);
                {
                    this.miIgnoreSelectedIssue = new MenuItem(this.menu, SWT.NONE);
                    this.miIgnoreSelectedIssue.addSelectionListener(new SelectionAdapter() {
                        @Override
                        public void widgetSelected(SelectionEvent evt) {
                            ModelIssuesCtl.this.onIgnoreSelected();
                        }
                    });
                    this.miIgnoreSelectedIssue.setText("Selected issue");
                }
                {
                    this.miIgnoreAllSimilarIssues = new MenuItem(this.menu, SWT.NONE);
                    this.miIgnoreAllSimilarIssues.addSelectionListener(new SelectionAdapter() {
                        @Override
                        public void widgetSelected(SelectionEvent evt) {
                            ModelIssuesCtl.this.onIgnoreAllSimilar();
                        }
                    });
                    this.miIgnoreAllSimilarIssues.setText("All similar issues");
                }
                new MenuItem(this.menu, SWT.SEPARATOR);
                {
                    this.miClearIgnores = new MenuItem(this.menu, SWT.NONE);
                    this.miClearIgnores.addSelectionListener(new SelectionAdapter() {
                        @Override
                        public void widgetSelected(SelectionEvent evt) {
                            ModelIssuesCtl.this.onClearIgnores();
                        }
                    });
                    this.miClearIgnores.setText("Clear ignores");
                }
            }
        }
        // Double-click runs the same handler as the Open in Model Explorer item.
        this.tree.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseDoubleClick(MouseEvent evt) {
                ModelIssuesCtl.this.onItemDoubleClicked();
            }
        });
    }

    /**
     * Does some preliminary work after the GUI is initialized.
     **/
    private void postInitGUI() {
        this.settings = Application.getInstance().getGlobalSettings();
        this.ctxMenu.addMenuListener(new MenuListener() {
            @Override
            public void menuShown(MenuEvent evt) {
                // The menu is reused, so each time it opens both autofix items are first reset to
                // disabled, then re-enabled only if the single selected item is an issue with a
                // fix callback.
                ModelIssuesCtl.this.miAutofixIssue.setEnabled(false);
                ModelIssuesCtl.this.miAutofixIssue.setText("No autofix available");
                ModelIssuesCtl.this.miAutofixAllIssuesKind.setEnabled(false);
                ModelIssuesCtl.this.miAutofixAllIssuesKind.setText("No autofix available for this issue category");
                ModelIssuesCtl.this.ifFixAvailable((issue) -> {
                    ModelIssuesCtl.this.miAutofixIssue.setEnabled(true);
                    ModelIssuesCtl.this.miAutofixIssue.setText("Autofix issue");
                    ModelIssuesCtl.this.miAutofixAllIssuesKind.setEnabled(true);
                    ModelIssuesCtl.this.miAutofixAllIssuesKind.setText("Autofix all similar issues...");
                });
            }

            @Override
            public void menuHidden(MenuEvent evt) {
            }
        });
    }

    @Override
    protected void checkSubclass() {
    }

    protected void onItemDoubleClicked() {
        // Acts only on a single selection; the issue's object is selected in the current model
        // controller's content tree.
        if (this.tree.getSelectionCount() == 1) {
            ModelIssue issue = (ModelIssue) this.tree.getSelection()[0].getData();
            // category nodes carry no issue
            if (issue != null) {
                Application.getInstance().getCurrentModelCtl().selectItemInContentTree(issue.getObject());
            }
        }
    }

    protected void onAutoFixIssue() {
        // ifFixAvailable guarantees a single selected issue with a non-null callback. An ignored
        // issue is not fixed and the model is not marked dirty, but the model and diagrams are
        // still refreshed. Exceptions from the fix are shown to the user rather than passed on.
        this.ifFixAvailable((issue) -> {
            try {
                if (!this.ignored(issue)) {
                    issue.getFixCallback().fix(issue.getObject());
                    Application.getInstance().getCurrentModelCtl().setDirty(true);
                }
                Application.getInstance().getCurrentModelCtl().refreshModelAndDiagrams();
            } catch (Exception ex) {
                UIExceptionHandler.showException(ex);
            }
        });
    }

    protected void onAutoFixSimilarIssues() {
        if (SWT.YES == MessageDialog.showYesNo("Fix similar issues", "",
                "Do you want to attempt fixing the selected issue and all similar issues?\n\n" +
                        "Note that not all issues may have an autofix available.", MessageDialog.MESSAGETYPE_INFO)) {
            // After confirmation, fixes every non-ignored issue whose category token equals the
            // selected issue's and that has a fix callback; issues with a null token never match.
            // The model is marked dirty and refreshed once after the loop, whether or not any fix
            // ran.
            if (this.verifier != null && this.tree.getSelectionCount() == 1) {
                ModelIssue selectedIssue = (ModelIssue) this.tree.getSelection()[0].getData();
                if (selectedIssue != null && selectedIssue.getCategoryToken() != null) {
                    for (ModelIssue issue : this.verifier.getIssues()) {
                        if (!this.ignored(issue) && (issue.getCategoryToken() != null && issue.getCategoryToken().equals(selectedIssue.getCategoryToken())) && (issue.getFixCallback() != null)) {
                            issue.getFixCallback().fix(issue.getObject());
                        }
                    }
                    Application.getInstance().getCurrentModelCtl().setDirty(true);
                    Application.getInstance().getCurrentModelCtl().refreshModelAndDiagrams();
                }
            }
        }
    }

    protected void onAutoFixAllIssues() {
        // The verifier check is part of the condition, so before the first refresh the
        // confirmation is still shown but nothing happens afterwards. Unlike the similar-issue
        // action, no category filter applies.
        if (SWT.YES == MessageDialog.showYesNo("Fix all issues", "",
                "Do you want to attempt fixing all issues?\n\n" +
                        "Note that not all issues may have an autofix available.", MessageDialog.MESSAGETYPE_INFO)
                && this.verifier != null) {
            for (ModelIssue issue : this.verifier.getIssues()) {
                if (!this.ignored(issue) && (issue.getFixCallback() != null)) {
                    issue.getFixCallback().fix(issue.getObject());
                }
            }
            Application.getInstance().getCurrentModelCtl().setDirty(true);
            Application.getInstance().getCurrentModelCtl().refreshModelAndDiagrams();
        }
    }

    /**
     * Calls consumer only when exactly one tree item is selected, that item carries an issue
     * (group nodes carry none) and the issue has a fix callback; otherwise does nothing.
     */
    private void ifFixAvailable(Consumer<ModelIssue> consumer) {
        if (this.tree.getSelectionCount() == 1) {
            ModelIssue issue = (ModelIssue) this.tree.getSelection()[0].getData();
            if (issue != null) {
                IModelFixCallback callback = issue.getFixCallback();
                if (callback != null) {
                    consumer.accept(issue);
                }
            }
        }
    }

    // Empties all ignores
    protected void onClearIgnores() {
        try {
            // Per-object and per-category entries share one map, so this removes both kinds.
            this.settings.getVerifierIgnores().clear();
            Application.getInstance().getServices().putSettings(this.settings);
            refresh(model);
        } catch (Throwable ex) {
            UIExceptionHandler.showException(ex);
        }
    }

    // Ignore all issues similar to the selected issue
    protected void onIgnoreAllSimilar() {
        try {
            if (this.tree.getSelectionCount() == 1) {
                ModelIssue issue = (ModelIssue) this.tree.getSelection()[0].getData();
                if (issue != null && issue.getCategoryToken() != null) {
                    // A category ignore is keyed by the bare category token with the value "C",
                    // which hides every issue in that category.
                    this.settings.getVerifierIgnores().put(issue.getCategoryToken(), "C");
                    Application.getInstance().getServices().putSettings(this.settings);
                }
            }
            // The tree is rebuilt even when the selection held no issue.
            refresh(model);
        } catch (Throwable ex) {
            UIExceptionHandler.showException(ex);
        }
    }

    // Ignores selected issue
    protected void onIgnoreSelected() {
        try {
            if (this.tree.getSelectionCount() == 1) {
                ModelIssue issue = (ModelIssue) this.tree.getSelection()[0].getData();
                if (issue != null && (issue.getObject().getUniqueID() != null) && (issue.getCategoryToken() != null)) {
                    // The per-object key is the unique ID, an underscore and the category token,
                    // so ID 42 with token X gives "42_X". Issues that lack either part cannot be
                    // ignored one at a time.
                    String key = issue.getObject().getUniqueID() + "_" + issue.getCategoryToken();
                    this.settings.getVerifierIgnores().put(key, "M");
                    Application.getInstance().getServices().putSettings(this.settings);
                }
            }
            refresh(model);
        } catch (Throwable ex) {
            UIExceptionHandler.showException(ex);
        }
    }

    // return true if the issue should be ignored
    private boolean ignored(ModelIssue issue) {
        boolean res = false;
        // The per-object key is checked first, then the bare category key. An issue without a
        // unique ID can still be hidden by a category ignore, and an issue without a token is
        // never ignored.
        if ((issue.getObject().getUniqueID() != null) && (issue.getCategoryToken() != null)) {
            String key = issue.getObject().getUniqueID() + "_" + issue.getCategoryToken();
            res = this.settings.getVerifierIgnores().containsKey(key);
        }
        if (!res && (issue.getCategoryToken() != null)) {
            res = this.settings.getVerifierIgnores().containsKey(issue.getCategoryToken());
        }
        return res;
    }

    public void refresh(Model model) {
        this.model = model;
        // The tree is cleared and rebuilt from scratch, so the previous selection is not kept.
        verifier = ModelVerifier.getInstance(model);
        this.tree.removeAll();
        // All three group nodes are always created and disposed later if they stay empty.
        TreeItem errors = new TreeItem(this.tree, SWT.NONE);
        errors.setImage(UI.Instance.getImage("img_error"));
        errors.setText("Errors");
        TreeItem warnings = new TreeItem(this.tree, SWT.NONE);
        warnings.setImage(UI.Instance.getImage("img_warning"));
        warnings.setText("Warnings");
        TreeItem infos = new TreeItem(this.tree, SWT.NONE);
        infos.setImage(UI.Instance.getImage("img_info"));
        infos.setText("Information");
        for (ModelIssue issue : verifier.getIssues()) {
            if (!this.ignored(issue)) {
                TreeItem parent = null;
                // severity: 1 = error, 2 = warning, 3 = information
                if (issue.getSeverity() == 1) {
                    parent = errors;
                } else if (issue.getSeverity() == 2) {
                    parent = warnings;
                } else if (issue.getSeverity() == 3) {
                    parent = infos;
                }
                // Issues with a severity other than 1, 2 or 3 are left out of the tree.
                if (parent != null) {
                    TreeItem item = new TreeItem(parent, SWT.NONE);
                    // Only MetaInfo objects get an icon, and only when ResourceMapper returns one.
                    if ((issue.getObject() instanceof MetaInfo)) {
                        MetaInfo metaInfo = (MetaInfo) issue.getObject();
                        Image image = ResourceMapper.iconOf(metaInfo);
                        if (image != null) {
                            item.setImage(image);
                        }
                    }
                    item.setText(issue.getObject().getName() + ": " + issue.getDescription());
                    // The menu and double-click handlers read this link back.
                    item.setData(issue);
                }
            }
        }
        // The Information group stays collapsed.
        errors.setExpanded(true);
        warnings.setExpanded(true);
        // Must run after all leaves are added, since it counts children; three warnings give
        // "Warnings (3)".
        this.updateOrDispose(errors);
        this.updateOrDispose(warnings);
        this.updateOrDispose(infos);
    }

    /**
     * Disposes a group node with no children, otherwise appends its child count to its text. It
     * must run once per node, because a second call would append a second count.
     */
    public void updateOrDispose(TreeItem node) {
        if (node.getItemCount() == 0) {
            node.dispose();
        } else {
            node.setText(node.getText() + " (" + node.getItemCount() + ")");
        }
    }
}
