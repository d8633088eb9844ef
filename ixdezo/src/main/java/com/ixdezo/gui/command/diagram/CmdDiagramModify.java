/*
 * Undoable replacement of a whole diagram by a snapshot taken before the change. The constructor
 * takes the owning folder and the live diagram from the canvas as the new version.
 * createDiagramSnapshot deep-copies that live diagram as the old version, so it has to run before
 * the live diagram is edited for the copy to hold the earlier state. Execute and undo swap the two
 * versions in the folder's diagram list and on the canvas, then pass the command to the canvas.
 */
package com.ixdezo.gui.command.diagram;

import com.ixdezo.gui.command.Command;
import com.ixdezo.gui.modelling.DiagramCanvas;
import com.ixdezo.gui.modelling.diagram.Diagram;
import com.ixdezo.gui.modelling.diagram.Drawable;
import com.ixdezo.gui.modelling.diagram.Folder;
import com.ixdezo.gui.util.ObjectCloner;

import java.util.Map;

public class CmdDiagramModify extends Command {

    private Folder owner;

    private DiagramCanvas canvas;

    private Diagram oldDiagram;
    private Diagram newDiagram;

    private String description;

    public CmdDiagramModify(DiagramCanvas canvas, String description) {
        super();
        this.owner = canvas.getDiagram().getFolder();
        this.canvas = canvas;
        this.description = description;
        this.newDiagram = canvas.getDiagram();
    }

    /**
     * The deep copy gives the old diagram its own drawables. The copy is put back under the owner
     * folder. Each copied drawable is matched by unique ID to its live twin, takes that twin's
     * user data object and points back to the copy as its diagram. Any exception, including a
     * failed match that leaves a null drawable, is rethrown unchecked.
     */
    public void createDiagramSnapshot() {
        try {
            long time1 = System.currentTimeMillis();
            oldDiagram = (Diagram) ObjectCloner.deepCopyEx(newDiagram);
            long time2 = System.currentTimeMillis();
            System.out.println("Snapshot timing: " + (time2 - time1));
            oldDiagram.setFolder(owner);

            // We copy userData
            Map<String, Drawable> drawablesCache = newDiagram.cacheDrawablesByUuid();
            for (Drawable oldDrawable : this.oldDiagram.getDrawables()) {
                Drawable newDrawable = newDiagram.findDrawableByUuid(drawablesCache, oldDrawable.getUniqueID());
                oldDrawable.setUserData(newDrawable.getUserData());
                oldDrawable.setDiagram(this.oldDiagram);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public void execute() {
        // Removing the old version first keeps the folder from holding both versions; undo does
        // the mirror swap.
        owner.getDiagrams().remove(oldDiagram);
        owner.getDiagrams().add(newDiagram);
        canvas.setDiagram(newDiagram);

        this.canvas.execute(this);
    }

    public void undo() {
        owner.getDiagrams().remove(newDiagram);
        owner.getDiagrams().add(oldDiagram);
        canvas.setDiagram(oldDiagram);
        canvas.undo(this);
    }

    public String commandDescription() {
        return description;
    }

    public Diagram getOldDiagram() {
        return oldDiagram;
    }

    public void setOldDiagram(Diagram oldDiagram) {
        this.oldDiagram = oldDiagram;
    }

    public Diagram getNewDiagram() {
        return newDiagram;
    }

    public void setNewDiagram(Diagram newDiagram) {
        this.newDiagram = newDiagram;
    }
}
