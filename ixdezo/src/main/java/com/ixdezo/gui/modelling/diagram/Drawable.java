package com.ixdezo.gui.modelling.diagram;

import com.ixdezo.gui.modelling.diagram.mouse.DiagramMouseEvent;

import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

/**
 * 
 * Base class for all classes that want to draw something on a diagram
 * 
 */
public abstract class Drawable extends Stylable
{
	// Diagram this object is a part of
	private transient Diagram diagram;
	
	/**
	 * Domain object displayed by this drawable
	 */
	private Object userData = null;
	
	/**
	 * Coordinates of the upper-left point to draw the object on the canvas
	 */
	protected Point position = null;
	
	/**
	 * Size of the object
	 */
	protected Point size = null;
	
	/**
	 * Cache the foreground/background colors of this object
	 */
	private transient Color fgColor = null;
	private transient Color bgColor = null;
	
	private transient Color oldFgColor = null;
	private transient Color oldBgColor = null;
	private transient Font oldFont = null;
	
	/**
	 * Transient fields are not serialized. After deserializing, the diagram reference and the
	 * cached colors are unset.
	 */
	protected transient boolean selected = false;
	
	public Drawable()
	{
		position = new Point(0, 0);
		size = new Point(0, 0);
	}
	
	public Diagram getDiagram() {
		return diagram;
	}

	public void setDiagram(Diagram diagram) {
		this.diagram = diagram;
	}

	public boolean containsPoint(int x, int y, int allowedDistance)
	{
		return false;
	}
	
	public Point computeSize(PaintEvent e)
	{
		return size;
	}
	
	/**
	 * layout runs before the flag changes, so it still sees the previous selection state.
	 */
	public void onSelect()
	{
		layout();
		selected = true;
	}
	
	public void onDeselect()
	{
		layout();
		selected = false;
	}
	
	public boolean isSelected() {
		return selected;
	}
	
	/**
	 * Return the position of the object
	 */
	public Point getPosition()
	{
		// Returns the live internal Point. Changing it moves the object without calling layout.
		return position;
	}
	
	/**
	 * Return the size of the object
	 */
	public Point getSize()
	{
		return size;
	}

	/**
	 * Return the object associated with this Drawable
	 */
	public Object getUserData() {
		return userData;
	}

	/**
	 * Set the object associated with this Drawable
	 */
	public void setUserData(Object userData) {
		// Changing the displayed object always triggers layout.
		this.userData = userData;
		layout();
	}
	
	/**
	 * Calculate the position of all nested Drawable objects within this object
	 */
	public void layout()
	{
	}
	
	/**
	 * Set the position of the object
	 * @param position Absolute coordinates
	 */
	public void setPosition(Point position)
	{
		// Coordinates are copied, so the caller's Point is not kept and can be reused.
		this.position.x = position.x;
		this.position.y = position.y;
		layout();
	}

	/**
	 * Set the position of the object
	 * @param x Absolute coordinate
	 * @param y Absolute coordinate
	 */
	public void setPosition(int x, int y)
	{
		this.position.x = x;
		this.position.y = y;
		layout();
	}

	/**
	 * Set the size of the object
	 */
	public void setSize(Point size)
	{
		this.size.x = size.x;
		this.size.y = size.y;
		layout();
	}

	/**
	 * Set the size of the object
	 */
	public void setSize(int width, int height)
	{
		this.size.x = width;
		this.size.y = height;
		layout();
	}
	
	public void setSizeLocation(Rectangle rect)
	{
		this.position.x = rect.x;
		this.position.y = rect.y;
		this.size.x = rect.width;
		this.size.y = rect.height;
		layout();
	}

	public Rectangle getSizeLocation()
	{
		return new Rectangle(position.x, position.y, size.x, size.y);
	}
	
	/**
	 * Must be paired with postDraw, which restores the saved GC font and colors. The saved state
	 * lives in fields, so a nested draw of the same object would overwrite it.
	 */
	protected final void preDraw(PaintEvent e)
	{
		oldFont = e.gc.getFont();
		oldFgColor = e.gc.getForeground();
		oldBgColor = e.gc.getBackground();
	}
	
	protected final void postDraw(PaintEvent e)
	{
		e.gc.setFont(oldFont);
		e.gc.setForeground(oldFgColor);
		e.gc.setBackground(oldBgColor);
	}

	public abstract void draw(PaintEvent e);
    
	public void onMouseMove(DiagramMouseEvent evt) {
	}
	
	public void onMouseDown(DiagramMouseEvent evt) {
	}
	
	public void onMouseUp(DiagramMouseEvent evt) {
	}
	
	public void onMouseDblClick(DiagramMouseEvent evt) {
	}
}
