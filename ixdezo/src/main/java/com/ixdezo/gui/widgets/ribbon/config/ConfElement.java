/*
 * Base of the ribbon definition tree that XStream reads from XML. It holds the attributes every
 * element shares, its child definitions and, once built, a link to its runtime RibbonElement.
 * Subclasses implement createElement and call setFields, which links the definition and the
 * runtime element to each other, registers the element by key and copies the attributes over,
 * applying defaults for absent ones. The runtime element and the parent link are transient, so
 * only the attributes and items travel through XML. A parent must be built before its children,
 * because children reach their container through the parent's getElement.
 */
package com.ixdezo.gui.widgets.ribbon.config;

import com.ixdezo.gui.widgets.ribbon.BoundPoint;
import com.ixdezo.gui.widgets.ribbon.RibbonElement;
import com.ixdezo.gui.widgets.ribbon.Tooltip;
import com.ixdezo.gui.widgets.ribbon.UI;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import java.util.ArrayList;

import org.eclipse.swt.graphics.Point;

@XStreamAlias("element")
public abstract class ConfElement {
	

	/**
	 * Runtime counterpart, set by setFields; it is null until this definition has been built.
	 */
	transient RibbonElement element;
	
	/* Element Attributes */
	@XStreamAsAttribute
	protected Integer margin;

	@XStreamAsAttribute private Boolean enabled;
	@XStreamAsAttribute private Boolean visible;
	@XStreamAsAttribute private String key;
	@XStreamAsAttribute private String title;
	@XStreamAsAttribute private String data;

	@XStreamAsAttribute
	private String tooltip;

	private transient ConfElement parent;
	
	/**
	 * Child definitions in XML order. Unlike parent, this list is serialized; it starts with room
	 * for 20 entries.
	 */
	private ArrayList<ConfElement> items = new ArrayList<ConfElement>(20);
	@XStreamAsAttribute
	private String size;
	@XStreamAsAttribute
	private String command;
	
	@XStreamAsAttribute
	private String verticalanchor;
	@XStreamAsAttribute
	private String horizontanchor;

	@XStreamAsAttribute
	private Boolean dragable;
	
	// parse an "x;y" string into a Point, (0, 0) if it cannot be parsed
	public static Point toPoint(String val) {
		// Worked examples: "10;20" gives (10, 20). "10;x" gives (10, 0), because x is already set
		// when parsing y fails. "10;" splits into one part, so reading parts[1] throws, the
		// exception is caught and the result is (10, 0). Text without ";" gives (0, 0).
		Point pt = new Point(0, 0);
		if (val != null && val.contains(";")) {
			try {
				String[] parts = val.split(";");
				pt.x = Integer.parseInt(parts[0]);
				pt.y = Integer.parseInt(parts[1]);
			} catch (Exception e) {
			}
		}
		return pt;
	}

	// create the appropriate runtime element
	public abstract RibbonElement createElement(ConfElement parent);

	public ConfElement getParent() {
		return parent;
	}

	public void setParent(ConfElement parent) {
		this.parent = parent;
	}

	/**
	 * Returns the raw attribute, which is null when it was absent, whereas isEnabled falls back to
	 * true.
	 */
	public Boolean getEnabled() {
		return enabled;
	}

	public ArrayList<ConfElement> getItems() {
		return items;
	}

	public void setItems(ArrayList<ConfElement> items) {
		this.items = items;
	}

	public RibbonElement getElement() {
		return element;
	}

	public void setElement(RibbonElement element) {
		this.element = element;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public Integer getMargin() {
		// An absent margin means 0 here; subclasses may override this method to use another
		// default.
		return (margin != null ? margin : (Integer) 0);
	}

	public void setMargin(Integer margin) {
		this.margin = margin;
	}

	public Boolean isEnabled() {
		return (enabled != null ? enabled : (Boolean) true);
	}

	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}

	public Boolean isVisible() {
		return (visible != null ? visible : (Boolean) true);
	}

	public void setVisible(Boolean visible) {
		this.visible = visible;
	}
	
	public Boolean getDragable() {
		return (dragable != null ? dragable : (Boolean) false);
	}

	public void setDragable(Boolean dragable) {
		this.dragable = dragable;
	}
	
	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getCommand() {
		return command;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	public String getTooltip() {
		return tooltip;
	}

	public void setTooltip(String tooltip) {
		this.tooltip = tooltip;
	}

	/**
	 * Apply the properties of this definition to the created RibbonElement.
	 * @param elem RibbonElement created.
	 */
	public void setFields(RibbonElement elem) {
		// The definition and the element are linked first, so that children built after this call
		// find their container through getElement.
		elem.setDefinition(this);
		this.setElement(elem);
		// Elements with a key are registered in the UI cache, so they can be looked up by that key
		// later.
		if (this.getKey() != null) UI.Instance.cache(this.getKey(), elem);
		
		elem.setTitle(this.getTitle());
		elem.setCommand(this.getCommand());
		elem.setVisible(this.isVisible());
		elem.setEnabled(this.isEnabled());
		elem.setMargin(this.getMargin());
		elem.setData(this.getData());
		// Anchor strings must match an enum constant name exactly, otherwise valueOf throws
		// IllegalArgumentException.
		if (verticalanchor != null) elem.setVerticalAnchor(RibbonElement.VAlign.valueOf(verticalanchor));
		if (horizontanchor != null) elem.setHorizontalAnchor(RibbonElement.HAlign.valueOf(horizontanchor));
		
		if (tooltip != null) {
			// Example: "Save;Writes the file" gives heading "Save" and content "Writes the file".
			// With no ";" the content is null, and any parts after the second are ignored.
			String[] parts = tooltip.split(";");
			String heading = parts[0];
			String content = (parts.length > 1) ? parts[1] : null;
			elem.setTooltip(new Tooltip(heading, content));
		}
		
		// Size uses the same "x;y" form that toPoint parses, so "40;20" becomes a point of (40,
		// 20).
		if (size != null) elem.setSize(new BoundPoint(ConfElement.toPoint(size)));
	}

}
