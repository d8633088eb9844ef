/*
 * Draws a text element with margins and an optional plain or rounded border. When autoSize is on,
 * computeSize and draw both set the size and bounding box from the measured text plus the margins.
 * draw measures only after setText has flagged a change and otherwise reuses the cached extent.
 * When autoSize is off, the caller-set size is kept and drawing is clipped to the box grown by the
 * margins. A non-zero textFlags selects the flagged textExtent and drawText overloads. The Style
 * supplies the border colours, line width, line style and text colour.
 */
package com.ixdezo.gui.modelling.diagram;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

@SuppressWarnings("serial")
public class Label extends Drawable {

    private String text = "label";
    /**
     * Margins are bytes, so an int above 127 cast into them wraps to a negative margin.
     */
    private transient byte marginLeft;
    private transient byte marginRight;
    private transient byte marginTop;
    private transient byte marginBottom;
    private boolean autoSize;
    private transient Font font;
    /**
     * getBoundingBox returns this same object, so later layout or draw calls change what callers
     * already hold.
     */
    private final transient Rectangle boundingBox = new Rectangle(0, 0, 0, 0);
    private boolean hasBorder = false;
    protected transient boolean rounded = false;
    /**
     * Starts true so the first draw measures the text.
     */
    private transient boolean textChanged = true;
    private transient Point textExt;
    private int textFlags;

    public Label() {
        autoSize = true;
    }

    public Label(String text) {
        this.text = text;
        this.autoSize = true;
    }

    public Label(String text, int x, int y, int margin) {
        this.text = text;
        this.autoSize = true;
        // One margin value is applied to all four sides.
        this.marginBottom = this.marginTop = this.marginRight = this.marginLeft = (byte) margin;
        this.getPosition().x = x;
        this.getPosition().y = y;
    }

    public Label(String text, int margin) {
        this.text = text;
        this.autoSize = true;
        this.marginBottom = this.marginTop = this.marginRight = this.marginLeft = (byte) margin;
    }

    public int getTextFlags() {
        return textFlags;
    }

    public void setTextFlags(int textFlags) {
        this.textFlags = textFlags;
    }

    public boolean isHasBorder() {
        return hasBorder;
    }

    public void setHasBorder(boolean hasBorder) {
        this.hasBorder = hasBorder;
    }

    public Font getFont() {
        return font;
    }

    public void setFont(Font font) {
        this.font = font;
    }

    public boolean isAutoSize() {
        return autoSize;
    }

    public void setAutoSize(boolean autoSize) {
        this.autoSize = autoSize;
    }

    /**
     * @param margin the margin to set
     */
    public void setMargin(byte margin) {
        this.marginBottom = this.marginTop = this.marginRight = this.marginLeft = margin;
    }

    /**
     * @return the text
     */
    public String getText() {
        return text;
    }

    /**
     * @param text the text to set
     */
    public void setText(String text) {
        this.text = text;
        textChanged = true;
    }

    /**
     * @return the marginLeft
     */
    public byte getMarginLeft() {
        return marginLeft;
    }

    /**
     * @param marginLeft the marginLeft to set
     */
    public void setMarginLeft(byte marginLeft) {
        this.marginLeft = marginLeft;
    }

    /**
     * @return the marginRight
     */
    public byte getMarginRight() {
        return marginRight;
    }

    /**
     * @param marginRight the marginRight to set
     */
    public void setMarginRight(byte marginRight) {
        this.marginRight = marginRight;
    }

    /**
     * @return the marginTop
     */
    public byte getMarginTop() {
        return marginTop;
    }

    /**
     * @param marginTop the marginTop to set
     */
    public void setMarginTop(byte marginTop) {
        this.marginTop = marginTop;
    }

    /**
     * @return the marginBottom
     */
    public byte getMarginBottom() {
        return marginBottom;
    }

    /**
     * @param marginBottom the marginBottom to set
     */
    public void setMarginBottom(byte marginBottom) {
        this.marginBottom = marginBottom;
    }

    @Override
    public Point computeSize(PaintEvent e) {
        // When autoSize is off, the size is left as set and returned unchanged.
        if (autoSize) {
            GC gc = e.gc;
            // The label's font is swapped in only for measuring and the previous gc font is put
            // back.
            Font oldFont = gc.getFont();
            if (font != null) {
                gc.setFont(font);
            }
            Point ext = textFlags != 0 ? gc.textExtent(text, textFlags) : gc.textExtent(text);

            // Example: margins 4 on each side with a 60x14 text extent gives a size of 68x22.
            this.size.x = (int) (marginLeft + marginRight + ext.x);
            this.size.y = (int) (marginTop + marginBottom + ext.y);

            this.boundingBox.x = this.getPosition().x;
            this.boundingBox.y = this.getPosition().y;
            this.boundingBox.height = (int) (marginTop + marginBottom + ext.y);
            this.boundingBox.width = (int) (marginLeft + marginRight + ext.x);
            gc.setFont(oldFont);
        }
        return getSize();
    }

    @Override
    public void layout() {
        // Only the box origin follows the position; its width and height are untouched.
        boundingBox.x = position.x;
        boundingBox.y = position.y;
    }

    @Override
    public void draw(PaintEvent e) {
        preDraw(e);
        GC gc = e.gc;
        if (font != null) {
            gc.setFont(font);
        }
        // The extent is cached until setText flags a change, so calling setFont alone does not
        // remeasure the text.
        if (textChanged && autoSize) {
            textExt = textFlags != 0 ? gc.textExtent(text, textFlags) : gc.textExtent(text);
            textChanged = false;
            boundingBox.height = (int) (marginTop + marginBottom + textExt.y);
            boundingBox.width = (int) (marginLeft + marginRight + textExt.x);

            this.size.x = boundingBox.width;
            this.size.y = boundingBox.height;
        }

        Rectangle oldClip = null;
        // Fixed-size example: a size of 80x20 with margins 4 gives a box of 88x28, clipped to
        // 89x29 so the outline's last row and column still show.
        if (!autoSize) {
            oldClip = gc.getClipping();
            boundingBox.x = position.x;
            boundingBox.y = position.y;
            boundingBox.height = (int) (marginTop + marginBottom + getSize().y);
            boundingBox.width = (int) (marginLeft + marginRight + getSize().x);
            gc.setClipping(boundingBox.x, boundingBox.y, boundingBox.width + 1,
                    boundingBox.height + 1);
        }
        if (hasBorder) {

            // Without a style colour the gc's current foreground and background are used, which
            // lets callers such as Note set the default border colour.
            Color fg = null;
            if (getStyle() != null && getStyle().getLineColor() != null) {
                fg = getStyle().getLineColor();
            }
            if (fg != null) {
                gc.setForeground(fg);
            }

            Color bg = null;
            if (getStyle() != null && getStyle().getBackgroundColor() != null) {
                bg = getStyle().getBackgroundColor();
            }
            if (bg != null) {
                gc.setBackground(bg);
            }

            boundingBox.x = position.x;
            boundingBox.y = position.y;

            int oldLineWidth = gc.getLineWidth();
            int oldLineStyle = gc.getLineStyle();
            // Border width falls back to 1 and line style to solid when the style does not set
            // them.
            gc.setLineWidth(getStyle() != null && getStyle().getLineWidth() != null ? getStyle()
                    .getLineWidth() : 1);
            gc.setLineStyle(getStyle() != null && getStyle().getLineStyle() != null ? getStyle()
                    .getLineStyle() : SWT.LINE_SOLID);

            if (rounded) {
                gc.fillRoundRectangle(boundingBox.x, boundingBox.y, boundingBox.width,
                        boundingBox.height, 3, 3);
                gc.drawRoundRectangle(boundingBox.x, boundingBox.y, boundingBox.width,
                        boundingBox.height, 3, 3);
            } else {
                gc.fillRectangle(boundingBox);
                gc.drawRectangle(boundingBox);
            }
            gc.setLineWidth(oldLineWidth);
            gc.setLineStyle(oldLineStyle);

        }

        // Without a style text colour the text uses the current foreground, which after a border
        // is the border colour.
        if (getStyle() != null && getStyle().getTextColor() != null) {
            gc.setForeground(getStyle().getTextColor());
        }
        if (textFlags != 0) {
            gc.drawText(text, position.x + marginLeft, position.y + marginTop, textFlags);
        } else {
            gc.drawText(text, position.x + marginLeft, position.y + marginTop);
        }
        // The clip is restored only in the fixed-size case, where it was changed.
        if (oldClip != null) {
            gc.setClipping(oldClip);
        }
        postDraw(e);
    }

    public Rectangle getBoundingBox() {
        return boundingBox;
    }
}
