/*
 * Finds image files under the class-path folder img. It asks the class loader for every root that
 * contains that folder. A file-system root is walked recursively by collect, and a jar root is
 * scanned entry by entry. Both routes filter names through isImage and add "/"-prefixed paths to
 * one TreeSet, so a path present in several roots appears once and the result comes back sorted.
 */
package com.ixdezo.gui.widgets.ribbon.designer;

import java.io.File;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Lists the images on the class path below /img, from directories and from jars.
 */
public class ResourceEnumerator {

	private static final String ROOT = "img";

	/**
	 * Class-path paths with a leading "/", e.g. "/img/app/table.png", sorted.
	 */
	public static Iterable<String> getImages() throws Exception {
		Set<String> paths = new TreeSet<String>();
		// Returns one URL per class-path root holding img, so images from several directories and
		// jars are merged; roots with other protocols are ignored.
		Enumeration<URL> roots = ResourceEnumerator.class.getClassLoader().getResources(ROOT);
		while (roots.hasMoreElements()) {
			URL url = roots.nextElement();
			if ("file".equals(url.getProtocol())) {
				// The path prefix grows as collect descends, so a file app/table.png under this
				// root becomes "/img/app/table.png".
				collect(new File(url.toURI()), "/" + ROOT, paths);
			} else if ("jar".equals(url.getProtocol())) {
				JarURLConnection conn = (JarURLConnection) url.openConnection();
				// Caching is turned off so the JarFile obtained below is not a shared cached
				// instance and can be closed once scanned.
				conn.setUseCaches(false);
				try (JarFile jar = conn.getJarFile()) {
					Enumeration<JarEntry> entries = jar.entries();
					while (entries.hasMoreElements()) {
						String name = entries.nextElement().getName();
						// Jar entry names have no leading slash: "img/app/table.png" passes this
						// check and is stored as "/img/app/table.png".
						if (name.startsWith(ROOT + "/") && isImage(name)) {
							paths.add("/" + name);
						}
					}
				}
			}
		}
		return paths;
	}

	private static void collect(File dir, String path, Set<String> paths) {
		File[] files = dir.listFiles();
		// listFiles gives null when dir cannot be listed as a directory; that branch is then
		// skipped without error.
		if (files == null) {
			return;
		}
		for (File file : files) {
			String child = path + "/" + file.getName();
			if (file.isDirectory()) {
				collect(file, child, paths);
			} else if (isImage(child)) {
				paths.add(child);
			}
		}
	}

	private static boolean isImage(String name) {
		// Lower-casing first makes the extension check case-insensitive, so "Logo.PNG" counts as
		// an image.
		String lower = name.toLowerCase();
		return lower.endsWith(".png") || lower.endsWith(".gif") || lower.endsWith(".jpg")
				|| lower.endsWith(".jpeg") || lower.endsWith(".bmp") || lower.endsWith(".ico");
	}
}
