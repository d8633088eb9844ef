/*
 * Draws the window's custom title bar: a centred title or parse-error notice over the ribbon
 * background, a left group of global buttons and a right group of minimize, maximize/restore and
 * close buttons. The constructor builds both button layouts and wires the system buttons to the
 * shell of the shared canvas. Images are fetched from UI on first draw. The maximize/restore icon
 * is reset on every draw to match the shell state. Sizing and positioning pass straight through to
 * the two layouts.
 */
package com.ixdezo.gui.widgets.ribbon;

import com.ixdezo.gui.widgets.ribbon.layout.HorizontalLayout;

import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

public class TitleBar extends RibbonElement {
	private String title = "Untitled";
	
	/**
	 * Extent of the most recently drawn title text, refreshed on each draw.
	 */
	private Point ext;
	
	private HorizontalLayout systemButtons;
	private Button btnClose;
	private HorizontalLayout globalButtons;
	private Button btnMin;
	private Button btnRestoreMax;
	
	
	private Image imgRestore;
	private Image imgMax;
	private Image imgMin;
	private Image imgClose;
	
	public TitleBar() {
		super(null);
		
		systemButtons = new HorizontalLayout(this);
		systemButtons.setHorizontalAnchor(HAlign.right);
		systemButtons.setMargin(3);

		globalButtons = new HorizontalLayout(this);
		globalButtons.setMargin(3);

		// All three system buttons share this 22x16 size.
		BoundPoint titleBarButtonSize = new BoundPoint(22, 16);
		
		btnMin = new Button(systemButtons, null, null);
		btnMin.setSize(titleBarButtonSize);
		btnMin.setSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				// Minimizes the shell that hosts the ribbon canvas.
				RibbonCanvas.Instance.getShell().setMinimized(true);
			}
		});
		
		btnRestoreMax = new Button(systemButtons, imgMax, null);
		btnRestoreMax.setSize(titleBarButtonSize);
		btnRestoreMax.setSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				// Toggles the shell between maximized and normal size.
				RibbonCanvas.Instance.getShell().setMaximized(!RibbonCanvas.Instance.getShell().getMaximized());
			}
		});
		
		btnClose = new Button(systemButtons, null, null);
		btnClose.setSize(titleBarButtonSize);
		btnClose.setSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				// The exit command is tried first; the process exits with status 0 only when
				// trigger returns false.
				if(!UI.Instance.trigger("cmd_sys_exit")) {
					System.exit(0);
				}
			}
		});


		globalButtons.setLocation(new BoundPoint(0, 0));
		// The location is computed on demand so it follows the bar's current width; an 800-wide
		// bar with 75 px of buttons puts them at x=725.
		systemButtons.setLocation(new BoundPoint() {
			public int x() {
				// Right-align the system buttons within the title bar.
				Rectangle titleBarBox = TitleBar.this.boundingBox();
				return titleBarBox.width - systemButtons.getSize().x();
			}

			public int y() {
				return 0;
			}
		});
	}
	
	public HorizontalLayout getSystemButtons() {
		return systemButtons;
	}
	
	public HorizontalLayout getGlobalButtons() {
		return globalButtons;
	}
	
	@Override
	public void computePosition(PaintEvent e) {
		globalButtons.computePosition(e);
		systemButtons.computePosition(e);
	}
	
	@Override
	public BoundPoint computeSize(PaintEvent e) {
		globalButtons.computeSize(e);
		systemButtons.computeSize(e);

		return super.computeSize(e);
	}
	
	@Override
	public void draw(PaintEvent e) {
		// A parse error replaces the title text and also turns it light red below.
		String text = UI.Instance.hasParseError() ? "Parse error" : title;
		
		// Button images are loaded lazily on first draw.
		if(imgMin == null) {
			imgMin = UI.Instance.getImage("img_sys_minimize");
			btnMin.setImage(imgMin);
			
			imgClose = UI.Instance.getImage("img_sys_close");
			btnClose.setImage(imgClose);
			
			imgMax = UI.Instance.getImage("img_sys_maximize");
			imgRestore = UI.Instance.getImage("img_sys_restore");
		}
		
		// Checked on every draw so the icon follows maximize changes made outside this button,
		// such as from the window manager.
		if(RibbonCanvas.Instance.getShell().getMaximized()) {
			btnRestoreMax.setImage(imgRestore);
		}
		else {
			btnRestoreMax.setImage(imgMax);
		}
		
		
		Color bgOrg = e.gc.getBackground();
		Color fgOrg = e.gc.getForeground();
		
		
		
		if(UI.Instance.hasParseError())
			e.gc.setForeground(RibbonResource.getColor(255, 128, 128));
		else
			e.gc.setForeground(RibbonResource.getColor(255, 255, 255));
		
		
		e.gc.setBackground(RibbonCanvas.bgRibbon);
		e.gc.fillRectangle(boundingBox());
		
		// Font height is read but currently unused.
		FontData[] fd = e.gc.getFont().getFontData();
		int fontH = fd[0].getHeight();
		ext = e.gc.textExtent(text);
		
		Rectangle bounds = boundingBox();
		
		// Centred within the bar's own size: width 800 and a 100-wide text give x = 350.
		int x = bounds.width / 2 - ext.x / 2;
		int y = bounds.height / 2 - ext.y / 2;
		
		e.gc.drawText(text, x, y);
		
		// Buttons draw after the fill and text so they sit on top of them.
		globalButtons.draw(e);
		systemButtons.draw(e);

		// Restores the GC colours so later elements draw with the caller's colours.
		e.gc.setBackground(bgOrg);
		e.gc.setForeground(fgOrg);
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
		// Redraws so the new title appears at once.
		RibbonCanvas.Instance.redraw();
	}
	
	@Override
	public Rectangle boundingBox() {
		return super.boundingBox();
	}
	
	@Override
	public void onMouseMove(RibbonMouseEvent evt) {
		super.onMouseMove(evt);
	}
	
	@Override
	public void onMouseDown(RibbonMouseEvent evt) {
		super.onMouseDown(evt);
	}
	
	@Override
	public void onMouseUp(RibbonMouseEvent evt) {
		super.onMouseUp(evt);
	}
	
	@Override
	public void onMouseDblClick(RibbonMouseEvent evt) {
		super.onMouseDblClick(evt);
	}
}
