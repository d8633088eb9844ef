package com.ixdezo.gui.modelling.diagram;

import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.swt.printing.Printer;

/**
 * What a diagram draw is for: the screen, an exported image or a printer page. A screen draw
 * collects the column and row indexes of the pages that hold content; printing walks these and
 * sets the current page's column (xoffset) and row (yoffset) before each draw.
 */
public class PrintInfo {

	private boolean printing;
	private boolean exporting;
	private Printer printer;
	private Collection<Integer> xoffsets = new ArrayList<Integer>();
	private Collection<Integer> yoffsets = new ArrayList<Integer>();
	private int xoffset;
	private int yoffset;
	private int page;

	/**
	 * Screen drawing. The page indexes are cleared, the draw collects them anew.
	 */
	public void prepareDrawing() {
		printing = false;
		exporting = false;
		printer = null;
		xoffsets.clear();
		yoffsets.clear();
	}

	public void prepareExporting() {
		printing = false;
		exporting = true;
		printer = null;
	}

	/**
	 * Printing on the given printer, using the pages collected by the last screen draw and
	 * starting at page 1.
	 */
	public void preparePrinting(Printer printer) {
		printing = true;
		exporting = false;
		this.printer = printer;
		xoffset = 0;
		yoffset = 0;
		page = 1;
	}

	public boolean isPrinting() {
		return printing;
	}

	public boolean isExporting() {
		return exporting;
	}

	public Printer getPrinter() {
		return printer;
	}

	public Collection<Integer> getXoffsets() {
		return xoffsets;
	}

	public Collection<Integer> getYoffsets() {
		return yoffsets;
	}

	public int getXoffset() {
		return xoffset;
	}

	public void setXoffset(int xoffset) {
		this.xoffset = xoffset;
	}

	public int getYoffset() {
		return yoffset;
	}

	public void setYoffset(int yoffset) {
		this.yoffset = yoffset;
	}

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public int getPageCount() {
		return xoffsets.size() * yoffsets.size();
	}
}
