package com.ixdezo.gui.modelling.diagram.printing;

/**
 * A paper size in centimetres; metric tells a metric (ISO) size from an imperial one.
 */
public class PaperSize {

	private String name;
	private double width;
	private double height;
	private boolean metric;

	public PaperSize(String name, double width, double height, boolean metric) {
		this.name = name;
		this.width = width;
		this.height = height;
		this.metric = metric;
	}

	public double getWidth() {
		return width;
	}

	public double getHeight() {
		return height;
	}

	/**
	 * The name, as shown in the paper combo and stored in the print settings.
	 */
	@Override
	public String toString() {
		return name;
	}
}
