/*
 * Gathers the joints on one side of an entity and spreads them along it. spread() first drops
 * every joint whose effective side no longer matches, then sorts the rest by effective offset. It
 * then gives each automatically positioned joint the offset spacing × rank. Manual joints keep
 * their offset but still take a slot in the spacing. The side length is read from the entity once,
 * at construction.
 */
package com.ixdezo.gui.modelling.diagram;

import com.ixdezo.gui.modelling.ModellingConstants;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Spreads the automatically positioned joints on one side of an entity evenly along that side.
 */
public class JointPositioner implements ModellingConstants {

	private int length;
	private ArrayList<Joint> joints = new ArrayList<Joint>();
	private byte attachmentSide;

	
	public JointPositioner(Entity entity, byte attachmentSide) {
		// Sides 1 and 2 are left and right, so their length is the entity height; any other side
		// uses the width.
		length = (attachmentSide != 1 && attachmentSide != 2) ? entity.getSize().x : entity
				.getSize().y;
		this.attachmentSide = attachmentSide;
	}

	
	public void addJoint(Joint joint) {
		joints.add(joint);
	}
	
	public int getJointCount() {
		return joints.size();
	}

	public void spread() {
		ArrayList<Joint> trashbin = new ArrayList<>();
		for (Joint joint : joints) {
			if (joint.getEffectiveAttachmentSide() != attachmentSide) {
				trashbin.add(joint);
			
			}
		}
		joints.removeAll(trashbin);
		if (joints.size() > 0) {
			Collections.sort(joints);
			// Example: length 100 with 3 joints gives spacing 25 and offsets 25, 50, 75; sorting
			// first keeps the joints in their previous order along the side.
			int spacing = length / (joints.size() + 1);
			for (int i = 1; i <= joints.size(); i++) {
				if (!joints.get(i - 1).isManuallyPositioned()) {
					joints.get(i - 1).setOffset((short) (spacing * i));
				}
			}
		}
	}

	public void removeJoint(Joint joint) {
		joints.remove(joint);
		
	}

}
