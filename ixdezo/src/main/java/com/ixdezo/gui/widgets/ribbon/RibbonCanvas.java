/*
 * Custom-drawn ribbon. A title bar and a tab bar take their bounds lazily from the canvas client
 * area, are laid out and painted on each paint event, and are hit-tested by find() to pass mouse
 * down, move and up to RibbonElements. A press on the title or tab-heading strip drags the shell,
 * and a double click there toggles maximize. Draggable elements start DND, and the canvas drives
 * the OverlayBackground for delayed tooltips and the command palette. setOverlay must be called
 * before any tooltip or overlay method, because they use overlay without a null check.
 */
package com.ixdezo.gui.widgets.ribbon;

import com.ixdezo.gui.widgets.ribbon.commands.CommandSelector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

public class RibbonCanvas extends Canvas {
	/**
	 * Delay in milliseconds between scheduleTooltip and the timer runnable firing.
	 */
	private static final int TOOLTIP_TIMER_MS = 750;
	/**
	 * Set to the most recently constructed canvas; handleTabSelection reaches the display through
	 * it.
	 */
	public static RibbonCanvas Instance = null;
	/**
	 * Static colours shared by all ribbons; initGUI reads bgRibbon once, so setRibbonBackground
	 * affects later reads, not an existing canvas background.
	 */
	public static Color bgRibbon = RibbonResource.getColor(42, 87, 154);
	public static Color fgRibbonTabText = RibbonResource.getColor(255, 255,
			255);
	public static Color bgSection = RibbonResource.getColor(241, 241, 241);

	public static Color bgSectionText = RibbonResource.getColor(16, 16, 16);
	public static Color bgSectionTextDisabled = RibbonResource.getColor(122,
			122, 122);
	public static Color fgDivLine = RibbonResource.getColor(210, 210, 210);
	public static Color fgSectionFooter = RibbonResource.getColor(147, 147, 147);
	
	private OverlayBackground overlay;
	/**
	 * Element that received the last mouse down on the canvas; mouseUp dispatches only while it is
	 * set, and shell dragging is ignored while it is set.
	 */
	private RibbonElement captured;
	/**
	 * Element under the pointer as of the last mouse move; the tooltip timer and the drag
	 * callbacks read it when they run.
	 */
	private RibbonElement hovered;
	
	/**
	 * Shell location at the press that began a window drag; null means mouse moves are hit-tested
	 * instead of moving the shell.
	 */
	protected Point shellMoveStart;
	
	private RibbonElement currentlyHovering;
	
	/**
	 * Press position in display coordinates, the origin of the shell-move delta.
	 */
	protected Point ptStart;

	private RibbonShell shellRenderer;
	private TitleBar titleBar;
	private TabBar tabBar;
	private boolean collapsed;
	private boolean pinned = true;
	/**
	 * One runnable instance is kept so that timerExec(-1, tooltipTimer) can cancel the pending
	 * run.
	 */
	private Runnable tooltipTimer;
	
	public RibbonCanvas(Composite parent, RibbonShell ribbonShellRenderer, int style) {
		// The whole ribbon is repainted in draw(), so double buffering avoids flicker.
		super(parent, style | SWT.DOUBLE_BUFFERED | SWT.NO_FOCUS);
		Instance = this;
		this.shellRenderer = ribbonShellRenderer;
		initialize();
	}

	public void initialize() {
		initGUI();
		
		tooltipTimer = new Runnable(){
			@Override
			public void run() {
				// Shows the tooltip for whatever is hovered when the timer fires, not necessarily
				// the element passed to scheduleTooltip.
				if (hovered != null)
					showTooltip(hovered);
				else
					cancelTooltip();
			}};		
	}
	
	public static void setRibbonBackground(Color background) {
		RibbonCanvas.bgRibbon = background;
	}
	
	public static Color getRibbonBackground() {
		return RibbonCanvas.bgRibbon;
	}
	
	protected void showTooltip(RibbonElement element) {
		// Builds and caches a tooltip on the element from its binding when it has none and the
		// description is not blank; the title falls back to the binding title when the element
		// title is null or empty.
		if (element !=null && element.getTooltip() == null && element.getBinding() != null  && element.getBinding().getDescription() != null && element.getBinding().getDescription().trim().length()>0) {
			String title = (element.getTitle() != null && element.getTitle().length() > 0) ? element.getTitle() : element.getBinding().getTitle();
			Tooltip tooltip = new Tooltip(title, element.getBinding().getDescription());
			element.setTooltip(tooltip);
		}
		
		if (element !=null && element.getTooltip() != null) {
			// Removes and hides any previous overlay content and flushes the shell paint before
			// the new tooltip is created; the capture keeps mouse events on this canvas while it
			// shows.
			overlay.clear();
			overlay.setVisible(false);
			getShell().update();
			setCapture(true);
			TooltipOverlay tooltipOverlay = new TooltipOverlay(overlay, element);			
			tooltipOverlay.pack();	
		
			// Places the tooltip 5 px below the element's bounding box, left-aligned with it.
			tooltipOverlay.setLocation(element.getLocation().x(), element.getLocation().y()+element.boundingBox().height+5);

			// Keep the tooltip inside the right edge of the ribbon
			int dif = tooltipOverlay.getLocation().x + tooltipOverlay.getSize().x
					- (getLocation().x + getSize().x);
			// Example: tooltip at x 900 with width 200 on a ribbon at x 0 with width 1000 gives
			// dif 100, so it moves to x 795.
			if (dif > 0) {
				tooltipOverlay.setLocation(tooltipOverlay.getLocation().x - dif - 5,
						tooltipOverlay.getLocation().y);
			}
			overlay.setVisible(true);
		} else {
			cancelTooltip();
		}
		
	}
	
	public void cancelTooltip() {
		// When the overlay is visible with a single Overlay child, it is left untouched; otherwise
		// the pending timer is cancelled and the overlay emptied and hidden.
		if (overlay.isVisible() && overlay.getChildren().length == 1 && overlay.getChildren()[0] instanceof Overlay) {
			// We currently show some other overlay
		} else {
			getShell().getDisplay().timerExec(-1, tooltipTimer);
			overlay.clear();
			if (overlay.isVisible()) {
				// Releases the capture taken in showTooltip and drops any pending shell move.
				setCapture(false);
				shellMoveStart = null;
				overlay.setVisible(false);
			}
		}
	}

	protected void showCommandsPalette() {
		UI.Instance.suppressContextChanges();
		cancelTooltip();		
		// Checked before closeOverlay disposes the child, so a second call closes an open palette
		// instead of reopening it.
		boolean alreadyOpen = overlay.isOpen(CommandSelector.class);
		overlay.closeOverlay();
		
		if (!alreadyOpen) {		
			CommandSelector selector = new CommandSelector(overlay, SWT.NONE);		
			selector.setSize(400, 400);
			Point parentSize = overlay.getSize();
			// Centres the 400x400 selector; on a 1000x600 overlay it lands at (300,100).
			selector.setLocation(parentSize.x / 2
					- selector.getSize().x / 2,
					parentSize.y / 2 - selector.getSize().y / 2);
						
			overlay.setVisible(true);
			overlay.layout();
			overlay.update();
		}
	}

	private RibbonElement find(Point pt) {
		RibbonElement res = null;
		// Inside the title bar the result is titleBar itself unless one of its items yields a
		// deeper hit.
		if (titleBar.boundingBox().contains(pt)) {
			res = titleBar;
			RibbonElement child = null;
			for (RibbonElement elem : titleBar.getItems()) {
				child = find(pt, elem);
				if (child != null) {
					break;
				}
			}

			if (child != null)
				res = child;
		} else if (tabBar.boundingBox().contains(pt)) {
			// Tab headings are tested first, then the sections of the active tab, and tabBar is
			// the fallback; the casts require tab bar items to be Tabs and active-tab items to be
			// Sections.
			for(RibbonElement item : tabBar.getItems()) {
				Tab tab = (Tab)item;
				if (tab.isVisible() && tab.getHeadingBounds() != null && tab.getHeadingBounds().contains(pt)) {
					res = tab;
					break;
				}
			}

			if (res == null && getActiveTab() != null) {			
				for (RibbonElement item : getActiveTab().getItems()) {
					Section section = (Section)item;
					if (section.boundingBox().contains(pt)) {
						res = find(pt, section);
						if (res != null)
							break;
					}
				}
			}
			
			if (res == null) {
				res = tabBar;				
			}
		}
		return res;
	}

	/**
	 * Depth-first search: a matching descendant with no children ends the loop. A match that still
	 * has children does not end it, so a later sibling's result replaces it. Without a deeper
	 * match, the first item whose box contains the point is returned.
	 */
	private RibbonElement find(Point pt, RibbonElement parent) {
		RibbonElement res = null;
		for (RibbonElement item : parent.getItems()) {
			res = find(pt, item);
			if (res != null) {
				if (res.getItems().size() == 0) {
					break;
				}
			}
			if (res == null && item.boundingBox().contains(pt)) {
				res = item;
				break;
			}
		}
		return res;
	}

	public TitleBar getTitleBar() {
		return titleBar;
	}

	public void removeAllItems() {
		titleBar.getGlobalButtons().getItems().clear();
		tabBar.getItems().clear();
	}

	private void initGUI() {	

		setBackground(bgRibbon);
		
		titleBar = new TitleBar();

		// BoundPoint values are computed on each call, so sizes follow the client area after a
		// resize; the title bar is 28 px tall when visible and 0 otherwise.
		titleBar.setSize(new BoundPoint() {
			@Override
			public int x() {
				Rectangle rect = getClientArea();
				return rect.width;
			}

			@Override
			public int y() {
				return titleBar.isVisible() ? 28 : 0;
			}
		});

		tabBar = new TabBar();

		tabBar.setLocation(new BoundPoint() {

			@Override
			public int x() {
				return 0;
			}

			@Override
			public int y() {
				// The tab bar starts under the title bar and takes the remaining client height.
				return titleBar.boundingBox().height;
			}

		});

		tabBar.setSize(new BoundPoint() {

			@Override
			public int x() {
				return getClientArea().width;
			}

			@Override
			public int y() {
				return getClientArea().height - titleBar.getSize().y();
			}

		});

		addPaintListener(new PaintListener() {
			
			@Override
			public void paintControl(PaintEvent evt) {
				RibbonCanvas.this.draw(evt);
			}

		});

		addMouseTrackListener(new MouseTrackListener() {
			
			@Override
			public void mouseHover(MouseEvent evt) {

			}

			@Override
			public void mouseExit(MouseEvent evt) {
				cancelTooltip();
				hovered = null;
				captured = null;
				redraw();
			}

			@Override
			public void mouseEnter(MouseEvent evt) {
				
			}

		});

		addMouseListener(new MouseListener() {
			
			public void mouseDown(MouseEvent evt) {
				Point pt = new Point(evt.x, evt.y);

				// Display coordinates are used so the drag delta stays correct while the shell
				// itself moves.
				ptStart = Display.getDefault().map(getShell(),
						null, evt.x, evt.y);
				
				if (!getClientArea().contains(pt)) {
					shellMoveStart = null;
				}

				RibbonElement item = find(pt);
				if (item != null && item != titleBar && item != tabBar) {
					RibbonMouseEvent e = new RibbonMouseEvent(pt,
							evt.stateMask);
					item.onMouseDown(e);
					setCaptured(item);
					redraw();
					update();
				} else if (item == titleBar || item == tabBar) {
					// Only the title bar and tab-heading row start a window drag; e.g. with a 28
					// px title and 24 px headings, presses with y below 52 do.
					if (pt.y < titleBar.getSize().y() + tabBar.getTabHeadingHeight()) {
						shellMoveStart = getShell().getLocation();
					}
				} else {
					cancelTooltip();					
				}
			}

			public void mouseDoubleClick(MouseEvent evt) {
				Point pt = new Point(evt.x, evt.y);

				RibbonElement item = find(pt);
				if (item == titleBar || item == tabBar) {
					shellRenderer.shell
							.setMaximized(!shellRenderer.shell.getMaximized());
				}
			}

			public void mouseUp(MouseEvent evt) {
				if (getCaptured() != null) {
					Point pt = new Point(evt.x, evt.y);
					RibbonElement item = find(pt);
					if (item != null && item != titleBar && item != tabBar) {
						RibbonMouseEvent e = new RibbonMouseEvent(pt,
								evt.stateMask);
						item.onMouseUp(e);
					}
					setCaptured(null);
					redraw();
				}
				shellMoveStart = null;
			}

		});

		addMouseMoveListener(new MouseMoveListener() {
			
			public void mouseMove(MouseEvent evt) {
				currentlyHovering = null;
				
				Point pt = new Point(evt.x, evt.y);

				// New shell location is start plus pointer delta: shell at (100,50), press at
				// (300,60), pointer now at (320,70) gives (120,60).
				if (getCaptured() == null && shellMoveStart != null) {
					Point ptNow = Display.getDefault().map(
							getShell(), null, evt.x, evt.y);

					shellRenderer.moveShell(new Point(shellMoveStart.x
							+ (ptNow.x - ptStart.x), shellMoveStart.y
							+ (ptNow.y - ptStart.y)));

				} else {
					RibbonElement item = find(pt);
					if (item != null && item != titleBar && item != tabBar) {
						// Moving onto a different element drops the tooltip shown or scheduled for
						// the previous one.
						if (hovered!=item) {
							cancelTooltip();
						}
						hovered = item;
					
						RibbonMouseEvent e = new RibbonMouseEvent(pt,
								evt.stateMask);
						item.onMouseMove(e);
					} else {
						hovered = null;
						// Resets the shell cursor when the pointer is over no element.
						RibbonCanvas.this.getShell().setCursor(null);
					}
					redraw();
				}
			}
		});
		
		this.setDragDetect(false);
		
		addListener(SWT.DragDetect, new Listener() {
			@Override
			public void handleEvent(Event event) {
				if (hovered!=null && hovered.isDragable()) {
					cancelTooltip();
					shellMoveStart = null;
					// A DragSource is created per drag and disposed in dragFinished; forwarding
					// the triggering DragDetect event starts the drag immediately with text
					// transfer.
					final DragSource dragSource = new DragSource(RibbonCanvas.this, DND.DROP_MOVE);
			        dragSource.addDragListener(new DragSourceAdapter() {
			        	public void dragStart(DragSourceEvent evt) {
			        		if (hovered!=null && hovered.getDragStartListener()!=null) {
			        			hovered.getDragStartListener().onDragStart(evt);
			        		}
			        	}
			        	
						public void dragFinished(DragSourceEvent evt) {
							if (hovered!=null && hovered.getDragFinishedListener()!=null) {
			        			hovered.getDragFinishedListener().onDragFinished(evt);
			        		}
							dragSource.dispose();
						}

			        	public void dragSetData(DragSourceEvent evt) {
			        		if (hovered!=null && hovered.getDragSetDataListener()!=null) {
			        			hovered.getDragSetDataListener().onDragSetData(evt);
			        		}
			        	}
			        	
			        });
			        dragSource.setTransfer(new Transfer[]{ TextTransfer.getInstance()});			        
			        dragSource.notifyListeners(SWT.DragDetect, event);
				}
			}			
		});
	}

	public TabBar getTabBar() {
		return tabBar;
	}

	public RibbonElement getHovered() {
		return hovered;
	}

	public RibbonElement getCaptured() {
		return captured;
	}

	public void setCaptured(RibbonElement captured) {
		this.captured = captured;
	}

	public Tab getActiveTab() {
		return tabBar.getActiveTab();
	}

	public void setActiveTab(Tab activeTab) {
		tabBar.setActiveTab(activeTab);
	}

	public final void draw(PaintEvent evt) {
		titleBar.setVisible(true);
		if (titleBar.isVisible()) {
			titleBar.computeSize(evt);
			titleBar.computePosition(evt);
		}
		
		// Sizes and positions are recomputed before drawing on every paint, because they depend on
		// the current client area and event GC.
		tabBar.computeSize(evt);
		tabBar.computePosition(evt);

		if (titleBar.isVisible())
			titleBar.draw(evt);
		
		tabBar.draw(evt);
	}
	
	protected void checkSubclass() {
		// Disable subclass check
	}

	public void setOverlay(OverlayBackground overlayBackground) {
		this.overlay = overlayBackground;
	}

	public OverlayBackground getOverlay() {
		return overlay;
	}

	public boolean isCollapsed() {
		return collapsed;
	}

	public void setCollapsed(boolean collapsed) {
		this.collapsed = collapsed;
		
		// Open overlays and tooltips are closed before the shell renderer changes the ribbon
		// layout.
		overlay.closeOverlay();
		cancelTooltip();
		
		shellRenderer.setCollapsedRibbon(collapsed);
	}
	

	public boolean isPinned() {
		return pinned;
	}

	public void setPinned(boolean pinned) {
		this.pinned = pinned;	
	}

	public void handleTabSelection(Tab tab) {
		Tab activeTab = getActiveTab();
		if (activeTab != null) {
			// The old tab is told which tab replaces it, and the new tab receives the previous
			// one, which may be null.
			activeTab.onDeactivate(tab);
		}
		setActiveTab(tab);
		tab.onActivate(activeTab);

		redraw();
		// Runs after the current event: it expands the ribbon, then in a further async step
		// triggers a UI event carrying the tab as data and its command as text.
		getShell().getDisplay().asyncExec(() -> {
			setCollapsed(false);
			
			Event evt = new Event();
			evt.x = 0;
			evt.y = 0;
			evt.widget = RibbonCanvas.this;
			evt.data = tab;
			evt.stateMask = 0;
			evt.text = tab.getCommand();
			
			RibbonCanvas.Instance.getShell().getDisplay().asyncExec(() -> {
				UI.Instance.trigger(evt);
			});
		});
	}

	public void setHovering(RibbonElement hovering) {
		this.currentlyHovering = hovering;
	}
	
	public RibbonElement getCurrentlyHovering() {
		return currentlyHovering;
	}

	public void scheduleTooltip(RibbonElement element) {
		// The element argument is not used; the timer reads hovered when it fires, and scheduling
		// the same runnable again restarts the delay.
		getShell().getDisplay().timerExec(TOOLTIP_TIMER_MS, tooltipTimer);
	}

}
