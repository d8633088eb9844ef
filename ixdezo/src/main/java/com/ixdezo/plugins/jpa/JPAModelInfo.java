package com.ixdezo.plugins.jpa;

import com.ixdezo.domain.ModelObject;

/**
 * JPA settings of a logical model, kept as the model's plugin data: the Java package (the
 * inherited package name), the output directory of generated code, a table name prefix and the
 * name of the default id field.
 */
public class JPAModelInfo extends ModelObject {

	private String outputDirectory;
	private String tablePrefix;
	private String defaultIdField;

	public String getOutputDirectory() {
		return outputDirectory;
	}

	public void setOutputDirectory(String outputDirectory) {
		this.outputDirectory = outputDirectory;
	}

	public String getTablePrefix() {
		return tablePrefix;
	}

	public void setTablePrefix(String tablePrefix) {
		this.tablePrefix = tablePrefix;
	}

	public String getDefaultIdField() {
		return defaultIdField;
	}

	public void setDefaultIdField(String defaultIdField) {
		this.defaultIdField = defaultIdField;
	}
}
