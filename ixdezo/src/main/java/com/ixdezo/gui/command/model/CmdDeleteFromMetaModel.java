package com.ixdezo.gui.command.model;

import com.ixdezo.domain.metamodel.ForeignKeyInfo;
import com.ixdezo.domain.metamodel.MetaInfo;
import com.ixdezo.gui.command.Command;
import com.ixdezo.gui.modelling.ModellingCtl;
import com.ixdezo.gui.modelling.diagram.Drawable;

import java.util.ArrayList;

/**
 * Command to delete an object from the meta model.
 */
public class CmdDeleteFromMetaModel extends Command
{

	/**
	 * Holds no logic of its own; execute and undo pass this command to the controller, which reads
	 * the state below through the getters.
	 */
	private ModellingCtl ctlModelling;
	private MetaInfo objInfo;
    private boolean removeFromDiagrams;
    /**
     * Both lists start empty and the getters return these same lists, not copies, so entries added
     * through them stay on the command.
     */
    private ArrayList<ForeignKeyInfo> removedFkeys;
    private ArrayList<Drawable> removedDrawables;

	/**
	 * Create the command
	 * @param ctlModelling Controller to use
	 * @param metaObject Object to delete
     * @param removeFromDiagrams Should the drawables of this object be deleted as well?
	 */
	public CmdDeleteFromMetaModel(ModellingCtl ctlModelling, MetaInfo metaObject, boolean removeFromDiagrams)
	{
		this.ctlModelling = ctlModelling;
		this.objInfo = metaObject;
        this.removeFromDiagrams = removeFromDiagrams;
        removedFkeys = new ArrayList<>();
        removedDrawables = new ArrayList<>();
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
		// The name is read when the description is asked for, not when the command is built.
		return "Remove '" + objInfo.getName() + "' from model";
	}

	public MetaInfo getMetaObject()
	{
		return objInfo;
	}

    public boolean isRemoveFromDiagrams() {
        return removeFromDiagrams;
    }

    public void setRemoveFromDiagrams(boolean removeFromDiagrams) {
        this.removeFromDiagrams = removeFromDiagrams;
    }

    public ArrayList<ForeignKeyInfo> getRemovedFkeys() {
        return removedFkeys;
    }

    public ArrayList<Drawable> getRemovedDrawables() {
        return removedDrawables;
    }
}
