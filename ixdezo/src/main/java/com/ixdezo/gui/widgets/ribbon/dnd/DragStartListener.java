/*
 * Single-method callback that receives an SWT DragSourceEvent through onDragStart.
 */
package com.ixdezo.gui.widgets.ribbon.dnd;

import org.eclipse.swt.dnd.DragSourceEvent;

@FunctionalInterface
public interface DragStartListener {
	void onDragStart(DragSourceEvent evt);
}
