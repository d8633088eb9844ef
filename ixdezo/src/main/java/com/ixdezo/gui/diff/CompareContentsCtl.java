/*
 * Provides a panel that compares table contents between two project connections, or snapshots a
 * single one, and shows the SQL that brings the target in line with the master. Choosing a master
 * entry loads its tables into a checkbox tree, and checked tables collect in an ordered set. A
 * compare command rebuilds a private replicator workspace and records changelogs from one or two
 * databases. It then feeds the outbound changelogs through an executor callback, which formats
 * each statement with the dialect and streams it into the embedded SQL editor and a diff.sql file.
 * Dropdown entries come from reloadModelLists, so it has to run before a source can be chosen.
 */
package com.ixdezo.gui.diff;

import com.ixdezo.analyzers.IAnalyzerProgress;
import com.ixdezo.analyzers.db.DatabaseAnalyzer;
import com.ixdezo.analyzers.db.MetadataCache;
import com.ixdezo.api.plugins.dialect.Dialect;
import com.ixdezo.domain.Model;
import com.ixdezo.domain.config.DatabaseConnectionDefinition;
import com.ixdezo.domain.config.Project;
import com.ixdezo.domain.config.Source;
import com.ixdezo.domain.config.SourceDatabase;
import com.ixdezo.domain.metamodel.ColumnInfo;
import com.ixdezo.domain.metamodel.ObjectInfo;
import com.ixdezo.domain.metamodel.TableInfo;
import com.ixdezo.gui.Application;
import com.ixdezo.gui.sql.AbstractScriptMarshaller;
import com.ixdezo.gui.sql.SQLExecutor;
import com.ixdezo.gui.util.ClientUtil;
import com.ixdezo.gui.util.MessageDialog;
import com.ixdezo.gui.util.ResourceMapper;
import com.ixdezo.gui.util.UIExceptionHandler;
import com.ixdezo.gui.widgets.ribbon.UI;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;

import calrarix.keyreplicator.core.ChangelogProcessor;
import calrarix.keyreplicator.core.Replicator;
import calrarix.keyreplicator.executors.IChangelogExecutor;
import calrarix.keyreplicator.services.domainmodel.Channel;
import calrarix.keyreplicator.services.domainmodel.Database;
import calrarix.keyreplicator.services.domainmodel.Server;
import calrarix.keyreplicator.services.domainmodel.Table;
import calrarix.keyreplicator.workers.ReplicateWorker;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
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
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.wb.swt.SWTResourceManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Form for comparing tables with the option of synchronizing them
 */
public class CompareContentsCtl extends Composite {
	
	private static Logger logger = LoggerFactory.getLogger(CompareContentsCtl.class);
	
	private Composite composite;
	private Composite sashForm;
	private Composite composite_1;
	private Composite composite_2;
	private CCombo cbModels1;
	private CCombo cbModels2;
	private Tree tree;
	private ProgressBar progressBar;
	private Source src1;
	private Source src2;
	/**
	 * Analyzers are built for the chosen connections on each compare; analyzer2 stays null in
	 * snapshot mode, and connection details and the dialect are read from them.
	 */
	private DatabaseAnalyzer analyzer1;
	private DatabaseAnalyzer analyzer2;
	private SashForm verticalSplit;
	private Composite frmScript;
	private SQLExecutor executor;
	private Menu ctxTreeMenu;
	private Label lblPickAModel;
	/**
	 * Tables checked in the tree, kept up to date by the check listener; the linked set ignores a
	 * repeated add and keeps check order, which is the order tables are added to the replication
	 * channel.
	 */
	private Set<TableInfo> selection = new LinkedHashSet<>();
	/**
	 * Changelog files from the compare run: master holds the first replication pass and slave the
	 * second, which stays null in snapshot mode; the executor callback compares each changelog
	 * against slave to decide which statements to emit.
	 */
	private File slave;
	private File master;
	private Label lblMaster;
	private Label lblUpdateThisTo;
	/**
	 * Kept as fields rather than locals because the anonymous changelog executor reads separator
	 * and increments count, and a captured local would have to be effectively final.
	 */
	private String separator;
	private int count;
	
	/**
	 * Create the composite.
	 * @param parent
	 * @param style
	 */
	public CompareContentsCtl(Composite parent, int style) {
		// Widgets are built first so that postInitGUI can attach listeners to the tree and
		// executor created here.
		super(parent, style);
		initGUI();
		postInitGUI();		
	}
	
	protected void initGUI() {
		
		FillLayout fill = new FillLayout(SWT.HORIZONTAL);
		fill.marginHeight = 8;
		fill.marginWidth = 5;
		setLayout(fill);
		
		Composite container = new Composite(this, SWT.NONE);
		container.setLayout(new FormLayout());
		
		// Anchored 147 and 27 pixels from the right edge, giving a fixed 120-pixel bar; it starts
		// hidden.
		progressBar = new ProgressBar(container, SWT.HORIZONTAL | SWT.INDETERMINATE);
		progressBar.setVisible(false);
		FormData fd_progressBar = new FormData();
		fd_progressBar.right = new FormAttachment(100, -27);
		fd_progressBar.left = new FormAttachment(100, -147);
		progressBar.setLayoutData(fd_progressBar);
		
		composite = new Composite(container, SWT.NONE);
		composite.setBackground(SWTResourceManager.getColor(248, 248, 255));
		composite.setLayout(new FillLayout(SWT.HORIZONTAL));
		FormData fd_composite = new FormData();
		// Leaves 46 pixels at the top for the explanatory label added later to the same container.
		fd_composite.top = new FormAttachment(0, 46);
		fd_composite.bottom = new FormAttachment(100, -3);
		fd_composite.right = new FormAttachment(100, -12);
		fd_composite.left = new FormAttachment(0, 12);
		composite.setLayoutData(fd_composite);
		
		// The upper pane holds the pickers and the table tree, the lower pane the SQL script
		// editor.
		verticalSplit = new SashForm(composite, SWT.VERTICAL);
		verticalSplit.setBackground(SWTResourceManager.getColor(245, 245, 245));
		
		sashForm = new Composite(verticalSplit, SWT.NONE);
		sashForm.setBackground(SWTResourceManager.getColor(248, 248, 255));
		sashForm.setLayout(new FormLayout());
		
		composite_1 = new Composite(sashForm, SWT.NONE);
		FormData fd_composite_1 = new FormData();
		fd_composite_1.top = new FormAttachment(0);
		fd_composite_1.left = new FormAttachment(0);
		composite_1.setLayoutData(fd_composite_1);
		composite_1.setLayout(new FormLayout());
		
		cbModels1 = new CCombo(composite_1, SWT.BORDER);
		cbModels1.setToolTipText("Model or database to use as master in comparison");
		cbModels1.setEditable(false);
		cbModels1.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				onSourceChanged();
			}
		});
		FormData fd_cbModels1 = new FormData();
		fd_cbModels1.right = new FormAttachment(100, -12);
		fd_cbModels1.top = new FormAttachment(0, 23);
		fd_cbModels1.left = new FormAttachment(0, 4);
		cbModels1.setLayoutData(fd_cbModels1);
		
		lblMaster = new Label(composite_1, SWT.NONE);
		FormData fd_lblMaster = new FormData();
		fd_lblMaster.top = new FormAttachment(0, 4);
		fd_lblMaster.left = new FormAttachment(0, 4);
		lblMaster.setLayoutData(fd_lblMaster);
		lblMaster.setText("Master");
		
		composite_2 = new Composite(sashForm, SWT.NONE);
		// Set only now because these attachments refer to composite_2, which did not exist
		// earlier; the master block takes the left 51 percent and matches the bottom of the
		// 56-pixel-high compare block.
		fd_composite_1.right = new FormAttachment(51);
		fd_composite_1.bottom = new FormAttachment(composite_2, 0, SWT.BOTTOM);
		FormData fd_composite_2 = new FormData();
		fd_composite_2.left = new FormAttachment(composite_1);
		fd_composite_2.bottom = new FormAttachment(0, 56);
		fd_composite_2.right = new FormAttachment(100);
		fd_composite_2.top = new FormAttachment(0);
		composite_2.setLayoutData(fd_composite_2);
		composite_2.setLayout(new FormLayout());
		
		cbModels2 = new CCombo(composite_2, SWT.BORDER);
		cbModels2.setToolTipText("Model or database to compare against");
		cbModels2.setEditable(false);
		cbModels2.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				onTargetChanged();
			}
		});
		FormData fd_cbModels2 = new FormData();
		fd_cbModels2.right = new FormAttachment(100, -4);
		fd_cbModels2.top = new FormAttachment(0, 23);
		fd_cbModels2.left = new FormAttachment(0, 12);
		cbModels2.setLayoutData(fd_cbModels2);
		
		lblUpdateThisTo = new Label(composite_2, SWT.NONE);		
		FormData fd_lblUpdateThisTo = new FormData();
		fd_lblUpdateThisTo.top = new FormAttachment(0, 4);
		fd_lblUpdateThisTo.left = new FormAttachment(0, 12);
		lblUpdateThisTo.setLayoutData(fd_lblUpdateThisTo);
		lblUpdateThisTo.setText("Compare with");
		

		// SWT.CHECK gives each row a checkbox; toggling it arrives as a selection event with
		// detail CHECK, handled in postInitGUI.
		tree = new Tree(sashForm, SWT.CHECK | SWT.BORDER);
		FormData fd_tree1 = new FormData();
		// Attaching to composite_1 places the tree directly under the two dropdown blocks.
		fd_tree1.top = new FormAttachment(composite_1);
		fd_tree1.bottom = new FormAttachment(100, -4);
		fd_tree1.right = new FormAttachment(100, -2);
		fd_tree1.left = new FormAttachment(0, 5);
		tree.setLayoutData(fd_tree1);
		tree.setToolTipText("");
		ctxTreeMenu = new Menu(tree);
		tree.setMenu(ctxTreeMenu);
		
		frmScript = new Composite(verticalSplit, SWT.NONE);
		FillLayout fl_frmScript = new FillLayout(SWT.HORIZONTAL);
		frmScript.setLayout(fl_frmScript);
		
		executor = new SQLExecutor(frmScript, SWT.NONE);		
		FillLayout fillLayout = (FillLayout)executor.getLayout();
		fillLayout.marginWidth = 2;
		fillLayout.marginHeight = 2;
		// Equal weights split the height evenly between the tree and the script.
		verticalSplit.setWeights(new int[] {2, 2});
		
		lblPickAModel = new Label(container, SWT.NONE);
		FormData fd_lblPickAModel = new FormData();
		fd_lblPickAModel.right = new FormAttachment(0, 767);
		fd_lblPickAModel.bottom = new FormAttachment(0, 27);
		fd_lblPickAModel.top = new FormAttachment(0, 12);
		fd_lblPickAModel.left = new FormAttachment(0, 16);
		lblPickAModel.setLayoutData(fd_lblPickAModel);
		lblPickAModel.setText(" Comparing tables will generate a script to update the target to have the same content as the master.");
		lblPickAModel.setForeground(SWTResourceManager.getColor(96, 96, 96));
	}
	
	private void postInitGUI() {
		
		executor.setResultVisible(false);
		tree.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				onSelectItem(tree);
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				onSelectItem(tree);
			}
		});
		
		// Untyped listener alongside the typed one: only checkbox toggles change selection, using
		// the TableInfo that onSourceChanged stored as item data.
		tree.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				if (event.detail == SWT.CHECK) {
					TreeItem table = (TreeItem)event.item;
					if (table.getChecked()) {
						selection.add((TableInfo)table.getData());
					} else {
						selection.remove((TableInfo) table.getData());
					}
				}
			}
		});
		
		UI.Instance.getContextNeededListeners().add(() -> 
			determineContext()
		);
		
		// Both ribbon commands share one handler; the flag chooses a two-database comparison or a
		// single-database snapshot of the master.
		UI.Instance.bind("cmd_compare_contents_analyze", (evt) -> 
			onCompareContent(false));
		
		UI.Instance.bind("cmd_compare_contents_snapshot", (evt) -> 
			onCompareContent(true));
	}
	
	private void determineContext() {
	}
	
	protected void onCompareContent(boolean masterSnapshot) {
		
		try {
			// The wait cursor and progress indicator start before validation, so the early returns
			// below rely on the finally block to undo them.
			ClientUtil.showWaitCursor();
			this.getShell().update();
			Application.getInstance().startProgressIndicator("Comparing table contents...");
			
			int idx1 = cbModels1.getSelectionIndex();
			int idx2 = cbModels2.getSelectionIndex();
			
			
			// In compare mode both pickers need an entry and they must differ; in snapshot mode
			// only the master is required. Example: snapshot with idx1=0 and idx2=-1 makes the
			// first group true and the second false, so the run continues.
			if ((idx1 == -1 || idx2 == -1 || idx1 == idx2) && (idx1 == -1 || !masterSnapshot)) {
				MessageDialog.showError("Select models", "Please select two different models in the dropdown boxes and try again.");
				return;
			}
			
			if (selection.size() == 0) {
				MessageDialog.showInfo("No selection", "Please select one or more tables");
				return;
			}
			
			// Arguments are ignored; each callback only advances the application indicator and
			// returns true.
			IAnalyzerProgress progress = new IAnalyzerProgress() {
				@Override
				public boolean onProgress(boolean indeterminate, float percentageDone) {
					
					Application.getInstance().updateProgressIndicator();
					return true;
				}				
			};
						
			// Sources are found by the positional data keys set in reloadModelLists; the casts to
			// SourceDatabase assume the entries are database connections.
			src1 = (Source)cbModels1.getData("source" + cbModels1.getSelectionIndex()); 
			if (!masterSnapshot)
				src2 = (Source)cbModels2.getData("source" + cbModels2.getSelectionIndex());
			analyzer1 = new DatabaseAnalyzer((SourceDatabase)src1, progress);
			analyzer2 = null;
			String user2 = null;
			String pwd2 = null;
			String driver2 = null;
			String url2 = null;
			
			if (!masterSnapshot) {
				analyzer2 = new DatabaseAnalyzer((SourceDatabase)src2, progress);
				user2 = analyzer2.getConfig().getUser();
				pwd2 = analyzer2.getConfig().getPassword();
				url2 = analyzer2.getConfig().getUrl();
				driver2 = analyzer2.getConfig().getDriverName();
			}
			
			String url1 = analyzer1.getConfig().getUrl();
			String driver1 = analyzer1.getConfig().getDriverName();
			String user1 = analyzer1.getConfig().getUser();
			String pwd1 = analyzer1.getConfig().getPassword();
			
			
			// Reset replicator for this one.
			String comparePath = ClientUtil.getBasedir() + "/compare";
			File compareDir = new File(comparePath);
			FileUtils.deleteQuietly(compareDir);
			Thread.sleep(250); // give time for deletion to settle.
			compareDir = new File(comparePath);
			compareDir.mkdirs();
			new File(comparePath + "/channels").mkdir();
			Replicator.setBaseDirectory(comparePath);
			
			Replicator.setCompareMode(true);
			
			// The channel is saved once while empty and registered on a server entry before any
			// database or tables are attached to it.
			Channel channel = new Channel();
			channel.setName("comparechannel");
			Replicator channelInstance = new Replicator(channel.getName());
			channelInstance.getChannelConfiguration().save(channel);
						
			Server s = new Server();
			s.getChannels().add(channel);
			Replicator.getServerConfiguration().save(s);	
						
			// The first pass reads the compare-with database, or the master in snapshot mode; the
			// cycle, fail-fast, DDL and delete-check flags are the same on every run.
			Database db = new Database();
			db.setUrl(masterSnapshot ? url1 : url2);
			db.setDriver(masterSnapshot ? driver1 : driver2);
			db.setUser(masterSnapshot ? user1 : user2);
			db.setPassword(masterSnapshot ? pwd1 : pwd2);
			
			db.setAllowCycles(true);
			db.setFailfast(false);
			db.setVerifyDDL(false);
			db.setCheckDeletes(false);
			
			channel.setDatabase(db);
			
			String noPkeyTables = "";
			// Tables without a primary key get pseudo keys from their non-nullable integer or
			// character columns. Example: id INTEGER NOT NULL, name VARCHAR NOT NULL and price
			// DECIMAL give "id,name"; if no column qualifies, the table is left out and named in
			// noPkeyTables.
			for (TableInfo tinfo : selection) {
				boolean include = true;
				Table tbl = new Table(tinfo.getName());
				tbl.setEmptyBaseline(masterSnapshot);
				tbl.setTruncateDate(true);
				if (tinfo.getPkeys().length == 0) {
					StringBuilder pkeys = new StringBuilder();					
					for (ColumnInfo cinfo : tinfo.getColumns()) {
						// Nullability is a text value, and only "YES" in any letter case counts as
						// nullable.
						if (!cinfo.getNullable().equalsIgnoreCase("YES") && 											
								(cinfo.getSqlDataType() == Types.INTEGER ||
								cinfo.getSqlDataType() == Types.SMALLINT ||
		                        cinfo.getSqlDataType() == Types.BIGINT ||
		                        cinfo.getSqlDataType() == Types.LONGVARCHAR ||
		                        cinfo.getSqlDataType() == Types.LONGNVARCHAR ||
		                        cinfo.getSqlDataType() == Types.CHAR ||
		                        cinfo.getSqlDataType() == Types.VARCHAR)) {
							if (pkeys.length() > 0)
								pkeys.append(",");
							pkeys.append(cinfo.getName());
						}
					}
					
					tbl.setPseudoPrimaryKeys(pkeys.toString());
					
					if (tbl.getPseudoPrimaryKeys().length() == 0) {
						include = false;						
						if (noPkeyTables.length() > 0)
							noPkeyTables += ", ";
						noPkeyTables += tinfo.getName();
					}
				}
				if (include) {
					channel.getDb().addTable(tbl);
				}
			}
			
			// Saved again so the stored channel holds the database and tables before it is
			// reinitialized and the worker runs.
			channelInstance.getChannelConfiguration().save(channel);
			channelInstance.reinitialize("comparechannel");			
			ReplicateWorker repAnalyzer = new ReplicateWorker("comparechannel", null);
			repAnalyzer.execute();
			
			master = repAnalyzer.getChangelog();
			Thread.sleep(1200); // short pause before continuing.
			slave = null;
			
			// For a comparison the same channel is pointed at the master connection, saved, and
			// the same worker is run again; that changelog becomes slave.
			if (!masterSnapshot) {
				db.setUrl(url1);
				db.setDriver(driver1);
				db.setUser(user1);
				db.setPassword(pwd1);
				
				channelInstance.getChannelConfiguration().save(channel);
				repAnalyzer.execute();
				slave = repAnalyzer.getChangelog();
			}
			
			// Saving from the editor asks for a .sql path without overwriting and writes nothing
			// if the dialog is cancelled; load returns null and the source label is fixed.
			executor.setMarshaller(new AbstractScriptMarshaller() {

				@Override
				public void save(String script) throws Exception {

					FileDialog dlg = new FileDialog(getShell(), SWT.SAVE);
					dlg.setFilterExtensions(new String[] {"*.sql"});
					dlg.setText("Save script");
					dlg.setOverwrite(false);
					String file = dlg.open();
					
					if (file != null) {
						FileUtils.writeStringToFile(new File(file), script);
					}
				}

				@Override
				public String load() throws Exception {
					 
					return null;
				}

				@Override
				public String getSource() {
					 
					return "Diff";
				}				
			});
			
			// The editor is reset on each run, starting with a note that lists skipped tables when
			// there are any.
			if (noPkeyTables.length() > 0)
				executor.setScriptText("/* One or more tables were ignored because a primary key could not be determined or emulated: " + noPkeyTables + " */\n\n");
			else
				executor.setScriptText("");
			
			// Statements are formatted for the database they will run against: the target in
			// compare mode, the master in snapshot mode.
			Dialect dialect = (masterSnapshot ? analyzer1.getConfig().getDialect() : analyzer2.getConfig().getDialect());
			separator = dialect.getConfig().getStatementSeparator();
			// A GO separator is moved onto its own line, so "DELETE FROM t WHERE id=1" is followed
			// by a newline and then GO.
			if (separator.equalsIgnoreCase("GO"))
				separator = "\n" + separator;
			
			count = 0;
			// Past this many processed rows the editor stops receiving statements, while the file
			// still gets all of them.
			final int maxDiffRows = 10000;
			
			// diff.sql under the base directory is overwritten on every run and is closed in the
			// finally block even when processing throws.
			File diff = new File(ClientUtil.getBasedir() + "/diff.sql");
			FileOutputStream fos = new FileOutputStream(diff);
			
			ChangelogProcessor processor = new ChangelogProcessor("comparechannel");
			try {
			// Only the outbound changelogs of the compare channel are walked; the transaction
			// callbacks do nothing and doDeleteChangelog keeps the files.
			processor.processChangelogs("outbound", new IChangelogExecutor() {
				boolean maxReached = false;
				File current = null;
				String currentTable = "";
				
				@Override
				public void startTransaction() throws Exception {
				}

				@Override
				public void rollbackTransaction() throws Exception {
				}

				@Override
				public void onBeforeExecution(File changeLog) throws Exception {
					// Remembers which changelog file the following execute calls belong to, so
					// they can be matched against slave.
					current = changeLog;
				}

				// Whatever remains in sqlOutput goes to the file, and the stream is then flushed.
				// Once the limit is reached, only a notice is added on screen.
				@Override
				public void onAfterExecution(boolean success) throws Exception {
					 
					if (!maxReached) {
						executor.appendScriptText(sqlOutput.toString());
						executor.appendScriptText("\n/* A copy of the script has been placed in " + diff.getAbsolutePath() + " */\n");
					} else {
						executor.appendScriptText("\n/* Maximum row count reached. See " + diff.getAbsolutePath() + " for complete results. */\n");
					}
					
					if (sqlOutput.length() > 0)
						fos.write(sqlOutput.toString().getBytes());
					
					fos.flush();
				}

				// Statements not yet flushed; it is replaced with a fresh buffer at each 500-row
				// flush.
				StringBuffer sqlOutput = new StringBuffer();
				
				@Override
				public void execute(String sql, int action, String tableName, ArrayList<Object> pKeys,
						ArrayList<Integer> sqlPkeyTypes, ArrayList<Object> sqlParams, ArrayList<Integer> sqlTypes,
						byte[] md5val) throws Exception {
					
					// The check runs before the increment, so maxReached turns on at the 10,002nd
					// call, when count is 10,001.
					if (count > maxDiffRows && !maxReached) {
						
						maxReached = true;
					}
					
					// count rises on every call, including rows from changelogs that are skipped
					// below.
					count++;
					
					// Output is produced in snapshot mode, or for rows whose changelog file is
					// slave, the second pass; all other rows return without output.
					if (masterSnapshot || current.equals(slave)) { // process diffs from master
						// A comment header is written whenever the table name changes, with a
						// blank line before it unless the buffer is empty.
						if (!currentTable.equals(tableName)) {
							if (sqlOutput.length() > 0) 
								sqlOutput.append("\n");					
							sqlOutput.append("/* " + tableName + " */" + "\n");
						}
						
						currentTable = tableName;
						
						// Format the statement.
						for (Object sqlParam : sqlParams) {							 								
							// Each replaceFirst fills the leftmost remaining placeholder with the
							// dialect-formatted value, and quoteReplacement keeps $ and
							// backslashes in values literal. Example: "UPDATE t SET a=? WHERE
							// id=?" with params "x" and 5 fills a first, then id.
							sql = sql.replaceFirst("\\?", Matcher.quoteReplacement(dialect.formatParameterObject(sqlParam)));
						}
						
						sqlOutput.append(sql.trim());
						sqlOutput.append(separator);
						sqlOutput.append("\n");
						
						// Flush to interface and file every 500 rows
						if (count % 500 == 0) {
							// Because count includes skipped rows, a flush happens only when an
							// emitted row lands on a multiple of 500; the file always gets the
							// chunk, the editor only before the limit.
							String chunk = sqlOutput.toString();
							
							if (!maxReached)
								executor.appendScriptText(chunk);
							
							fos.write(chunk.getBytes());
							sqlOutput = new StringBuffer();
						}
					} else
						return; // not master diffs.					
				}

				@Override
				public boolean doDeleteChangelog() {
					 
					return false;
				}

				@Override
				public void commitTransaction() throws Exception {
				}				
			});
			
			} finally {
				fos.close();
			}
			// Marks the editor content as changed once the whole script has been produced.
			executor.setDirty(true);
			
			
		} catch (Throwable ex) {
			
			// The stack trace text, with the replicator package prefix stripped, is searched for
			// known messages to choose a more specific dialog; anything else goes to the generic
			// handler.
			String trace = ExceptionUtils.getStackTrace(ex);
			trace = trace.replace("calrarix.keyreplicator", "");
			
			if (trace.contains("does not have a primary key")) {
				
				MessageDialog.showMessage("Could not analyze database", "", 
						"One or more of the selected tables are missing a primary key and a temporary primary key could not be established.", 
						ExceptionUtils.getStackTrace(ex.getCause()).replace("calrarix.keyreplicator", ""), MessageDialog.MESSAGETYPE_INFO);
				return;
			}
			
			// A column SQLException is reported as differing table definitions between the two
			// databases.
			if (trace.contains("java.sql.SQLException: Column")) {
				MessageDialog.showMessage("Could not analyze database", "", 
						"It appears that one or more tables in the databases have different schemas.\nComparing data requires that selected tables have the same definition in both databases.", 
						trace, MessageDialog.MESSAGETYPE_INFO);
				return;
			}
			UIExceptionHandler.showException(ex);
		} finally {
			// Runs on every exit, including the validation returns near the top.
			Application.getInstance().stopProgressIndicator();
			ClientUtil.hideWaitCursor();			
		}
	}
			
	public void reloadModelLists() {
		
		// Reloads the executor's connection list, then rebuilds both dropdowns from the current
		// project with the same entries in the same order; a null connection list leaves them
		// empty.
		executor.reloadConnectionsList(true, false);
		cbModels1.removeAll();
		cbModels2.removeAll();
		
		Project project = Application.getInstance().getCurrentProject();
		if (project.getConnections() != null) {
			for (Source source : project.getConnections()) {
				cbModels1.add(source.getDisplayName());
				cbModels2.add(source.getDisplayName());
				// Entries are keyed by position, so two connections of the same name stay apart.
				cbModels1.setData("source" + (cbModels1.getItemCount() - 1), source); // remember it as model.
				cbModels2.setData("source" + (cbModels2.getItemCount() - 1), source); // remember it as model.
			}
		}
		
		// Registers the compare-contents context and asks the UI for a context update.
		UI.Instance.addContext("ctx_project_compare_contents_selected");
		UI.Instance.contextUpdateNeeded();
	}
		
	protected void onSelectItem(Tree tree2) {
		
		 
	}

	protected void onTargetChanged() {
		
		
	}

	protected void onSourceChanged() {
		try {
			ClientUtil.showWaitCursor();
			// Only database connections fill the tree; any other source, or no selection (key
			// "source-1" finds nothing), leaves the tree and checked set as they were.
			Source source = (Source)cbModels1.getData("source" + cbModels1.getSelectionIndex());
			if (source instanceof SourceDatabase) {
				// The tree and checked set are cleared together so selection never holds tables of
				// a previous master.
				tree.removeAll();
				selection.clear();
				SourceDatabase databaseSource = (SourceDatabase)source;
				new DatabaseAnalyzer(databaseSource, null);
				DatabaseConnectionDefinition config = databaseSource.getConfig();
				// The indicator starts only when metadata has to be loaded; the finally block
				// stops it in either case.
				if (!MetadataCache.isCached(config))
					Application.getInstance().startProgressIndicator("Loading information about tables from " + config.getDatabaseName());
				Model model = MetadataCache.get(config, false, new IAnalyzerProgress() {

					@Override
					public boolean onProgress(boolean indeterminate, float percentageDone) {
						 
						Application.getInstance().updateProgressIndicator();
						return true;
					}
				});
				
				// Each table row stores its TableInfo as item data, which the check listener casts
				// back.
				Collection<ObjectInfo> tables = model.getObjectsByKind(TableInfo.class);
				for (ObjectInfo table : tables) {
					TreeItem item = new TreeItem(tree, SWT.NONE);
					item.setText(table.getName());
					item.setImage(ResourceMapper.iconOf(table));
					item.setData(table);
				}
			}
		} catch (Exception ex) {
			UIExceptionHandler.showException(ex);
		} finally {
			ClientUtil.hideWaitCursor();
			Application.getInstance().stopProgressIndicator();
		}
	}

	public void clearInput() {
		
		// Selecting entries programmatically does not fire SWT selection listeners, so the tree
		// and checked set are cleared here directly.
		cbModels1.select(0);
		cbModels2.select(0);
		tree.removeAll();
		selection.clear();
		executor.clearInput();
	}
}
