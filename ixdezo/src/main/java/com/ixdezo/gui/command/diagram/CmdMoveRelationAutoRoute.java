/*
 * Undoable auto-routing of a relation. The relation is reached through the move data, and execute
 * and undo pass this command to that relation, which can read the move data back through
 * getMoveData.
 */
package com.ixdezo.gui.command.diagram;

import com.ixdezo.gui.command.Command;
import com.ixdezo.gui.modelling.diagram.mouse.MovePathData;

public class CmdMoveRelationAutoRoute extends Command {

    private MovePathData moveData;

    public CmdMoveRelationAutoRoute(MovePathData moveData) {
        super();
        this.moveData = moveData;
    }

    public void execute() {
        moveData.getRelation().execute(this);
    }

    public void undo() {
        moveData.getRelation().undo(this);
    }

    public String commandDescription() {
        return "Auto route relation";
    }

    public MovePathData getMoveData() {
        return moveData;
    }
}
