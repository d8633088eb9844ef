/*
 * Undoable zoom-in step that raises the diagram scale by 0.1 unless the result would reach 1.3 or
 * more. The applied flag records whether the step was taken, so undo reverses only a step that
 * really happened.
 */
package com.ixdezo.gui.command.diagram;

import com.ixdezo.gui.command.Command;
import com.ixdezo.gui.modelling.diagram.Diagram;

public class CmdDiagramZoomIn extends Command {

    private Diagram diagram;

    private boolean applied = false;

    private static float SCALESTEP = 0.1f;

    public CmdDiagramZoomIn(Diagram d) {
        super();
        this.diagram = d;
    }

    public void execute() {
        float newScale = diagram.getScale() + SCALESTEP;
        // Example: a scale of 1.0 becomes 1.1 and is applied; from 1.25 the result 1.35 is refused
        // and the scale stays the same.
        applied = newScale < 1.3f;
        if (applied) {
            diagram.setScale(newScale);
        }
    }

    public void undo() {
        if (applied) {
            diagram.setScale(diagram.getScale() - SCALESTEP);
        }
    }

    public String commandDescription() {
        return "Zoom in";
    }
}
