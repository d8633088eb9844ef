package com.ixdezo.api.plugins;

import com.google.common.io.Files;
import com.ixdezo.domain.task.TaskPlugin;
import com.ixdezo.gui.util.ClientUtil;
import com.ixdezo.persistence.DomainObjectStorage;

import java.io.File;
import java.nio.file.Path;
import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Utility class that keeps track of loaded task plugins
 *
 */
public class TaskPluginRegistry {
	
	/**
	 * Maps keyed by plugin uid. The ByPath maps hold the same plugins keyed by the absolute path
	 * of their definition file. load fills both kinds together.
	 */
	private static ConcurrentHashMap<String, TaskPlugin> taskPlugins = new ConcurrentHashMap<String, TaskPlugin>();
	private static ConcurrentHashMap<String, TaskPlugin> taskPluginsByPath = new ConcurrentHashMap<String, TaskPlugin>();
	
	private static ConcurrentHashMap<String, TaskPlugin> uiPlugins = new ConcurrentHashMap<String, TaskPlugin>();
	private static ConcurrentHashMap<String, TaskPlugin> uiPluginsByPath = new ConcurrentHashMap<String, TaskPlugin>();
	
	/**
	 * Load task plugin definition from filesystem
	 * 
	 * @throws Exception
	 */
	public static void load() throws Exception {
		// All four maps are emptied first, so a reload drops definitions whose files are no longer
		// on disk.
		taskPlugins.clear();
		taskPluginsByPath.clear();
		uiPlugins.clear();
		uiPluginsByPath.clear();
		
		// Every file under the task plugins directory, at any depth, is read if its name ends in
		// ".plugin" in any letter case.
		Files.fileTreeTraverser()
			.preOrderTraversal(new File(ClientUtil.getTaskPluginsDir()))
			.filter(file -> file.toPath().toString().toLowerCase().endsWith(".plugin"))
			.forEach(path -> {
				// A file that fails to load is printed and skipped, so one bad definition does not
				// stop the rest. If two files share a uid, the later one wins in the uid map, but
				// both paths stay in the path map.
				try {
					TaskPlugin plugin = loadPluginDefinition(path.toPath());
					taskPlugins.put(plugin.getUid(), plugin);
					taskPluginsByPath.put(path.getAbsolutePath(), plugin);
				} catch(Exception ex) {
					ex.printStackTrace();
				}
			});
		
		Files.fileTreeTraverser()
			.preOrderTraversal(new File(ClientUtil.getUIPluginsDir()))
			.filter(file -> file.toPath().toString().toLowerCase().endsWith(".plugin"))
			.forEach(path -> {
				try {
					TaskPlugin plugin = loadPluginDefinition(path.toPath());
					uiPlugins.put(plugin.getUid(), plugin);
					uiPluginsByPath.put(path.getAbsolutePath(), plugin);
				} catch(Exception ex) {
					ex.printStackTrace();
				}
			});
		
	}
	
	/**
	 * Read plugin definition from path
	 * 
	 * @param path
	 * @return
	 * @throws Exception
	 */
	private static TaskPlugin loadPluginDefinition(Path path) throws Exception {
		String fullPath = path.toFile().getAbsolutePath();
		DomainObjectStorage store = new DomainObjectStorage(fullPath);
		TaskPlugin plugin = (TaskPlugin) store.load();
		// The stored path is the same absolute path string used as the key in the ByPath maps.
		plugin.setPath(fullPath);
		return plugin;
	}
	
	/**
	 * Return UI plugins
	 * 
	 * @return
	 * @throws Exception
	 */
	public static Collection<TaskPlugin> getUIPlugins() throws Exception {
		// An empty map triggers a full load of both task and UI plugins. When no UI plugins exist,
		// every call reloads.
		if(uiPlugins.size() == 0) {
			load();
		}
		return uiPlugins.values();
	}
	
	/**
	 * Return task plugins
	 * 
	 * @return
	 * @throws Exception
	 */
	public static Collection<TaskPlugin> getTaskPlugins() throws Exception {
		if(taskPlugins.size() == 0) {
			load();
		}
		return taskPlugins.values();
	}
	
	/**
	 * Return plugin by file path
	 * 
	 * @param path
	 * @return
	 * @throws Exception
	 */
	public static TaskPlugin getByAbsolutePath(String path) throws Exception {
		if(taskPlugins.size() == 0) {
			load();
		}
		return taskPluginsByPath.get(path);
	}
	
	/**
	 * Return task plugin by unique id
	 * 
	 * @param uid
	 * @return
	 * @throws Throwable
	 */
	public static TaskPlugin getTaskPluginByUid(String uid) throws Throwable {
		if(taskPlugins.size() == 0) {
			load();
		}
		return taskPlugins.get(uid);
	}
	
	/**
	 * Return UI plugin by unique id
	 * 
	 * @param uid
	 * @return
	 * @throws Throwable
	 */
	public static TaskPlugin getUIPluginByUid(String uid) throws Throwable {
		if(uiPlugins.size() == 0) {
			load();
		}
		return uiPlugins.get(uid);
	}
}
