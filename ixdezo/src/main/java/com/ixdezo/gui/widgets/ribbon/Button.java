/*
 * Ribbon push button that measures itself from an optional image and title, paints hover and
 * pressed shading, then the image and text, and turns a mouse release into a dropdown menu, a
 * selection-listener call or a command trigger. computeSize caches the image bounds and text
 * extent. boundingBox uses them to lay out the outer box, the text box and the image box, and draw
 * and onMouseMove then rely on those boxes. Hover and capture state comes from
 * RibbonCanvas.Instance, and commands are dispatched through UI.Instance. A flip button shows its
 * selected image while pinned, and a dropdownsplit button treats its text area as a separate arrow
 * zone.
 */
package com.ixdezo.gui.widgets.ribbon;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;

public class Button extends RibbonElement {

	/**
	 * The dropdown type opens the menu on any click, while dropdownsplit opens it only from the
	 * text area, and flip swaps to the selected image while pinned.
	 */
	public enum ButtonType {
		normal, flip, dropdown, dropdownsplit;
	}

	public enum TextLocation {
		right, bottom;
	}

	/**
	 * Gap in pixels between the image and the title.
	 */
	public static int SPACING = 2;

	/**
	 * Glyph appended to the title of dropdown buttons in computeSize.
	 */
	final static String CHAR_DROPDOWN = "\u25be";

	private VAlign valign;
	private HAlign halign;
	private ButtonType buttonType = ButtonType.normal;
	private TextLocation textLocation = TextLocation.right;
	private Point extent;
	private Image image = null;
	private Image selectedImage = null;

	private Rectangle imgBounds = new Rectangle(0, 0, 0, 0);
	private boolean pinned = true;
	private Rectangle textBox;
	private boolean dropdownHover;
	private Rectangle imageBox;
	private Menu dropDownMenu;
	private boolean animate;
	private double animationLevelPercentage;

	/**
	 * Parentless button with a fixed 28 by 20 size and no margin, so boundingBox uses that size
	 * instead of measuring image and text.
	 */
	public Button() {
		super(null);
		size = new BoundPoint(28, 20);
		margin = 0;
	}

	public Button(RibbonElement parent) {
		this(parent, null, null);
	}

	public Button(RibbonElement parent, String text) {
		this(parent, null, text);

	}

	public Button(RibbonElement parent, Image image, String text) {
		super(parent);
		this.image = image;
		title = text;
		margin = 3;
		UI.Instance.registerContextualElement(this);
	}

	/**
	 * Fills title, image and selected image from the binding only where they are still null, so
	 * values set explicitly take precedence.
	 */
	public void setCommand(String command) {
		super.setCommand(command);
		if (title == null && binding !=null && binding.getTitle() != null) {
			setTitle(binding.getTitle());
		}

		if (image == null && binding !=null && binding.getImage() != null) {
			image = UI.Instance.getImage(binding.getImage());
		}

		if (selectedImage == null && binding !=null && binding.getSelectedImage() != null) {
			selectedImage = UI.Instance.getImage(binding.getSelectedImage());
		}
	}

	public Menu getDropDownMenu() {
		return dropDownMenu;
	}

	public void setDropDownMenu(Menu dropDownMenu) {
		this.dropDownMenu = dropDownMenu;
	}

	public Image getImage() {
		return image;
	}

	public void setImage(Image image) {
		this.image = image;
	}

	public Image getSelectedImage() {
		return selectedImage;
	}

	public void setSelectedImage(Image selectedImage) {
		this.selectedImage = selectedImage;
	}

	public VAlign getValign() {
		return valign;
	}

	public void setValign(VAlign valign) {
		this.valign = valign;
	}

	public HAlign getHalign() {
		return halign;
	}

	public void setHalign(HAlign halign) {
		this.halign = halign;
	}

	public ButtonType getButtonType() {
		return buttonType;
	}

	public void setButtonType(ButtonType buttonType) {
		this.buttonType = buttonType;
	}

	public TextLocation getTextLocation() {
		return textLocation;
	}

	public void setTextLocation(TextLocation textLocation) {
		this.textLocation = textLocation;
	}

	/**
	 * The endsWith check appends the glyph once, so a title "Open" becomes "Open", a space and the
	 * glyph, and repeated paints add nothing more. The extent is measured after appending, so the
	 * glyph counts toward the width.
	 */
	@Override
	public BoundPoint computeSize(PaintEvent e) {
		if (image != null) {
			imgBounds = image.getBounds();
		}

		if (title != null) {
			if ((buttonType == ButtonType.dropdown || buttonType == ButtonType.dropdownsplit)
					&& !title.endsWith(CHAR_DROPDOWN)) {
				title += " " + CHAR_DROPDOWN;
			}
			extent = e.gc.textExtent(title, SWT.DRAW_DELIMITER | SWT.DRAW_TAB);
		}

		return super.computeSize(e);
	}

	@Override
	public void computePosition(PaintEvent e) {

	}

	/**
	 * With image 16x16, text extent 40x15 and margin 3: text on the right gives w=16+2+40=58 and
	 * h=16, so the box is 64x22 and textBox is 45 wide; text at the bottom gives h=31 and
	 * w=max(40,16)=40, so the box is 46x37.
	 */
	public Rectangle boundingBox() {
		int w, h;
		if (size != null) {
			w = size.x();
			h = size.y();
		} else {
			w = imgBounds.width;
			h = imgBounds.height;

			if (title != null && title.length() > 0 && extent != null) {
				if (textLocation == TextLocation.right) {
					w += SPACING;
					w += extent.x;
					textBox = new Rectangle(pt.x() + imgBounds.width + SPACING
							+ margin / 2, pt.y(), w - imgBounds.width + margin,
							h + margin * 2);
				} else {
					h += extent.y;
					w = Math.max(extent.x, w);
					textBox = new Rectangle(pt.x(), pt.y() + imgBounds.height
							+ margin / 2 + SPACING, w + margin * 2, h
							- imgBounds.height + margin);
				}
			}
		}

		Rectangle box = new Rectangle(pt.x(), pt.y(), w + margin * 2, h
				+ margin * 2);

		// For a split button, the text area is cut off the image box so that each half can be
		// shaded separately.
		imageBox = new Rectangle(box.x, box.y, box.width, box.height);
		if (textBox != null && buttonType == ButtonType.dropdownsplit) {
			if (textLocation == TextLocation.right) {
				imageBox.width -= textBox.width;
			} else {
				imageBox.height -= textBox.height;
			}
		}

		return box;
	}

	public Rectangle getTextBox() {
		return textBox;
	}

	public void draw(PaintEvent e) {

		Rectangle box = boundingBox();

		final Color bg = e.gc.getBackground();
		final Color fg = e.gc.getForeground();
		// A pressed button darkens by 30% on a light background or 8% on a dark one. When hovered
		// with nothing captured, it darkens by 17% on a light background and lightens by 17% on a
		// dark one.
		if (isEnabled() && RibbonCanvas.Instance.getHovered() == this) {
			if (RibbonCanvas.Instance.getCaptured() == this) {
				int shade = ColorUtil.isLight(bg) ? -30 : -8;
				e.gc.setBackground(ColorUtil.shade(bg, shade));
			} else if (RibbonCanvas.Instance.getCaptured() == null) {
				int shade = ColorUtil.isLight(bg) ? -17 : 17;
				e.gc.setBackground(ColorUtil.shade(bg, shade));
			}
		}

		// The outline is drawn in the fill color, so the border blends with the shading.
		e.gc.setForeground(e.gc.getBackground());
		e.gc.drawRectangle(box);

		// The split text box is filled only while the pointer is over it, and the image box only
		// while it is not, so only the hovered half shows the shade.
		if (textBox != null && buttonType == ButtonType.dropdownsplit) {
			e.gc.drawRectangle(textBox);
			if (dropdownHover) {
				e.gc.fillRectangle(textBox);
			}
		}

		if (!dropdownHover) {
			e.gc.fillRectangle(imageBox);
		}
		e.gc.setForeground(fg);

		// The image is centered when there is no title, horizontally centered with its top at the
		// margin when text sits below it, and at the left margin, vertically centered, when text
		// is on the right.
		int x;
		int y;
		if (title == null || title.length() == 0
				|| textLocation != TextLocation.right) {
			x = pt.x() + box.width / 2 - imgBounds.width / 2;
			if (title == null || title.length() == 0) {
				y = pt.y() + box.height / 2 - imgBounds.height / 2;
			} else {
				y = margin + pt.y();
			}
		} else {
			x = margin + pt.x();
			y = pt.y() + box.height / 2 - imgBounds.height / 2;
		}

		// A flip button shows selectedImage while pinned and falls back to image if none is set.
		Image img = (buttonType == ButtonType.flip && pinned) ? (selectedImage != null ? selectedImage
				: image)
				: image;

		if (!enabled) {
			e.gc.setAlpha(92);
		}

		if (img != null) {
			int alpha = e.gc.getAlpha();
			// Maps the animation level to alpha with a floor of 10%: a level of 50 gives alpha
			// 127, and a level of 0 gives 25.
			if (animate) {
				e.gc.setAlpha((int) (2.55 * Math.max(10, animationLevelPercentage)));
			}
			e.gc.drawImage(img, x, y);
			e.gc.setAlpha(alpha);
		}

		// Resets alpha to fully opaque so the title is never drawn faded.
		e.gc.setAlpha(255);

		if (title != null) {
			// Labels keep the normal text color even though they are created disabled.
			if (!(this instanceof Label)) {
				e.gc.setForeground(enabled ? RibbonCanvas.bgSectionText
						: RibbonCanvas.bgSectionTextDisabled);
			} else {
				e.gc.setForeground(RibbonCanvas.bgSectionText);
			}

			if (textLocation == TextLocation.right) {
				x += imgBounds.width + SPACING;
				e.gc.drawText(title, x, y, true);
			} else {
				y += imgBounds.height + SPACING;
				// Text below the image is centered horizontally using the measured extent.
				x = pt.x() + box.width / 2 - extent.x / 2;
				e.gc.drawText(title, x, y, true);
			}
		}

		e.gc.setBackground(bg);
		e.gc.setForeground(fg);
	}

	@Override
	public void onMouseUp(RibbonMouseEvent ribbonEvent) {
		// Fires only when the press started on this button, which is then the captured element,
		// and the button is not draggable.
		if (isEnabled() && !isDragable()) {
			if (RibbonCanvas.Instance.getCaptured() == this) {
				Event evt = new Event();
				evt.x = pt.x();
				evt.y = pt.y();
				evt.widget = RibbonCanvas.Instance;
				evt.data = this;
				evt.stateMask = ribbonEvent.getStateMask();

				if (dropdownHover) {
					evt.detail = SWT.ARROW;
				}

				SelectionEvent se = new SelectionEvent(evt);

				// Since && binds tighter than ||, this reads as a split-button arrow click or any
				// dropdown click, and in either case a menu must be set.
				if ((buttonType == ButtonType.dropdownsplit
						&& evt.detail == SWT.ARROW || buttonType == ButtonType.dropdown)
						&& dropDownMenu != null) {
					RibbonCanvas.Instance.cancelTooltip();
					Point pt = getDropDownLocation();
					dropDownMenu
							.setLocation(RibbonCanvas.Instance.toDisplay(pt));
					dropDownMenu.setVisible(true);
				} else {
					RibbonCanvas.Instance.cancelTooltip();
					// A Ctrl-click in edit mode sends the editor command instead of the button's
					// action. Otherwise a selection listener wins over the command, and the
					// command trigger is deferred with asyncExec.
					if ((evt.stateMask & SWT.CTRL) == SWT.CTRL
							&& UI.Instance.isEditMode()) {
						evt.text = "cmd_ribbon_editor_button_selected";
						UI.Instance.trigger(evt);
					} else if (selectionListener != null) {
						selectionListener.widgetSelected(se);
					} else if (command != null) {
						evt.text = command;
						RibbonCanvas.Instance.getShell().getDisplay()
								.asyncExec(() -> UI.Instance.trigger(evt));
					}
				}
			}
		}
	}

	/**
	 * Places the menu 2 pixels below the bounding box, in canvas coordinates that onMouseUp
	 * converts with toDisplay.
	 */
	public Point getDropDownLocation() {
		return new Point(getLocation().x(), getLocation().y()
				+ boundingBox().height + 2);
	}

	public void onMouseDown(RibbonMouseEvent evt) {
		if (isEnabled() && isDragable()) {
			initiateDrag(evt);
		}
	}

	/**
	 * Posts a synthetic DragDetect event for button 1 at the mouse point to the canvas, after the
	 * current event finishes.
	 */
	public void initiateDrag(RibbonMouseEvent evt) {
		RibbonCanvas.Instance.getDisplay().asyncExec(() -> {
			Event event = new Event();
			event.type = SWT.DragDetect;
			event.display = RibbonCanvas.Instance.getDisplay();
			event.widget = RibbonCanvas.Instance;
			event.button = SWT.BUTTON1;
			event.stateMask = evt.getStateMask();
			event.time = 0;
			event.x = evt.getPt().x;
			event.y = evt.getPt().y;
			RibbonCanvas.Instance.notifyListeners(SWT.DragDetect, event);
		});
	}

	public void onMouseMove(RibbonMouseEvent evt) {
		// Tracks whether the pointer is over a split button's text area; draw and onMouseUp both
		// read this flag.
		dropdownHover = (buttonType == ButtonType.dropdownsplit
				&& textBox != null && textBox.contains(evt.getPt()));

		RibbonCanvas.Instance.scheduleTooltip(this);

		if (isEnabled() && isDragable()) {
			RibbonCanvas.Instance.getShell().setCursor(
					RibbonCanvas.Instance.getShell().getDisplay()
							.getSystemCursor(SWT.CURSOR_HAND));
		} else {
			RibbonCanvas.Instance.getShell().setCursor(null);
		}
	}

	/**
	 * Sets the pinned state that draw uses to choose a flip button's image.
	 */
	public void setPinned(boolean collapsed) {
		this.pinned = collapsed;
	}

	public boolean isPinned() {
		return pinned;
	}

	@Override
	public String toString() {
		return "Button [title=" + title + "]";
	}

	/**
	 * While animate is set, draw replaces the image alpha with one derived from
	 * animationLevelPercentage; the methods below store the level and redraw the canvas.
	 */
	protected void animationStarted() {
		animate = true;
	}

	protected void animationStopped() {
		animate = false;
		RibbonCanvas.Instance.redraw();
	}

	protected void animate(double levelPercentage) {
		this.animationLevelPercentage = levelPercentage;
		RibbonCanvas.Instance.redraw();
	}
}
