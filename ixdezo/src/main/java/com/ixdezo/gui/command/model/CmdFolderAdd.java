/*
 * Records a request to create a folder with a given name under a parent folder; execute and undo
 * pass the command to the ModellingCtl overload for its type. The Folder is not created here: it
 * is null until setFolder stores one.
 */
package com.ixdezo.gui.command.model;

import com.ixdezo.gui.command.Command;
import com.ixdezo.gui.modelling.ModellingCtl;
import com.ixdezo.gui.modelling.diagram.Folder;

public class CmdFolderAdd extends Command
{
	private Folder parent;
	private ModellingCtl ctlModelling;
	/**
	 * Null after construction; filled only through setFolder.
	 */
	private Folder folder;
	private String folderName;

	public CmdFolderAdd(String folderName, Folder parent, ModellingCtl ctlModelling)
	{
		this.parent = parent;
		this.ctlModelling = ctlModelling;
		this.folderName = folderName;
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
		// Uses the requested name rather than the folder field, so it works before any folder has
		// been set.
		return "Add folder '" + folderName + "'";
	}

	public Folder getParent()
	{
		return parent;
	}

	public ModellingCtl getCtlModelling()
	{
		return ctlModelling;
	}

	public void setFolder(Folder folder)
	{
		this.folder = folder;
	}

	public Folder getFolder()
	{
		return folder;
	}

	public String getFolderName()
	{
		return folderName;
	}
}
