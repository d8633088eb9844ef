/*
 * Undoable command for adding one drawable to a diagram canvas. Execute and undo both pass the
 * command itself to the canvas, so the canvas decides how to apply or reverse it, and getDrawable
 * exposes the target.
 */
package com.ixdezo.gui.command.diagram;

import com.ixdezo.gui.command.Command;
import com.ixdezo.gui.modelling.DiagramCanvas;
import com.ixdezo.gui.modelling.diagram.Drawable;

public class CmdAddDrawable extends Command {

    private DiagramCanvas canvas;
    private Drawable drawable;

    public CmdAddDrawable(DiagramCanvas canvas, Drawable d) {
        super();
        this.canvas = canvas;
        this.drawable = d;
    }

    public void execute() {
        this.canvas.execute(this);
    }

    public void undo() {
        this.canvas.undo(this);
    }

    public String commandDescription() {
        // The quoted name is the toString of the drawable's user data, so that user data must be
        // non-null when a description is asked for.
        return "Add '" + this.drawable.getUserData().toString() + "'";
    }

    public Drawable getDrawable() {
        return drawable;
    }
}
