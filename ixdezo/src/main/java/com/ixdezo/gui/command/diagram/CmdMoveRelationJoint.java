/*
 * Undoable move of a relation joint. The relation is reached through the joint move data, and
 * execute and undo pass this command to that relation, which can read the data back through
 * getMoveData.
 */
package com.ixdezo.gui.command.diagram;

import com.ixdezo.gui.command.Command;
import com.ixdezo.gui.modelling.diagram.mouse.MoveJointData;

public class CmdMoveRelationJoint extends Command {

    private MoveJointData moveData;

    public CmdMoveRelationJoint(MoveJointData moveData) {
        super();
        this.moveData = moveData;
    }

    public MoveJointData getMoveData() {
        return moveData;
    }

    public void execute() {
        moveData.getRelation().execute(this);
    }

    public void undo() {
        moveData.getRelation().undo(this);
    }

    public String commandDescription() {
        return "Move joint";
    }
}
