/*
 * Holds a snapshot of the application's directory paths, taken once from ClientUtil when the
 * object is built: startup and user come from field initializers and the rest from the
 * constructor. Setters can replace any stored path afterwards. The project path and its content
 * path are not stored; they are read from the running Application on every call. Because of that,
 * toString shows them, but equals and hashCode leave them out and compare only the eight stored
 * paths, so two instances can be equal while pointing at different projects.
 */
package com.ixdezo.api;

import com.ixdezo.gui.Application;
import com.ixdezo.gui.util.ClientUtil;

public class PathInfo {
	
	private String startup = ClientUtil.getStartupDirectory();
	private String appdata;
	private String datadir;
	private String user = ClientUtil.getUserDirectory();
	private String scripting;
	
	private String taskPlugins;
	private String uiPlugins;
	private String config;
	
	public PathInfo() {
		this.appdata = ClientUtil.getAppDataDirectory();
		this.datadir = ClientUtil.getKeyDeveloperDataDirectory();
		this.scripting = ClientUtil.getScriptingDir();
		this.taskPlugins = ClientUtil.getTaskPluginsDir();
		this.uiPlugins = ClientUtil.getUIPluginsDir();
		this.config = ClientUtil.getConfigDir();
	}

	@Override
	public String toString() {
		return "PathInfo [startup=" + startup + ", appdata=" + appdata
				+ ", datadir=" + datadir + ", user=" + user + ", scripting="
				+ scripting + ", taskPlugins=" + taskPlugins + ", uiPlugins="
				+ uiPlugins + ", config=" + config + ", project=" + getProject()
				+ ", projectcontent=" + getProjectContent() + "]";
	}

	/**
	 * Folds the eight stored paths in the same fields and order that equals compares, so equal
	 * objects get equal hashes. A null path counts as 0, and each step multiplies the running
	 * result by 31 before adding.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((appdata == null) ? 0 : appdata.hashCode());
		result = prime * result + ((config == null) ? 0 : config.hashCode());
		result = prime * result + ((datadir == null) ? 0 : datadir.hashCode());
		result = prime * result
				+ ((scripting == null) ? 0 : scripting.hashCode());
		result = prime * result + ((startup == null) ? 0 : startup.hashCode());
		result = prime * result
				+ ((taskPlugins == null) ? 0 : taskPlugins.hashCode());
		result = prime * result
				+ ((uiPlugins == null) ? 0 : uiPlugins.hashCode());
		result = prime * result + ((user == null) ? 0 : user.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Comparing exact runtime classes means a PathInfo never equals an instance of a subclass,
		// even when every path matches.
		if (getClass() != obj.getClass())
			return false;
		PathInfo other = (PathInfo) obj;
		// Each path follows the same null-aware pattern: two nulls match, and one null against a
		// non-null value does not.
		if (appdata == null) {
			if (other.appdata != null)
				return false;
		} else if (!appdata.equals(other.appdata))
			return false;
		if (config == null) {
			if (other.config != null)
				return false;
		} else if (!config.equals(other.config))
			return false;
		if (datadir == null) {
			if (other.datadir != null)
				return false;
		} else if (!datadir.equals(other.datadir))
			return false;
		if (scripting == null) {
			if (other.scripting != null)
				return false;
		} else if (!scripting.equals(other.scripting))
			return false;
		if (startup == null) {
			if (other.startup != null)
				return false;
		} else if (!startup.equals(other.startup))
			return false;
		if (taskPlugins == null) {
			if (other.taskPlugins != null)
				return false;
		} else if (!taskPlugins.equals(other.taskPlugins))
			return false;
		if (uiPlugins == null) {
			if (other.uiPlugins != null)
				return false;
		} else if (!uiPlugins.equals(other.uiPlugins))
			return false;
		if (user == null) {
			if (other.user != null)
				return false;
		} else if (!user.equals(other.user))
			return false;
		return true;
	}

	public String getDatadir() {
		return this.datadir;
	}
	public void setDatadir(String datadir) {
		this.datadir = datadir;
	}
	public String getStartup() {
		return this.startup;
	}
	public void setStartup(String startup) {
		this.startup = startup;
	}
	public String getAppdata() {
		return this.appdata;
	}
	public void setAppdata(String appdata) {
		this.appdata = appdata;
	}
	public String getUser() {
		return this.user;
	}
	public void setUser(String user) {
		this.user = user;
	}
	public String getScripting() {
		return this.scripting;
	}
	public void setScripting(String scripting) {
		this.scripting = scripting;
	}
	public String getConfig() {
		return this.config;
	}
	public void setConfig(String config) {
		this.config = config;
	}
	/**
	 * Looked up on every call rather than cached, so it follows the project that is currently
	 * open.
	 */
	public String getProject() {
		return Application.getInstance().getProjectPath();
	}
	/**
	 * Appends a suffix to the live project path; for example, "/work/demo" becomes
	 * "/work/demo.content".
	 */
	public String getProjectContent() {
		return Application.getInstance().getProjectPath() + ".content";
	}
	public String getTaskPlugins() {
		return this.taskPlugins;
	}
	public void setTaskPlugins(String taskPlugins) {
		this.taskPlugins = taskPlugins;
	}
	public String getUiPlugins() {
		return this.uiPlugins;
	}
	public void setUiPlugins(String uiPlugins) {
		this.uiPlugins = uiPlugins;
	}


}
