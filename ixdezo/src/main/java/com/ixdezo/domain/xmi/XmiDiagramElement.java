package com.ixdezo.domain.xmi;

/**
 * Represents one element placed on an XmiDiagram, with its bounding box in diagram coordinates.
 */
public class XmiDiagramElement {
	private XmiGeneralizableElement element;
	private int left;
	private int top;
	private int right;
	private int bottom;

	public XmiDiagramElement(XmiGeneralizableElement element, int left, int top, int right, int bottom) {
		this.element = element;
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}

	public XmiGeneralizableElement getElement() {
		return element;
	}

	public int getLeft() {
		return left;
	}

	public int getTop() {
		return top;
	}
}
