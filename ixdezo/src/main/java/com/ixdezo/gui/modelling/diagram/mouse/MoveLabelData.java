/*
 * Records the state of dragging a relation's label: the relation, the point where the drag started
 * and the label offset before the drag.
 */
package com.ixdezo.gui.modelling.diagram.mouse;

import com.ixdezo.gui.modelling.diagram.Relation;

import org.eclipse.swt.graphics.Point;

public class MoveLabelData extends MouseData {

	private Relation relation;
	private Point start;
	private Point originalLabelOffset;

	public MoveLabelData(Relation relation, Point originalLabelOffset, Point start) {
		super(relation);
		this.relation = relation;
		this.start = start;
		// A null offset becomes (0,0), so getOriginalLabelOffset never returns null.
		if (originalLabelOffset == null) {
			originalLabelOffset = new Point(0,0);
		}
		this.originalLabelOffset = originalLabelOffset;
	}

	public Relation getRelation() {
		return relation;
	}

	public void setRelation(Relation relation) {
		this.relation = relation;
	}

	public Point getStart() {
		return start;
	}

	public void setStart(Point start) {
		this.start = start;
	}

	public Point getOriginalLabelOffset() {
		return originalLabelOffset;
	}

	
}
