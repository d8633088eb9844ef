/*
 * Format step 4 gives fresh unique IDs to the model and its meta model. It also renews the IDs of
 * each folder, recursively, and of their diagrams, drawables and both joints of every relation.
 * The walk runs only when a meta model exists; version 4 is stamped in either case.
 */
package com.ixdezo.gui.modelling.diagram.versioning;

import com.ixdezo.gui.modelling.diagram.Diagram;
import com.ixdezo.gui.modelling.diagram.Drawable;
import com.ixdezo.gui.modelling.diagram.Folder;
import com.ixdezo.gui.modelling.diagram.Relation;
import com.ixdezo.gui.modelling.diagram.VisualModel;

public class Version4 extends Version {
	@Override
	public void upgrade(VisualModel model) throws Exception {
		if (model != null && model.getMetaModel() != null) {
			model.generateUniqueID();
			model.getMetaModel().generateUniqueID();
			if (model.getRootFolders() != null) {
				for (Folder folder : model.getRootFolders()) {
					process(folder);
				}
			}
		}

		model.setFormatVersion(4);
	}

	/**
	 * Handles the folder's own ID and its diagrams before recursing into subfolders; a null
	 * diagram or subfolder list is skipped.
	 */
	private void process(Folder folder) {
		folder.generateUniqueID();
		if (folder.getDiagrams() != null) {
			for (Diagram diagram : folder.getDiagrams()) {
				diagram.generateUniqueID();
				for (Drawable drawable : diagram.getDrawables()) {
					drawable.generateUniqueID();
					if (drawable instanceof Relation) {
						((Relation) drawable).getSourceJoint().generateUniqueID();
						((Relation) drawable).getTargetJoint().generateUniqueID();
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
