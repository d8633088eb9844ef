package com.ixdezo.gui.widgets.ribbon.config;

import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

/**
 * Where the ribbon editor writes the generated constants class:
 * &lt;meta packagename="a.b" classname="R" directory="src/main/java"/&gt;.
 */
public class ConfMeta {

	@XStreamAsAttribute private String packagename;
	@XStreamAsAttribute private String classname;
	@XStreamAsAttribute private String directory;

	public String getPackagename() {
		return packagename;
	}

	public String getClassname() {
		return classname;
	}

	public String getDirectory() {
		return directory;
	}
}
