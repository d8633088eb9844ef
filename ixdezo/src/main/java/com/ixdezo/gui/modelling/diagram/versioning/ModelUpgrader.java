/*
 * Brings a loaded visual model up to MODEL_FORMAT_VERSION by running each pending format step in
 * order.
 */
package com.ixdezo.gui.modelling.diagram.versioning;

import com.ixdezo.gui.modelling.ModellingConstants;
import com.ixdezo.gui.modelling.diagram.VisualModel;

public class ModelUpgrader implements ModellingConstants {
	/**
	 * Index i holds the step that moves format version i+1 to i+2.
	 */
	static Version[] versions = { new Version2(), new Version3(), new Version4(), new Version5() };

	public static void upgrade(VisualModel model) throws Exception {
		// For example, a stored version of 3 runs versions[2] (Version4), then versions[3]
		// (Version5), while below the constant.
		for (int i = model.getFormatVersion(); i < MODEL_FORMAT_VERSION; i++) {
			versions[i - 1].upgrade(model);
		}
	}
}
