/*
 * Describes adding a diagram with a caller-chosen name under a parent folder, as an undoable
 * command whose execute and undo both pass this object to the matching ModellingCtl overload. The
 * Diagram itself is not built here: the field stays null until setDiagram stores one.
 */
package com.ixdezo.gui.command.model;

import com.ixdezo.gui.command.Command;
import com.ixdezo.gui.modelling.ModellingCtl;
import com.ixdezo.gui.modelling.diagram.Diagram;
import com.ixdezo.gui.modelling.diagram.Folder;

public class CmdDiagramAdd extends Command
{
	private Folder parent;
	private ModellingCtl ctlModelling;
	private String diagramName;

	/**
	 * Null after construction; getDiagram returns whatever setDiagram last stored.
	 */
	private Diagram diagram;

	public CmdDiagramAdd(String diagramName, Folder parent, ModellingCtl ctlModelling)
	{
		this.parent = parent;
		this.ctlModelling = ctlModelling;
		this.diagramName = diagramName;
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
		// Built from the requested name, not from the Diagram field, so the text is available
		// before any diagram has been set.
		return "Add diagram '" + diagramName + "'";
	}

	public Folder getParent()
	{
		return parent;
	}

	public ModellingCtl getCtlModelling()
	{
		return ctlModelling;
	}

	public Diagram getDiagram()
	{
		return diagram;
	}

	public void setDiagram(Diagram diagram)
	{
		this.diagram = diagram;
	}

	public String getDiagramName()
	{
		return diagramName;
	}
}
