/*
 * Bridges the in-memory database metamodel and JavaScript. createScript walks a collection of
 * compared model objects and writes a script of current.* calls. execute runs such a script in the
 * Nashorn engine with this instance bound as current, so those calls come back to the mutator
 * methods below (addColumn, dropTable, renameColumn and others) and edit the visual model's
 * metamodel. initAPI must run before the emitters or addColumn and changeColumn, because it
 * derives the dialect, dialect config, generator and verifier from the model. Two buffers carry
 * state between calls: script collects text during createScript, and scriptOut collects output
 * during execute, which writeOutput, the find methods and generateKeyAccess append to.
 */
package com.ixdezo.api;

import com.ixdezo.api.plugins.dialect.Dialect;
import com.ixdezo.domain.config.Project;
import com.ixdezo.domain.config.SourceVisualModel;
import com.ixdezo.domain.dialect.DataType;
import com.ixdezo.domain.dialect.DialectConfig;
import com.ixdezo.domain.metamodel.ColumnInfo;
import com.ixdezo.domain.metamodel.DiffInfo;
import com.ixdezo.domain.metamodel.ForeignKeyInfo;
import com.ixdezo.domain.metamodel.IndexInfo;
import com.ixdezo.domain.metamodel.MetaInfo;
import com.ixdezo.domain.metamodel.ObjectInfo;
import com.ixdezo.domain.metamodel.ObjectRename;
import com.ixdezo.domain.metamodel.StoredProcedureInfo;
import com.ixdezo.domain.metamodel.TableInfo;
import com.ixdezo.domain.metamodel.TriggerInfo;
import com.ixdezo.gui.Application;
import com.ixdezo.gui.modelling.ModellingCtl;
import com.ixdezo.gui.modelling.diagram.VisualModel;
import com.ixdezo.gui.util.ClientUtil;
import com.ixdezo.gui.util.MessageDialog;
import com.ixdezo.gui.util.UIExceptionHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import calrarix.keyaccess.generator.KeyAccess;

import org.apache.commons.io.FileUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.wb.swt.SWTResourceManager;

/**
 * One instance works against one visual model at a time; setActiveModel swaps that model and
 * rebuilds every dialect-dependent helper through initAPI.
 */
public class ModelAPIImpl implements IModelAPI {

	/**
	 * Starts as true in the constructor and is only stored and returned by this class.
	 */
	private boolean autoSave;
	private VisualModel model;
	// use a collection because it can also contain drops
	private Collection<MetaInfo> objects;
	/**
	 * Receives the generated script text; createScript replaces it with a fresh buffer before each
	 * run, so the emit methods may only be called from within process.
	 */
	private StringBuffer script;
	/**
	 * Dialect configuration looked up for the model's dialect name and version; addColumn and
	 * changeColumn validate type names against it.
	 */
	private DialectConfig config;
	private Dialect dialect;
	private SourceVisualModel source;
	/**
	 * Holds the text that execute returns; created anew at the start of each execute call and
	 * still null before the first one, so methods that append to it are meant to run from inside a
	 * script.
	 */
	private StringBuffer scriptOut;
	private GenericCodegenAssistant generator;
	private ModelVerifier modelVerifier;
	private TaskExecutionAPI taskExecutionAPI;
	private DefaultTemplateEngine templateEngine;
	private Project project;
	/**
	 * Maps a file path, exactly as passed to fileHasLine, to the set of that file's lines as last
	 * read.
	 */
	private HashMap<String, Set<String>> lookupFileCache = new HashMap<>();

	/**
	 * Convenience form with no source descriptor and no object collection, so createScript
	 * produces an empty script from an instance built this way.
	 */
	public ModelAPIImpl(Project project, VisualModel model) throws Exception {
		this(project, null, model, null);
	}

	/**
	 * The helper objects that need a dialect are built only when a model is given; with a null
	 * model the caller must call initAPI or setActiveModel before generating or mutating anything.
	 */
	public ModelAPIImpl(Project project, SourceVisualModel source, VisualModel model, Collection<MetaInfo> objects) throws Exception {
		autoSave = true;
		this.model = model;
		this.objects = objects;
		this.source = source;
		this.project = project;
		this.taskExecutionAPI = new TaskExecutionAPI();
		this.templateEngine = new DefaultTemplateEngine(this);
		if (model != null) {
			initAPI(model);
		}
	}

	/**
	 * Looks up the dialect config from the model's dialect name and version, then builds the
	 * dialect, the code generator and the verifier from it; each call replaces all four, so they
	 * always match the current model.
	 */
	public void initAPI(VisualModel model) throws Exception {
		this.model = model;
		this.config = Application.getInstance().getServices()
				.getDialectConfig(model.getMetaModel().getDialectName(), model.getMetaModel().getDialectVersion());
		this.dialect = Dialect.getDialect(config);
		this.generator = new GenericCodegenAssistant(dialect, this.project, model.getMetaModel());
		this.modelVerifier = ModelVerifier.getInstance(model.getMetaModel());
	}

	/**
	 * Finds the project's model whose name matches ignoring case, loads it if it is not open, and
	 * makes it the active one; returns null when no name matches or loading yields nothing,
	 * leaving the previous model active.
	 */
	@Override
	public VisualModel setActiveModel(String name) {
		try {
			Project currentProject = Application.getInstance().getCurrentProject();
			List<SourceVisualModel> models = currentProject.getModels();
			for (SourceVisualModel modelSource : models) {
				if (modelSource.getName().equalsIgnoreCase(name)) {
					VisualModel model = Application.getInstance().findOrLoadVisualModel(modelSource);
					if (model != null) {
						initAPI(model);
						return model;
					}
					return null;
				}
			}

			return null;
		} catch (Exception ex) {
			// Failures from loading or from initAPI reach the script as an unchecked APIException,
			// since the interface method declares no checked exceptions.
			throw new APIException(ex);
		}
	}

	@Override
	public VisualModel getVisualModel() {
		return model;
	}

	@Override
	public IGeneratorAPI getGenerator() {
		return generator;
	}

	@Override
	public ITaskExecutionAPI getTaskExecutor() {
		return taskExecutionAPI;
	}

	@Override
	public IModelVerifierAPI getVerifier() {
		return modelVerifier;
	}

	@Override
	public ITemplateEngine getTemplateEngine() {
		return templateEngine;
	}

	public SourceVisualModel getSource() {
		return source;
	}

	@Override
	public Dialect getDialect() {
		return dialect;
	}

	/**
	 * Runs process against a fresh buffer and returns the text, for example
	 * "current.dropTable(\"orders\");" for a dropped table, ready to be passed back into execute.
	 */
	public String createScript() throws Exception {
		script = new StringBuffer();
		process();
		return script.toString();
	}

	/**
	 * Dispatches each supplied object by its runtime type; real tables are further split by
	 * compare state, while views, columns, keys, triggers, indexes and procedures decide their own
	 * action inside their emitter. A table whose compare state is none of drop, rename, add or
	 * different emits nothing, and a null collection yields an empty script.
	 */
	protected void process() throws Exception {

		if (objects != null) {
			// TODO Safety checks:
			//
			// 1. are all objects of the same know type?
			// 2. do the supplied objects really exist in the model?

			for (Object object : objects) {

				if (object instanceof TableInfo && ((TableInfo) object).isTable()) {
					TableInfo tinfo = (TableInfo) object;
					if (tinfo.getCompareState() == MetaInfo.COMPARE_DROP)
						emitDrop(tinfo);
					else if (tinfo.getCompareState() == MetaInfo.COMPARE_RENAME)
						emitRename(tinfo);
					else if (tinfo.getCompareState() == MetaInfo.COMPARE_ADD)
						emitNewTable(tinfo);
					else if (tinfo.getCompareState() == MetaInfo.COMPARE_DIFFERENT)
						emitTableChanges(tinfo);
				} else if (object instanceof TableInfo && ((TableInfo) object).isView())
					emitView((TableInfo) object);
				else if (object instanceof ColumnInfo)
					emitColumn((ColumnInfo) object);
				else if (object instanceof ForeignKeyInfo)
					emitForeignKey((ForeignKeyInfo) object);
				else if (object instanceof TriggerInfo)
					emitTrigger((TriggerInfo) object);
				else if (object instanceof IndexInfo)
					emitIndex((IndexInfo) object);
				else if (object instanceof StoredProcedureInfo) {
					emitProc((StoredProcedureInfo) object);
				}
			}
		}
	}

	/**
	 * A dropped procedure becomes dropStoredProcedure, an equal one emits nothing, and every other
	 * state becomes addStoredProcedure carrying the full escaped definition.
	 */
	private void emitProc(StoredProcedureInfo object) {
		if (object.getCompareState() == MetaInfo.COMPARE_DROP) {
			// remove
			script.append("/* Dropping stored procedure " + object.getName() + " */\n");
			script.append("current.dropStoredProcedure(").append(quote(object.getName())).append(");\n\n");
		} else if (object.getCompareState() != MetaInfo.COMPARE_EQUAL) {
			// add or replace
			script.append("/* Adding or replace stored procedure " + object.getName() + " */\n");
			// The definition goes through quoteScript because procedure bodies are multi-line and
			// contain quotes.
			script.append("current.addStoredProcedure(").append(quote(object.getName())).append(", ").append(quoteScript(object.getDefinition())).append(");\n\n");
		}
	}

	/**
	 * Handles drop and comment states first; any other non-equal state recreates the whole index,
	 * because addIndex on the receiving side replaces flags and columns of an index with the same
	 * name.
	 */
	private void emitIndex(IndexInfo idx) {
		if (idx.getCompareState() == MetaInfo.COMPARE_DROP)
			emitDrop(idx);
		else if (idx.getCompareState() == MetaInfo.COMPARE_COMMENT) {
			// A comment-only difference writes just the comment and no statement, and with no
			// trailing newline.
			script.append("/* " + idx.getCompareComment() + " */");
		} else {
			if (idx.getCompareState() != DiffInfo.COMPARE_EQUAL) {
				if (idx.getRename() != null) {
					// drop the candidate index since it will be recreated
					// TODO we should have a bulk-proof method like ALTER
					// INDEX RENAME TO in the template to eliminate this workaround
					IndexInfo drop = new IndexInfo(idx.getParent());
					drop.setName(idx.getRename().getOldName());
					emitDrop(drop);
				}
				TableInfo tinfo = (TableInfo) idx.getParent();
				script.append("/* Create or replace index " + idx.getName() + " */\n");
				// Builds a call like current.addIndex("orders", "ix_cust", false, false, new
				// String[] { "cust_id ASC", "created DESC"}); the "name order" pairs are what
				// addIndex later splits on the space.
				script.append("current.addIndex(").append(quote(tinfo.getName())).append(", ").append(quote(idx.getName())).append(", ").append(Boolean.toString(idx.isUnique())).append(", ").append(Boolean.toString(idx.isClustered())).append(", ");
				script.append("new String[] { ");
				int cols = 0;
				for (Iterator indexCols = idx.getColumns().iterator(); indexCols.hasNext();) {
					ColumnInfo indexCol = (ColumnInfo) indexCols.next();
					if (cols > 0)
						script.append(", ");
					String order = (indexCol.isAscending())?"ASC":"DESC";
					script.append(quote(indexCol.getName() + " " + order));
					cols++;
				}
				script.append("}");
				script.append(");\n\n");
			}
		}
	}

	/**
	 * Triggers are emitted whatever their compare state, even when equal, and addTrigger
	 * overwrites the definition of an existing trigger with the same name.
	 */
	private void emitTrigger(TriggerInfo object) {
		// always replace trigger
		script.append("/* Create or replace trigger */\n");
		script.append("current.addTrigger(").append(quote(object.getParent().getName()) + ", ").append(quote(object.getName()) + ", ").append(quoteScript(object.getDefinition())).append(");\n\n");
	}

	/**
	 * Dropped keys go to emitDrop; any other non-equal state recreates the key, and addForeignKey
	 * replaces an existing key of the same name.
	 */
	private void emitForeignKey(ForeignKeyInfo fki) {
		if (fki.getCompareState() == MetaInfo.COMPARE_DROP)
			emitDrop(fki);
		else if (fki.getCompareState() != DiffInfo.COMPARE_EQUAL) {
			if (fki.getRename() != null) {
				ForeignKeyInfo drop = new ForeignKeyInfo(fki.getParent());
				drop.setName(fki.getRename().getOldName());
				drop.setSource(fki.getSource());
				emitDrop(drop);
			}
			script.append("/* Create or replace foreign key */\n");
			// The delete and update actions are written as constant names through
			// OptionConstantsUtil, which resolve in the script because execute imports
			// OptionConstants.
			script.append("current.addForeignKey(").append(quote(fki.getName())).append(", ").append(quote(fki.getSource().getName())).append(", ").append(quote(fki.getTarget().getName())).append(", ").append("new String[] { ").append(quotedList(fki.getSourceColumns())).append("}, ").append("new String[] { ").append(quotedList(fki.getTargetColumns())).append("}, ").append(OptionConstants.OptionConstantsUtil.valueToConstant(fki.getOnDelete())).append(", ").append(OptionConstants.OptionConstantsUtil.valueToConstant(fki.getOnUpdate())).append(");\n\n");
		}
	}

	/**
	 * Looks up both tables by name first, so a missing source or target table raises APIException
	 * before the new key is attached.
	 */
	@Override
	public void addForeignKey(String fkName, String sourceTable, String targetTable, String[] sourceCols, String[] targetCols, int actionDelete, int actionUpdate) {
		TableInfo parent = getTableInfo(sourceTable);
		ForeignKeyInfo fkExisting = parent.getFkeyByName(fkName);
		// A key with the same name on the source table is replaced: it is removed from the table
		// and from the diagrams before the new one is added.
		if (fkExisting != null) {
			parent.deleteFKey(fkExisting);
			this.model.removeFromDiagrams(fkExisting);
		}
		ForeignKeyInfo fk = new ForeignKeyInfo(parent);
		fk.setName(fkName);
		fk.setSkipGenerateDDL(false);
		fk.setOnDelete(actionDelete);
		fk.setOnUpdate(actionUpdate);
		fk.setTarget(getTableInfo(targetTable));
		fk.setSource(parent);
		fk.getSourceColumns().addAll(Arrays.asList(sourceCols));
		fk.getTargetColumns().addAll(Arrays.asList(targetCols));
		parent.getFkeys().add(fk);
		// Registering the key as a relation puts it on the diagrams; the metamodel and the drawing
		// are updated together here, unlike the column and index mutators.
		this.model.addRelation(fk);
	}

	/**
	 * Drops and renames produce one statement; otherwise every recorded difference of the column
	 * is turned into its own statement, in the order the diff list holds them.
	 */
	private void emitColumn(ColumnInfo cinfo) {
		if (cinfo.getCompareState() == ColumnInfo.COMPARE_DROP)
			emitDrop(cinfo);
		else if (cinfo.getCompareState() == ColumnInfo.COMPARE_RENAME)
			emitRename(cinfo);
		else {

			ArrayList<DiffInfo> colDiffs = cinfo.getDiff();
			for (Iterator diffIt = colDiffs.iterator(); diffIt.hasNext();) {
				DiffInfo colDiff = (DiffInfo) diffIt.next();

				String tableName = cinfo.getParent().getName();
				// The template carries the target state of the column (new type, length,
				// nullability, autoincrement), while cinfo is the column as it stands.
				ColumnInfo colTemplate = (ColumnInfo) colDiff.getTemplate();

				// data type change
				if (colDiff.getDifference() == DiffInfo.DIFF_COL_DATATYPE)
					emitAddOrChangeColumn(false, colTemplate, "Changed data type of column " + cinfo.getName() + " to " + dialect.getTypeString(model.getMetaModel(), colTemplate, false));

				// column scale or length change
				if (colDiff.getDifference() == DiffInfo.DIFF_COL_LENGTH)
					emitAddOrChangeColumn(false, colTemplate, "Changed data type's length of column " + cinfo.getName() + " to " + dialect.getTypeString(model.getMetaModel(), colTemplate, false));

				// column nullability change
				if (colDiff.getDifference() == DiffInfo.DIFF_COL_NULLABILITY) {
					// Nullability follows the template: "YES" means drop NOT NULL, anything else
					// adds it.
					boolean allowNull = (colTemplate.getNullable().equals("YES")) ? true : false;

					if (allowNull) { // drop NOT NULL
						script.append("/* Make column " + cinfo.getName() + " allow NULL values */\n");
						script.append("current.setNullable(\"" + tableName + "\", \"" + colTemplate.getName() + "\");").append("\n\n");
					} else {
						script.append("/* Adding NOT NULL constraints on column " + cinfo.getName() + " */\n");
						script.append("current.setNotNull(\"" + tableName + "\", \"" + colTemplate.getName() + "\");").append("\n\n");
					}
				}

				// column default value change
				if (colDiff.getDifference() == DiffInfo.DIFF_COL_DEFAULT_VALUE) {
					// A valid default on cinfo becomes setDefaultValue, otherwise the default is
					// dropped; this branch reads the default from cinfo, not from the template.
					if (ClientUtil.isValidString(cinfo.getDefaultValue()))
						emitSetDefaultValue(cinfo, "Set default value " + cinfo.getName());
					else
						emitDropDefaultValue(cinfo, "Change default value " + cinfo.getName());
				}

				// new column
				if (colDiff.getDifference() == DiffInfo.DIFF_OBJECT_ADD)
					emitAddOrChangeColumn(true, colTemplate, "Adding column " + cinfo.getName());

				// This difference only writes a comment, so the script makes no model change for
				// it.
				if (colDiff.getDifference() == DiffInfo.DIFF_SQL)
					script.append("/* SQL DDL-only differences detected, visual model cannot be updated. */\n");

				// autoincrement difference
				if (colDiff.getDifference() == DiffInfo.DIFF_COL_AUTO_INC)
					emitChangeAutoincrement(colTemplate, "Set or unset autoincrement flag");
			}

			// also update the model
			script.append(dialect.generateModelUpdateStatement(cinfo));
		}
	}

	/**
	 * Views are emitted whatever their compare state; addView overwrites any existing entry with
	 * the same name.
	 */
	private void emitView(TableInfo object) {
		// always replace view
		script.append("/* Create view */\n");
		script.append("current.addView(").append(quote(object.getName())).append(", ").append(quoteScript(object.getDefinition())).append(");\n");
	}

	/**
	 * Emits statements in a fixed order: rename, view note, primary key, then the table's columns,
	 * indexes, foreign keys and triggers, each of which chooses its own action from its compare
	 * state.
	 */
	private void emitTableChanges(TableInfo tinfo) {
		if (tinfo.getRename() != null)
			emitRename(tinfo);

		// the table is a view in the model
		if (tinfo.findDiff(DiffInfo.DIFF_TABLE_IS_VIEW) != null)
			script.append("/* Table " + tinfo.getName() + " is a view in the model; nothing to do. */").append("\n");

		// check for primary key differences
		if (tinfo.findDiff(DiffInfo.DIFF_TABLE_PKEY_DIFFERENT) != null)
			emitPKeyChange(tinfo);

		for (Iterator colIt = tinfo.getColumns().iterator(); colIt.hasNext();)
			emitColumn((ColumnInfo) colIt.next());
		for (Iterator idxIt = tinfo.getIndices().iterator(); idxIt.hasNext();)
			emitIndex((IndexInfo) idxIt.next());
		for (Iterator fkIt = tinfo.getFkeys().iterator(); fkIt.hasNext();)
			emitForeignKey((ForeignKeyInfo) fkIt.next());
		for (Iterator triggerIt = tinfo.getTriggers().iterator(); triggerIt.hasNext();)
			emitTrigger((TriggerInfo) triggerIt.next());
	}

	/**
	 * An empty key list means the table lost its primary key; otherwise the string is inserted
	 * verbatim between the array braces, so it must already be in array-element form.
	 */
	private void emitPKeyChange(TableInfo tinfo) {
		String pkeys = tinfo.getPkeysAsString(true);
		if (pkeys.length() == 0) {
			script.append("/* Primary key removed */\n");
			script.append("current.dropPrimaryKey(").append(quote(tinfo.getName())).append(");\n\n");
		} else {
			script.append("/* Primary key changed */\n");
			script.append("current.setPrimaryKey(").append(quote(tinfo.getName())).append(", ").append("new String[] { ").append(pkeys).append("});\n\n");
		}
	}

	/**
	 * A new table with no columns emits nothing at all; otherwise the table is created before its
	 * columns, and the columns before the key, foreign keys and indexes, because addIndex and
	 * setPrimaryKey look up columns and addEntity must have registered the table first.
	 */
	private void emitNewTable(TableInfo table) {
		if (table.getColumns().size() > 0) {
			script.append("/* Create table */\n");
			script.append("current.addEntity(").append(quote(table.getName())).append(");\n\n");
			for (ColumnInfo col : table.getColumns()) {
				emitAddOrChangeColumn(true, col, "Add column " + quote(col.getName()) + " to new table");
			}
			if (table.getPkeys().length > 0) {
				emitPKeyChange(table);
			}
			for (ForeignKeyInfo fk : table.getFkeys()) {
				emitForeignKey(fk);
			}
			for (IndexInfo idx : table.getIndices()) {
				emitIndex(idx);
			}
		}
	}

	/**
	 * Writes the comment line, then a dropDefaultValue call naming the column's parent table and
	 * the column.
	 */
	private void emitDropDefaultValue(ColumnInfo col, String comment) {
		emitComment(comment);
		script.append("current.dropDefaultValue(").append(quote(col.getParent().getName())).append(", ").append(quote(col.getName())).append(");\n\n");
	}

	private void emitSetDefaultValue(ColumnInfo col, String comment) {
		emitComment(comment);
		script.append("current.setDefaultValue(").append(quote(col.getParent().getName())).append(", ").append(quote(col.getName())).append(", ").append(quote(col.getDefaultValue())).append(");\n\n");
	}

	/**
	 * The same argument list serves addColumn and changeColumn; nullability is written as a
	 * boolean from the DB_YES flag, and size and digits are appended as they are, so a null size
	 * appears as the literal null.
	 */
	private void emitAddOrChangeColumn(boolean add, ColumnInfo col, String comment) {
		emitComment(comment);
		if (add)
			script.append("current.addColumn(");
		else
			script.append("current.changeColumn(");
		script.append(quote(col.getParent().getName())).append(", ").append(quote(col.getName())).append(", ").append(quote(col.getDataTypename())).append(", ").append(Boolean.toString(col.getNullable().equals(ColumnInfo.DB_YES))).append(", ").append(col.getColumnSize()).append(", ").append(col.getDecimalDigits()).append(");\n\n");
	}

	/**
	 * Null or empty comments are skipped so no empty comment markers appear in the script.
	 */
	public void emitComment(String comment) {
		if (comment != null && comment.length() > 0)
			script.append("/* " + comment + " */").append("\n");
	}

	private void emitChangeAutoincrement(ColumnInfo col, String comment) {
		emitComment(comment);
		// The flag is written as true or false, which setAutoIncrement receives as a Boolean.
		script.append("current.setAutoIncrement(").append(quote(col.getParent().getName())).append(", ").append(quote(col.getName())).append(", ").append(col.isAutoIncrement()).append(");\n\n");
	}

	/**
	 * Does nothing when the object has no rename record; only tables and columns can be renamed,
	 * and any other kind raises APIException, which stops createScript.
	 */
	private void emitRename(MetaInfo obj) {
		ObjectRename renaming = obj.getRename();
		if (renaming != null) {
			String oldName = renaming.getOldName();
			String newName = renaming.getNewName();
			if (obj instanceof TableInfo) {
				script.append("/* Renaming table */\n");
				script.append("current.renameTable(").append(quote(oldName)).append(", ").append(quote(newName)).append(");\n\n");
			} else if (obj instanceof ColumnInfo) {
				script.append("/* Renaming column */\n");
				script.append("current.renameColumn(").append(quote(obj.getParent().getName())).append(", ").append(quote(oldName)).append(", ").append(quote(newName)).append(");\n\n");
			} else {
				throw new APIException("Cannot rename " + newName + ", " + obj.getKind());
			}
		}
	}

	/**
	 * Builds drop calls from the object's current name and its parent's name; objects of any other
	 * kind only get a comment, so the script still runs.
	 */
	private void emitDrop(MetaInfo obj) {
		if (obj instanceof ForeignKeyInfo) {
			ForeignKeyInfo fki = (ForeignKeyInfo) obj;
			script.append("/* Dropping foreign key */\n");
			script.append("current.dropForeignKey(\"" + fki.getSource().getName() + "\", \"" + fki.getName() + "\");").append("\n\n");
		} else if (obj instanceof TableInfo) {
			TableInfo table = (TableInfo) obj;
			if (table.isView()) {
				script.append("/* Dropping view */\n");
				script.append("current.dropView(\"" + table.getName() + "\");").append("\n\n");
			} else {
				script.append("/* Dropping table */\n");
				script.append("current.dropTable(\"" + table.getName() + "\");").append("\n\n");
			}
		} else if (obj instanceof ColumnInfo) {
			ColumnInfo col = (ColumnInfo) obj;
			script.append("/* Dropping column */\n");
			script.append("current.dropColumn(\"" + col.getParent().getName() + "\", \"" + col.getName() + "\");").append("\n\n");
		} else if (obj instanceof IndexInfo) {
			IndexInfo idx = (IndexInfo) obj;
			script.append("/* Dropping index */\n");
			script.append("current.dropIndex(\"" + idx.getParent().getName() + "\", \"" + idx.getName() + "\");").append("\n\n");
		} else {
			script.append("/* Unable to drop \"+" + obj.toString() + "+\" */\n");
		}
	}

	/**
	 * Evaluates the text as a fragment rather than loading the file behind path.
	 */
	public String execute(String input, String path) throws Exception {
		return execute(input, path, false);
	}

	/**
	 *
	 * @param input script content
	 * @param path path of the file from which the script content was read
	 * @param wholeFile true if the path file should be loaded entirely instead
	 *            of the script argument
	 */
	public String execute(String input, String path, boolean wholeFile) throws Exception {
		// The start time feeds the duration in the success message written when the script
		// produced no output of its own.
		long start = System.currentTimeMillis();
		scriptOut = new StringBuffer();
		try {
			// Only paths ending in .js or .javascript are evaluated; any other extension skips
			// evaluation and still reports success.
			if (path.endsWith(".js") || path.endsWith(".javascript")) {
				ScriptEngineManager scriptMgr = new ScriptEngineManager();
				ScriptEngine interpreter = scriptMgr.getEngineByName("nashorn");
				// basic setup
				interpreter.put("current", this);
				interpreter.put("log", Script.getLogger());
				interpreter.put("app", Application.getInstance());

				// The prelude gives scripts short names for GUI classes and constants; most
				// entries end without a newline, so they share one line separated only by
				// semicolons.
				String imports = "";

				// provide constants and GUI classes
				imports += "var SWT = Java.type('" + SWT.class.getName() + "');" + '\n';
				imports += "var Menu = Java.type('" + Menu.class.getName() + "');" + "";
				imports += "var SelectionAdapter = Java.type('" + SelectionAdapter.class.getName() + "');" + "";
				imports += "var SWTResourceManager = Java.type('" + SWTResourceManager.class.getName() + "');" + "";
				imports += "var MessageDialog = Java.type('" + MessageDialog.class.getName() + "');" + "";
				imports += "var ClientUtil = Java.type('" + ClientUtil.class.getName() + "');" + "";
				imports += "var IModelFixCallback = Java.type('" + IModelFixCallback.class.getName() + "');" + "";
				imports += "var OptionConstants = Java.type('" + OptionConstants.class.getName() + "');" + '\n';

				if (wholeFile) {
					// Backslashes become forward slashes so a Windows path forms a valid file URL
					// for the engine's load function.
					path = new File(path).getAbsolutePath().replaceAll("\\\\", "/");
					input = imports + "load('file:///" + path + "');";
				} else {
					input = imports + input;
				}

				// The trailing newline keeps a final line comment in the script from swallowing
				// anything appended later.
				input += '\n';

				interpreter.eval(input);
			}

			// A message is added only when the script wrote nothing, for example "03.07 14:05 -
			// Script completed successfully in 120 ms".
			if (scriptOut.length() == 0) {
				scriptOut.append(
					new SimpleDateFormat("dd.MM HH:mm").format(new Date(System.currentTimeMillis())) + " - Script completed successfully in " + (System.currentTimeMillis() - start) + " ms");
			}
		} catch (Throwable ex) {
			// Any failure, including engine errors, is shown to the user and not rethrown; the
			// caller then gets whatever output had been collected.
			UIExceptionHandler.showException(ex);
		}
		return scriptOut.toString();
	}

	@Override
	public void redrawDiagrams() {
		ModellingCtl ctlModel = Application.getInstance().findModelController(this.model);
		if (ctlModel != null) {
			try {
				ctlModel.refreshMetaModel();
				ctlModel.redrawDiagrams();
				ctlModel.setDirty(true);
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			}
		}
	}

	@Override
	public void saveModel() {
		ModellingCtl ctlModel = Application.getInstance().findModelController(this.model);
		if (ctlModel != null) {
			try {
				ctlModel.saveView();
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			}
		} else {
			try {
				Application.getInstance().getServices().saveObject(this.model.getPath(), this.model);
			} catch (Exception ex) {
				UIExceptionHandler.showException(ex);
			}
		}
	}

	@Override
	public void setAutosave(boolean autoSave) {
		this.autoSave = autoSave;
	}

	@Override
	public boolean isAutosave() {
		return autoSave;
	}

	@Override
	public String getLastResult() {
		return scriptOut != null ? scriptOut.toString() : "";
	}

	@Override
	public void writeOutput(String out) {
		scriptOut.append(out);
		// we want to be able to process stuff like: for (;;)
		// { current.writeOutput("boo."); }
		if (!out.endsWith("\n"))
			scriptOut.append("\n");
	}

	@Override
	public void setNotNull(String tableName, String colName) {
		ObjectInfo info = this.model.getMetaModel().getObjectsByName().get(tableName.toLowerCase());
		if (info instanceof TableInfo) {
			ColumnInfo col = ((TableInfo) info).getColByName(colName);
			if (col != null)
				col.setNullable(ColumnInfo.DB_NO);
			// ok, as much as we can do for now, refresh the model
			ModellingCtl ctlModel = Application.getInstance().findModelController(this.model);
			if (ctlModel != null) {
				ctlModel.redrawDiagrams();
			}
		} else {
			throw new APIException("Could not update model: " + tableName + " is not a table");
		}
	}

	@Override
	public void setNullable(String tableName, String colName) {
		ObjectInfo info = this.model.getMetaModel().getObjectsByName().get(tableName.toLowerCase());
		if (info instanceof TableInfo) {
			ColumnInfo col = ((TableInfo) info).getColByName(colName);
			if (col != null)
				col.setNullable(ColumnInfo.DB_YES);
			// ok, as much as we can do for now, refresh the model
			ModellingCtl ctlModel = Application.getInstance().findModelController(this.model);
			if (ctlModel != null) {
				ctlModel.redrawDiagrams();
			}
		} else {
			throw new APIException("Could not update model: " + tableName + " is not a table");
		}
	}

	@Override
	public ObjectInfo findObject(String criteria) {
		return this.model.getMetaModel().getObjectsByName().get(criteria.toLowerCase());
	}

	@Override
	public List<ObjectInfo> findObjectsStartingWith(String criteria) {
		ArrayList<ObjectInfo> res = new ArrayList<ObjectInfo>();
		for (String key : this.model.getMetaModel().getObjectsByName().keySet()) {
			if (key.startsWith(criteria)) {
				ObjectInfo info = this.model.getMetaModel().getObjectsByName().get(key);
				scriptOut.append(info.getKind() + ", " + info.getName()).append("\n");
				res.add(info);
			}
		}
		if (res.size() == 0) {
			scriptOut.append("INFO: No model objects contained the string " + criteria);
		}
		return res;
	}

	@Override
	public List<ObjectInfo> findObjectsContaining(String criteria) {
		ArrayList<ObjectInfo> res = new ArrayList<ObjectInfo>();
		for (String key : this.model.getMetaModel().getObjectsByName().keySet()) {
			if (key.contains(criteria)) {
				ObjectInfo info = this.model.getMetaModel().getObjectsByName().get(key);
				scriptOut.append(info.getKind() + ", " + info.getName()).append("\n");
				res.add(info);
			}
		}
		if (res.size() == 0) {
			scriptOut.append("INFO: No model objects contained the string " + criteria);
		}
		return res;
	}

	@Override
	public void addStoredProcedure(String name, String definition) {
		ObjectInfo allProcs = this.model.getMetaModel().getObjectsByName().get("ALL_PROCEDURES".toLowerCase());
		StoredProcedureInfo sp = (StoredProcedureInfo) allProcs.getChildByName(name);
		if (sp == null) {
			sp = new StoredProcedureInfo(allProcs);
			sp.setName(name);
			allProcs.getChildren().add(sp);
		}
		sp.setDefinition(definition);
	}

	@Override
	public void addTrigger(String tableName, String triggerName, String definition) {
		TableInfo tinfo = getTableInfo(tableName);
		TriggerInfo trigger = tinfo.getTriggerByName(triggerName);
		if (trigger == null) {
			trigger = new TriggerInfo(tinfo);
			trigger.setName(triggerName);
			tinfo.getTriggers().add(trigger);
		}
		trigger.setDefinition(definition);
	}

	@Override
	public void addEntity(String name) {
		if (this.model.getMetaModel().getObjectsByName().containsKey(name.toLowerCase()))
			throw new APIException("Table already exists: " + name);
		TableInfo table = new TableInfo(null);
		table.setName(name);
		// Registering under the lowercase name is what lets the addColumn, setPrimaryKey and
		// addIndex calls that follow in a generated script find the new table.
		this.model.getMetaModel().getObjectsByName().put(name.toLowerCase(), table);
	}

	@Override
	public void addView(String name, String definition) {
		TableInfo view = new TableInfo(null);
		view.setName(name);
		view.setKind("VIEW");
		view.setDefinition(definition);
		this.model.getMetaModel().getObjectsByName().put(name.toLowerCase(), view);
	}

	@Override
	public void addIndex(String tableName, String indexName, boolean isUnique, boolean isClustered, String[] columnDefinitions) {
		TableInfo tinfo = getTableInfo(tableName);
		IndexInfo index = tinfo.getIndexByName(indexName);
		if (index == null) {
			index = new IndexInfo(tinfo);
			index.setName(indexName);
			tinfo.getIndices().add(index);
		}
		index.setUnique(isUnique);
		index.setClustered(isClustered);
		index.getColumns().clear();
		for (String colDef : columnDefinitions) {
			// each definition is "<column> <ASC|DESC>"
			String[] defParts = colDef.split(" ");
			// Each definition is split on a space, so "cust_id DESC" gives the column cust_id with
			// ascending false; any order word other than ASC, ignoring case, counts as descending.
			String colName = defParts[0];
			String colIndexOrder = defParts[1];
			ColumnInfo col = tinfo.getColByName(colName);
			// Every index column must already exist on the table, which is why emitNewTable emits
			// columns before indexes.
			if (col == null) {
				throw new APIException("Invalid column specification: " + colDef);
			}
			// The index column is a new object under the index that copies type, size and digits
			// from the table column, so later changes to the table column do not reach it.
			ColumnInfo idxCol = new ColumnInfo(index);
			idxCol.setName(colName);
			idxCol.setAscending(colIndexOrder.equalsIgnoreCase("ASC"));
			idxCol.setDataTypename(col.getDataTypename());
			idxCol.setColumnSize(col.getColumnSize());
			idxCol.setDecimalDigits(col.getDecimalDigits());
			index.getColumns().add(idxCol);
		}
	}

	@Override
	public void addColumn(String tableName, String colName, String typeName, Boolean nullable, Integer precision, Integer scale) {
		DataType type = config.getDataTypeByName(typeName);
		if (type == null)
			throw new APIException(typeName + " is not a supported data type in " + config.getDialectName());
		TableInfo tinfo = getTableInfo(tableName);
		if (tinfo.getColByName(colName) != null)
			throw new APIException("addColumn failed. Column " + colName + " already exists in " + tableName);
		ColumnInfo cinfo = new ColumnInfo(tinfo);
		cinfo.setName(colName);
		cinfo.setDataTypename(typeName);
		// Precision and scale are stored only when the data type accepts them, so a scale passed
		// for a type without scale is dropped.
		if (type.isPrecision())
			cinfo.setColumnSize(precision);
		if (type.isScale())
			cinfo.setDecimalDigits(scale);
		// A null nullable flag is treated like false, giving a NOT NULL column.
		if (nullable != null && nullable == true)
			cinfo.setNullable(ColumnInfo.DB_YES);
		else
			cinfo.setNullable(ColumnInfo.DB_NO);
		tinfo.getColumns().add(cinfo);
	}

	@Override
	public ColumnInfo getColumnInfo(String tableName, String colName) {
		TableInfo tinfo = getTableInfo(tableName);
		return (tinfo == null) ? null : tinfo.getColByName(colName);
	}

	@Override
	public Object getColumnPluginData(String tableName, String colName) {
		TableInfo tinfo = getTableInfo(tableName);
		ColumnInfo colInfo = (tinfo == null) ? null : tinfo.getColByName(colName);
		return (colInfo == null) ? null : colInfo.getPluginData();
	}

	@Override
	public void setAutoIncrement(String tableName, String colName, Boolean autoIncrement) {
		TableInfo tinfo = getTableInfo(tableName);
		if (tinfo == null)
			throw new APIException("The table " + tableName + " was not found");
		ColumnInfo cinfo = tinfo.getColByName(colName);
		if (cinfo == null)
			throw new APIException(colName + " was not found in table " + tableName);
		// A null flag becomes false through safeBool, so passing null clears autoincrement.
		cinfo.setAutoIncrement(ClientUtil.safeBool(autoIncrement, false));
	}

	@Override
	public void dropDefaultValue(String tableName, String colName) {
		TableInfo tinfo = getTableInfo(tableName);
		ColumnInfo cinfo = tinfo.getColByName(colName);
		if (cinfo == null)
			throw new APIException(colName + " was not found in table " + tableName);
		cinfo.setDefaultValue(null);
	}

	@Override
	public void setDefaultValue(String tableName, String colName, String defaultValue) {
		TableInfo tinfo = getTableInfo(tableName);
		ColumnInfo cinfo = tinfo.getColByName(colName);
		if (cinfo == null)
			throw new APIException(colName + " was not found in table " + tableName);
		cinfo.setDefaultValue(defaultValue);
	}

	@Override
	public void changeColumn(String tableName, String colName, String typeName, Boolean nullable, Integer precision, Integer scale) {
		DataType type = config.getDataTypeByName(typeName);
		if (type == null)
			throw new APIException(typeName + " is not a supported data type in " + config.getDialectName());
		TableInfo tinfo = getTableInfo(tableName);
		ColumnInfo cinfo = tinfo.getColByName(colName);
		if (cinfo == null)
			throw new APIException(colName + " was not found in table " + tableName);
		cinfo.setDataTypename(typeName);
		if (type.isPrecision())
			cinfo.setColumnSize(precision);
		else
			cinfo.setColumnSize(null);
		if (type.isScale())
			cinfo.setDecimalDigits(scale);
		else
			// Handle case where existing scale of column has to be removed
			cinfo.setDecimalDigits(null);
		// As in addColumn, a null flag yields a NOT NULL column, so callers must pass true to keep
		// a column nullable.
		if (nullable != null && nullable == true)
			cinfo.setNullable(ColumnInfo.DB_YES);
		else
			cinfo.setNullable(ColumnInfo.DB_NO);
	}

	@Override
	public void dropColumn(String tableName, String colName) {
		TableInfo tinfo = getTableInfo(tableName);
		ColumnInfo col = tinfo.getColByName(colName);
		if (col != null)
			tinfo.getColumns().remove(col);
	}

	@Override
	public void dropTable(String tableName) {
		TableInfo tinfo = getTableInfo(tableName);
		this.model.removeFromDiagrams(tinfo);
		this.model.getMetaModel().getObjects().remove(tinfo);
	}

	@Override
	public void dropForeignKey(String tableName, String fkName) {
		TableInfo tinfo = getTableInfo(tableName);
		ForeignKeyInfo fk = tinfo.getFkeyByName(fkName);
		if (fk != null) {
			tinfo.deleteFKey(fk);
			this.model.removeFromDiagrams(fk);
		}
	}

	@Override
	public void dropView(String viewName) {
		ObjectInfo view = this.model.getMetaModel().getObjectsByName().get(viewName.toLowerCase());
		if (view == null)
			throw new APIException("Could not find view " + viewName);
		this.model.removeFromDiagrams(view);
		this.model.getMetaModel().getObjects().remove(view);
	}

	@Override
	public void dropIndex(String tableName, String indexName) {
		// The table must exist; matching the index name is left to TableInfo.dropIndex.
		TableInfo tinfo = getTableInfo(tableName);
		tinfo.dropIndex(indexName);
		// TODO there's always a matter of case sensitivity for the name
	}

	@Override
	public void dropStoredProcedure(String procName) {
		this.model.getMetaModel().getObjectsByName().remove(procName.toLowerCase());
		ObjectInfo allProcs = this.model.getMetaModel().getObjectsByName().get("ALL_PROCEDURES".toLowerCase());
		if (allProcs != null) {
			Object sp = allProcs.getChildByName(procName);
			if (sp != null)
				allProcs.getChildren().remove(sp);
		}
	}

	@Override
	public void dropPrimaryKey(String tableName) {
		TableInfo tinfo = getTableInfo(tableName);
		tinfo.dropPrimaryKey();
	}

	@Override
	public void setPrimaryKey(String tableName, String[] columnNames) {
		TableInfo tinfo = getTableInfo(tableName);
		tinfo.setPrimaryKey(columnNames);
	}

	/**
	 * Central table lookup by lowercase name; a missing name throws APIException and a name that
	 * belongs to a non-table fails the cast with ClassCastException.
	 */
	private TableInfo getTableInfo(String tableName) {
		ObjectInfo table = this.model.getMetaModel().getObjectsByName().get(tableName.toLowerCase());
		if (table == null)
			throw new APIException("Could not find table " + tableName);
		return (TableInfo) table;
	}

	@Override
	public void renameTable(String currentName, String newName) {
		TableInfo tinfo = getTableInfo(currentName);
		tinfo.setName(newName);
	}

	@Override
	public void renameColumn(String tableName, String currentName, String newName) {
		// FIXME referential integrity should be upheld here; also update the
		// related columns in FKs or indexes
		TableInfo tinfo = getTableInfo(tableName);
		// A column that is not on the table is ignored without error.
		ColumnInfo cinfo = tinfo.getColByName(currentName);
		if (cinfo != null)
			cinfo.setName(newName);
	}

	/**
	 * Wraps the value in double quotes as-is; quoteScript is the variant used for definitions that
	 * may contain quotes or line breaks.
	 */
	private String quote(String input) {
		return "\"" + input + "\"";
	}

	/**
	 * Escapes backslashes, quotes, tabs, newlines and carriage returns so a multi-line definition fits in one
	 * JavaScript string, e.g. say "hi" plus newline becomes "say \"hi\"\n".
	 */
	private String quoteScript(String input) {
		return "\"" + input.replaceAll("\\\\", "\\\\\\\\").replaceAll("\"", "\\\\\"").replaceAll("\t", "\\\\t").replaceAll("\n", "\\\\n").replaceAll("\r", "\\\\r") + "\"";
	}

	/**
	 * Joins quoted values with ", ", so ["a", "b"] becomes "a", "b" for use inside a new String[]
	 * { } literal.
	 */
	private String quotedList(List<String> vals) {
		StringBuilder res = new StringBuilder();
		for (int i = 0; i < vals.size(); i++) {
			if (i > 0)
				res.append(", ");
			res.append(quote(vals.get(i)));
		}
		return res.toString();
	}

	@Override
	public String getContentDirectory() {
		return Application.getInstance().getCurrentProject().getContentDirectory().replace('\\', '/');
	}

	@Override
	public void generateKeyAccess(Properties props) {
		try {
			ClientUtil.showWaitCursor();
			ByteArrayOutputStream pipeOut = new ByteArrayOutputStream();
			PrintStream printStream = new PrintStream(pipeOut);
			KeyAccess ka = new KeyAccess();
			ka.setOutput(printStream);
			ka.setProperties(props);
			ka.generate();
			scriptOut.append(pipeOut.toString());
		} catch (Exception ex) {
			throw new APIException(ex);
		} finally {
			ClientUtil.hideWaitCursor();
		}
	}

	@Override
	public String toNameList(List<MetaInfo> objects) {
		StringBuilder res = new StringBuilder();
		for (MetaInfo info : objects) {
			if (res.length() > 0)
				res.append(",");
			res.append(info.getName());
		}
		return res.toString();
	}

	@Override
	public List<TableInfo> getEntities() {
		return getEntities(false);
	}

	@Override
	public List<TableInfo> getEntities(boolean includeViews) {
		ArrayList<TableInfo> res = new ArrayList<>();
		for (ObjectInfo ti : this.model.getMetaModel().getObjectsByKind(TableInfo.class)) {
			if (ti.isTable() || includeViews) {
				res.add((TableInfo) ti);
			}
		}
		Collections.sort(res, (ObjectInfo obj1, ObjectInfo obj2) -> {
			return obj1.getName().compareTo(obj2.getName());
		});
		return res;
	}

	@Override
	public Properties loadProjectPropertyFile(String fileName) {
		Properties props = new Properties();
		try {
			FileInputStream is = new FileInputStream(getContentDirectory() + File.separator + fileName);
			try {
				props.load(is);
			} finally {
				is.close();
			}
			return props;
		} catch (Exception ex) {
			throw new APIException(ex);
		}
	}

	@Override
	public boolean fileHasLine(String path, String value, boolean cache, boolean caseSensitive) {
		Set<String> fileCache = lookupFileCache.get(path);
		// load file into cache
		if (!cache || fileCache == null) {
			fileCache = new TreeSet<>();
			try {
				// If reading fails the set stays empty and nothing is stored, so a missing file
				// answers false and is tried again on the next call.
				fileCache.addAll(FileUtils.readLines(new File(path)));
				lookupFileCache.put(path, fileCache);
			} catch (IOException e) {
				// file/dir does not exist
			}
		}
		if (!caseSensitive) {
			// Case-insensitive checks lowercase a copy of the lines on every call while the cache
			// keeps the original case; a line "Foo" matches "foo" here but not with caseSensitive
			// true.
			fileCache = fileCache.stream().map(String::toLowerCase).collect(Collectors.toSet());
		}
		return fileCache.contains(caseSensitive ? value : value.toLowerCase());
	}

	@Override
	public PathInfo getPaths() {
		return new PathInfo();
	}

}
