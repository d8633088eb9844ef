package com.ixdezo.util;

/**
 * Ordering helpers.
 */
public class SortUtil {

	/**
	 * Compares dotted version numbers part by part as numbers, so "1.10.0" is newer than "1.9.2".
	 * A missing part counts as 0 ("1.2" equals "1.2.0"). Parts must be numbers.
	 *
	 * @return negative, zero or positive as v1 is older than, equal to or newer than v2
	 */
	public static int versionCompare(String v1, String v2) {
		String[] parts1 = v1.split("\\.");
		String[] parts2 = v2.split("\\.");
		for (int i = 0; i < Math.max(parts1.length, parts2.length); i++) {
			int p1 = i < parts1.length ? Integer.parseInt(parts1[i].trim()) : 0;
			int p2 = i < parts2.length ? Integer.parseInt(parts2[i].trim()) : 0;
			if (p1 != p2) {
				return Integer.compare(p1, p2);
			}
		}
		return 0;
	}
}
