/*
 * Format step 2 walks the root folders and, recursively, their subfolders. In each diagram it
 * rewrites relation joint manual offsets of -1 to Short.MIN_VALUE and keeps other offsets
 * unchanged. It then stamps format version 2 on the model.
 */
package com.ixdezo.gui.modelling.diagram.versioning;

import com.ixdezo.gui.modelling.diagram.Diagram;
import com.ixdezo.gui.modelling.diagram.Drawable;
import com.ixdezo.gui.modelling.diagram.Folder;
import com.ixdezo.gui.modelling.diagram.Relation;
import com.ixdezo.gui.modelling.diagram.VisualModel;

class Version2 extends Version {
	@Override
	public void upgrade(VisualModel model) {
		if (model.getRootFolders() != null) {
			for (Folder folder : model.getRootFolders()) {
				process(folder);
			}
		}
		model.setFormatVersion(2);
	}

	/**
	 * Handles diagrams before recursing into subfolders; a null diagram or subfolder list is
	 * skipped.
	 */
	private void process(Folder folder) {
		if (folder.getDiagrams() != null) {
			for (Diagram diagram : folder.getDiagrams()) {
				for (Drawable drawable : diagram.getDrawables()) {
					if (drawable instanceof Relation) {
						Relation rel = (Relation) drawable;
						if (rel.getSourceJoint().getManualOffset() == -1) {
							rel.getSourceJoint().setManualOffset(Short.MIN_VALUE);
						}
						if (rel.getTargetJoint().getManualOffset() == -1) {
							rel.getTargetJoint().setManualOffset(Short.MIN_VALUE);
						}
					}
				}
			}
		}
		if (folder.getSubFolders() != null) {
			for (Folder subFolder : folder.getSubFolders()) {
				process(subFolder);
			}
		}
	}
}
