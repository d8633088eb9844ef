package com.ixdezo.plugins.mysql;

import java.io.Serializable;

/**
 * MySQL settings of a column (plugin data of the column): character set, collation and the
 * UNSIGNED and ZEROFILL flags. A null flag counts as not set.
 */
public class MySqlColumnInfo implements Serializable {

	private String charset;
	private String collation;
	private Boolean isUnsigned;
	private Boolean zeroFill;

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

	public Boolean getIsUnsigned() {
		return isUnsigned;
	}

	public void setIsUnsigned(Boolean isUnsigned) {
		this.isUnsigned = isUnsigned;
	}

	public Boolean getZeroFill() {
		return zeroFill;
	}

	public void setZeroFill(Boolean zeroFill) {
		this.zeroFill = zeroFill;
	}
}
