package com.ixdezo.gui.modelling.diagram;

import com.ixdezo.domain.ModelObject;
import com.ixdezo.gui.modelling.ModellingConstants;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

/**
 * A class representing line ends attached to entities. It holds the entity it's attached to, the side (top/bottom/left/right) and its
 * offset (along the side)
 *
 */
public class Joint extends ModelObject implements ModellingConstants, Comparable<Joint> {


	private Entity entity;
	private byte attachmentSide;
	/**
	 * Distance along the side from the entity's top-left corner. JointPositioner writes it while
	 * the joint is not manually positioned.
	 */
	private short offset;
	// coordinates relative to the entity (top-left of entity). Short.MIN_VALUE for default layout.
	private short manualOffset = Short.MIN_VALUE;
	/**
	 * Byte.MIN_VALUE means no manual side. Whether the joint is manual depends only on
	 * manualOffset.
	 */
	private byte manualAttachmentSide = Byte.MIN_VALUE;


	public Joint() {
		super();
	}


	public Joint(Entity entity, byte attachmentSide) {
		this();
		this.entity = entity;
		this.attachmentSide = attachmentSide;
	}


	/**
	 * @return the entity
	 */
	public final Entity getEntity() {
		return entity;
	}


	/**
	 * @param entity the entity to set
	 */
	public final void setEntity(Entity entity) {
		this.entity = entity;
	}


	/**
	 * 1=left, 2=right, 3=top, 4=bottom
	 *
	 * @return the attachmentSide
	 */
	public final byte getAttachmentSide() {
		return attachmentSide;
	}


	/**
	 * @param attachmentSide the attachmentSide to set
	 */
	public final void setAttachmentSide(byte attachmentSide) {
		this.attachmentSide = attachmentSide;
	}


	/**
	 * @return the offset
	 */
	public final short getOffset() {
		return offset;
	}


	/**
	 * @param offset the offset to set
	 */
	public final void setOffset(short offset) {
		this.offset = offset;
	}
	
	/**
	 * @return the manualOffset
	 */
	public final short getManualOffset() {
		return manualOffset;
	}


	/**
	 * @param manualOffset the manualOffset to set
	 */
	public final void setManualOffset(int manualOffset) {
		this.manualOffset = (short) manualOffset;
	}


	/**
	 * @return the manualAttachmentSide
	 */
	public final byte getManualAttachmentSide() {
		return manualAttachmentSide;
	}


	/**
	 * @param manualAttachmentSide the manualAttachmentSide to set
	 */
	public final void setManualAttachmentSide(byte manualAttachmentSide) {
		this.manualAttachmentSide = manualAttachmentSide;
	}


	/**
	 * Degrees for the effective side: left 0, right 180, top 90, bottom 270. Any other side value
	 * also gives 0.
	 */
	public final int getRotation() {
		switch (getEffectiveAttachmentSide()) {
		case 2:
			return 180;
		case 3:
			return 90;
		case 4:
			return 270;
		}
		return 0;
	}


	/**
	 * Since a line can be manually or automatically moved, here's a function that returns the correct value, no matter which one.
	 *
	 * @return the attachmentSide
	 */
	public final byte getEffectiveAttachmentSide() {
		// The manual side is used only while manualOffset is set. A manual side set on its own is
		// ignored.
		return isManuallyPositioned() ? getManualAttachmentSide() : getAttachmentSide();
	}


	/**
	 * @return the offset
	 */
	public final short getEffectiveOffset() {
		return isManuallyPositioned() ? manualOffset : offset;
	}


	/**
	 * @return true if this line is manually positioned, false if it's automatically positioned.
	 */
	public final boolean isManuallyPositioned() {
		// Short.MIN_VALUE is the marker for "not manual", so that offset can never be stored as a
		// manual position.
		if (manualOffset != Short.MIN_VALUE) {
			return true;
		} else {
			return false;
		}
	}


	/**
	 * Returns the diagram-coordinate for this Joint
	 *
	 * @return the joint position, moved outwards by the crow's feet size if requested
	 */
	public final Point getJointPos(boolean crowFeet) {

		Point pt = null;
		Rectangle rect = getEntity().getSizeLocation();

		int crowSize = crowFeet ? CROW_SIZE : 0;
		if (getEffectiveAttachmentSide() == 3) {
			int xOffset = getEffectiveOffset();
			pt = new Point(rect.x + xOffset, rect.y - crowSize);
		} else if (getEffectiveAttachmentSide() == 4) {
			int xOffset = getEffectiveOffset();
			pt = new Point(rect.x + xOffset, rect.y + rect.height + crowSize);
		} else if (getEffectiveAttachmentSide() == 2) {
			int yOffset = getEffectiveOffset();
			pt = new Point(rect.x + rect.width + crowSize, rect.y + yOffset);
		} else if (getEffectiveAttachmentSide() == 1) {
			int yOffset = getEffectiveOffset();
			pt = new Point(rect.x - crowSize, rect.y + yOffset);
		} else {
			throw new RuntimeException("Invalid attachment side: " + getEffectiveAttachmentSide());
		}

		return pt;

	}


	public final void updatePosition(Point point) {

		// The side is frozen first. While manualOffset is still unset, the effective side reads
		// attachmentSide, and after the offset is set the manual side holds the same value.
		manualAttachmentSide = getEffectiveAttachmentSide();
		Point entityPos = entity.getPosition();

		// Only the coordinate along the side is kept; the perpendicular one is discarded. If the
		// side is not 1..4, the offset stays unchanged.
		if (getEffectiveAttachmentSide() == 3) {
			manualOffset = (short) (point.x - entityPos.x);
		} else if (getEffectiveAttachmentSide() == 4) {
			manualOffset = (short) (point.x - entityPos.x);
		} else if (getEffectiveAttachmentSide() == 2) {
			manualOffset = (short) (point.y - entityPos.y);
		} else if (getEffectiveAttachmentSide() == 1) {
			manualOffset = (short) (point.y - entityPos.y);
		}
	}


	/*
	 * Sorts the joints by their effective offset
	 */
	@Override
	public final int compareTo(Joint other) {
		// Orders by effective offset alone, whatever the side and whether manual or automatic.
		return new Short(getEffectiveOffset()).compareTo(other.getEffectiveOffset());
	}


	public final void makeManuallyPositioned() {
		// The side must be copied before the offset. Once manualOffset is set, the effective side
		// reads manualAttachmentSide, which may still be Byte.MIN_VALUE.
		manualAttachmentSide = getEffectiveAttachmentSide();
		manualOffset = getEffectiveOffset();
	}

}
