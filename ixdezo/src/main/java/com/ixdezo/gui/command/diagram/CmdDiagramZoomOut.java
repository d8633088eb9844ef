/*
 * Undoable zoom-out step that lowers the diagram scale by 0.1 unless the result would fall to 0.2
 * or below. The applied flag makes undo add the step back only when it was taken.
 */
package com.ixdezo.gui.command.diagram;

import com.ixdezo.gui.command.Command;
import com.ixdezo.gui.modelling.diagram.Diagram;

public class CmdDiagramZoomOut extends Command {

    private Diagram diagram;

    private boolean applied;

    private static float SCALESTEP = 0.1f;

    public CmdDiagramZoomOut(Diagram d) {
        super();
        this.diagram = d;
    }

    public void execute() {
        float newScale = diagram.getScale() - SCALESTEP;
        // Example: a scale of 1.0 becomes 0.9 and is applied; from 0.25 the result 0.15 is refused
        // and the scale stays the same.
        applied = newScale > 0.2f;
        if (applied){
            diagram.setScale(newScale);
        }
    }

    public void undo() {
        if (applied) {
            diagram.setScale(diagram.getScale() + SCALESTEP);
        }
    }

    public String commandDescription() {
        return "Zoom out";
    }
}
