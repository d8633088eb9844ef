/*
 * Undoable command that switches a relation's routing style. The constructor records the
 * relation's current path and style next to the requested style, so these values describe the
 * relation before any change. Execute and undo hand the command to the canvas, which can read
 * those values through the getters. The diagram field is stored but never read here.
 */
package com.ixdezo.gui.command.diagram;

import com.ixdezo.gui.command.Command;
import com.ixdezo.gui.modelling.DiagramCanvas;
import com.ixdezo.gui.modelling.diagram.Diagram;
import com.ixdezo.gui.modelling.diagram.Relation;
import com.ixdezo.gui.modelling.diagram.algorithm.Path;

public class CmdChangeRoutingStyle extends Command {

    private Diagram diagram;
    private Relation relation;

    private int oldStyle;
    private int newStyle;
    private Path oldPath;

    private DiagramCanvas canvas;

    public CmdChangeRoutingStyle(DiagramCanvas canvas, Diagram diagram, Relation relation, int newStyle) {
        super();
        this.canvas = canvas;
        this.diagram = diagram;
        this.relation = relation;
        // These are read in the constructor, not in execute, so they reflect the relation at the
        // moment the command is built; the path is kept as the object the relation returns.
        this.oldPath = relation.getPath();
        oldStyle = relation.getRoutingStyle();
        this.newStyle = newStyle;
    }

    public void execute() {
        this.canvas.execute(this);
    }

    public void undo() {
        canvas.undo(this);
    }

    public String commandDescription() {
        return "Change routing style";
    }

    public Relation getRelation() {
        return relation;
    }

    public int getOldStyle() {
        return oldStyle;
    }

    public int getNewStyle() {
        return newStyle;
    }

    public Path getOldPath() {
        return oldPath;
    }
}
