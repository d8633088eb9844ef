/*
 * Abstract base for exporters: it holds a working target path and a final output directory, both
 * changeable through setters, and leaves finalizeExport, which may fail with an IOException, for
 * subclasses to complete the export.
 */
package com.ixdezo.reporting;

import java.io.IOException;

public abstract class ReportGenerator {

	protected String targetPath;
	protected String finalOutputDirectory;
	
	public ReportGenerator(String targetPath, String finalOutputDirectory) {
		this.targetPath = targetPath;
		this.finalOutputDirectory = finalOutputDirectory;
	}
	
	public String getTargetPath() {
		return targetPath;
	}
	public void setTargetPath(String targetPath) {
		this.targetPath = targetPath;
	}
	public String getFinalOutputDirectory() {
		return finalOutputDirectory;
	}
	public void setFinalOutputDirectory(String finalOutputDirectory) {
		this.finalOutputDirectory = finalOutputDirectory;
	}
	
	public abstract void finalizeExport() throws IOException;
}
