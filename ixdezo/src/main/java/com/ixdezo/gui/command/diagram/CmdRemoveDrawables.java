/*
 * Undoable removal of one or more drawables from a canvas. Execute and undo hand the command to
 * the canvas, and getDrawables exposes the list to act on.
 */
package com.ixdezo.gui.command.diagram;

import com.ixdezo.gui.command.Command;
import com.ixdezo.gui.modelling.DiagramCanvas;
import com.ixdezo.gui.modelling.diagram.Drawable;

import java.util.ArrayList;

public class CmdRemoveDrawables extends Command {

    private DiagramCanvas canvas;
    private ArrayList<Drawable> drawables;

    /**
     * A single drawable is wrapped in a new list of one, so the canvas sees the same list form in
     * both cases.
     */
    public CmdRemoveDrawables(DiagramCanvas canvas, Drawable drawable) {
        super();
        this.canvas = canvas;
        drawables = new ArrayList<Drawable>();
        drawables.add(drawable);
    }

    /**
     * The list is kept as passed, with no copy made, so later changes the caller makes to it also
     * change the list this command exposes.
     */
    public CmdRemoveDrawables(DiagramCanvas canvas, ArrayList<Drawable> drawables) {
        super();
        this.canvas = canvas;
        this.drawables = drawables;
    }

    public void execute() {
        this.canvas.execute(this);
    }

    public void undo() {
        this.canvas.undo(this);
    }

    public String commandDescription() {
        return "Remove from diagram";
    }

    public ArrayList<Drawable> getDrawables() {
        return drawables;
    }
}
