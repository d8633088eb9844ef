/*
 * XStream model for the "updater" element; its baseurl attribute is the server root to which
 * AutoUpdateClient appends "/version.xml".
 */
package com.ixdezo.marketplace.model;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

@XStreamAlias("updater") public class Updater {
	@XStreamAsAttribute
	String baseurl;

	public String getBaseurl() {
		return baseurl;
	}

	public void setBaseurl(String baseurl) {
		this.baseurl = baseurl;
	}
}
