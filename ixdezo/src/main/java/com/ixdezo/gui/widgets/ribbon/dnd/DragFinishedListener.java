/*
 * Single-method callback that receives an SWT DragSourceEvent through onDragFinished.
 */
package com.ixdezo.gui.widgets.ribbon.dnd;

import org.eclipse.swt.dnd.DragSourceEvent;

@FunctionalInterface
public interface DragFinishedListener {
	void onDragFinished(DragSourceEvent evt);
}
