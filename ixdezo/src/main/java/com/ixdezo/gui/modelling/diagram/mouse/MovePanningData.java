/*
 * Records the state of a panning drag on a relation: the event, the relation, the start point and
 * snapshots of its source and target joints. The snapshots taken at construction never change.
 * saveJointMemento replaces only the "last" pair with fresh ones, so callers can go back to either
 * the pre-drag joint state or the most recently saved one.
 */
package com.ixdezo.gui.modelling.diagram.mouse;

import com.ixdezo.gui.command.diagram.MementoJoint;
import com.ixdezo.gui.modelling.diagram.Relation;

import org.eclipse.swt.graphics.Point;

public class MovePanningData extends MouseData {

	private Relation relation;
	private Point start;
	private MementoJoint sourceMemento;
	private MementoJoint targetMemento;
	/** Joint states last saved by saveJointMemento; initially the original ones.
	 */
	private MementoJoint lastSourceMemento;
	/**
	 * Like lastSourceMemento, this first points to the same object as the original snapshot.
	 */
	private MementoJoint lastTargetMemento;	
	private DiagramMouseEvent mouseEvent;

	public MovePanningData(DiagramMouseEvent evt, Relation relation, Point start) {
		super(relation);
		this.mouseEvent = evt;
		this.relation = relation;
		this.start = start;
		this.sourceMemento = new MementoJoint(relation.getSourceJoint());
		this.targetMemento = new MementoJoint(relation.getTargetJoint());		
		this.lastSourceMemento = sourceMemento;
		this.lastTargetMemento = targetMemento;		
	}
	
	/**
	 * Takes new snapshots of both joints as they are now and leaves the original pair untouched.
	 */
	public void saveJointMemento() {
		this.lastSourceMemento = new MementoJoint(relation.getSourceJoint());
		this.lastTargetMemento = new MementoJoint(relation.getTargetJoint());		
	}
	
	public DiagramMouseEvent getMouseEvent() {
		return mouseEvent;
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

	public MementoJoint getSourceMemento() {
		return sourceMemento;
	}

	public MementoJoint getTargetMemento() {
		return targetMemento;
	}

	public MementoJoint getLastSourceMemento() {
		return lastSourceMemento;
	}

	public MementoJoint getLastTargetMemento() {
		return lastTargetMemento;
	}	
}
