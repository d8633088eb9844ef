/*
 * Measures, paints and handles mouse input for one tab heading. computeSize places the heading
 * right after the previous tab's heading, flags overflow near the bar's right edge and records the
 * bounds that draw then uses. draw fills the selected tab and paints the separators, image,
 * centred text and an optional close button, storing the button's rectangle for hit testing. The
 * mouse handlers select the tab, start or end a drag through the folder's drag item and the bar's
 * drag start, and close the tab when a release lands on the close button.
 */
package com.ixdezo.gui.widgets.ribbon.tabs;

import com.ixdezo.gui.widgets.ribbon.BoundPoint;
import com.ixdezo.gui.widgets.ribbon.ColorUtil;
import com.ixdezo.gui.widgets.ribbon.RibbonCanvas;
import com.ixdezo.gui.widgets.ribbon.RibbonElement;
import com.ixdezo.gui.widgets.ribbon.RibbonMouseEvent;
import com.ixdezo.gui.widgets.ribbon.RibbonResource;

import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.wb.swt.SWTResourceManager;

public class TabItemRenderer extends RibbonElement {

    /**
     * Passed, negated, to ColorUtil.shade to colour the hover backdrop behind the close image.
     */
    private static final int BTN_CLOSE_SHADE_PERCENTAGE = 8;

    /**
     * Gap between the close image and its round hover backdrop. The image sits twice this far in
     * from the tab's right edge.
     */
    private static final int BTN_CLOSE_BACKDROP_MARGIN = 4;

    private static final int TAB_EXTRA_MARGIN = 20;

    private static final int SPACING_IMG = 4;

    private TabItemEx tabItem;

    /**
     * Layout slot computed from the text and images. bounds copies it but moves x while the tab is
     * dragged.
     */
    private Rectangle headingBounds;

    private Image imgClose;

    /**
     * Set by draw, so it stays null until a closable tab is first painted, and presses on the
     * button do nothing before then.
     */
    private Rectangle closeBounds;

    private boolean hoveringClose;

    private boolean dragging;

    private int dragDiff;

    private Rectangle bounds;

    /**
     * Distance from the heading's left edge to where the press landed.
     */
    private int mouseClickedOffset;

    /**
     * x at which a dragged tab is drawn. It starts at the heading's x and setDragVisualOffset
     * moves it.
     */
    private int dragDrawOffset;
    
    public TabItemRenderer(RibbonElement parent) {
        super(parent);
    }

    public Rectangle getHeadingBounds() {
        return headingBounds;
    }

    public void setHeadingBounds( Rectangle headingBounds ) {
        this.headingBounds = headingBounds;
    }

    public Rectangle getVisualBounds() {
        return bounds;
    }

    public void setBounds( Rectangle bounds ) {
        this.bounds = bounds;
    }

    public int getDragDiff() {
        return dragDiff;
    }

    public void setDragDiff( int dragDiff ) {
        this.dragDiff = dragDiff;
    }
    
    @Override
    public BoundPoint computeSize( PaintEvent e ) {
        // Width is the text width plus 20. Add the image width and 8 when an image is set, and the
        // close image width and 8 when the close button shows. For example, 40-pixel text and a
        // 16-pixel close image give 84.
        Point headingSize = e.gc.textExtent(tabItem.getText());
        headingSize.y = tabItem.getParent().getRenderer().getSize().y - 1; // Hide the bottom border line
        if (tabItem.getImage() != null) {
            headingSize.x += tabItem.getImage().getImageData().width + SPACING_IMG * 2;
        }
        headingSize.x += TAB_EXTRA_MARGIN;
        if (tabItem.isShowClose()) {
            if (imgClose == null) {
                imgClose = SWTResourceManager.getImage(getClass(),"/img/app/close.png");
            }
            headingSize.x += imgClose.getImageData().width + SPACING_IMG * 2;
        }
        int x = 0;
        // x becomes the right edge of the tab just before this one. Every earlier tab must already
        // be sized in this pass, or its headingBounds is null or stale.
        for (TabItemEx prev : tabItem.getParent().getItems()) {
            if (prev == tabItem) {
                break;
            }
            x = prev.getRenderer().headingBounds.x + prev.getRenderer().headingBounds.width;
        }
        headingBounds = new Rectangle(x, 0, headingSize.x, headingSize.y);
        // A tab whose right edge comes within 25 pixels of the folder width is flagged as
        // overflowing. For example, x 220 plus width 60 reaches 280, which is at least 275 for a
        // 300-pixel folder.
        if(headingBounds.x + headingBounds.width >= tabItem.getParent().getClientArea().width - 25) {
            tabItem.setOverflows(true && !tabItem.getParent().isIgnoreOverflow());
        } else {
        		tabItem.setOverflows(false);
        	}
        bounds = new Rectangle(
            headingBounds.x, headingBounds.y,headingBounds.width, headingBounds.height );
        // The dragged tab is drawn where the pointer moved it, not in its own slot.
        if ( tabItem.getParent().getDragItem() == tabItem ) {
            bounds.x = dragDrawOffset;
        }
        return super.computeSize(e);
    }
    
    @Override
    public void computePosition( PaintEvent e ) {
        super.computePosition(e);
    }

    @Override
    public void draw(PaintEvent evt) {
        if (tabItem == null || tabItem.isDisposed ()) {
			return;
		}
        Point textSize = evt.gc.textExtent(tabItem.getText());
        boolean selected = tabItem.getParent().getSelection() == tabItem;
        Color bgOld = evt.gc.getBackground();
        Color bgBackground = bgOld;
		if (selected) {
			bgBackground = RibbonResource.getColor(255, 255, 255);
			evt.gc.setBackground(bgBackground);
			// The extra pixel of height covers the bar's bottom line under the selected tab,
			// joining it to the content. Unselected tabs are not filled; their grey only feeds the
			// hover shade.
			evt.gc.fillRectangle(bounds.x, bounds.y, bounds.width, bounds.height + 1);
		} else {
			bgBackground = RibbonResource.getColor(240, 240, 240);
		}
        Color fgOld = evt.gc.getForeground();
        evt.gc.setForeground(RibbonCanvas.fgDivLine);
        // Separators sit one pixel left of the tab and on its last column.
        evt.gc.drawLine( bounds.x - 1, bounds.y, bounds.x - 1, bounds.y + bounds.height);
        evt.gc.drawLine( bounds.x + bounds.width - 1, bounds.y, bounds.x + bounds.width - 1, bounds.y + bounds.height);
        if (tabItem.getImage() != null) {
            ImageData imgdata = tabItem.getImage().getImageData();
            int x = bounds.x + SPACING_IMG;
            int y = bounds.y + (bounds.height / 2 - imgdata.height / 2);
            evt.gc.drawImage(tabItem.getImage(), x, y);
        }
        int x = bounds.x + bounds.width/2 - textSize.x/2;
        if (tabItem.isShowClose()) {
            // With a close button, the text moves left by the close image width minus 4, e.g. 12
            // pixels for a 16-pixel image. imgClose is loaded in computeSize, which must run
            // before draw for a closable tab.
            x -= imgClose.getImageData().width - SPACING_IMG;
        }
        int y = bounds.y + bounds.height/2 -textSize.y/2;
        evt.gc.setForeground(RibbonResource.getColor(16, 16, 16));
        evt.gc.drawText(tabItem.getText(), x, y, true);
        if (tabItem.isShowClose()) {
			ImageData imgdata = imgClose.getImageData();
			x = bounds.x + bounds.width - imgdata.width - BTN_CLOSE_BACKDROP_MARGIN * 2;
			// Centred on headingBounds, then moved down one pixel.
			y = 1 + bounds.y + ( headingBounds.height / 2 - imgdata.height / 2 );
			if ( hoveringClose ) {
				Color bgNow = evt.gc.getBackground();
				evt.gc.setBackground( ColorUtil.shade( bgBackground, -BTN_CLOSE_SHADE_PERCENTAGE ) );
				evt.gc.fillOval( x - BTN_CLOSE_BACKDROP_MARGIN, y - BTN_CLOSE_BACKDROP_MARGIN,
						imgdata.width + BTN_CLOSE_BACKDROP_MARGIN * 2, imgdata.width + BTN_CLOSE_BACKDROP_MARGIN * 2 );
				evt.gc.setBackground( bgNow );
			}
			evt.gc.drawImage( imgClose, x, y );
			closeBounds = new Rectangle(x, y, imgdata.width, imgdata.height);
		}
		evt.gc.setBackground(bgOld);
		evt.gc.setForeground(fgOld);
    }

    public void setTabItem( TabItemEx tabItem ) {
        this.tabItem = tabItem;
    }

    public TabItemEx getTabItem() {
        return tabItem;
    }

    @Override
    public void onMouseMove( RibbonMouseEvent evt ) {
        // Hover is recomputed on every move, and the whole bar is repainted to show or clear the
        // backdrop.
        hoveringClose = false;
        if(closeBounds != null && closeBounds.contains(evt.getPt())) {
            hoveringClose = true;
        }
        tabItem.getParent().getRenderer().redraw();
    }

    @Override
    public void onMouseDown( RibbonMouseEvent evt ) {
        // Selecting with notify sends SWT.Selection only if this tab was not already selected. The
        // bar's capture stays on until onMouseUp turns it off.
        tabItem.getParent().setSelection(tabItem,true);
        tabItem.getParent().getRenderer().setCapture(true);
        // A press on the close button does not start a drag, so the release can close the tab.
        if(tabItem.getParent().isAllowReorder() && (closeBounds == null || !closeBounds.contains(evt.getPt()))) {
            resetDrag(evt);
        }
        
    }

    private void setMouseClickedOffset( int i ) {
        mouseClickedOffset = i;
    }

    public int getMouseClickedOffset() {
        return mouseClickedOffset;
    }

    public void resetDrag( RibbonMouseEvent evt ) {
        // The draw offset starts at the heading's own x. The click offset is the press position
        // relative to the heading, e.g. 15 for a press at x 115 on a heading at 100.
        dragDrawOffset = headingBounds.x;
        setMouseClickedOffset(evt.getPt().x - headingBounds.x);
        setDragDiff( 0 );
        tabItem.getParent().getRenderer().setDragStart(evt.getPt());
        tabItem.getParent().setDragItem(tabItem);
    }

    @Override
    public void onMouseUp( RibbonMouseEvent evt ) {
    		// Ends any drag in progress before releasing capture.
    		if(tabItem.getParent().getRenderer().getDragStart() != null) {
			tabItem.getParent().getRenderer().setDragStart(null);
			tabItem.getParent().setDragItem(null);
		}
		tabItem.getParent().getRenderer().setCapture(false);
		// Closing happens only on a release inside the close image, and it still passes through
		// the close listeners in dispose.
		if(closeBounds != null && closeBounds.contains(evt.getPt())) {
			tabItem.dispose();
		}
    }

    public void onMouseExitTabBar( MouseEvent evt ) {
        // Clears the hover so the next paint does not draw the backdrop after the pointer has left
        // the bar.
        hoveringClose = false;
        
    }

    public void onMouseEnterTabBar( MouseEvent evt ) {
        
    }

    public void setDragVisualOffset( int off ) {
        dragDrawOffset = off;
    }

}
