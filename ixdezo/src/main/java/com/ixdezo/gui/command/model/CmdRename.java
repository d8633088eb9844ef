/*
 * Carries a model object together with the names before and after a rename; execute and undo hand
 * it to the ModellingCtl overload for its type. The command changes no name itself: it only stores
 * the three values, and each can be replaced through a setter.
 */
package com.ixdezo.gui.command.model;

import com.ixdezo.domain.ModelObject;
import com.ixdezo.gui.command.Command;
import com.ixdezo.gui.modelling.ModellingCtl;

public class CmdRename extends Command
{
	private ModelObject modelObj;
	private String oldName;
	private String newName;
	private ModellingCtl ctlModelling;

	public CmdRename(ModellingCtl ctlModelling, ModelObject modelObj, String oldName, String newName)
	{
		this.modelObj = modelObj;
		this.oldName = oldName;
		this.newName = newName;
		this.ctlModelling = ctlModelling;
	}

	public ModelObject getModelObject()
	{
		return modelObj;
	}

	public void setModelObject(ModelObject modelObj)
	{
		this.modelObj = modelObj;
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
		// Built from the stored names, not from the object, so old "A" and new "B" give "Rename A
		// to B"; the names are not quoted.
		return "Rename " + oldName + " to " + newName;
	}

	public String getOldName()
	{
		return oldName;
	}

	public void setOldName(String oldName)
	{
		this.oldName = oldName;
	}

	public String getNewName()
	{
		return newName;
	}

	public void setNewName(String newName)
	{
		this.newName = newName;
	}

}
