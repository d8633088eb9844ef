/*
 * Holds a meta object to add to the model together with a script-tab flag, both fixed at
 * construction because there are no setters. Execute and undo pass this command to the
 * ModellingCtl overload for its type.
 */
package com.ixdezo.gui.command.model;

import com.ixdezo.domain.metamodel.ObjectInfo;
import com.ixdezo.gui.command.Command;
import com.ixdezo.gui.modelling.ModellingCtl;

public class CmdMetaObjectAdd extends Command
{

	private ModellingCtl ctlModelling;
	private ObjectInfo metaObject;
	private boolean useScriptTab;

	public CmdMetaObjectAdd(ModellingCtl ctlModelling, ObjectInfo metaObject, boolean useScriptTab)
	{
		this.ctlModelling = ctlModelling;
		this.metaObject = metaObject;
		this.useScriptTab = useScriptTab;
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
		// The kind is lowercased and the name quoted, so kind "Table" and name "ORDERS" give "Add
		// table 'ORDERS'".
		return "Add " + metaObject.getKind().toLowerCase() + " '" + metaObject.getName() + "'";
	}

	public ObjectInfo getMetaObject()
	{
		return metaObject;
	}

	public boolean isUseScriptTab()
	{
		return useScriptTab;
	}
}
