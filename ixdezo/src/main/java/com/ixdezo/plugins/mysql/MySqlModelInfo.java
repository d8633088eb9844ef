package com.ixdezo.plugins.mysql;

import com.ixdezo.domain.ModelObject;

/**
 * MySQL settings of a model (plugin data): the character set and collation that tables and
 * columns without their own fall back to.
 */
public class MySqlModelInfo extends ModelObject {

	private String defaultCharset;
	private String defaultCollation;

	public String getDefaultCharset() {
		return defaultCharset;
	}

	public void setDefaultCharset(String defaultCharset) {
		this.defaultCharset = defaultCharset;
	}

	public String getDefaultCollation() {
		return defaultCollation;
	}

	public void setDefaultCollation(String defaultCollation) {
		this.defaultCollation = defaultCollation;
	}
}
