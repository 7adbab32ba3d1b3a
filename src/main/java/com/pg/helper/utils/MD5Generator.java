package com.pg.helper.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * MD5 digests as lowercase hex, the form the agents send (fileMD5, chunkFileMD5) and
 * the form UploadServiceImpl.generateMD5ForByteArray produces.
 */
public class MD5Generator {

	private MD5Generator() {
	}

	/** MD5 of the UTF-8 bytes of the string. */
	public static String generateMD5OfString(String value) {
		return DigestUtils.md5Hex(value);
	}

	/** MD5 of the file content; an unreadable file raises UncheckedIOException. */
	public static String generateMD5OfFile(File file) {
		// The try-with-resources closes the file even when reading fails halfway, so no file
		// handle stays open.
		try (InputStream in = Files.newInputStream(file.toPath())) {
			return DigestUtils.md5Hex(in);
		} catch (IOException e) {
			// Unchecked, so callers can use the digest in an expression; the message carries the
			// path.
			throw new UncheckedIOException("Unable to read " + file.getPath() + " for MD5", e);
		}
	}
}
