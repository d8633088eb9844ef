/*
 * Snapshot of a joint's attachment state. The constructor reads the automatic and the manual
 * attachment side and offset, and restoreObject writes those four values back onto the same joint
 * and returns it. The getters expose the saved values without touching the joint.
 */
package com.ixdezo.gui.command.diagram;

import com.ixdezo.gui.command.Memento;
import com.ixdezo.gui.modelling.diagram.Joint;

public class MementoJoint extends Memento<Joint> {

    private byte manualAttachmentSide;
    private short manualAttachmentOffset;
    private byte attachmentSide;
    private short offset;

    private Joint joint;

    public MementoJoint(Joint joint) {
        super(joint);
        this.joint = joint;
        manualAttachmentSide = joint.getManualAttachmentSide();
        manualAttachmentOffset = joint.getManualOffset();
        attachmentSide = joint.getAttachmentSide();
        offset = joint.getOffset();
    }

    @Override
    public Joint restoreObject() {
        joint.setAttachmentSide(attachmentSide);
        joint.setOffset(offset);
        joint.setManualAttachmentSide(manualAttachmentSide);
        joint.setManualOffset(manualAttachmentOffset);
        return joint;
    }

    public byte getManualAttachmentSide() {
        return manualAttachmentSide;
    }

    public short getManualAttachmentOffset() {
        return manualAttachmentOffset;
    }

    public byte getAttachmentSide() {
        return attachmentSide;
    }

    public short getOffset() {
        return offset;
    }
}
