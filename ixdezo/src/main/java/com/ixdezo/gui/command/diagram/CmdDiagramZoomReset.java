/*
 * Undoable command that sets the diagram scale to 1.0 and remembers the earlier scale so undo can
 * restore it.
 */
package com.ixdezo.gui.command.diagram;

import com.ixdezo.gui.command.Command;
import com.ixdezo.gui.modelling.diagram.Diagram;

public class CmdDiagramZoomReset extends Command {

    private Diagram diagram;
    private float oldScale = 1.0f;

    public CmdDiagramZoomReset(Diagram d) {
        super();
        this.diagram = d;
    }

    public void execute() {
        // The old scale is read here, not in the constructor, so undo restores the scale from just
        // before the reset.
        oldScale = diagram.getScale();
        diagram.setScale(1.0f);
    }

    public void undo() {
        diagram.setScale(oldScale);
    }

    public String commandDescription() {
        return "Reset zoom";
    }
}
