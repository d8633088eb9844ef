/*
 * Undoable edit of a note's text. The caller supplies both the old and the new text, and execute
 * and undo pass the command to the canvas, which can read the note and both texts through the
 * getters. The command itself never reads or writes the note.
 */
package com.ixdezo.gui.command.diagram;

import com.ixdezo.gui.command.Command;
import com.ixdezo.gui.modelling.DiagramCanvas;
import com.ixdezo.gui.modelling.diagram.Note;

public class CmdEditNote extends Command {

    private DiagramCanvas canvas;

    private Note note;
    private String oldText;
    private String newText;

    /**
     * The old text is taken as given rather than read from the note, so it is only as accurate as
     * the value the caller passes.
     */
    public CmdEditNote(DiagramCanvas canvas, Note note, String oldText, String newText) {
        super();
        this.canvas = canvas;
        this.note = note;
        this.oldText = oldText;
        this.newText = newText;
    }

    public void execute() {
        this.canvas.execute(this);
    }

    public void undo() {
        this.canvas.undo(this);
    }

    public String commandDescription() {
        return "Edit note";
    }

    public Note getNote() {
        return note;
    }

    public String getOldText() {
        return oldText;
    }

    public String getNewText() {
        return newText;
    }
}
