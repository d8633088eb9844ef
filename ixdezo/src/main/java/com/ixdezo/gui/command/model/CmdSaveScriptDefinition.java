/*
 * Stores a script object with both its new and its previous definition text, so each is on hand
 * when execute or undo passes this command to ModellingCtl. There are no setters, so the three
 * values are fixed once the command is constructed.
 */
package com.ixdezo.gui.command.model;

import com.ixdezo.domain.metamodel.ObjectInfo;
import com.ixdezo.gui.command.Command;
import com.ixdezo.gui.modelling.ModellingCtl;

public class CmdSaveScriptDefinition extends Command
{

	private ModellingCtl ctlModelling;
	private ObjectInfo scriptObject;
	private String newDefinition;
    private String oldDefinition;

	public CmdSaveScriptDefinition(ModellingCtl ctlModelling, ObjectInfo scriptObject, String newDefinition, String oldDefinition)
	{
		this.ctlModelling = ctlModelling;
		this.scriptObject = scriptObject;
		this.newDefinition = newDefinition;
		this.oldDefinition = oldDefinition;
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
		// Only the object's name appears; neither definition text is part of the description.
		return "Save defintion of '" + scriptObject.getName() + "'";
	}

	public ObjectInfo getScriptObject()
	{
		return scriptObject;
	}

	public String getNewDefinition()
	{
		return newDefinition;
	}

	public String getOldDefinition()
	{
		return oldDefinition;
	}

}
