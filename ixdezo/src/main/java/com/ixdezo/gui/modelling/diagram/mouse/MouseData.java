package com.ixdezo.gui.modelling.diagram.mouse;

import com.ixdezo.gui.modelling.diagram.Drawable;

/**
 * State of a mouse action in progress on a diagram; the drawable receives the further mouse
 * moves and the final mouse up.
 */
public abstract class MouseData {

	private Drawable drawable;

	public MouseData(Drawable drawable) {
		this.drawable = drawable;
	}

	public Drawable getDrawable() {
		return drawable;
	}
}
