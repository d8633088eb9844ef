/*
 * Format step 3 hands the meta model to the application services' iterateModel, which calls
 * iterate for each meta object. Each such object gets a new unique ID, and the model is then
 * stamped as version 3.
 */
package com.ixdezo.gui.modelling.diagram.versioning;

import com.ixdezo.domain.metamodel.MetaInfo;
import com.ixdezo.domain.metamodel.MetaObjectIteration;
import com.ixdezo.gui.Application;
import com.ixdezo.gui.modelling.diagram.VisualModel;

public class Version3 extends Version implements MetaObjectIteration {
	@Override
	public void upgrade(VisualModel model) throws Exception {
		// With no meta model the walk is skipped, but the version is still stamped.
		if (model != null && model.getMetaModel() != null) {
			Application.getInstance().getServices().iterateModel(model.getMetaModel(), this);

		}
		model.setFormatVersion(3);
	}

	@Override
	public void iterate(MetaInfo metaObject) {
		metaObject.generateUniqueID();
	}
}
