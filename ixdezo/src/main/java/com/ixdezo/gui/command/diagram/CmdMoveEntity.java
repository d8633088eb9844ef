/*
 * Undoable move of one drawable from one point to another. Execute and undo hand the command to
 * the canvas, which can read the drawable and both points through the getters.
 */
package com.ixdezo.gui.command.diagram;

import com.ixdezo.gui.command.Command;
import com.ixdezo.gui.modelling.DiagramCanvas;
import com.ixdezo.gui.modelling.diagram.Drawable;

import org.eclipse.swt.graphics.Point;

public class CmdMoveEntity extends Command {

    private Point from;
    private Point to;

    private DiagramCanvas canvas;

    private Drawable drawable;

    public CmdMoveEntity(DiagramCanvas canvas, Drawable moved, Point from, Point to) {
        super();
        this.canvas = canvas;
        this.drawable = moved;
        // New SWT points are built from the coordinates, so later changes to the caller's mutable
        // points do not alter the recorded move.
        this.from = new Point(from.x, from.y);
        this.to = new Point(to.x, to.y);
    }

    public void execute() {
        this.canvas.execute(this);
    }

    public void undo() {
        this.canvas.undo(this);
    }

    public String commandDescription() {
        // The quoted name is the toString of the drawable's user data, so that user data must be
        // non-null here.
        return "Move '" + this.drawable.getUserData().toString() + "'";
    }

    public Drawable getDrawable() {
        return drawable;
    }

    public Point getFrom() {
        return from;
    }

    public Point getTo() {
        return to;
    }
}
