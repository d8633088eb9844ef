/*
 * XStream model for an "installer" element whose version, sha1 and installertype are read as XML
 * attributes.
 */
package com.ixdezo.marketplace.model;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

@XStreamAlias("installer") public class PluginInstaller {
	@XStreamAsAttribute
	private String version;
	@XStreamAsAttribute
	private String sha1;
	@XStreamAsAttribute
	private String installertype;
}
