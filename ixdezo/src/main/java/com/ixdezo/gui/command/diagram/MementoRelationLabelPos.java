/*
 * Snapshot of where a relation's label sits. The offset point and the base joint are read at
 * construction, and restoreObject writes them back onto the same relation and returns it.
 */
package com.ixdezo.gui.command.diagram;

import com.ixdezo.gui.command.Memento;
import com.ixdezo.gui.modelling.diagram.Joint;
import com.ixdezo.gui.modelling.diagram.Relation;

import org.eclipse.swt.graphics.Point;

public class MementoRelationLabelPos extends Memento<Relation>  {

    private Relation relation;
    private Point labelOffset;
    private Joint labelOffsetBase;

    public MementoRelationLabelPos(Relation rel) {
        super(rel);
        this.relation = rel;
        // No copy of the point is made here; the saved offset is whatever object getLabelOffset
        // returns.
        this.labelOffset = rel.getLabelOffset();
        this.labelOffsetBase = rel.getLabelOffsetBase();
    }

    @Override
    public Relation restoreObject() {
        this.relation.setLabelOffset(this.labelOffset);
        this.relation.setLabelOffsetBase(this.labelOffsetBase);
        return this.relation;
    }
}
