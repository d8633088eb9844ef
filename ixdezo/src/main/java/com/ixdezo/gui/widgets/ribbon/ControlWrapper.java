/*
 * Places a native SWT control in the ribbon layout: its size is taken from the control, and each
 * draw moves the control to this element's location. On construction it walks up the parent chain
 * to a Tab and registers itself there and with UI.Instance.
 */
package com.ixdezo.gui.widgets.ribbon;

import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.widgets.Control;

public class ControlWrapper extends RibbonElement {

	private Control control;
	private Tab parentTab;

	public ControlWrapper(RibbonElement parent, Control control) {
		super(parent);
		this.control = control;
		parentTab = (Tab) findTab(this);

		if (parentTab != null) {
			parentTab.addNativeControl(this);
		}
		UI.Instance.registerContextualElement(this);
	}

	/**
	 * Returns the nearest ancestor that is a Tab, or null when the chain ends without one.
	 */
	private RibbonElement findTab(RibbonElement element) {
		RibbonElement res = null;
		if (element != null && element.getParent() instanceof Tab) {
			res = element.getParent();
		} else if (element != null) {
			res = findTab(element.getParent());
		}
		return res;
	}

	public Control getControl() {
		return control;
	}

	@Override
	public void draw(PaintEvent e) {
		control.setLocation(getLocation().toPoint());
	}

	@Override
	public BoundPoint computeSize(PaintEvent e) {
		size = new BoundPoint(control.getSize());
		return size;
	}
}
