/*
 * Wraps deletion of one existing diagram as an undoable command; execute and undo each hand this
 * object to the ModellingCtl overload for its type. Both the controller and the diagram have
 * setters, so either can be replaced after construction.
 */
package com.ixdezo.gui.command.model;

import com.ixdezo.gui.command.Command;
import com.ixdezo.gui.modelling.ModellingCtl;
import com.ixdezo.gui.modelling.diagram.Diagram;

public class CmdDiagramDelete extends Command
{
	private ModellingCtl modellingCtl;
	private Diagram diagram;

	public CmdDiagramDelete(ModellingCtl modellingCtl, Diagram diagram)
	{
		this.modellingCtl = modellingCtl;
		this.diagram = diagram;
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
		// The name is read from the diagram each time the description is requested, so a later
		// rename changes the text.
		return "Delete diagram '" + diagram.getName() + "'";
	}

	public ModellingCtl getModellingCtl()
	{
		return modellingCtl;
	}

	public void setModellingCtl(ModellingCtl modellingCtl)
	{
		this.modellingCtl = modellingCtl;
	}

	public Diagram getDiagram()
	{
		return diagram;
	}

	public void setDiagram(Diagram diagram)
	{
		this.diagram = diagram;
	}
}
