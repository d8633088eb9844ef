/*
 * Shows database change events for one chosen connection in a tree, with the newest at the top.
 * The user can start or stop monitoring, clear the list, highlight matching queries and export the
 * queries to a file. The widget registers on the application event bus, which delivers connection
 * lists and MonitoringEvent objects to its @Subscribe methods. Starting analyses the chosen
 * source's metadata into metamodel, and the event handler then uses it to show the changed columns
 * of UPDATE events. Ribbon commands are bound by name, and UI contexts are added or removed to
 * reflect whether a connection is chosen and whether any events are listed.
 */
package com.ixdezo.plugins.ui.dbmonitor;

import com.google.common.collect.Ordering;
import com.google.common.eventbus.Subscribe;
import com.ixdezo.analyzers.MetadataQuery;
import com.ixdezo.analyzers.db.DatabaseAnalyzer;
import com.ixdezo.domain.Model;
import com.ixdezo.domain.config.GlobalSettings;
import com.ixdezo.domain.config.Source;
import com.ixdezo.domain.config.SourceDatabase;
import com.ixdezo.domain.metamodel.ColumnInfo;
import com.ixdezo.domain.metamodel.ObjectInfo;
import com.ixdezo.gui.Application;
import com.ixdezo.gui.events.ReloadConnectionListEvent;
import com.ixdezo.gui.util.ClientUtil;
import com.ixdezo.gui.util.MessageDialog;
import com.ixdezo.gui.util.UIExceptionHandler;
import com.ixdezo.gui.view.ViewComposite;
import com.ixdezo.gui.widgets.ribbon.UI;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.wb.swt.SWTResourceManager;

public class ActivityMonitorComposite extends ViewComposite {

    /**
     * Context group name; onClose removes every context in this group when the view closes.
     */
    private static final String CTX_PLUGIN_DBMONITOR = "ctx_plugin_dbmonitor";
    private static final String CTX_PLUGIN_CONNECTION_SELECTED = "ctx_plugin_dbmonitor_connection_selected";
    private static final String CTX_PLUGIN_HAS_EVENTS = "ctx_plugin_dbmonitor_has_events";

    private static final String CMD_PLUGIN_EXPORT = "cmd_plugin_dbmonitor_export";
    private static final String CMD_PLUGIN_CLEAR_LIST = "cmd_plugin_dbmonitor_clear_list";
    private static final String CMD_PLUGIN_START = "cmd_plugin_dbmonitor_start";
    private static final String CMD_PLUGIN_HIGHLIGHT = "cmd_plugin_dbmonitor_highlight";
    /**
     * Cap on kept top-level items: once the tree holds more than this, the bottom (oldest) item is
     * dropped before each new one is inserted.
     */
    private static final int MAX_EVENTS = 500;

    private Label lblConnection;
    private Combo cbConnections;
    private Tree tree;
    private TreeColumn trcTime;
    private TreeColumn trcChange;
    /**
     * Non-null exactly while a monitor is running; onStartStop uses it to decide between starting
     * and stopping.
     */
    private MySqlBinlogEvents monitor;
    /**
     * Formats event timestamps as hours, minutes and seconds for the first column.
     */
    private SimpleDateFormat timeFmt = new SimpleDateFormat("HH:mm:ss");
    /**
     * Table metadata of the monitored connection, set on each start and read by onMonitoringEvent
     * to name the changed columns.
     */
    private Model metamodel;
    /**
     * Taken from the highlight dialog; null means no highlighting. It only affects events that
     * arrive after it is set, and existing items keep their colour.
     */
    private IEventMatcher highlighter = null;

    public ActivityMonitorComposite(Composite parent, int style) {
        super(parent, style);
        initGUI();
        postInitGUI();

    }

    /**
     * Lays out the label, combo and tree with fixed FormLayout offsets; the tree stretches to the
     * bottom and right edges and lines its left edge up with the combo.
     */
    private void initGUI() {
        setLayout(new FormLayout());

        lblConnection = new Label(this, SWT.NONE);
        FormData fd_lblConnection = new FormData();
        fd_lblConnection.right = new FormAttachment(0, 153);
        fd_lblConnection.top = new FormAttachment(0, 10);
        fd_lblConnection.left = new FormAttachment(0, 10);
        lblConnection.setLayoutData(fd_lblConnection);
        lblConnection.setText("Monitor this connection:");

        // Read-only, so the text is always one of the added display names, which onStartStop uses
        // as the key to look up the Source.
        cbConnections = new Combo(this, SWT.READ_ONLY);
        cbConnections.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                onConnectionSelected();
            }
        });
        FormData fd_cbConnections = new FormData();
        fd_cbConnections.top = new FormAttachment(0, 31);
        fd_cbConnections.right = new FormAttachment(0, 361);
        fd_cbConnections.left = new FormAttachment(0, 10);
        cbConnections.setLayoutData(fd_cbConnections);

        tree = new Tree(this, SWT.FULL_SELECTION | SWT.BORDER);
        tree.setLinesVisible(true);
        tree.setHeaderVisible(true);
        FormData fd_tree = new FormData();
        fd_tree.bottom = new FormAttachment(100, -15);
        fd_tree.right = new FormAttachment(100, -13);
        fd_tree.top = new FormAttachment(0, 72);
        fd_tree.left = new FormAttachment(cbConnections, 0, SWT.LEFT);
        tree.setLayoutData(fd_tree);

        // Column 0 holds times, column names and labels; column 1 holds the query, a new value or
        // an old value.
        trcTime = new TreeColumn(tree, SWT.NONE);
        trcTime.setWidth(250);
        trcTime.setText("Changed");

        trcChange = new TreeColumn(tree, SWT.NONE);
        trcChange.setWidth(625);
        trcChange.setText("Details");
    }

    /**
     * Must run after initGUI because reloadConnectionList fills cbConnections.
     */
    private void postInitGUI() {
        // Registration lets the @Subscribe methods below receive bus events; onClose undoes it.
        Application.getInstance().getEventBus().register(this);

        // Fills the combo at once from the open project; later lists arrive through the event bus.
        if (Application.getInstance().getCurrentProject() != null)
            reloadConnectionList(
                    new ReloadConnectionListEvent(Application.getInstance().getCurrentProject().getConnections()));

        // The same CMD_PLUGIN_START command both starts and stops, and onStartStop chooses which
        // based on monitor.
        UI.Instance.bind(CMD_PLUGIN_START, (evt) -> {
            onStartStop();
        });

        UI.Instance.bind(CMD_PLUGIN_CLEAR_LIST, (evt) -> {
            onClearEventList();
        });

        UI.Instance.bind(CMD_PLUGIN_HIGHLIGHT, (evt) -> {
            onHighlight();
        });

        UI.Instance.bind(CMD_PLUGIN_EXPORT, (evt) -> {
            onExport();
        });
    }

    @Override
    protected void checkSubclass() {
        // Disable the check that prevents subclassing of SWT components
    }

    /**
     * Rebuilds the combo from the event's sources and stores each Source under its display name so
     * a selection can be mapped back to it. Two sources with the same display name share one key,
     * and the later one's data is kept.
     */
    @Subscribe
    public void reloadConnectionList(ReloadConnectionListEvent evt) {
        cbConnections.removeAll();
        for (Source source : evt.getConnectionSources()) {
            cbConnections.add(source.getDisplayName());
            cbConnections.setData(source.getDisplayName(), source);
        }
    }

    /**
     * Adds one top-level item per event. For UPDATE events whose table is known in metamodel, it
     * also adds child items for only the columns whose value changed, each with an "Old value"
     * child. Any exception while building adds an "Error: ..." item at the top instead.
     */
    @Subscribe
    public void onMonitoringEvent(MonitoringEvent evt) {

        try {
            // Example: with 501 items the bottom one is disposed, then the new item goes in at
            // index 0.
            if (tree.getItemCount() > MAX_EVENTS) {
                tree.getItems()[tree.getItemCount() - 1].dispose();
            }

            TreeItem tiEvent = new TreeItem(tree, SWT.NONE, 0);
            tiEvent.setData(evt);
            // Bold marks the top-level event line; detail rows keep the tree's normal font.
            tiEvent.setFont(SWTResourceManager.getBoldFont(tree.getFont()));
            tiEvent.setText(new String[]{timeFmt.format(new Date(evt.getTimestamp())), evt.getQuery()});

            // Matching items get a green foreground; the matcher sees the full query text.
            if (highlighter != null && highlighter.matches(evt.getQuery()))
                tiEvent.setForeground(SWTResourceManager.getColor(16, 132, 16));

            // Only UPDATE events get per-column details; every other query type shows just the
            // time and the query.
            if (evt.getQueryType().equalsIgnoreCase("UPDATE")) {
                // Lookup uses the event's table name; a table missing from the metadata shows no
                // details.
                ObjectInfo tableInfo = metamodel.getObjectsByName().get(evt.getTableName());
                if (tableInfo != null) {
                    // Sorted copy by ordinal, so columns are listed in table order while
                    // tableInfo's own list stays unchanged.
                    List<ColumnInfo> columnsByOrdinal = Ordering.from(new Comparator<ColumnInfo>() {
                        public int compare(ColumnInfo o1, ColumnInfo o2) {
                            return Integer.compare(o1.getOrdinal(), o2.getOrdinal());
                        }
                    }).sortedCopy(tableInfo.getColumns());

                    int rowNum = 1;
                    for (MonitoringEventRow row : evt.getRows()) {
                        List<String> originalValues = row.getOriginalColumnValues();
                        List<String> updatedValues = row.getUpdatedColumnValues();

                        // With a single row, changed columns hang directly under the event item;
                        // with more rows, each row gets its own "Row #n" child, numbered from 1.
                        TreeItem tiRowUpdated = tiEvent;
                        if (evt.getRows().size() > 1) {
                            tiRowUpdated = new TreeItem(tiEvent, SWT.NONE);
                            tiRowUpdated.setText(0, "Row #" + rowNum);
                        }
                        for (ColumnInfo col : columnsByOrdinal) {
                            // Ordinals are one-based and the value lists are zero-based, so
                            // ordinal 3 reads index 2.
                            String orgValue = originalValues.get(col.getOrdinal() - 1);
                            String newValue = updatedValues.get(col.getOrdinal() - 1);
                            // Unchanged columns are skipped, so setting a column to its current
                            // value adds nothing for it.
                            if (!ClientUtil.safeEquals(orgValue, newValue)) {
                                TreeItem tiCol = new TreeItem(tiRowUpdated, SWT.NONE);
                                tiCol.setText(0, col.getName());
                                tiCol.setText(1, newValue);

                                TreeItem tiColOld = new TreeItem(tiCol, SWT.NONE);
                                tiColOld.setText(0, "Old value");
                                tiColOld.setText(1, orgValue);
                            }
                        }
                        rowNum++;
                    }
                }
            }
        } catch (Exception ex) {
            // Any partly built event item stays, and this error item is inserted above it.
            TreeItem tiEvent = new TreeItem(tree, SWT.NONE, 0);
            tiEvent.setText("Error: " + ex.toString());
        }

        // Added even after an error, because an item was listed either way.
        UI.Instance.addContext(CTX_PLUGIN_HAS_EVENTS);
    }

    protected void onConnectionSelected() {
        UI.Instance.addContext(CTX_PLUGIN_CONNECTION_SELECTED);
    }

    /**
     * Also drops the has-events context, since the tree is now empty.
     */
    private void onClearEventList() {
        tree.removeAll();
        UI.Instance.removeContext(CTX_PLUGIN_HAS_EVENTS);
    }

    @Override
    public void onClose() {
        // Removes this view's contexts, stops receiving bus events and stops any running monitor;
        // an IOException from stopping is discarded.
        UI.Instance.removeContextsInGroup(CTX_PLUGIN_DBMONITOR);
        Application.getInstance().getEventBus().unregister(this);
        try {
            stopMonitoring();
        } catch (IOException e) {
        }
    }

    /**
     * Toggles monitoring. Starting reads the chosen Source from the combo data, analyses its
     * metadata, then creates and starts a monitor. Only a successful start switches the button to
     * its stop state and locks the combo. A failed start stops the monitor and clears the field,
     * so the next press tries again. Any Throwable is shown to the user, and the wait cursor is
     * always hidden.
     */
    private void onStartStop() {
        try {
            ClientUtil.showWaitCursor();
            if (monitor != null) {
                stopMonitoring();
            } else {
                // The cast assumes the chosen connection is a SourceDatabase; any other Source
                // type throws, and the catch below shows the error.
                SourceDatabase source = (SourceDatabase) cbConnections.getData(cbConnections.getText());
                // Metadata is loaded before the monitor starts, so metamodel is ready for the
                // first event.
                metamodel = DatabaseAnalyzer.getAnalyzer(source, null).analyze(new MetadataQuery(true, true, true));

                monitor = new MySqlBinlogEvents(source.getConfig());

                if (monitor.start()) {
                    UI.Instance.getByCommand(CMD_PLUGIN_START).setPulse(1500);
                    UI.Instance.getByCommand(CMD_PLUGIN_START).setTitle("Stop monitoring");
                    cbConnections.setEnabled(false);
                } else {
                    monitor.stop();
                    monitor = null;
                }
            }

        } catch (Throwable ex) {
            UIExceptionHandler.showException(ex);
        } finally {
            ClientUtil.hideWaitCursor();
        }
    }

    /**
     * Resets the button and combo even when nothing is running, so onClose can call it whatever
     * the state.
     */
    private void stopMonitoring() throws IOException {
        cbConnections.setEnabled(true);
        UI.Instance.getByCommand(CMD_PLUGIN_START).setPulse(0);
        UI.Instance.getByCommand(CMD_PLUGIN_START).setTitle("Start monitoring");
        if (monitor != null) {
            monitor.stop();
            monitor = null;
        }
    }

    /**
     * Writes the query of each top-level item, one per line, to a chosen .sql file. Items are
     * walked top to bottom, so the newest query comes first. Error items carry no data and are
     * skipped, and column detail children are not exported.
     */
    private void onExport() {
        try {
            ClientUtil.showWaitCursor();
            GlobalSettings settings = Application.getInstance().getGlobalSettings();
            FileDialog dlg = new FileDialog(getShell(), SWT.SAVE);
            dlg.setFilterExtensions(new String[]{"*.sql"});
            dlg.setText("Export SQL statements");
            dlg.setOverwrite(true);
            if (settings.getLastProjectDirectory() != null)
                dlg.setFilterPath(settings.getLastProjectDirectory());

            // open returns null when the user cancels, which ends the export without a message.
            String file = dlg.open();

            if (file != null) {

                StringBuffer output = new StringBuffer();
                for (TreeItem item : tree.getItems()) {
                    MonitoringEvent evt = (MonitoringEvent) item.getData();
                    if (evt == null)
                        continue;
                    output.append(evt.getQuery())
                            .append("\n");
                }

                // This overload writes with the platform default encoding and replaces any
                // existing file, which the dialog already asked about through setOverwrite.
                FileUtils.writeStringToFile(new File(file), output.toString());

                // Answering yes opens the file with the program the operating system associates
                // with it.
                if (SWT.YES == MessageDialog.showYesNo("Export", "",
                        "Successfully exported SQL statements to " + file + ".\n\n" + "Would you like to open the file?",
                        MessageDialog.MESSAGETYPE_INFO))
                    Program.launch(file);
            }
        } catch (Exception ex) {
            UIExceptionHandler.showException(ex);
        } finally {
            ClientUtil.hideWaitCursor();
        }
    }

    /**
     * Opens the modal filter dialog, and open blocks until the dialog closes. Closing it without
     * OK leaves getMatcher null, which turns highlighting off.
     */
    private void onHighlight() {
        FilterDlg dlg = new FilterDlg(getShell(), SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
        dlg.open();
        highlighter = dlg.getMatcher();
    }
}
