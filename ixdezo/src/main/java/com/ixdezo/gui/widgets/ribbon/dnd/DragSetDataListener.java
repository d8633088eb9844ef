/*
 * Single-method callback that receives an SWT DragSourceEvent through onDragSetData.
 */
package com.ixdezo.gui.widgets.ribbon.dnd;

import org.eclipse.swt.dnd.DragSourceEvent;

@FunctionalInterface
public interface DragSetDataListener {
	void onDragSetData(DragSourceEvent evt);
}
