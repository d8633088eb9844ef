/*
 * Hosts a set of tabs in a 22-pixel tab bar strip above or below a content area, whose StackLayout
 * shows the selected tab's control. Items register through createItem, called from the TabItemEx
 * constructor, which inserts them into the items array and gives each a TabItemRenderer. The
 * TabBarRenderer built in initGUI paints the bar. selectedIndex is shifted along with the items
 * array on each insert and removal, and setSelection goes through showItem to swap the visible
 * content. Closing a tab goes through TabItemEx.dispose, which asks the close listeners before
 * calling destroyItem.
 */
package com.ixdezo.gui.widgets.ribbon.tabs;

import com.ixdezo.gui.widgets.ribbon.RibbonCanvas;
import com.ixdezo.gui.widgets.ribbon.RibbonResource;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.TypedListener;
import org.eclipse.wb.swt.SWTResourceManager;

public class TabFolderEx extends Composite {

	/**
	 * Tabs in display order. createItem and destroyItem replace this with a new array, and
	 * moveSwap exchanges entries in place.
	 */
	TabItemEx[] items = new TabItemEx[0];
	/**
	 * Item indices in selection-preference order. In mru mode, destroyItem selects priority[0]
	 * after the selected tab closes, and createItem shifts the entries when an index is inserted.
	 */
	int[] priority = new int[0];
	boolean mru=false;
	Listener listener;
	int firstIndex = -1;
	/**
	 * Index into items of the selected tab, or -1 when there is none. getSelection also checks it
	 * against the array length.
	 */
	int selectedIndex = -1;
	private Composite frmTabBar;
	private TabBarRenderer renderer;
	private Composite frmContent;
	private StackLayout stackLayout;
	boolean isBottom;
	/**
	 * Close listeners, asked by TabItemEx.dispose. The array grows one slot per registration.
	 */
	TabFolderExListener[] folderListeners = new TabFolderExListener[0];
	/**
	 * Tab being dragged, set by a press on its heading. Its renderer then draws it at the drag
	 * offset instead of its slot.
	 */
	TabItemEx dragItem = null;
	private boolean allowReorder = true;
	/**
	 * When true, computeSize never marks a tab as overflowing, wherever it sits.
	 */
	private boolean ignoreOverflow;

	/**
	 * SWT.BORDER is removed before the style is passed up because the paint listener draws its own
	 * one-pixel frame. SWT.BOTTOM places the tab bar below the content.
	 */
	public TabFolderEx(Composite parent, int style) {
		super(parent, style & ~SWT.BORDER);
		isBottom = (style & SWT.BOTTOM)==SWT.BOTTOM;
		initGUI();
		postInitGUI();
	}
	
	/**
	 * Duplicates are not filtered, so a listener added twice can receive close twice for one
	 * dispose.
	 */
	public void addTabFolderExListener(TabFolderExListener listener) {
        checkWidget ();
        if (listener == null)
			SWT.error (SWT.ERROR_NULL_ARGUMENT);
        
        TabFolderExListener[] newListeners = new TabFolderExListener[folderListeners.length+1];
        System.arraycopy(folderListeners,0,newListeners,0,folderListeners.length);
        folderListeners = newListeners;
        folderListeners[folderListeners.length-1] = listener;
    }
	
	/**
	 * Builds the two children: the tab bar, which a TabBarRenderer fills, and the content area,
	 * whose StackLayout shows one tab's control at a time.
	 */
	private void initGUI() {
		setLayout(new FormLayout());

		frmTabBar = new Composite(this, SWT.NONE);
		frmTabBar.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		frmTabBar.setLayout(new FillLayout());
		FormData fd_frmTabBar = new FormData();
		// Both children are inset one pixel on each side, leaving room for the frame. With the bar
		// on top it spans y=1 to y=23, and the content runs from y=23 to one pixel above the
		// bottom edge. SWT.BOTTOM mirrors these offsets from the bottom edge.
		fd_frmTabBar.bottom = new FormAttachment(isBottom ? 100 : 0, isBottom ? -1 : 23);
		fd_frmTabBar.right = new FormAttachment(100, -1);
		fd_frmTabBar.top = new FormAttachment(isBottom ? 100 : 0, isBottom ? -23 : 1);
		fd_frmTabBar.left = new FormAttachment(0, 1);
		frmTabBar.setLayoutData(fd_frmTabBar);

		frmContent = new Composite(this, SWT.NONE);
		frmContent.setBackground(RibbonResource.getColor(255, 255, 255));
		stackLayout = new StackLayout();
		frmContent.setLayout(stackLayout);
		FormData fd_frmContent = new FormData();
		fd_frmContent.bottom = new FormAttachment(100, isBottom ? -23 : -1);
		fd_frmContent.right = new FormAttachment(100, -1);
		fd_frmContent.top = new FormAttachment(0, isBottom ? 1 : 23);
		fd_frmContent.left = new FormAttachment(0, 1);
		frmContent.setLayoutData(fd_frmContent);
		renderer = new TabBarRenderer(frmTabBar, SWT.NONE);
		renderer.setTabFolder(this);
		layout();
	}
	
	private void postInitGUI(){
		addPaintListener(new PaintListener() {
			
			@Override
			public void paintControl(PaintEvent evt) {
				evt.gc.setForeground(RibbonCanvas.fgDivLine);
				// Subtracting one from the width and height keeps the frame's right and bottom
				// edges inside the client area.
				evt.gc.drawRectangle(0,0,getClientArea().width -1,getClientArea().height -1);
			}
		});
	}

	/**
	 * Left empty so SWT's subclass check accepts this class.
	 */
	protected void checkSubclass() {
	}

	public int getItemCount() {
		return this.items.length;
	}

	/**
	 * Returns a copy, so callers cannot reorder or null out the folder's own array.
	 */
	public TabItemEx[] getItems() {
		TabItemEx[] tabItems = new TabItemEx[items.length];
		System.arraycopy(items, 0, tabItems, 0, this.items.length);
		return tabItems;
	}
	
	/**
	 * Swaps the item with the tab at index 0 rather than shifting the others, and selects the item
	 * at its new place. On an empty folder, items[0] throws.
	 */
	public void movePrepend(TabItemEx item){
		moveSwap(item, items[0]);
	}

	/** Moves the item to the last place shown on the bar; overflowing tabs are not drawn there. */
	public void moveAppend(TabItemEx item){
		int last = items.length-1;
		// The scan stops at index 0, so if every tab overflows, the item is swapped with the first
		// one.
		while (last > 0 && items[last].isOverflows())
			last--;
		moveSwap(item, items[last]);
	}

	/**
	 * Exchanges the two positions and selects the moved item's new index, even if the item was not
	 * selected before. Both items must be in this folder, or indexOf returns -1 and the array
	 * access throws.
	 */
	public void moveSwap(TabItemEx item, TabItemEx target){
		
		int first = indexOf(item);
		int second = indexOf(target);
		items[first] = target;
		items[second] = item;
		selectedIndex = second;
	}

    public TabItemEx getDragItem() {
        return dragItem;
    }

    public void setDragItem( TabItemEx dragItem ) {
        this.dragItem = dragItem;
    }

    public boolean isAllowReorder() {
        return allowReorder;
    }

    public void setAllowReorder( boolean allowReorder ) {
        this.allowReorder = allowReorder;
    }

    public TabBarRenderer getRenderer() {
        return renderer;
    }
    
    public Composite getContainer(){
    	return frmContent;
    }
	
	/**
	 * index may equal the item count, which appends. Any value outside 0..count raises
	 * ERROR_INVALID_RANGE.
	 */
	void createItem(TabItemEx item, int index) {
        if (!(0 <= index && index <= getItemCount())) SWT.error (SWT.ERROR_INVALID_RANGE);
		item.parent = this;

		TabItemEx[] newItems = new TabItemEx[items.length + 1];
		System.arraycopy(items, 0, newItems, 0, index);
		newItems[index] = item;
		System.arraycopy(items, index, newItems, index + 1, items.length - index);
		items = newItems;
		// A selection at or after the insertion point moves right along with its tab.
		if (selectedIndex >= index)
			selectedIndex++;

		// Entries at or after index go up by one. Without mru, the new index takes the slot of the
		// old entry equal to index, otherwise the last slot; with priority [0,1] and index 1 the
		// result is [0,1,2]. With mru it always goes last.
		int[] newPriority = new int[priority.length + 1];
		int next = 0;
		int priorityIndex = priority.length;
		for (int i = 0; i < priority.length; i++) {
			if (!mru && priority[i] == index)
				priorityIndex = next++;
			newPriority[next++] = priority[i] >= index ? priority[i] + 1 : priority[i];
		}
		newPriority[priorityIndex] = index;
		priority = newPriority;
		
		// Each item gets its own TabItemRenderer with no parent element.
		TabItemRenderer renderer = new TabItemRenderer(null);
		renderer.setTabItem(item);
		item.setRenderer(renderer);
		redraw();
	}
	
	/**
	 * An overflowing tab is also swapped to the front so that it shows on the bar.
	 */
	public void setSelection(TabItemEx item) {
        checkWidget ();
        if (item == null) SWT.error (SWT.ERROR_NULL_ARGUMENT);
        int index = indexOf(item);
        setSelection(index);
		if(item.isOverflows())
			movePrepend(item);
	}

	/**
	 * Out-of-range indices are ignored without error and leave the selection as it was. No
	 * selection event is sent here.
	 */
	public void setSelection(int index) {
        checkWidget ();
        if (0 <= index && index < items.length) {
			selectedIndex = index;
			TabItemEx selection = items[index];
				showItem(selection);
		}
	}

	/**
	 * Fires SWT.Selection only when notify is set and the selection moved to a valid tab.
	 * Reselecting the current tab sends nothing.
	 */
	void setSelection(int index, boolean notify) {
		int oldSelectedIndex = selectedIndex;
		setSelection(index);
		if(notify && selectedIndex != oldSelectedIndex && selectedIndex != -1) {
			Event event = new Event();
			event.item = getItem(selectedIndex);
			notifyListeners(SWT.Selection, event);
		}
	}

	/**
	 * A foreign item gives index -1, which the int overload then ignores.
	 */
	public void setSelection(TabItemEx tabItem, boolean notify) {
		int index = indexOf(tabItem);
		setSelection(index, notify);
	}
	
	public TabItemEx getItem(int index) {
        if (!(0 <= index && index < items.length)) SWT.error (SWT.ERROR_INVALID_RANGE);
		return items[index];
	}

	public TabItemEx getSelection() {
		return selectedIndex != -1 && selectedIndex < items.length ? items[selectedIndex] : null;
	}
	
	/**
	 * Makes the item's control the stack's top control, lays out the content and the folder, and
	 * repaints the tab bar. A tab with no control leaves topControl null.
	 */
	public void showItem(TabItemEx item) {
        checkWidget ();
        if (item == null) SWT.error (SWT.ERROR_NULL_ARGUMENT);
        if (item.isDisposed ()) SWT.error (SWT.ERROR_INVALID_ARGUMENT);
        int index = indexOf (item);
        if (index == -1)
			SWT.error(SWT.ERROR_INVALID_ARGUMENT);
		stackLayout.topControl = item.tabContent;
		frmContent.layout();
		layout();
		getRenderer().redraw();
	}

	/**
	 * Compares by identity and returns -1 when the item is not in this folder.
	 */
	public int indexOf(TabItemEx item) {
        checkWidget ();
        if (item == null) SWT.error (SWT.ERROR_NULL_ARGUMENT);
		for(int i = 0; i < items.length; i++) {
			if(items[i] == item)
				return i;
		}
		return -1;
	}
	
	public void destroyItem(TabItemEx item) {
		int index = indexOf (item);
		if(index != -1) {
			// Removing the only tab resets all state and hides its control, since no other tab
			// will take over the content area.
			if(items.length == 1) {
				items = new TabItemEx[0];
				priority = new int[0];
				firstIndex = -1;
				selectedIndex = -1;
				Control control = item.control;
				if(control != null && !control.isDisposed())
					control.setVisible(false);
			} else {
				TabItemEx[] newItems = new TabItemEx[items.length - 1];
				System.arraycopy(items, 0, newItems, 0, index);
				System.arraycopy(items, index + 1, newItems, index, items.length - index - 1);
				items = newItems;
			}
			// The selected tab is gone, so the previous neighbour is chosen: removing selected
			// index 2 selects 1, and removing index 0 selects the new index 0. In mru mode
			// priority[0] is chosen instead. Clearing selectedIndex first makes setSelection see a
			// change and send the event.
			if(selectedIndex == index) {
				Control control = item.control;
				selectedIndex = -1;
				int nextSelection = mru ? priority[0] :
					Math.max(0, index - 1);
				setSelection(nextSelection, true);
				// The closed tab's control is hidden after the new tab is shown.
				if(control != null && !control.isDisposed())
					control.setVisible(false);
			} else if(selectedIndex > index) {
				// A selection after the removed slot slides down one place with its tab.
				selectedIndex--;
			}
		}
	}
	
	/**
	 * Registers for both Selection and DefaultSelection. This class sends Selection from
	 * setSelection(int, boolean).
	 */
	public void addSelectionListener (SelectionListener listener) {
        checkWidget ();
        if (listener == null) SWT.error (SWT.ERROR_NULL_ARGUMENT);
        TypedListener typedListener = new TypedListener (listener);
        addListener (SWT.Selection,typedListener);
        addListener (SWT.DefaultSelection,typedListener);
	}

	/**
	 * Each tab goes through TabItemEx.dispose, so close listeners can veto single tabs. The
	 * for-each reads the items reference once, so removals that replace the array do not disturb
	 * the loop.
	 */
	public void closeAll( boolean keepSelected ) {
		for( TabItemEx item:items ){
			if(!keepSelected || item != getSelection())
				item.dispose();
		}
		
	}
	
	public void setIgnoreOverflow(boolean b){
		this.ignoreOverflow = b;
	}
	
	public boolean isIgnoreOverflow() {
		return ignoreOverflow;
	}
}
