/*
 * Abstract base for ribbon widgets arranged as a tree. Each element adds itself to its parent's
 * item list when constructed, except Section instances, and removes itself on dispose. It holds
 * layout state (location, size, minimum size), display flags, a command with its looked-up binding
 * and tooltip, and drag listeners. Subclasses override the empty draw, layout, mouse and animation
 * hooks, and computeSize falls back to boundingBox. setPulse runs a repeating timer on the canvas
 * display that feeds animate a level that rises and falls.
 */
package com.ixdezo.gui.widgets.ribbon;

import com.ixdezo.gui.widgets.ribbon.config.Binding;
import com.ixdezo.gui.widgets.ribbon.config.ConfElement;
import com.ixdezo.gui.widgets.ribbon.dnd.DragFinishedListener;
import com.ixdezo.gui.widgets.ribbon.dnd.DragSetDataListener;
import com.ixdezo.gui.widgets.ribbon.dnd.DragStartListener;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;

public abstract class RibbonElement {

	public enum HAlign {
		left, right
	}
	
	public enum VAlign {
		top, bottom
	}

	/**
	 * Child list, filled by the children's constructors and shrunk by their dispose calls;
	 * getItems hands out this same list.
	 */
	protected List<RibbonElement> items = new ArrayList<RibbonElement>(20);
	private static final int DEFAULT_MARGIN = 0;

	private RibbonElement parent = null;
	public BoundPoint pt = new BoundPoint(0, 0);
	/**
	 * Stays null until set; boundingBox then uses 0x0, so minimumSize alone decides the box.
	 */
	public BoundPoint size = null;
	public BoundPoint minimumSize = new BoundPoint(8, 8);
	protected SelectionListener selectionListener = null;
	protected int margin = DEFAULT_MARGIN;
	protected boolean enabled = true;
	protected boolean visible = true;
	protected boolean dragable = false;
	protected HAlign horizontalAnchor = HAlign.left;
	protected VAlign verticalAnchor = VAlign.top;
	protected String command;
	private Color background;
	private Tooltip tooltip;
	protected Binding binding;

	protected String title;
	protected String data;
	private ConfElement definition;

	private DragStartListener dragStartListener;

	private DragFinishedListener dragFinishedListener;

	private DragSetDataListener dragSetDataListener;
	

	
	public RibbonElement(RibbonElement parent) {
		super();
		this.parent = parent;
		// Section instances keep their parent reference but are not put in its item list, so they
		// are not reached through getItems.
		if (parent != null && !(this instanceof Section))
			parent.getItems().add(this);
	}
	
	
	
	
	public ConfElement getDefinition() {
		return definition;
	}
	public void setDefinition(ConfElement definition) {
		this.definition = definition;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		// Each "<br>" becomes a line break, so "Open<br>File" is shown on two lines; null stays
		// null.
		this.title = title!=null?title.replaceAll("<br>", "\n"):null;
	}
	public RibbonElement getParent() {
		return parent;
	}
	public void setParent(RibbonElement parent) {
		this.parent = parent;
	}
	
	public List<RibbonElement> getItems() {
		return items;
	}
	
	
	/**
	 * Only detaches this element from its parent; its own children stay in items.
	 */
	public void dispose() {
		if (parent != null)
			parent.getItems().remove(this);
	}
	
	public int getMargin() {
		return margin;
	}
	public void setMargin(int margin) {
		this.margin = margin;
	}
	public Tooltip getTooltip() {
		return tooltip;
	}
	public void setTooltip(Tooltip tooltip) {
		this.tooltip = tooltip;
	}
	public boolean isEnabled() {
		return enabled;
	}
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	public boolean isVisible() {
		return visible;
	}
	public void setVisible(boolean visible) {
		this.visible = visible;
	}
	public boolean isDragable() {
		return dragable;
	}
	public void setDragable(boolean dragable) {
		this.dragable = dragable;
	}
	public HAlign getHorizontalAnchor() {
		return horizontalAnchor;
	}
	public void setHorizontalAnchor(HAlign horizontalAnchor) {
		this.horizontalAnchor = horizontalAnchor;
	}
	public VAlign getVerticalAnchor() {
		return verticalAnchor;
	}
	public void setVerticalAnchor(VAlign verticalAnchor) {
		this.verticalAnchor = verticalAnchor;
	}
	public Color getBackgroundColor() {
		return background;
	}
	public void setBackground(Color background) {
		this.background = background;
	}
	
	
	
	
	public String getCommand() {
		return command;
	}




	public void setCommand(String command) {
		this.command = command;
		// The binding is looked up again on every call and may be null, which leaves the tooltip
		// untouched.
		this.binding = UI.Instance.getBindingFromCommand(this.command);
		// A tooltip is built only if none exists yet and the binding has non-empty tooltip text.
		// The text is split on ";", so "Save;Writes the file" gives heading "Save" and content
		// "Writes the file". Text without ";" gives null content, and any part after the second is
		// ignored.
		if (tooltip==null && binding!=null && binding.getTooltip()!=null && binding.getTooltip().length()>0) {
			String[] parts = binding.getTooltip().split(";");
			String heading = parts[0];
			String content = parts.length>1?parts[1]:null;
			tooltip = new Tooltip(heading, content);
		}
	}




	public String getData() {
		return data;
	}




	public void setData(String data) {
		this.data = data;
	}




	public void draw(PaintEvent e) {
	}

	/**
	 * boundingBox here never returns null, so the 0x0 branch only matters when a subclass
	 * overrides it.
	 */
	public BoundPoint computeSize(PaintEvent e) {
		Rectangle box = boundingBox();
		return box!=null?new BoundPoint(box.width, box.height):new BoundPoint(0, 0);
	}
	
	public void computePosition(PaintEvent e) {
		
	}

	public SelectionListener getSelectionListener() {
		return selectionListener;
	}

	public void setSelectionListener(SelectionListener selectionListener) {
		this.selectionListener = selectionListener;
	}

	public BoundPoint getLocation() {
		return pt;
	}

	/**
	 * Keeps the given object itself and returns it, so later changes to it move the element.
	 */
	public BoundPoint setLocation(BoundPoint pt) {
		this.pt = pt;
		return pt;
	}

	public BoundPoint getSize() {
		return size;
	}

	public void setSize(BoundPoint size) {
		this.size = size;
	}

	public BoundPoint getMinimumSize() {
		return minimumSize;
	}

	public void setMinimumSize(BoundPoint minimumSize) {
		this.minimumSize = minimumSize;
	}




	/**
	 * Each dimension is the larger of size and minimumSize. For example, size 5x20 with minimum
	 * 8x8 gives an 8x20 box at pt.
	 */
	public Rectangle boundingBox() {
		int sizeX = size!=null?size.x():0;
		int sizeY = size!=null?size.y():0;
		int w = Math.max(sizeX, minimumSize.x());
		int h = Math.max(sizeY, minimumSize.y());
		return new Rectangle(pt.x(), pt.y(), w, h);
	}
	
	
	public void onMouseMove(RibbonMouseEvent evt) {
	}
	
	public void onMouseDown(RibbonMouseEvent evt) {
	}
	
	public void onMouseUp(RibbonMouseEvent evt) {
	}

	void onMouseDblClick(RibbonMouseEvent evt) {
	}




	public Binding getBinding() {
		return binding;
	}




	public DragStartListener getDragStartListener() {
		return dragStartListener;
	}




	public void setDragStartListener(DragStartListener dragStartListener) {
		this.dragStartListener = dragStartListener;
	}




	public DragFinishedListener getDragFinishedListener() {
		return dragFinishedListener;
	}




	public void setDragFinishedListener(DragFinishedListener dragFinishedListener) {
		this.dragFinishedListener = dragFinishedListener;
	}




	public DragSetDataListener getDragSetDataListener() {
		return dragSetDataListener;
	}




	public void setDragSetDataListener(DragSetDataListener dragSetDataListener) {
		this.dragSetDataListener = dragSetDataListener;
	}
	
	// animated elements
	
	public long pulseDurationMS = 0L;
	/**
	 * The current frame runnable. A new setPulse call replaces it, and older runnables then stop
	 * rescheduling because of the pulse == this check.
	 */
	private Runnable pulse;

	/**
	 * A positive duration starts a new pulse. Zero or less calls animationStopped, and the running
	 * runnable ends at its next frame because pulseDurationMS is no longer positive.
	 */
	public void setPulse(long duration) {
		pulseDurationMS = duration;
		if (duration > 0) {
			animationStarted();
			Display display = RibbonCanvas.Instance.getShell().getDisplay();
			pulse = new Runnable() {
				double start = System.currentTimeMillis();
				// roughly 30 frames per second
				long frameDuration = 1000 / 30;
						
				public void run() {
					double now = System.currentTimeMillis();
					double span = (now - start);
					if (pulseDurationMS > 0 && pulse == this) {
						// level rises to 100 during the first half of the cycle and falls back during the second
						double levelPercentage = span <= duration/2?(span*2/duration*100):((duration-span)*2/duration*100);
						// With duration 1000: span 250 gives 50, span 500 gives 100, span 750
						// gives 50. The clamp keeps the level within 0 to 100 when a late frame
						// pushes span past duration.
						animate(Math.min(100d, Math.max(0, levelPercentage)));
						// Once a full cycle has passed, start is reset so the next frame begins a
						// new rise.
						if (span >= pulseDurationMS) {
							start = System.currentTimeMillis();
						}
						// Schedules the next frame about 33 ms later; the chain ends as soon as
						// the check above fails.
						display.timerExec((int) frameDuration, this);
					}
				}
			};
			// The first frame runs on the UI thread through asyncExec.
			display.asyncExec(pulse);
		} else {
			animationStopped();
		}
	}

	protected void animationStarted() {
	}

	protected void animationStopped() {
	}

	/**
	 * Receives the level from 0 to 100 on each frame while a pulse runs.
	 */
	protected void animate(double levelPercentage) {
	}
	
	
}
