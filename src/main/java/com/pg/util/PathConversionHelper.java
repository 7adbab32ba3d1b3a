package com.pg.util;

import java.util.Locale;

/**
 * Turns the folder paths sent by the agents into the '/'-separated form stored on the
 * server (BackUpImage.devicePath; parents are found by splitting at '/').
 */
public class PathConversionHelper {

	private PathConversionHelper() {
	}

	/**
	 * unixStyle is true when the path already uses '/' (Android agents, or no OS known): then a
	 * backslash is kept as a file name character. Otherwise (Windows and other desktop agents)
	 * backslashes become '/'. Repeated separators are collapsed in both cases.
	 */
	public static String getServerCompatiblePath(String path, boolean unixStyle) {
		// Null passes through unchanged.
		if (path == null) {
			return null;
		}
		// "C:\dir\\a.txt" becomes "C:/dir//a.txt" here, then "C:/dir/a.txt" below.
		String converted = unixStyle ? path : path.replace('\\', '/');
		// A leading "//" also collapses, so "//host/share" becomes "/host/share".
		return converted.replaceAll("/{2,}", "/");
	}

	public static String getLowercaseConvertedPath(String path) {
		// A fixed locale keeps lowercasing the same on every server, whatever its default locale.
		return path == null ? null : path.toLowerCase(Locale.ENGLISH);
	}
}
