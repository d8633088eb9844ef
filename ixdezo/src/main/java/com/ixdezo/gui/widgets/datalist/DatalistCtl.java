/*
 * Shows a query result in an SWT grid and writes the user's edits back to the database. populate
 * reads a ResultSet into columns and rows. It checks whether the result comes from one table whose
 * whole primary key is present, and only then attaches a RowChanges record to each loaded row.
 * Cell editing, new rows, deletions and CSV import update those records and the changedRows index
 * list, and updateStyles colours the pending rows. onChangesApply turns each pending row into a
 * parameterised UPDATE, INSERT or DELETE, runs them in one transaction and reloads the grid
 * through rerunQuery, which re-executes the stored query; CSV export re-runs that same query on a
 * fresh connection.
 */
package com.ixdezo.gui.widgets.datalist;

import com.ixdezo.analyzers.db.ConnectionProvider;
import com.ixdezo.analyzers.db.MetadataCache;
import com.ixdezo.api.plugins.dialect.Dialect;
import com.ixdezo.domain.Model;
import com.ixdezo.domain.dialect.DialectConfig;
import com.ixdezo.domain.metamodel.ColumnInfo;
import com.ixdezo.domain.metamodel.TableInfo;
import com.ixdezo.gui.Application;
import com.ixdezo.gui.util.ClientUtil;
import com.ixdezo.gui.util.MessageDialog;
import com.ixdezo.gui.util.UIExceptionHandler;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ControlEditor;
import org.eclipse.swt.custom.TableCursor;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.wb.swt.SWTResourceManager;
import org.supercsv.io.CsvMapReader;
import org.supercsv.io.CsvResultSetWriter;
import org.supercsv.prefs.CsvPreference;

public class DatalistCtl extends Composite {
	private Table table;
	private ToolBar toolBar;
	private ToolItem tbiAddRow;
	private ToolItem tbiDeleteRow;
	private ToolItem tbiSep1;
	private ToolItem tbiApplyChanges;
	private ToolItem tbiDiscardChanges;
	private ToolItem tbiSep2;
	private ToolItem tbiReRunQuery;
	
	/**
	 * Which rows an export covers; the menu only ever passes Query.
	 */
	private static enum ExportScope {
		Selected, Query, Table
	}
	
	private ArrayList<ToolItem> allToolbarItems = new ArrayList<>();
	/**
	 * Table item indexes of rows with pending work (edited, added or marked for deletion); each
	 * entry must equal the row's RowChanges.rowIndex and its current position in the table, since
	 * onChangesApply and updateStyles look items up by it.
	 */
	private ArrayList<Integer> changedRows = new ArrayList<>();
	/**
	 * Primary key column names per source table, filled in populate from DatabaseMetaData for
	 * tables that have at least one writable column.
	 */
	private HashMap<String, ArrayList<String>> pkeys = new HashMap<>();
	/**
	 * Column labels in grid order; used as the SQL column names when statements are built and to
	 * match CSV header names.
	 */
	private ArrayList<String> columnNames = new ArrayList<>();
	/**
	 * Parallel to columnNames: true when the driver reports the column as nullable, which lets an
	 * empty cell be written as SQL NULL.
	 */
	private ArrayList<Boolean> nullable = new ArrayList<>();

	private ControlEditor editor = null;
	private TableCursor cursor;
	private ConnectionProvider connectionProvider;
	/**
	 * Table that edits are written to, or null when the current result is read-only.
	 */
	private String editableTableName;
	/**
	 * SQL text re-executed by rerunQuery and by CSV export.
	 */
	private String query;
	private Menu menu;
	private MenuItem miExportCSV;
	private Menu menu_1;
	private MenuItem miExportCSVSelected;
	private MenuItem miExportCSVQuery;
	private Model model;
	private DialectConfig config;
	private ToolItem tbiSep3;
	private ToolItem tbiImportExport;

	/**
	 * Create the composite.
	 *
	 * @param parent
	 * @param style
	 */
	public DatalistCtl(Composite parent, int style) {
		super(parent, style);
		
		// postInitGUI uses the table and toolbar created here, so the two calls must stay in this
		// order.
		initGUI();
		
		postInitGUI();
	}

	/**
	 * Creates the table and the toolbar.
	 */
	private void initGUI() {
		setLayout(new FormLayout());
		
		table = new Table(this, SWT.BORDER | SWT.FULL_SELECTION | SWT.SINGLE);
		FormData fd_table = new FormData();
		fd_table.bottom = new FormAttachment(100, -10);
		fd_table.right = new FormAttachment(100, -10);
		// The table starts 48 pixels down, below the toolbar band that runs from 10 to 33 pixels.
		fd_table.top = new FormAttachment(0, 48);
		fd_table.left = new FormAttachment(0, 10);
		table.setLayoutData(fd_table);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		
		toolBar = new ToolBar(this, SWT.FLAT | SWT.RIGHT);
		FormData fd_toolBar = new FormData();
		fd_toolBar.bottom = new FormAttachment(0, 33);
		fd_toolBar.right = new FormAttachment(100, -10);
		fd_toolBar.top = new FormAttachment(0, 10);
		fd_toolBar.left = new FormAttachment(0, 10);
		toolBar.setLayoutData(fd_toolBar);
		
		tbiAddRow = new ToolItem(toolBar, SWT.NONE);
		// The editing buttons start disabled; populate enables Add and Delete only for an editable
		// result, and updateStyles enables Apply and Discard once something is pending.
		tbiAddRow.setEnabled(false);
		tbiAddRow.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent evt) {
				onRowAdd(true);
			}
		});
		tbiAddRow.setImage(SWTResourceManager.getImage(DatalistCtl.class, "/img/app/table/table_row_add.png"));
		tbiAddRow.setText("New row");
		
		tbiDeleteRow = new ToolItem(toolBar, SWT.NONE);
		tbiDeleteRow.setEnabled(false);
		tbiDeleteRow.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent evt) {
				onRowDelete();
			}
		});
		tbiDeleteRow.setImage(SWTResourceManager.getImage(DatalistCtl.class, "/img/app/table/table_row_delete.png"));
		tbiDeleteRow.setText("Delete row");
		
		tbiSep1 = new ToolItem(toolBar, SWT.SEPARATOR);
		tbiSep1.setText("New Item");
		
		tbiApplyChanges = new ToolItem(toolBar, SWT.NONE);
		tbiApplyChanges.setEnabled(false);
		tbiApplyChanges.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent evt) {
				onChangesApply();
			}
		});
		tbiApplyChanges.setImage(SWTResourceManager.getImage(DatalistCtl.class, "/img/app/table/table_row_ok.png"));
		tbiApplyChanges.setText("Apply changes");
		
		tbiDiscardChanges = new ToolItem(toolBar, SWT.NONE);
		tbiDiscardChanges.setEnabled(false);
		tbiDiscardChanges.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent evt) {
				onChangesDiscard();
			}
		});
		tbiDiscardChanges.setImage(SWTResourceManager.getImage(DatalistCtl.class, "/img/app/table/table_row_revert.png"));
		tbiDiscardChanges.setText("Discard changes");
		
		tbiSep2 = new ToolItem(toolBar, SWT.SEPARATOR);
		tbiSep2.setText("New Item");
		
		tbiReRunQuery = new ToolItem(toolBar, SWT.NONE);
		tbiReRunQuery.setEnabled(false);
		tbiReRunQuery.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent evt) {
				onRerunQuery();
			}
		});
		tbiReRunQuery.setImage(SWTResourceManager.getImage(DatalistCtl.class, "/img/app/toolbar/task/media_play_32.png"));
		tbiReRunQuery.setText("Run query again");
		
		tbiSep3 = new ToolItem(toolBar, SWT.SEPARATOR);
		tbiSep3.setText("New Item");
		
		tbiImportExport = new ToolItem(toolBar, SWT.NONE);
		tbiImportExport.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent evt) {
				onShowExportImportMenu();
			}
		});
		tbiImportExport.setImage(SWTResourceManager.getImage(DatalistCtl.class, "/img/app/table/table_row.png"));
		tbiImportExport.setText("Import/Export");
	}

	private void postInitGUI() {
		// Collects the items whose style includes SWT.SEPARATOR and disables them.
		for (ToolItem item : toolBar.getItems()) {
			if ((item.getStyle() & SWT.SEPARATOR) != 0)
				allToolbarItems.add(item);
		}
		
		enableToolItems(false, allToolbarItems.toArray(new ToolItem[allToolbarItems.size()]));
		
		// The TableCursor moves cell by cell over the table, and the ControlEditor places the
		// editing Text over the cursor.
		cursor = new TableCursor(table, SWT.NONE);
		editor = new ControlEditor(cursor);

		menu = new Menu(this);
		
		miExportCSV = new MenuItem(menu, SWT.CASCADE);
		miExportCSV.setText("CSV");
		
		menu_1 = new Menu(miExportCSV);
		miExportCSV.setMenu(menu_1);
		
		miExportCSVSelected = new MenuItem(menu_1, SWT.NONE);
		miExportCSVSelected.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent evt) {
				// This item, labelled Import, runs the CSV import.
				onCSVImport();
			}
		});
		miExportCSVSelected.setText("Import...");
		
		miExportCSVQuery = new MenuItem(menu_1, SWT.NONE);
		miExportCSVQuery.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent evt) {
				onCSVExport(ExportScope.Query);
			}
		});
		miExportCSVQuery.setText("Export...");

		// Makes the editing Text fill the whole cell.
		editor.grabHorizontal = true;
		editor.grabVertical = true;

		cursor.addMouseListener(new MouseAdapter() {
			public void mouseDown(MouseEvent e) {
				startEditing();
			}
		});
		
		// A plain selection does nothing; only a default selection (Enter or double-click) starts
		// editing.
		cursor.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
			}

			public void widgetDefaultSelected(SelectionEvent event) {
				startEditing();
			}
		});
	}
	
	/**
	 * Starts in-place editing of the cell under the cursor.
	 */
	public void startEditing() {
		// Each call creates a fresh Text over the cursor cell, filled with that cell's current
		// text. Every exit path disposes it: Tab moves on and calls this method again, Enter and
		// Esc dispose it, and losing focus disposes it.
		final Text text = new Text(cursor, SWT.NONE);

		text.setFocus();
		text.setText(cursor.getRow().getText(cursor.getColumn()));
		text.setFocus();

		// Copy the data over and move to the next or previous cell
		// when the user hits TAB or SHIFT+TAB
		text.addListener(SWT.Traverse, new Listener() {
			public void handleEvent(Event evt) {
				// Cancels the default traversal so focus stays in the editor; Tab on the last
				// column, or Shift+Tab on the first, does nothing and the editor stays open.
				evt.doit = false;
				
				if (evt.detail == SWT.TRAVERSE_TAB_NEXT) {
					if (cursor.getColumn()+1 < table.getColumnCount()) {
						final TableItem row = cursor.getRow();
						// The value is copied into the item before the editor is disposed and the
						// cursor moves, so the typed text is kept.
						row.setText(cursor.getColumn(), text.getText());
						text.dispose();
						
						cursor.setSelection(row, cursor.getColumn()+1);
						startEditing();
					}
				}
				
				if (evt.detail == SWT.TRAVERSE_TAB_PREVIOUS) {
					if (cursor.getColumn() > 0) {
						final TableItem row = cursor.getRow();
						row.setText(cursor.getColumn(), text.getText());
						text.dispose();
						
						cursor.setSelection(row, cursor.getColumn()-1);
						startEditing();
					}
				}
			}
		});

		// Copy the data over when the text editor loses focus
		text.addFocusListener(new FocusListener() {
			public void focusLost(FocusEvent evt) {
				final String val = text.getText();
				updateColumnText(cursor.getRow(), cursor.getColumn(), val);
				updateStyles();
			}

			public void focusGained(FocusEvent evt) {
			}
		});

		// Copy the data over and close the text editor on "ENTER",
		// close it without copying on "ESC"
		text.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent event) {
				// The CR case has no break, so Enter writes the value and then falls into the ESC
				// case, which disposes the editor; Esc alone disposes it without writing.
				switch (event.keyCode) {
				case SWT.CR: {
					final String val = text.getText();
					updateColumnText(cursor.getRow(), cursor.getColumn(), val);
					if (val.equals("NULL")) {
						text.selectAll();
					}
				}
				case SWT.ESC:
					text.dispose();
					break;
				}
			}
		});
	
		// Registered after the copying listener, so the value is written back before this one
		// disposes the editor.
		text.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				text.dispose();
			}
		});

		editor.setEditor(text);
	}

	/**
	 * For a loaded row of an editable result, stores the value in RowChanges.updated, sets changed
	 * and adds the row to changedRows once. Added rows only get the item text, because
	 * onChangesApply reads an added row's values from the item itself. Rows without RowChanges
	 * (read-only results) just show the new text.
	 */
	public void updateColumnText(TableItem item, int column, String val) {
		try {
			RowChanges rowChanges = (RowChanges) item.getData();
			
			if (rowChanges != null && rowChanges.added) {
				item.setText(column, val);
				
			} else {
				if (rowChanges != null) {
					rowChanges.updated.set(column, val);
					rowChanges.changed = true;
					if (!changedRows.contains(rowChanges.rowIndex))
						changedRows.add(rowChanges.rowIndex);
				}
				
				item.setText(column, val);
				// Restyling is queued with asyncExec so it runs after the current event has
				// finished.
				Display.getCurrent().asyncExec(() -> updateStyles());
			}
		}
		catch (Throwable t) {
			UIExceptionHandler.showException(t);
		}
	}
	
	/**
	 * Highlights changed, deleted and added rows.
	 */
	void updateStyles() {
		// Colours each row in changedRows by its RowChanges flags. Because changed is tested
		// first, each row gets exactly one kind of styling.
		enableToolItems(true, tbiApplyChanges, tbiDiscardChanges);
		
		for (Integer row : changedRows) {
			TableItem item = table.getItem(row);
			RowChanges rowChanges = (RowChanges) item.getData();
			
			if (rowChanges.changed) {
				int col = 0;
				for (String originalText : rowChanges.original) {
					// For an edited row every column is compared; for example original [1, a] and
					// updated [1, b] greys the row and makes only column 1 green and bold.
					if (!originalText.equals(rowChanges.updated.get(col))) {
						item.setBackground(SWTResourceManager.getColor(244, 244, 244));
						item.setBackground(col, SWTResourceManager.getColor(192, 224, 192));
						item.setFont(col, SWTResourceManager.getBoldFont(table.getFont()));
					}
					
					col++;
				}
			}
			else {
				if (rowChanges.deleted) {
					item.setBackground(SWTResourceManager.getColor(255, 224, 224));
					item.setForeground(SWTResourceManager.getColor(204, 32, 32));
					item.setFont(SWTResourceManager.getBoldFont(table.getFont()));
				}
				else {
					if (rowChanges.added) {
						item.setForeground(SWTResourceManager.getColor(32, 32, 204));
						item.setFont(SWTResourceManager.getBoldFont(table.getFont()));
					}
				}
			}
		}
	}
	
	/**
	 * Resets every row to its loaded values, clears the changed and deleted flags, restores white
	 * cells and the normal font, and disables Apply and Discard. It reads a RowChanges record from
	 * every item, so it expects each row to have one.
	 */
	void clearStyles() {
		enableToolItems(false, tbiApplyChanges, tbiDiscardChanges);
		
		for (int row = 0; row < table.getItemCount(); row++) {
			TableItem item = table.getItem(row);
			RowChanges rowChanges = (RowChanges) item.getData();
			rowChanges.updated = new ArrayList<>(rowChanges.original);				// copy of original values
			rowChanges.changed = false;
			rowChanges.deleted = false;
			
			for (int col = 0; col < table.getColumnCount(); col++) {
				item.setBackground(col, SWTResourceManager.getColor(255, 255, 255));
				item.setFont(col, table.getFont());
			}
		}
	}

	void enableToolItems(boolean enable, ToolItem...items) {
		for (ToolItem item : items) {
			item.setEnabled(enable);
		}
	}
	
	/**
	 * Populates the list with data.
	 * 
	 * @param provider 
	 * @param conn 
	 * @param rs 
	 * @param query
	 */
	public void populate(ConnectionProvider provider, Connection conn, ResultSet rs, String query) {
		// Rebuilds columns and rows from rs and resets all pending-change state. conn is used only
		// for primary key metadata, so it must still be open during the call; rs is read but not
		// closed here. Errors are shown in a dialog instead of being thrown.
		try {
			this.connectionProvider = provider;
			
			final Dialect dialect = connectionProvider.getDatabaseConnectionDefinition().getDialect();
			config = dialect.getConfig();
			model = MetadataCache.get(connectionProvider.getDatabaseConnectionDefinition());
			
			this.query = query;
			// New lists replace the old ones so nothing from the previous result survives.
			nullable = new ArrayList<>();
			
			changedRows = new ArrayList<>();
			pkeys = new HashMap<>();
			columnNames = new ArrayList<>();
			
			table.removeAll();
			changedRows.clear();
			// The old result's columns are disposed before the new ones are created.
			Arrays.stream(table.getColumns()).forEach((column) -> column.dispose());
	
			int maxRows = Application.getInstance().getGlobalSettings().getSqlMaxResultRows();
			
			HashSet<String> tables = new HashSet<String>(); 
			final DatabaseMetaData dmd = conn.getMetaData();
			
			editableTableName = null;
			boolean hasReadOnlyCols = false;
			final ResultSetMetaData rmd = rs.getMetaData();
			
			for (int col = 0; col < rmd.getColumnCount(); col++) {
				// JDBC metadata is 1-based while the loop index is 0-based, hence col+1
				// throughout.
				if (rmd.isReadOnly(col+1))
					hasReadOnlyCols = true;
				
				String tableName = rmd.getTableName(col+1);
				// Overwritten for each column, so it ends as the last column's table; the check
				// below keeps it only when every column comes from that one table.
				editableTableName = tableName;
				nullable.add(rmd.isNullable(col+1) == ResultSetMetaData.columnNullable);
				tables.add(tableName);
				
				final TableColumn tc = new TableColumn(table, SWT.NONE);
				tc.setText(rmd.getColumnLabel(col+1));
				tc.setWidth(150);
				
				columnNames.add(tc.getText());
				
				// if the column is not read-only and we have
				// not cached this table's PK's yet, then
				// let's do this first
				if (!pkeys.containsKey(tableName) && !rmd.isReadOnly(col+1)) {
					// Keys are cached per table name; a table with no primary key gets an empty
					// list, which then makes the result read-only.
					final ArrayList<String> pkeylist = new ArrayList<>();
					pkeys.put(tableName, pkeylist);
					
					final ResultSet rsKeys = dmd.getPrimaryKeys(null, null, tableName);
					while (rsKeys.next())
						pkeylist.add(rsKeys.getString("COLUMN_NAME"));
					rsKeys.close();
				}
			}
			
			// Editing stays on only when no column is read-only, every column comes from one
			// table, and that table has a primary key whose columns are all in the result.
			if (hasReadOnlyCols || ((tables.size() > 1) || (pkeys.size() == 0))
					|| pkeys.getOrDefault(editableTableName, new ArrayList<>()).isEmpty()
					|| !columnNames.containsAll(pkeys.get(editableTableName))) {
				enableToolItems(false, tbiAddRow, tbiDeleteRow);
				// With a null name the rows below get no RowChanges, and Add and Delete stay off.
				editableTableName = null;
			}
			
			int rowIndex = 0;
			
			while (rs.next()) {
				final TableItem tiRow = new TableItem(table, SWT.NONE);
				
				RowChanges rowChanges = null;
				// The rowIndex stored here equals the item's position, because items are appended
				// in result order.
				if (editableTableName != null) {
					rowChanges = new RowChanges();
					rowChanges.pkeys = pkeys.get(editableTableName);
					rowChanges.rowIndex = rowIndex;
					tiRow.setData(rowChanges);
				}
				
				ArrayList<String> colText = new ArrayList<String>();
				
				for (int i = 0; i < rmd.getColumnCount(); i++) {
					final Object obj = rs.getObject(i+1);
					String val = sanitizeColumnValue(rmd.getColumnTypeName(i+1), obj);
					colText.add(val);
					
					if (rowChanges != null) {
						rowChanges.original.add(val);
						rowChanges.updated.add(val);
					}
				}
				
				tiRow.setText(colText.toArray(new String[colText.size()]));
				
				// The row is added before the counter is checked, so exactly maxRows rows are
				// shown: with maxRows 2 the count drops to 1 after the first row and to 0 after
				// the second, which stops the loop. A limit of 0 or less still shows one row.
				if (--maxRows <= 0)
					break;
				
				rowIndex++;
			}
			
			enableToolItems(editableTableName != null, tbiAddRow, tbiDeleteRow);
			enableToolItems(true, tbiReRunQuery);
			// Imported rows are applied like added ones, so only an editable result takes them.
			miExportCSVSelected.setEnabled(editableTableName != null);
		} 
		catch (Throwable ex) {
			UIExceptionHandler.showException(ex);
		}
	}

	/**
	 * Turns a value into display text. Null becomes the literal NULL, which onChangesApply writes
	 * as SQL NULL. A non-null bit value becomes 1 when its text is true in any case and 0
	 * otherwise; other types keep toString.
	 */
	protected String sanitizeColumnValue(String typeName, final Object obj) {
		String val = (obj == null ? "NULL" : obj.toString());
		
		if (obj != null) {
			if (typeName.equalsIgnoreCase("bit")) {
				val = (val.equalsIgnoreCase("true") ? "1" : "0");
			}
		}
		
		return val;
	}
	
	/**
	 * Appends an empty item flagged as added and records its index, which is the item count before
	 * the append and therefore the new item's position. With startEditMode the cursor moves to the
	 * first cell and editing starts; CSV import passes false and fills the cells itself.
	 */
	protected TableItem onRowAdd(boolean startEditMode) {
		final int rowIndex = table.getItemCount();
		
		final TableItem ti = new TableItem(table, SWT.NONE);
		final RowChanges rowChanges = new RowChanges();
		rowChanges.pkeys = pkeys.get(editableTableName);
		rowChanges.rowIndex = rowIndex;
		rowChanges.added = true;
		ti.setData(rowChanges);
		changedRows.add(rowIndex);
		
		if (startEditMode) {
			table.setSelection(ti);
			table.showItem(ti);
			cursor.setSelection(rowIndex, 0);
			cursor.setVisible(true);
			cursor.setFocus();
			
			startEditing();
		}
		
		return ti;
	}

	protected void onRowDelete() {
		// Acts on the first selected item and does nothing when nothing is selected.
		if (table.getSelectionCount() > 0) {
			final TableItem item = table.getSelection()[0];
			final RowChanges row = (RowChanges) item.getData();
			
			// A row that was never saved has nothing to delete in the database, so the item is
			// disposed and the pending indexes after it move up by one.
			if (row.added) {
				// if row is virtual (added by user), we can just dispose it w/o problem
				changedRows.remove(Integer.valueOf(row.rowIndex));
				// Disposing moves the later items up, so the changedRows indexes above the removed
				// one and the rowIndex of each following item are lowered. Example: with items 0
				// to 6, removing added row 5 turns a pending 6 into 5, and the item formerly at 6
				// gets rowIndex 5.
				item.dispose();
				for (int i = 0; i < changedRows.size(); i++)
					if (changedRows.get(i) > row.rowIndex)
						changedRows.set(i, changedRows.get(i) - 1);
				for (int i = row.rowIndex; i < table.getItemCount(); i++)
					((RowChanges) table.getItem(i).getData()).rowIndex = i;
			}
			else {
				// row is an existing row, let's select it for DELETE
				row.changed = false;
				row.deleted = true;
				changedRows.add(row.rowIndex);
				updateStyles();
			}
		}
	}

	/**
	 * After confirmation, builds one PreparedStatement per pending row, choosing by flag in the
	 * order changed, added, deleted. All statements run in one transaction that commits only after
	 * every executeUpdate succeeds; any failure rolls back, and the grid is reloaded only on
	 * success.
	 */
	protected void onChangesApply() {
		if (changedRows.size() == 0)
			return;

		final int retval = MessageDialog.showYesNo("Apply changes", "Confirm changes", 
				"Are you sure you want to execute " + changedRows.size() + " changes?", MessageDialog.MESSAGETYPE_INFO);
		
		if (retval != SWT.YES)
			return;

		// This local list shadows the field: it holds the key columns of the edited table, which
		// every WHERE clause tests.
		final ArrayList<String> pkeys = this.pkeys.get(editableTableName);
		assert (pkeys.size() > 0);
		
		Connection conn = null;
		
		try {
			TableInfo tinfo = (TableInfo) model.getObjectsByName().get(this.editableTableName);
			// A table made after the cache was filled, e.g. by DDL in the SQL editor, is read now.
			if (tinfo == null)
				tinfo = MetadataCache.reloadTable(connectionProvider.getDatabaseConnectionDefinition(), editableTableName, editableTableName);
			
			ClientUtil.showWaitCursor();
			conn = connectionProvider.getConnection();
			// Auto-commit is off so that all statements commit or roll back together.
			conn.setAutoCommit(false);
			
			final ArrayList<PreparedStatement> statements = new ArrayList<>();
			
			for (Integer row : changedRows) {
				final TableItem item = table.getItem(row);
				final RowChanges rowChanges = (RowChanges) item.getData();
				
				if (rowChanges.changed) {
					// Example: columns id, name with key id, and name changed from a to b, gives
					// UPDATE T SET name=? WHERE id=?, bound as b and then the original id.
					StringBuilder sql = new StringBuilder("UPDATE " + editableTableName + " SET ");
					final ArrayList<String> values = new ArrayList<>();
					final ArrayList<Boolean> numeric = new ArrayList<>();
					int colsChanged = 0;
					
					for (int col = 0; col < rowChanges.original.size(); col++) {
						final ColumnInfo colInfo = tinfo.getColByName(this.columnNames.get(col));
						final boolean colNumeric = this.config.isNumeric(colInfo.getDataTypename());
						
						String newval = rowChanges.updated.get(col);
						if (!rowChanges.original.get(col).equals(newval)) {
							if (colsChanged > 0)
								sql.append(", ");
							
							sql.append(this.columnNames.get(col));
							sql.append("=");
							
							// The text NULL or <<NULL>> in any case, or an empty cell in a
							// nullable column, is written as a literal NULL with no parameter;
							// <<BLANK>> binds an empty string.
							if (newval.equalsIgnoreCase("<<NULL>>") || newval.equalsIgnoreCase("NULL") || 
									(newval.length() == 0 && this.nullable.get(col)))
								sql.append("NULL");
							else {
								// values are passed as parameters, numeric columns as numbers
								sql.append("?");
								values.add(newval.equals("<<BLANK>>") ? "" : newval);
								// The expression comes to colNumeric, so the binding type follows
								// the column's type only.
								numeric.add(colNumeric || (StringUtils.isNumeric(newval) && colNumeric));
							}
							
							colsChanged++;
						}
					}
	
					sql.append(" WHERE ");
					// Key values are bound after the SET values from the row's original text, so
					// the row is still found when a key cell was edited.
					this.addPkeyClause(pkeys, rowChanges, sql);
	
					statements.add(prepareStatement(conn, sql.toString(), values, numeric, pkeys, rowChanges, tinfo));
				}
				else {
					if (rowChanges.added) {
						boolean allColsEmpty = true;
						// The grid's column names are listed, so values go to those columns in
						// grid order.
						StringBuilder sql = new StringBuilder("INSERT INTO " + editableTableName + " (" + String.join(", ", this.columnNames) + ") VALUES (");
						final ArrayList<String> values = new ArrayList<>();
						final ArrayList<Boolean> numeric = new ArrayList<>();
	
						for (int col = 0; col < table.getColumnCount(); col++) {
							final ColumnInfo colInfo = tinfo.getColByName(this.columnNames.get(col));
							final boolean colNumeric = this.config.isNumeric(colInfo.getDataTypename());
	
							if (col > 0)
								sql.append(", ");
	
							String newval = item.getText(col);
							// An INSERT is built only when at least one cell has text; a new row
							// left entirely empty yields no statement.
							if (newval.length() > 0)
								allColsEmpty = false;
		
							if (newval.equalsIgnoreCase("<<NULL>>") || newval.equalsIgnoreCase("NULL") || 
									(newval.length() == 0 && this.nullable.get(col))) {
								sql.append("NULL");
							}
							else {
								// values are passed as parameters, numeric columns as numbers
								sql.append("?");
								values.add(newval.equals("<<BLANK>>") ? "" : newval);
								numeric.add(colNumeric);
							}
						}
	
						if (!allColsEmpty) {
							sql.append(")");
							statements.add(prepareStatement(conn, sql.toString(), values, numeric, null, rowChanges, tinfo));
						}
					}
					else {
						if (rowChanges.deleted) {
							// Example: for key id this gives DELETE FROM T WHERE id=?, bound to
							// the row's original id.
							StringBuilder sql = new StringBuilder("DELETE FROM " + editableTableName + " WHERE ");
							this.addPkeyClause(pkeys, rowChanges, sql);
	
							statements.add(prepareStatement(conn, sql.toString(), new ArrayList<>(), new ArrayList<>(), pkeys, rowChanges, tinfo));
						}
					}
				}
			}
			
			for (PreparedStatement ps : statements)
				ps.executeUpdate();
			// The commit runs only after every statement has executed; an exception before it goes
			// to the rollback below.
			conn.commit();
			for (PreparedStatement ps : statements)
				ps.close();

			// Reloading drops the pending state, because populate rebuilds changedRows and the row
			// records.
			this.rerunQuery();
			
			MessageDialog.showInfo("Database updated", "The database was successfully updated.\n\n" + 
					"The list has been updated with new values.");
		}
		catch (Throwable t) {
			if (conn != null) {
				try {
					// Rollback errors are swallowed so the dialog shows the original failure.
					conn.rollback();
				} catch (SQLException e) {
				}
			}
			UIExceptionHandler.showException(t, "Could not apply changes", "An error occured while updating the database.");
		}
		finally {
			if (conn !=  null) {
				try {
					conn.close();
				} catch (SQLException e) {
				}
			}
			ClientUtil.hideWaitCursor();
		}
	}

	protected void onRerunQuery() {
		try {
			// Toolbar handler: shows any error in a dialog instead of throwing it.
			this.rerunQuery();
		}
		catch (Throwable t) {
			UIExceptionHandler.showException(t);
		}
	}

	public void rerunQuery() throws Exception, SQLException {
		// Runs the stored query on a new connection from the provider and repopulates the grid.
		// The connection is closed only after populate, which reads key metadata through it. Apply
		// and Discard are disabled because the fresh data has no pending edits, and exceptions
		// reach the caller.
		final Connection newconn = connectionProvider.getConnection();

		try {
			ClientUtil.showWaitCursor();
			final Statement stmtQuery = newconn.createStatement();
			final ResultSet rs = stmtQuery.executeQuery(this.query);
			this.populate(connectionProvider, newconn, rs, query);
	
			rs.close();
			stmtQuery.close();
			
			enableToolItems(false, tbiApplyChanges, tbiDiscardChanges);
		}
		finally {
			ClientUtil.hideWaitCursor();
			newconn.close();
		}
	}
	
	/**
	 * Appends one name=? test per key column joined by AND; keys [a, b] give a=? AND b=?.
	 * rowChanges is not read here, and prepareStatement binds the values later in the same order.
	 */
	public void addPkeyClause(final ArrayList<String> pkeys, final RowChanges rowChanges, StringBuilder sql) {
		for (int pkidx = 0; pkidx < pkeys.size(); pkidx++) {
			if (pkidx > 0)
				sql.append(" AND ");
			
			String pkName = pkeys.get(pkidx);
			sql.append(pkName + "=?");
		}
	}

	/**
	 * Binds values first, in placeholder order, then, when pkeys is given, the original text of
	 * each key column found at its exact position in columnNames. INSERTs pass null pkeys because
	 * they have no WHERE clause, and a key column missing from tinfo is bound as text.
	 */
	private PreparedStatement prepareStatement(Connection conn, String sql, ArrayList<String> values, ArrayList<Boolean> numeric,
			ArrayList<String> pkeys, RowChanges rowChanges, TableInfo tinfo) throws SQLException {
		final PreparedStatement ps = conn.prepareStatement(sql);
		int idx = 1;
		for (int i = 0; i < values.size(); i++)
			bindValue(ps, idx++, values.get(i), numeric.get(i));
		if (pkeys != null) {
			for (String pkName : pkeys) {
				final ColumnInfo colInfo = tinfo.getColByName(pkName);
				final boolean pkNumeric = colInfo != null && this.config.isNumeric(colInfo.getDataTypename());
				bindValue(ps, idx++, rowChanges.original.get(columnNames.indexOf(pkName)), pkNumeric);
			}
		}
		return ps;
	}

	/**
	 * Numeric columns pass the string with Types.NUMERIC so the driver converts it; all others
	 * bind it as a plain string.
	 */
	private void bindValue(PreparedStatement ps, int idx, String val, boolean numeric) throws SQLException {
		if (numeric)
			ps.setObject(idx, val, Types.NUMERIC);
		else
			ps.setString(idx, val);
	}

	/**
	 * Drops pending edits by reloading from the database; populate, called through rerunQuery,
	 * resets changedRows and the row records.
	 */
	protected void onChangesDiscard() {
		try {
			this.table.removeAll();
			this.rerunQuery();
		} catch (Exception e) {
			UIExceptionHandler.showException(e);
		}
	}

	/**
	 * Case-insensitive search in grid order that returns the first match or -1, so CSV header
	 * names need not match the label's case.
	 */
	public int indexOfColumn(String colName) {
		for (int i = 0; i < columnNames.size(); i++) {
			if (columnNames.get(i).equalsIgnoreCase(colName))
				return i;
		}
		
		return -1;
	}

	/**
	 * Maps null to the NULL literal, which onChangesApply writes as SQL NULL.
	 */
	protected String valueOrNullLiteral(final String val) {
		return (val != null ? val : "NULL");
	}
	
	protected void onShowExportImportMenu() {
		// The bounds are relative to the toolbar, so they are converted to display coordinates to
		// open the popup just below the item.
		final Rectangle rect = tbiImportExport.getBounds();
		final Point pt = tbiImportExport.getParent().toDisplay(new Point(rect.x, rect.y));
		menu.setLocation(pt.x, pt.y + rect.height);
		menu.setVisible(true);
	}

	/**
	 * Reads a CSV whose first line names the columns and appends one added row per record. Header
	 * names are matched to grid columns ignoring case, and unknown names are skipped. Grid columns
	 * absent from the file stay empty, which onChangesApply writes as NULL in nullable columns,
	 * and the rows stay pending until Apply is used.
	 */
	protected void onCSVImport() {
		try {
			final FileDialog dlg = new FileDialog(getShell(), SWT.OPEN);
			dlg.setFilterExtensions(new String[] { "*.csv" });
			dlg.setText("Import CSV file");
			final String file = dlg.open();
			
			if (file != null) {
				try (CsvMapReader reader = new CsvMapReader(new FileReader(new File(file)), CsvPreference.EXCEL_PREFERENCE)) {
					final String[] header = reader.getHeader(true);
					Map<String, String> map;
					
					while( (map = reader.read(header)) != null ) {
						final TableItem ti = onRowAdd(false);
						
						for (String colName : map.keySet()) {
							final int idx = this.indexOfColumn(colName);
							if (idx != -1) {
								ti.setText(idx, valueOrNullLiteral(map.get(colName)));
							}
						}
					}
					
					// Styles all imported rows in one pass after the whole file is read.
					this.updateStyles();
				}
			}
		}
		catch (Throwable ex) {
			UIExceptionHandler.showException(ex);
		}
	}
	
	/**
	 * Executes the stored query again on a new connection and writes its result set to the chosen
	 * file. The file therefore holds current database data, not the grid's unsaved edits, and is
	 * not cut at the row limit that populate applies.
	 */
	protected void onCSVExport(ExportScope scope) {
		try {
			final FileDialog dlg = new FileDialog(getShell(), SWT.SAVE);
			dlg.setFilterExtensions(new String[] { "*.csv" });
			dlg.setText("Export to CSV file");
			final String file = dlg.open();
			
			if (file != null) {
				final Connection newconn = connectionProvider.getConnection();

				try {
					try (CsvResultSetWriter csv = new CsvResultSetWriter(new FileWriter(new File(file)), CsvPreference.EXCEL_PREFERENCE)) {
						ClientUtil.showWaitCursor();
						final Statement stmtQuery = newconn.createStatement();
						String actualQuery = this.query;

						final ResultSet rs = stmtQuery.executeQuery(actualQuery);
						csv.write(rs);;
		
						rs.close();
						stmtQuery.close();
					}
				}
				finally {
					ClientUtil.hideWaitCursor();
					// The connection is closed after the writer's try-with-resources block has
					// closed the file.
					newconn.close();
				}
			}
		}
		catch (Throwable ex) {
			UIExceptionHandler.showException(ex);
		}
	}
	
	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}
}
