package com.ixdezo.domain.config;

import java.io.Serializable;

/**
 * Persistent print diagram settings
 * 
 */
public class PrintDiagramSettings implements Serializable {
	/**
	 * The Boolean flags start as FALSE, and paper and footerFormat start as null. The setters
	 * accept null, so callers of the Boolean getters must handle null.
	 */
	private Boolean rotated = Boolean.FALSE;
	private String paper = null;
	private Boolean showborders = Boolean.FALSE;
	private String footerFormat = null;

	/**
	 * @return the footerFormat
	 */
	public String getFooterFormat() {
		return footerFormat;
	}

	/**
	 * @param footerFormat the footerFormat to set
	 */
	public void setFooterFormat(String footerFormat) {
		this.footerFormat = footerFormat;
	}

	/**
	 * @return the rotated
	 */
	public Boolean getRotated() {
		return rotated;
	}

	/**
	 * @param rotated the rotated to set
	 */
	public void setRotated(Boolean rotated) {
		this.rotated = rotated;
	}

	/**
	 * @return the paper
	 */
	public String getPaper() {
		return paper;
	}

	/**
	 * @param paper the paper to set
	 */
	public void setPaper(String paper) {
		this.paper = paper;
	}

	/**
	 * @return the showborders
	 */
	public Boolean getShowborders() {
		return showborders;
	}

	/**
	 * @param showborders the showborders to set
	 */
	public void setShowborders(Boolean showborders) {
		this.showborders = showborders;
	}
}
