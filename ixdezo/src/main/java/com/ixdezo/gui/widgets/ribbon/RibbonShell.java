/*
 * Builds and runs a borderless SWT window whose top area is a ribbon built from configuration and
 * whose lower area is a content pane that callers fill. Because the shell has no native trim, it
 * resizes itself. Mouse listeners on the shell pick a resize anchor on button-down, stretch the
 * bounds while the pointer moves, and clamp the size on button-up; the fields ptStart, anc and
 * boundsStart carry the drag between these calls. reload rebuilds the ribbon's title-bar buttons,
 * popup menus, tabs and sections from a configuration path through UI.Instance. It must run after
 * open has created the widgets.
 */
package com.ixdezo.gui.widgets.ribbon;

import com.ixdezo.gui.widgets.ribbon.config.Binding;
import com.ixdezo.gui.widgets.ribbon.config.ConfApp;
import com.ixdezo.gui.widgets.ribbon.config.ConfButton;
import com.ixdezo.gui.widgets.ribbon.config.ConfDivider;
import com.ixdezo.gui.widgets.ribbon.config.ConfElement;
import com.ixdezo.gui.widgets.ribbon.config.ConfLayout;
import com.ixdezo.gui.widgets.ribbon.config.ConfMenu;
import com.ixdezo.gui.widgets.ribbon.config.ConfSection;
import com.ixdezo.gui.widgets.ribbon.config.ConfTab;
import com.ixdezo.gui.widgets.ribbon.config.ConfTabBar;
import com.ixdezo.gui.widgets.ribbon.config.ConfTitleBar;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wb.swt.SWTResourceManager;

public class RibbonShell implements MouseListener, MouseMoveListener, KeyListener, ShellListener, ControlListener, MouseTrackListener {
	
	protected Shell shell;
	private RibbonCanvas ribbon;
	private Point ptStart;
	protected Composite mainComposite;
	private Composite app;
	private OverlayBackground overlayBackground;


	/**
	 * Resize handles around the shell border, each tied to the SWT cursor shown while the pointer
	 * is over it or dragging it.
	 */
	enum Anchor {
		TOP_LEFT(SWT.CURSOR_SIZENW),
		TOP_CENTER(SWT.CURSOR_SIZEN),
		TOP_RIGHT(SWT.CURSOR_SIZENE),
		LEFT(SWT.CURSOR_SIZEW),
		RIGHT(SWT.CURSOR_SIZEE),
		BOTTOM_LEFT(SWT.CURSOR_SIZESW),
		BOTTOM_CENTER(SWT.CURSOR_SIZES),
		BOTTOM_RIGHT(SWT.CURSOR_SIZESE),
		;	
		int cursor = 0;
		Anchor(int cursor) {
			this.cursor = cursor;
			
		}
		/**
		 * A cursor code of 0 yields no cursor, so setCursor falls back to the default.
		 */
		public Cursor getCursor() {
			return cursor==0 ? null : SWTResourceManager.getCursor(cursor);
		}
	}
	
	public Shell getShell() {
		return shell;
	}
	
	/**
	 * Blocks the caller. Widgets are created, listeners are attached, and then events are
	 * dispatched until the shell is disposed.
	 */
	public void open() {
		Display display = Display.getDefault();
		initGUI();
		postInitGUI();
		shell.open();
		shell.layout();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}
	
	/**
	 * Needs the shell from initGUI. It registers this object as the shell's listener and binds the
	 * two ribbon commands to actions on the RibbonCanvas singleton.
	 */
	protected void postInitGUI() {
		shell.addMouseTrackListener(this);
		shell.addMouseListener(this);
		shell.addMouseMoveListener(this);
		shell.addShellListener(this);
		shell.addKeyListener(this);
		shell.addControlListener(this);
		shell.setMinimumSize(200, 200);
		
		UI.Instance.bind("cmd_show_hide_ribbon", new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent evt) {
				RibbonCanvas.Instance.setCollapsed(!RibbonCanvas.Instance.isCollapsed());				
			}
		});
		UI.Instance.bind("cmd_show_hide_quickcommands", new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent evt) {
				RibbonCanvas.Instance.showCommandsPalette();
			}
			
		});
		
	}
	
	/**
	 * Clears all ribbon items and rebuilds them from the configuration loaded from path. Any
	 * exception, including the RuntimeExceptions thrown for bad menu or section entries, is only
	 * printed, so a failure can leave the ribbon partly built.
	 */
	public void reload(String path) {
		try {
			UI.Instance.clearCache();
			RibbonCanvas ribbon = this.getRibbon();
			// The active tab is remembered by title before removeAllItems, so it can be reselected
			// among the newly created tabs.
			Tab active = null;
			if (ribbon.getTabBar()!=null && ribbon.getTabBar().getActiveTab()!=null) {
				active = ribbon.getTabBar().getActiveTab();
			}
			ribbon.removeAllItems();
			
			ConfApp app = UI.Instance.load(this, path);
			ConfTitleBar confTitleBar = app.getTitlebar();
			confTitleBar.setElement(ribbon.getTitleBar());
			ConfLayout globals = new ConfLayout();
			globals.setParent(confTitleBar);
			globals.setElement(ribbon.getTitleBar().getGlobalButtons());
			// Each configured global button is attached to a layout wrapping the title bar's
			// global-button area, and then it creates its own widget there.
			for (int idxGlobal=0; idxGlobal<confTitleBar.getGlobalbuttons().getItems().size(); idxGlobal++) {
				ConfButton confButton = (ConfButton)confTitleBar.getGlobalbuttons().getItems().get(idxGlobal);
				confButton.setParent(globals);
				confButton.createElement(globals);
			}
			TabBar tabBar = ribbon.getTabBar();
			ConfTabBar confTabBar = new ConfTabBar();
			confTabBar.setElement(tabBar);
			// Every configured menu becomes an SWT popup menu registered in UI.Instance under its
			// key. Dividers become separators; buttons must name a command that has a binding,
			// whose title, image and command the item takes.
			for (ConfMenu confMenu : app.getMenus())
			{
				Menu menu = new Menu(RibbonCanvas.Instance);
				menu.setData(confMenu);
				for (ConfElement elem : confMenu.getItems())
				{
					if (elem instanceof ConfDivider) {
						new MenuItem(menu, SWT.SEPARATOR);
					}
					else if (elem instanceof ConfButton)
					{
						MenuItem item = new MenuItem(menu, SWT.NONE);
						if (elem.getCommand()==null) throw new RuntimeException("The mandatory 'command' attribute is not set on menu item " + confMenu.getKey());
						final Binding binding = UI.Instance.getBindingFromCommand(elem.getCommand());
						if (binding==null) throw new RuntimeException("The menu " + confMenu.getKey() + "'s command attribute does not refer to a valid command: " + elem.getCommand());
						if (binding.getImage()!=null) {
							item.setImage(UI.Instance.getImage(binding.getImage()));
						}
						item.setText(binding.getTitle());
						item.setData(binding);
						item.addSelectionListener(new SelectionListener() {
							
							@Override
							public void widgetSelected(SelectionEvent arg0) {
								UI.Instance.trigger(binding.getCommand());
							}
							
							@Override
							public void widgetDefaultSelected(SelectionEvent arg0) {
								
							}
						});
					}
					else throw new RuntimeException("Invalid menu item: " + elem);
				}
				// The enabled state is worked out again each time the menu opens, so items follow
				// the current UI context rather than the state at load time.
				menu.addMenuListener(new MenuListener() {
					
					@Override
					public void menuShown(MenuEvent evt) {
						for (MenuItem item : menu.getItems()) {
							Binding binding = (Binding)item.getData();
							item.setEnabled(UI.Instance.inContext(binding));
						}
					}
					
					@Override
					public void menuHidden(MenuEvent arg0) {
						
					}
				});
				UI.Instance.putMenu(confMenu.getKey(), menu);
			}							
			// Tab, section and layout elements are created in configuration order, so each one
			// attaches to the element its parent created just before.
			for (int idxTab=0; idxTab<app.getTabbar().getItems().size(); idxTab++) {			// tabs
				ConfTab confTab = (ConfTab) app.getTabbar().getItems().get(idxTab);
				Tab tab = (Tab) confTab.createElement(confTabBar);
				// The first tab is made active, and a later tab whose title equals the previously
				// active one replaces it. With tabs A, B, C and B active before the reload, A is
				// set first and then B.
				if (active!=null && active.getTitle().equals(tab.getTitle())) {
					tabBar.setActiveTab(tab);
				}
				else if (idxTab==0) {
					tabBar.setActiveTab(tab);
				}
				for (int idxSection=0; idxSection<confTab.getItems().size(); idxSection++) {	// sections
					ConfSection confSection = (ConfSection) confTab.getItems().get(idxSection);
					Section section = (Section) confSection.createElement(confTab);
					for (int idxItem=0; idxItem<confSection.getItems().size(); idxItem++) {	// layouts
						
						ConfElement elem = confSection.getItems().get(idxItem);
						if (!(elem instanceof ConfLayout)) throw new RuntimeException("Sections can only contain layout as immediate childs");
						elem.createElement(confSection);
					}
				}									
			}
			// Notifies the UI of the context change once the tree is complete.
			UI.Instance.contextChanged();
			ribbon.redraw();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Keeps the drawn title bar and the native shell text the same.
	 */
	public void setTitle(String title) {
		ribbon.getTitleBar().setTitle(title);
		shell.setText(title);
	}
	public String getTitle() {
		return ribbon.getTitleBar().getTitle();
	}
	
	public Composite getContentComposite() {
		return content;
	}

	
	private FormData fd_ribbon;
	private Composite content;

	public RibbonCanvas getRibbon() {
		return ribbon;
	}
	
	/**
	 * Layout: the shell holds mainComposite, which holds a hidden overlay and the app composite.
	 * Both span mainComposite, and app stacks the ribbon above the content pane.
	 */
	protected void initGUI() {
		shell = new Shell(SWT.NO_TRIM);
		shell.setBackground(RibbonCanvas.bgRibbon);
		
		shell.setSize(1180, 800);
		shell.setText("Untitled");
		// The 3-pixel margin leaves a strip of the shell itself uncovered by children, where its
		// own mouse listeners get the events used for resizing.
		FillLayout fl_shell = new FillLayout(SWT.HORIZONTAL);
		fl_shell.marginWidth = 3;
		fl_shell.marginHeight = 3;
		shell.setLayout(fl_shell);
		
		mainComposite = new Composite(shell, SWT.NONE);
		mainComposite.setBackground(SWTResourceManager.getColor(255, 255, 255));
		FormLayout fl_mainComposite = new FormLayout();
		mainComposite.setLayout(fl_mainComposite);
		
		// The overlay is handed to the ribbon below and starts hidden. Its bottom stops 4 pixels
		// short of mainComposite's bottom.
		overlayBackground = new OverlayBackground(mainComposite, SWT.NO_BACKGROUND | SWT.NO_FOCUS);
		overlayBackground.setVisible(false);
		FormData fd_overlayBackground = new FormData();
		fd_overlayBackground.bottom = new FormAttachment(100, -4);
		fd_overlayBackground.right = new FormAttachment(100);
		fd_overlayBackground.top = new FormAttachment(0);
		fd_overlayBackground.left = new FormAttachment(0);
		overlayBackground.setLayoutData(fd_overlayBackground);
		
		app = new Composite(mainComposite, SWT.DOUBLE_BUFFERED);
		FormData fd_app = new FormData();
		fd_app.bottom = new FormAttachment(100);
		fd_app.right = new FormAttachment(100);
		fd_app.top = new FormAttachment(0);
		fd_app.left = new FormAttachment(0);
		app.setLayoutData(fd_app);
		app.setBackground(SWTResourceManager.getColor(255, 250, 250));
		app.setLayout(new FormLayout());
		
		ribbon = new RibbonCanvas(app, this, SWT.NONE);
		ribbon.setOverlay(overlayBackground);
		fd_ribbon = new FormData();
		// The expanded ribbon is a fixed 144 pixels tall. setCollapsedRibbon swaps this bottom
		// attachment to shrink it.
		fd_ribbon.bottom = new FormAttachment(0, 144);
		fd_ribbon.right = new FormAttachment(100, 4);
		fd_ribbon.top = new FormAttachment(0);
		fd_ribbon.left = new FormAttachment(0);
		ribbon.setLayoutData(fd_ribbon);
		
		content = new Composite(app, SWT.NONE);
		content.setBackground(RibbonResource.getColor(10, 255, 40));
		FormData fd_content = new FormData();
		fd_content.bottom = new FormAttachment(100);
		fd_content.right = new FormAttachment(100);
		// The content's top is attached to the ribbon's bottom, so collapsing the ribbon gives its
		// height to the content.
		fd_content.top = new FormAttachment(ribbon, 0);
		fd_content.left = new FormAttachment(0);
		content.setLayoutData(fd_content);
		content.setLayout(new FillLayout(SWT.HORIZONTAL));
		
	
	}

	
	Color bgRibbonOrg = RibbonCanvas.bgRibbon;

	@Override
	public void controlMoved(ControlEvent arg0) {

	}

	@Override
	public void controlResized(ControlEvent arg0) {
	
	}

	@Override
	public void shellActivated(ShellEvent arg0) {

	}
	@Override
	public void shellDeactivated(ShellEvent evt) {
	}

	@Override
	public void shellClosed(ShellEvent arg0) {
	
	}

	@Override
	public void shellDeiconified(ShellEvent arg0) {

	}

	@Override
	public void shellIconified(ShellEvent arg0) {

	}

	@Override
	public void keyPressed(KeyEvent arg0) {

	}

	@Override
	public void keyReleased(KeyEvent arg0) {

	}

	/**
	 * The collapsed height is the title bar height, at least 8, plus the tab heading height. For
	 * example, a 30-pixel title bar and 24-pixel headings give 54. app.layout() then applies the
	 * new attachment.
	 */
	void setCollapsedRibbon(boolean collapse) {
		if (collapse) fd_ribbon.bottom = new FormAttachment(0, Math.max(8, ribbon.getTitleBar().getSize().y()) + ribbon.getTabBar().getTabHeadingHeight());
		else fd_ribbon.bottom = new FormAttachment(0, 144);
		app.layout();
	}

	/**
	 * Converts pt from shell to display coordinates and tests it against 8-pixel-wide bands that
	 * straddle each edge of the shell bounds, 4 pixels outside and 4 inside. With bounds (100, 50,
	 * 1180, 800), the display point (1278, 848) lies in the bottom-right square (1276..1283,
	 * 846..853) and yields BOTTOM_RIGHT. It returns null when the point is in no band.
	 */
	private Anchor getAnchor(Point pt) {
		pt = Display.getDefault().map(shell, null, pt.x, pt.y);
		Anchor res = null;
		int w = 4;
		Rectangle bounds = shell.getBounds();
		Rectangle topLeft = new Rectangle(bounds.x-w, bounds.y-w, w*2, w*2);
		Rectangle topRight = new Rectangle(bounds.x+bounds.width-w, bounds.y-w, w*2, w*2);
		Rectangle topCenter = new Rectangle(bounds.x+w, bounds.y-w, bounds.width-w*2, w*2);
		Rectangle left = new Rectangle(bounds.x-w, bounds.y+w, w*2, bounds.height-w*2);
		Rectangle bottomLeft = new Rectangle(bounds.x-w, bounds.y+bounds.height-w, w*2, w*2);
		Rectangle bottomRight = new Rectangle(bounds.x+bounds.width-w, bounds.y+bounds.height-w, w*2, w*2);
		Rectangle bottomCenter = new Rectangle(bounds.x+w, bounds.y+bounds.height-w, bounds.width-w*2, w*2);
		Rectangle right = new Rectangle(bounds.x+bounds.width-w, bounds.y+w, w*2, bounds.height-w*2);
		if (topLeft.contains(pt)) res = Anchor.TOP_LEFT;
		else if (topRight.contains(pt)) res = Anchor.TOP_RIGHT;
		else if (topCenter.contains(pt)) res = Anchor.TOP_CENTER;
		else if (left.contains(pt)) res = Anchor.LEFT;
		else if (bottomLeft.contains(pt)) res = Anchor.BOTTOM_LEFT;
		else if (bottomRight.contains(pt)) res = Anchor.BOTTOM_RIGHT;
		else if (bottomCenter.contains(pt)) res = Anchor.BOTTOM_CENTER;
		else if (right.contains(pt)) res = Anchor.RIGHT;
		return res;
	}

	private Anchor anc;
	private Rectangle boundsStart;

	@Override
	public void mouseDoubleClick(MouseEvent evt) {

	}

	@Override
	public void mouseDown(MouseEvent evt) {
		// Only the left button starts a drag. It stores the grab point in shell coordinates and
		// the bounds at that moment, which mouseMove measures against.
		if (evt.button==1) {
			ptStart = new Point(evt.x, evt.y); 
			boundsStart = shell.getBounds();
			anc = getAnchor(ptStart);
			// Capture keeps mouse events arriving while the pointer leaves the shell during the
			// drag.
			shell.setCapture(true);
		}
		
	}

	/**
	 * Ends any drag, restores the default cursor and releases capture. It then enforces a 100 by
	 * 100 floor on the size, since mouseMove can produce any width or height.
	 */
	@Override
	public void mouseUp(MouseEvent arg0) {
		ptStart = null;
		anc = null;
		shell.setCursor(null);
		shell.setCapture(false);
		Rectangle bounds = shell.getBounds();
		if (bounds.width < 100) bounds.width = 100;
		if (bounds.height < 100) bounds.height = 100;
		shell.setBounds(bounds);
		
	}

	@Override
	public void mouseMove(MouseEvent evt) {
		// A maximized shell is neither resized nor given resize cursors.
		if (!shell.getMaximized()) {
			Point pt = new Point(evt.x, evt.y);
			Rectangle bounds = shell.getBounds();
			// Drag mode applies only when mouseDown hit a border band. Otherwise the pointer gets
			// hover feedback only.
			if (ptStart != null && anc!=null) {
				shell.setCursor(anc.getCursor());
				
				if (ptStart!=null) {
					// Positions are taken in display coordinates so they compare directly with
					// boundsStart.
					pt = Display.getDefault().map(shell, null, pt.x, pt.y);
					if (anc==Anchor.TOP_LEFT) {
						bounds.x = pt.x;
						bounds.y = pt.y;
						// Moving a left or top edge shifts the origin and grows the size by the
						// same amount. With boundsStart.x = 100, width 1180 and the pointer at x =
						// 80, the width becomes 1180 + 20 = 1200.
						bounds.width = boundsStart.width + (boundsStart.x-bounds.x);
						bounds.height = boundsStart.height + (boundsStart.y-bounds.y);
					}
					else if (anc==Anchor.TOP_RIGHT) {
						// Moving a right or bottom edge keeps the origin and sets the size to the
						// pointer's distance from it.
						bounds.width = pt.x - boundsStart.x;
						bounds.y = pt.y;
						bounds.height = boundsStart.height + (boundsStart.y-bounds.y);
					}
					else if (anc==Anchor.TOP_CENTER) {
						bounds.y = pt.y;
						bounds.height = boundsStart.height + (boundsStart.y-bounds.y);
					}
					else if (anc==Anchor.LEFT) {
						bounds.x = pt.x;
						bounds.width = boundsStart.width + (boundsStart.x-bounds.x);
					}
					else if (anc==Anchor.BOTTOM_LEFT) {
						bounds.x = pt.x;
						bounds.width = boundsStart.width + (boundsStart.x-bounds.x);
						bounds.height = pt.y - boundsStart.y;
					}
					else if (anc==Anchor.BOTTOM_RIGHT) {
						bounds.width = pt.x - boundsStart.x;
						bounds.height = pt.y - boundsStart.y;
					}
					else if (anc==Anchor.BOTTOM_CENTER) {
						bounds.height = pt.y - boundsStart.y;
					}
					else if (anc==Anchor.RIGHT) {
						bounds.width = pt.x - boundsStart.x; 
					}
					shell.setBounds(bounds);
					RibbonCanvas.Instance.redraw();
					RibbonCanvas.Instance.update();
				}
			}
			else {
				// Hover feedback: getAnchor takes shell coordinates and maps them itself.
				Anchor ancMove = getAnchor(pt);
				if (ancMove!=null) {
					shell.setCursor(ancMove.getCursor());
				}
				else {
					shell.setCursor(null);
				}
			}
		}
	}

	/**
	 * Places the shell so the point grabbed at mouseDown stays under the pointer. It needs ptStart
	 * to be set first.
	 */
	public void moveShell(MouseEvent evt) {
		Point point = Display.getDefault().map(shell, null, evt.x, evt.y);
		shell.setLocation(point.x - ptStart.x, point.y - ptStart.y);
	}
	public void moveShell(Point pt) {
		shell.setLocation(pt.x, pt.y);
	}
	@Override
	public void mouseEnter(MouseEvent arg0) {
		
	}

	/**
	 * The cursor is reset on exit only when no drag is under way, so a resize cursor survives
	 * while capture is active.
	 */
	@Override
	public void mouseExit(MouseEvent arg0) {
		if (ptStart==null) {
			shell.setCursor(null);			
		}
	}

	@Override
	public void mouseHover(MouseEvent arg0) {
		
	}

}
