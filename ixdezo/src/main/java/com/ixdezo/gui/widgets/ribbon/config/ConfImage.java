package com.ixdezo.gui.widgets.ribbon.config;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

/**
 * Maps the XML element "image" of the images map: key is the image key (read as the map key by
 * UI.FlatMapConverter), path the class-path location, e.g. key="img_table" path="/img/app/table.png".
 */
@XStreamAlias("image")
public class ConfImage {

	@XStreamAsAttribute private String key;
	@XStreamAsAttribute private String path;

	public ConfImage() {
	}

	public ConfImage(String key, String path) {
		this.key = key;
		this.path = path;
	}

	public String getKey() {
		return key;
	}

	public String getPath() {
		return path;
	}
}
