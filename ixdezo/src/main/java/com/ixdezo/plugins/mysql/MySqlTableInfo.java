package com.ixdezo.plugins.mysql;

import java.io.Serializable;

/**
 * MySQL settings of a table (plugin data of the table): storage engine, version (as the server
 * reports it in information_schema.tables), character set and collation.
 */
public class MySqlTableInfo implements Serializable {

	private String engine;
	private String version;
	private String charset;
	private String collation;

	public String getEngine() {
		return engine;
	}

	public void setEngine(String engine) {
		this.engine = engine;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getCharset() {
		return charset;
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}

	public String getCollation() {
		return collation;
	}

	public void setCollation(String collation) {
		this.collation = collation;
	}
}
