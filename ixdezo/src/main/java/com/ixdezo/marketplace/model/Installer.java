package com.ixdezo.marketplace.model;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

/**
 * The update server's manifest (version.xml): the latest version, the SHA-1 of its installer and
 * the address to download the installer from.
 */
@XStreamAlias("installer") public class Installer {
	@XStreamAsAttribute
	private String version;
	@XStreamAsAttribute
	private String sha1;
	@XStreamAsAttribute
	private String installerURL;

	public String getVersion() {
		return version;
	}

	public String getSha1() {
		return sha1;
	}

	public String getInstallerURL() {
		return installerURL;
	}
}
