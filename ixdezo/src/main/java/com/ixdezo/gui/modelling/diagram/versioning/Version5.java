/*
 * Format step 5 looks up the dialect named by the meta model, then walks the meta objects. For
 * each one that is a view, it lets the dialect update its view properties, and then stamps version
 * 5.
 */
package com.ixdezo.gui.modelling.diagram.versioning;

import com.ixdezo.api.plugins.dialect.Dialect;
import com.ixdezo.domain.dialect.DialectConfig;
import com.ixdezo.domain.metamodel.MetaInfo;
import com.ixdezo.domain.metamodel.MetaObjectIteration;
import com.ixdezo.domain.metamodel.TableInfo;
import com.ixdezo.gui.Application;
import com.ixdezo.gui.modelling.diagram.VisualModel;

public class Version5 extends Version implements MetaObjectIteration {

	/**
	 * Set in upgrade before iterateModel starts, because iterate reads the dialect on each
	 * callback.
	 */
	DialectConfig dialectConfig = null;
	Dialect dialect = null;

	@Override
	public void upgrade(VisualModel model) throws Exception {
		if (model != null && model.getMetaModel() != null) {
			this.dialectConfig = Application.getInstance().getServices()
					.getDialectConfig(model.getMetaModel().getDialectName(), null);
			this.dialect = Dialect.getDialect(dialectConfig);
			Application.getInstance().getServices().iterateModel(model.getMetaModel(), this);
		}
		model.setFormatVersion(5);
	}

	@Override
	public void iterate(MetaInfo metaObject) throws Exception {
		// Only views are touched; they are handled as TableInfo.
		if (metaObject.isView()) {
			dialect.updateViewProperties((TableInfo) metaObject);
		}
	}
}
