/*
 * Wraps deletion of one existing folder as an undoable command; execute and undo hand this object
 * to the ModellingCtl overload for its type. The controller and the folder both have setters, so
 * either can be swapped after construction.
 */
package com.ixdezo.gui.command.model;

import com.ixdezo.gui.command.Command;
import com.ixdezo.gui.modelling.ModellingCtl;
import com.ixdezo.gui.modelling.diagram.Folder;

public class CmdFolderDelete extends Command
{
	private ModellingCtl modellingCtl;
	private Folder folder;

	public CmdFolderDelete(ModellingCtl modellingCtl, Folder folder)
	{
		this.modellingCtl = modellingCtl;
		this.folder = folder;
	}

	@Override
	public void execute()
	{
		modellingCtl.execute(this);
	}

	@Override
	public void undo()
	{
		modellingCtl.undo(this);
	}

	@Override
	public String commandDescription()
	{
		// The name is read from the folder at the time of the call, so a later rename changes the
		// text.
		return "Delete folder '" + folder.getName() + "'";
	}

	public ModellingCtl getModellingCtl()
	{
		return modellingCtl;
	}

	public void setModellingCtl(ModellingCtl modellingCtl)
	{
		this.modellingCtl = modellingCtl;
	}

	public Folder getFolder()
	{
		return folder;
	}

	public void setFolder(Folder folder)
	{
		this.folder = folder;
	}
}
