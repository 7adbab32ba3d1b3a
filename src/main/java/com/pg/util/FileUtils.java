package com.pg.util;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Disk helpers for the chunk staging folders.
 */
public class FileUtils {

	private static Logger logger = LoggerFactory.getLogger(FileUtils.class);

	private FileUtils() {
	}

	/** Writes the bytes to path (replacing it), creating the parent folders. */
	public static void write(byte[] data, String path) throws IOException {
		// A path with no folder part has no parent, so nothing is created for it.
		File file = new File(path);
		if (file.getParentFile() != null) {
			// The result of mkdirs is not checked; if the folders cannot be made, Files.write
			// below fails with an IOException.
			file.getParentFile().mkdirs();
		}
		// Default options create the file or truncate an existing one, so earlier content never
		// survives.
		Files.write(file.toPath(), data);
	}

	/**
	 * Concatenates the chunks chunkFolder/&lt;name&gt; in list order into destinationPath.
	 * A name carrying a ".&lt;backupId&gt;" suffix (two or more dots) is also looked up without it,
	 * as the uploader does. A missing chunk removes the partial file and raises UncheckedIOException.
	 */
	public static void merge(List<String> chunkNames, String chunkFolder, String destinationPath) {
		File destination = new File(destinationPath);
		if (destination.getParentFile() != null) {
			destination.getParentFile().mkdirs();
		}
		// Opening truncates any existing destination, so the merge always starts from an empty
		// file; an empty list leaves an empty file.
		try (OutputStream out = Files.newOutputStream(destination.toPath())) {
			for (String chunkName : chunkNames) {
				// Bytes are appended in list order, so the caller's order is the file's byte
				// order.
				Files.copy(getChunkFile(chunkFolder, chunkName).toPath(), out);
			}
		} catch (IOException e) {
			// Runs for any IOException, including a failed close, so no partial merged file is
			// left behind.
			destination.delete();
			logger.error("Unable to merge chunks into " + destinationPath + " : " + e.getMessage());
			throw new UncheckedIOException("Unable to merge chunks into " + destinationPath, e);
		}
	}

	/** Names of the regular files in the folder; empty if it does not exist. */
	public static List<String> getExistingFileNamesForGivenPath(String folderPath) {
		List<String> names = new ArrayList<String>();
		// listFiles gives null when the folder is missing or is not a folder, hence the check.
		File[] files = new File(folderPath).listFiles();
		if (files != null) {
			for (File file : files) {
				// Subfolders are skipped; only plain file names are returned.
				if (file.isFile()) {
					names.add(file.getName());
				}
			}
		}
		return names;
	}

	private static File getChunkFile(String chunkFolder, String chunkName) {
		File file = new File(chunkFolder, chunkName);
		int lastDot = chunkName.lastIndexOf('.');
		// Falls back only when the exact name is missing and it has at least two dots:
		// "photo.jpg.42" is retried as "photo.jpg", while "photo.jpg" (one dot) and names without
		// dots are never shortened.
		if (!file.exists() && lastDot > chunkName.indexOf('.')) {
			file = new File(chunkFolder, chunkName.substring(0, lastDot));
		}
		return file;
	}
}
