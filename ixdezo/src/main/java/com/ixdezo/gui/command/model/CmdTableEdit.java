/*
 * Represents editing a table by pairing its old and new TableInfo with the model they belong to;
 * execute and undo forward the command to ModellingCtl. Whether it counts as adding or editing a
 * table is decided once, in the constructor.
 */
package com.ixdezo.gui.command.model;

import com.ixdezo.domain.Model;
import com.ixdezo.domain.metamodel.TableInfo;
import com.ixdezo.gui.command.Command;
import com.ixdezo.gui.modelling.ModellingCtl;

public class CmdTableEdit extends Command
{
	private TableInfo oldObject;
	private TableInfo newObject;
	private Model metaModel;
	private ModellingCtl ctlModelling;
	private boolean isNewTable;

	public CmdTableEdit(ModellingCtl ctlModelling, Model metaModel, TableInfo tableInfoOld, TableInfo tableInfoNew)
	{
		this.ctlModelling = ctlModelling;
		this.metaModel = metaModel;
		this.oldObject = tableInfoOld;
		this.newObject = tableInfoNew;
		// Uses the list's contains, so the result depends on how TableInfo compares. If the old
		// table is not among the model's objects, the command is treated as adding a new table;
		// later changes to the model do not update this flag.
		this.isNewTable = ! metaModel.getObjects().contains(tableInfoOld);
	}

	@Override
	public void execute()
	{
		ctlModelling.execute(this);
	}

	@Override
	public void undo()
	{
		ctlModelling.undo(this);
	}

	@Override
	public String commandDescription()
	{
		String desc = "Edit ";
		if (isNewTable)
		{
			desc = "Add ";
		}
		// For a new table named ORDERS the prefix becomes "Add " followed by " table 'ORDERS'";
		// the name always comes from the old object.
		return desc + " table '" + oldObject.getName() + "'";
	}

	public TableInfo getOldObject()
	{
		return oldObject;
	}

	public TableInfo getNewObject()
	{
		return newObject;
	}

	public Model getMetaModel()
	{
		return metaModel;
	}

	public boolean isNewTable()
	{
		return isNewTable;
	}

}
