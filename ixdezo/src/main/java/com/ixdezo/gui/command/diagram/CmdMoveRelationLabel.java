/*
 * Undoable move of a relation's label, stored as an offset point and a base joint for both the old
 * and the new position. Only the canvas and the relation are set at construction. The four
 * position values are filled in afterwards through the setters and stay null until a caller
 * assigns them, because nothing here checks them. Unlike the canvas-driven commands, execute and
 * undo pass the command to the relation itself, which can reach the canvas through getCanvas.
 */
package com.ixdezo.gui.command.diagram;

import com.ixdezo.gui.command.Command;
import com.ixdezo.gui.modelling.DiagramCanvas;
import com.ixdezo.gui.modelling.diagram.Joint;
import com.ixdezo.gui.modelling.diagram.Relation;

import org.eclipse.swt.graphics.Point;

public class CmdMoveRelationLabel extends Command {

    private DiagramCanvas canvas;

    private Relation relation;

    /**
     * Each offset is kept together with its base joint, one pair for the old label position and
     * one for the new.
     */
    private Joint oldLabelOffsetBase;
    private Point oldLabelOffset;

    private Joint newLabelOffsetBase;
    private Point newLabelOffset;

    public CmdMoveRelationLabel(DiagramCanvas canvas, Relation relation) {
        super();
        this.canvas = canvas;
        this.relation = relation;
    }

    public Joint getOldLabelOffsetBase() {
        return oldLabelOffsetBase;
    }

    public void setOldLabelOffsetBase(Joint oldLabelOffsetBase) {
        this.oldLabelOffsetBase = oldLabelOffsetBase;
    }

    public Point getOldLabelOffset() {
        return oldLabelOffset;
    }

    /**
     * The point is stored as passed, with no copy made, unlike CmdMoveEntity; changing that SWT
     * point later changes the recorded value.
     */
    public void setOldLabelOffset(Point oldLabelOffset) {
        this.oldLabelOffset = oldLabelOffset;
    }

    public Joint getNewLabelOffsetBase() {
        return newLabelOffsetBase;
    }

    public void setNewLabelOffsetBase(Joint newLabelOffsetBase) {
        this.newLabelOffsetBase = newLabelOffsetBase;
    }

    public Point getNewLabelOffset() {
        return newLabelOffset;
    }

    public void setNewLabelOffset(Point newLabelOffset) {
        this.newLabelOffset = newLabelOffset;
    }

    public DiagramCanvas getCanvas() {
        return canvas;
    }

    public Relation getRelation() {
        return relation;
    }

    public void execute() {
        relation.execute(this);
    }

    public void undo() {
        relation.undo(this);
    }

    public String commandDescription() {
        return "Move relation label";
    }
}
