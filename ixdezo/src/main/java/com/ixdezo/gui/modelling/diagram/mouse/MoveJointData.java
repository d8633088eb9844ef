/*
 * Records the state of dragging one joint of a relation: the triggering event, the relation, the
 * joint, and the joint's entity read at construction. It also keeps a MementoJoint snapshot of the
 * joint taken before the drag. Manual offset and attachment side are filled in later through
 * setters.
 */
package com.ixdezo.gui.modelling.diagram.mouse;

import com.ixdezo.gui.command.diagram.MementoJoint;
import com.ixdezo.gui.modelling.diagram.Entity;
import com.ixdezo.gui.modelling.diagram.Joint;
import com.ixdezo.gui.modelling.diagram.Relation;

public class MoveJointData extends MouseData {

	private Entity entity;
	private Joint joint;
	private Relation relation;
	/**
	 * Starts at Short.MIN_VALUE (-32768) until setManualOffset is called.
	 */
	private int manualOffset;
	/**
	 * Stays 0 until set.
	 */
	private int manualAttachmentSide;
	private DiagramMouseEvent mouseEvent;
	private MementoJoint jointMememto;

	public MoveJointData(DiagramMouseEvent evt, Relation relation, Joint joint) {
		super(relation);
		this.mouseEvent = evt;
		this.relation = relation;
		this.joint = joint;
		this.entity = joint.getEntity();
		this.manualOffset = Short.MIN_VALUE;
		this.jointMememto = new MementoJoint(joint);
	}

	public DiagramMouseEvent getMouseEvent() {
		return mouseEvent;
	}
	
	public Entity getEntity() {
		return entity;
	}

	public void setEntity(Entity entity) {
		this.entity = entity;
	}

	public Relation getRelation() {
		return relation;
	}

	public void setRelation(Relation relation) {
		this.relation = relation;
	}

	public Joint getJoint() {
		return joint;
	}

	public void setJoint(Joint joint) {
		this.joint = joint;
	}

	public void setManualOffset(int offset) {
		// Narrows to 16 bits, so an offset of 70000 is stored as 4464 (70000 - 65536).
		this.manualOffset = (short) offset;
	}
	
	public int getManualOffset() {
		return manualOffset;
	}

	public int getManualAttachmentSide() {
		return manualAttachmentSide;
	}

	public void setManualAttachmentSide(int manualAttachmentSide) {
		this.manualAttachmentSide = manualAttachmentSide;
	}

	public MementoJoint getJointMememto() {
		return jointMememto;
	}
	
}
