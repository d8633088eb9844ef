package com.ixdezo.gui.widgets.ribbon.config;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

/**
 * A named context, e.g. &lt;context name="ctx_x" group="ctx_group"/&gt;. The group is optional; all
 * contexts of a group are removed together by UI.removeContextsInGroup.
 */
@XStreamAlias("context")
public class ConfContext {

	@XStreamAsAttribute private String name;
	@XStreamAsAttribute private String group;

	public String getName() {
		return name;
	}

	public String getGroup() {
		return group;
	}
}
