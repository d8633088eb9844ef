/*
 * Shared constants used by referencing or implementing the interface: a script name, script file
 * extensions, file-dialog filter patterns, the application title and vendor, settings and
 * directory names, and numeric severity levels.
 */
package com.ixdezo.util;

/**
 * Application constants.
 */
public interface AppConstants {
	
	String SCRIPTNAME_CHECKMODEL  = "checkmodel";

	/**
	 * Bare extensions without wildcards, unlike the dialog filter patterns below, which carry a
	 * "*." prefix.
	 */
	String[] SCRIPT_EXTENSIONS = {
			"js",
			"javascript"
	};

	String[] FILEOPEN_SCRIPT_EXTENSIONS = {
			"*.sql",
			"*.js",
			"*.javascript",
			"*.*"
	};
	
	String[] FILEOPEN_TASK_EXTENSIONS = {
			"*.task"
	};
	
	String[] FILEOPEN_TASK_PLUGIN_EXTENSIONS = {
			"*.plugin"
	};
	
	String APP_TITLE              = "KeyDeveloper";
	String APP_VENDOR             = "Calrarix";
	
	// Application directories
	String APP_SETTINGS_FILENAME  = "settings.config";
	String APP_CONFIG_DIR         = "config";
	String APP_SCRIPTING_DIR      = "scripting";
	String APP_TASKS_DIR          = "tasks";
	String APP_PLUGINS_DIR        = "plugins";
	
	/**
	 * Severity values run from 1 for errors to 4 for debug output.
	 */
	int SEVERITY_ERROR = 1;
	int SEVERITY_WARNING = 2;
	int SEVERITY_INFO = 3;
	int SEVERITY_DEBUG = 4;
}
