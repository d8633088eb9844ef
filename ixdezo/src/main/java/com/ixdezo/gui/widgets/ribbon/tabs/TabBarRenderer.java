/*
 * Double-buffered canvas that paints the heading row of a TabFolderEx and turns mouse input into
 * selection, drag reordering and a context menu. Each paint first recomputes every tab renderer's
 * size and position. It then draws the headings, the divider line and, when tabs overflow, a "..."
 * button. Mouse handlers hit-test headings through find and track the captured and hovered
 * renderer. While dragStart is set, they reorder the selected tab. The listeners use tabFolder
 * without a null check, so setTabFolder must be called before the bar gets mouse or menu events.
 */
package com.ixdezo.gui.widgets.ribbon.tabs;

import com.ixdezo.gui.widgets.ribbon.RibbonCanvas;
import com.ixdezo.gui.widgets.ribbon.RibbonElement;
import com.ixdezo.gui.widgets.ribbon.RibbonMouseEvent;
import com.ixdezo.gui.widgets.ribbon.RibbonResource;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

public class TabBarRenderer extends Canvas {

	/**
	 * Menu data key; a non-null value marks a menu opened from the overflow button, which then
	 * lists only overflowing tabs.
	 */
	private static final String KEY_TABS_ONLY = "key.tabsOnly";
	
	private TabFolderEx tabFolder;	
	/**
	 * Renderer that took the last press on a heading; mouse up clears it, and so does the pointer
	 * leaving the bar.
	 */
	private RibbonElement captured;
	/**
	 * Set during mouse moves without a drag to the renderer under the pointer, and cleared on
	 * exit.
	 */
	private RibbonElement hovered;
	
	protected Point ptStart;
	/**
	 * Non-null while a tab drag is in progress; mouse moves measure the horizontal distance from
	 * it, and every mouse up clears it.
	 */
	private Point dragStart;	
	
	private Menu ctxMenu;
		
	/**
	 * Hit area of the "..." button, rebuilt on each paint and null whenever the button is not
	 * shown.
	 */
	private Rectangle overflowButtonBounds;
	
	public TabBarRenderer(Composite parent, int style) {
		// Every mouse move triggers a full redraw, so double buffering keeps that from flickering.
		super(parent, style | SWT.DOUBLE_BUFFERED | SWT.NO_FOCUS);
		init();		
	}

	public TabFolderEx getTabFolder() {
		return tabFolder;
	}

	public void setTabFolder(TabFolderEx tabFolder) {
		this.tabFolder = tabFolder;
	}

	private void init() {
		
		// One menu serves both right-click and the overflow button; its items are recreated on
		// every show.
		ctxMenu = new Menu(this);		
		setMenu(ctxMenu);
		
		ctxMenu.addMenuListener(new MenuAdapter() {
			
			@Override
			public void menuHidden(MenuEvent e) {
				// Clearing the flag after hiding lets the next right-click show the full menu
				// again.
				ctxMenu.setData(KEY_TABS_ONLY, null);
			}
			
			@Override
			public void menuShown(MenuEvent e) {
				
				// Old items are disposed first so entries never pile up across shows.
				for (MenuItem item : ctxMenu.getItems())
					item.dispose();
				
				boolean tabsOnly = ctxMenu.getData(KEY_TABS_ONLY) != null;
				
				if (!tabsOnly) {
					// Close and Close Others act on the selected tab, so they are added only when
					// one exists.
					if (tabFolder.getSelection() != null) {
						MenuItem closeItem = new MenuItem(ctxMenu, SWT.NONE);
						closeItem.setText("Close");
						closeItem.addSelectionListener(new SelectionAdapter() {
							@Override
							public void widgetSelected(SelectionEvent arg0) {
								tabFolder.getSelection().dispose();
								tabFolder.redraw();
							}
						});
						
						MenuItem closeOthersItem = new MenuItem(ctxMenu, SWT.NONE);
						closeOthersItem.setText("Close Others");
						closeOthersItem.addSelectionListener(new SelectionAdapter() {
							@Override
							public void widgetSelected(SelectionEvent arg0) {
								tabFolder.closeAll(true);
								redraw();
							}
						});								
					}
					
					MenuItem closeAllItem = new MenuItem(ctxMenu, SWT.NONE);
					closeAllItem.setText("Close All");
					closeAllItem.addSelectionListener(new SelectionAdapter() {
						@Override
						public void widgetSelected(SelectionEvent arg0) {
							tabFolder.closeAll(false);							
							redraw();
						}
					});
				}
				
				int overflowCount = 0;
				
				for (TabItemEx item : tabFolder.getItems()) {
				
					if (item.isOverflows()) {
						// A separator goes before the first overflow entry only when close items
						// sit above it.
						if (overflowCount == 0 && !tabsOnly)
							new MenuItem(ctxMenu, SWT.SEPARATOR);
						
						MenuItem overflowItem = new MenuItem(ctxMenu, SWT.NONE);						
						overflowItem.setText(item.getText());					
						overflowItem.setData(item);
						
						overflowItem.setImage(item.getImage());
						
						overflowItem.addSelectionListener(new SelectionAdapter() {
							@Override
							public void widgetSelected(SelectionEvent evt) {
								// The chosen tab is swapped with the current selection and then
								// selected by its index after the swap.
								tabFolder.moveSwap(item, tabFolder.getSelection());
								redraw();
								tabFolder.setSelection(tabFolder.indexOf(item), true);
							}
						});
						
						overflowCount++;
					}				
				}
			}
		});
		
		
		addPaintListener(new PaintListener() {
			@Override
			public void paintControl(PaintEvent evt) {
				draw(evt);
			}
		});
		
		addMouseTrackListener(new MouseTrackListener() {
			
			@Override
			public void mouseHover(MouseEvent arg0) {				
			}
			
			@Override
			public void mouseExit(MouseEvent evt) {
				// Hover and capture are dropped so no stale highlight or pending release survives
				// the exit.
				for (TabItemEx item : tabFolder.getItems()) {			
					TabItemRenderer tab = item.getRenderer();
					tab.onMouseExitTabBar(evt);
				}
				
				hovered = null;
				captured = null;
				redraw();
			}
			
			@Override
			public void mouseEnter(MouseEvent evt) {				
				for (TabItemEx item : tabFolder.getItems()) {			
					TabItemRenderer tab = item.getRenderer();
					tab.onMouseEnterTabBar(evt);
				}
			}
		});
		
		addMouseMoveListener(new MouseMoveListener() {
			@Override
			public void mouseMove(MouseEvent evt) {
							
				Point pt = new Point(evt.x, evt.y);
				
				// Hit-test the tab headings at a fixed height so vertical position doesn't matter
				int y = pt.y;				
				pt.y = 1;
				
				RibbonMouseEvent e = new RibbonMouseEvent(pt, evt.stateMask);
				TabItemRenderer item;
							
				// find only returns tab renderers, so the cast holds; null means no heading is
				// under the pointer.
				item = (TabItemRenderer)find(pt);						
				pt.y = y;				
					
				if (dragStart != null) {
					// diff is the signed x distance from the drag start; the dragged renderer also
					// gets pt.x minus the offset at which its heading was clicked.
					int diff = pt.x - dragStart.x;
					
					tabFolder.getDragItem().getRenderer().setDragDiff(diff);
					tabFolder.getDragItem().getRenderer().setDragVisualOffset(pt.x - tabFolder.getDragItem().getRenderer().getMouseClickedOffset());
							
					if (item != null) {
						if (item.getTabItem() != tabFolder.getSelection() && !item.getTabItem().isOverflows()) {							
													
							int idxTarget = tabFolder.indexOf(item.getTabItem());
							int idxDragged = tabFolder.indexOf(tabFolder.getSelection());			
							
							// The swap happens once the pointer crosses the target's midpoint. For
							// a target at x 100 with width 60, a tab coming from the right swaps
							// below x 130, and one coming from the left swaps at x 130 or more.
							boolean after = idxDragged > idxTarget;
							
							if (after && pt.x < item.getHeadingBounds().x + item.getHeadingBounds().width / 2) 
								tabFolder.moveSwap(tabFolder.getSelection(), item.getTabItem());							
							else if (!after && pt.x >= item.getHeadingBounds().x + item.getHeadingBounds().width / 2)
								tabFolder.moveSwap(tabFolder.getSelection(), item.getTabItem());							
						}						
					}
					else {						
						// With no heading under the pointer, a leftward or zero drag moves the
						// selection to the front, and a rightward drag moves it to the end.
						if (diff <= 0)
							tabFolder.movePrepend(tabFolder.getSelection());						
						else
							tabFolder.moveAppend(tabFolder.getSelection());
					}					
				}			
				else {
					if (item != null) {
						hovered = item;
						item.onMouseMove(e);
					}
					else {
						hovered = null;
					}
				}
				
				redraw();
			}
		});
		
		addMouseListener(new MouseListener() {
			
			@Override
			public void mouseUp(MouseEvent evt) {
				
				// Drag state is cleared on every release, whether or not a tab was captured.
				setDragStart(null);
				tabFolder.setDragItem(null);
				
				if (getCaptured() != null) {				
					Point pt = new Point(evt.x, evt.y);
					
					// The release goes to the heading under the real pointer position, which may
					// differ from the captured one.
					RibbonElement item = find(pt);
					
					if (item != null) {
						RibbonMouseEvent e = new RibbonMouseEvent(pt, evt.stateMask);					
						item.onMouseUp(e);
					}
					
					setCaptured(null);
				}
				
				redraw();
				update();
			}
			
			@Override
			public void mouseDown(MouseEvent evt) {
								
				Point pt = new Point(evt.x, evt.y);								
				
				ptStart = Display.getDefault().map(getShell(), null, evt.x, evt.y);
				
				// A press on the "..." area opens the menu in overflow-only mode instead of
				// hit-testing tabs.
				if (overflowButtonBounds != null && overflowButtonBounds.contains(pt)) {
					ctxMenu.setData(KEY_TABS_ONLY, Boolean.TRUE);
					ctxMenu.setVisible(true);
				}				
				else {					
					TabItemRenderer item = (TabItemRenderer)find(pt);										
					
					// Overflowing tabs are ignored because the main draw loop never paints their
					// headings.
					if (item != null && !item.getTabItem().isOverflows()) {
						RibbonMouseEvent e = new RibbonMouseEvent(pt, evt.stateMask);
						
						item.onMouseDown(e);					
					
						setCaptured(item);
					}
					
					redraw();
					update();
				}
				
			}
			
			@Override
			public void mouseDoubleClick(MouseEvent evt) {
				Point pt = new Point(evt.x, evt.y);
				find(pt);
			}
		});
	}

	public void setDragStart(Point pt) {
		dragStart = pt;
	}
	
	public Point getDragStart() {
		return dragStart;
	}
	
	/**
	 * Returns the first visible renderer in folder order whose heading bounds contain pt, or null;
	 * renderers without bounds are skipped.
	 */
	private RibbonElement find(Point pt) {
		RibbonElement res = null;
		
		for (TabItemEx item : tabFolder.getItems()) {			
			TabItemRenderer tab = item.getRenderer();
			
			if (tab.isVisible() && tab.getHeadingBounds() != null && tab.getHeadingBounds().contains(pt)) {
				res = tab;
				break;
			}
		}
		
		return res;
	}

	public RibbonElement getCaptured() {
		return captured;
	}

	public void setCaptured(RibbonElement captured) {
		this.captured = captured;
	}

		
	protected void draw(PaintEvent evt) {
		if (tabFolder != null) {
			int overflowCount = 0;
			
			// lastItemBounds ends up as the heading of the last non-overflowing tab in folder
			// order, which anchors the "..." button.
			Rectangle lastItemBounds = null;
			
			for (TabItemEx item : tabFolder.getItems()) {
				item.getRenderer().computeSize(evt);
				item.getRenderer().computePosition(evt);
				
				if (item.isOverflows())
					overflowCount++;
				else
					lastItemBounds = item.getRenderer().getHeadingBounds();				
			}
			
			Rectangle selectedBounds = null;
			
			// Drawing stops at the first overflowing tab; the dragged tab is skipped here and
			// painted last so it sits on top.
			for (TabItemEx item : tabFolder.getItems()) {
				if (item.isOverflows())
					break;
				
				if (item != tabFolder.getDragItem())
					item.getRenderer().draw(evt);
		
				if (tabFolder.getSelection() == item)
					selectedBounds = item.getRenderer().getVisualBounds();				
			}
			
			if (tabFolder.getDragItem() != null) {
				tabFolder.getDragItem().getRenderer().draw(evt);
			}
			
			Color fgOld = evt.gc.getForeground();
									
			evt.gc.setForeground(RibbonCanvas.fgDivLine);
						
			// The divider leaves a gap under the selected heading: one piece runs from the left
			// edge to its x, the other from its right edge to the client width.
			if (selectedBounds != null) {				
				if (tabFolder.selectedIndex >= 0) {
					int x = 0;
					// The line sits at y 0 when tabs are at the bottom, otherwise at the heading's
					// height.
					int y = tabFolder.isBottom ? 0 : selectedBounds.height;
										
					evt.gc.drawLine(x - 1, y, selectedBounds.x - 1, y);
				}
				
				int x = selectedBounds != null ? selectedBounds.x + selectedBounds.width : 0;
				int y = tabFolder.isBottom ? 0 : selectedBounds.height;								
				
				evt.gc.drawLine(x, y, getClientArea().width, y); 
			}
			else {
				// Without a selected heading, the divider spans the full width.
				int x = 0;
				int y = tabFolder.isBottom ? 0 : getClientArea().height;				
				
				evt.gc.drawLine(x, y, getClientArea().width, y);
			}
									
			// Reset on each paint so a press never hits a button that is no longer drawn.
			overflowButtonBounds = null;
			
			// Show overflow element if necessary
			if (overflowCount > 0 && tabFolder.getDragItem() == null && lastItemBounds != null) {				
				int x = lastItemBounds.x + lastItemBounds.width + 5;				
				overflowButtonBounds = new Rectangle(x, 0, 20, getClientArea().height);				
				
				evt.gc.setForeground(RibbonResource.getColor(32, 32, 32));
				
				evt.gc.drawText("...", x, 0, true);				
			}
			
			// The saved foreground is restored so later painting on this GC is unaffected.
			evt.gc.setForeground(fgOld);
		}
	}
}
