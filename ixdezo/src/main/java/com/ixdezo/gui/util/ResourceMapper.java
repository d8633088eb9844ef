/*
 * Picks the icon for a model object: tables and views, columns and other MetaInfo objects each get
 * their own image, and any non-MetaInfo object gets null.
 */
package com.ixdezo.gui.util;

import com.ixdezo.domain.ModelObject;
import com.ixdezo.domain.metamodel.MetaInfo;
import com.ixdezo.gui.widgets.ribbon.UI;

import org.eclipse.swt.graphics.Image;

public class ResourceMapper {
	public static Image iconOf(ModelObject object) {
		Image res = null;
		
		if (object instanceof MetaInfo) {
			MetaInfo metaInfo = (MetaInfo)object;
			if (metaInfo.isTable() || metaInfo.isView())
				res = UI.Instance.getImage("img_table");
			else if (MetaInfo.isColumn(metaInfo))
				res = UI.Instance.getImage("img_column");
			else
				res = UI.Instance.getImage("img_info");
		}
		
		return res;
	}
}
