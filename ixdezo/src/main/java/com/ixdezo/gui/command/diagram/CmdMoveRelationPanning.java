/*
 * Undoable panning move of a relation. The relation is reached through the panning data, and
 * execute and undo pass this command to that relation, which can read the data back through
 * getPanningData.
 */
package com.ixdezo.gui.command.diagram;

import com.ixdezo.gui.command.Command;
import com.ixdezo.gui.modelling.diagram.mouse.MovePanningData;

public class CmdMoveRelationPanning extends Command {

    private MovePanningData panningData;

    public CmdMoveRelationPanning(MovePanningData panningData) {
        super();
        this.panningData = panningData;
    }

    public void execute() {
        panningData.getRelation().execute(this);
    }

    public void undo() {
        panningData.getRelation().undo(this);
    }

    public String commandDescription() {
        return "Move relation";
    }

    public MovePanningData getPanningData() {
        return panningData;
    }
}
