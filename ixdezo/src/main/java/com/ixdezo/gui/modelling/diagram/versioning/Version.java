/*
 * Base for one in-place model format upgrade step.
 */
package com.ixdezo.gui.modelling.diagram.versioning;

import com.ixdezo.gui.modelling.diagram.VisualModel;

abstract class Version {
	public abstract void upgrade(VisualModel model) throws Exception;
}
