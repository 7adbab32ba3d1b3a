/*
 * Encrypts one file into a new file in a single streaming pass, deriving the key on each call from
 * the salt key and user name. encrypt checks the salt key, draws a fresh IV, makes the target's
 * parent directories, then copies the source through the cipher; on an I/O or crypto failure it
 * deletes the partial target and rethrows an unchecked exception.
 */
package com.pg.encryption.service;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Encrypts chunk files before they go to the cloud store.
 * Format of the output file: 16-byte random IV, then AES/CBC/PKCS5Padding ciphertext.
 * Key: AES-256, SHA-256 of UTF-8 (saltKey + ":" + userName); saltKey is the cloud's encryption
 * key (UtilService.getEncryptionKey), userName the owner of the data.
 */
@Service
public class FileEncryptionService {

	private static Logger logger = LoggerFactory.getLogger(FileEncryptionService.class);

	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;

	/**
	 * Shared by every call on this singleton service bean; SecureRandom is thread-safe, so
	 * concurrent calls can draw IVs from it.
	 */
	private final SecureRandom secureRandom = new SecureRandom();

	public File encrypt(String saltKey, String userName, File sourceFile, File encryptedFile) {
		// Checked before any file is opened, so a missing key never creates or truncates the
		// target.
		if (StringUtils.isEmpty(saltKey)) {
			throw new IllegalArgumentException("No encryption key for " + sourceFile.getName());
		}
		byte[] iv = new byte[IV_LENGTH];
		secureRandom.nextBytes(iv);
		// A bare file name has no parent, so nothing is created; the result of mkdirs is not
		// checked, and a directory that could not be made surfaces as an IOException from
		// newOutputStream.
		if (encryptedFile.getParentFile() != null) {
			encryptedFile.getParentFile().mkdirs();
		}
		try (InputStream in = Files.newInputStream(sourceFile.toPath());
				OutputStream out = Files.newOutputStream(encryptedFile.toPath())) {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, getKey(saltKey, userName), new IvParameterSpec(iv));
			out.write(iv);
			// Closing this stream runs doFinal, which appends PKCS5 padding: a 20-byte source
			// gives 32 ciphertext bytes, 48 with the IV, and a 32-byte source gains a full extra
			// block, 48 bytes, 64 with the IV.
			try (OutputStream cipherOut = new CipherOutputStream(out, cipher)) {
				byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) != -1) {
					cipherOut.write(buffer, 0, read);
				}
			}
		} catch (IOException e) {
			encryptedFile.delete();
			throw new UncheckedIOException("Unable to encrypt " + sourceFile.getPath(), e);
		} catch (GeneralSecurityException e) {
			encryptedFile.delete();
			throw new IllegalStateException("Unable to encrypt " + sourceFile.getPath(), e);
		}
		logger.debug("Encrypted " + sourceFile.getName() + " to " + encryptedFile.getPath());
		return encryptedFile;
	}

	private static SecretKeySpec getKey(String saltKey, String userName) {
		// defaultString turns a null user name into an empty one, so null and empty names derive
		// the same key.
		String material = saltKey + ":" + StringUtils.defaultString(userName);
		return new SecretKeySpec(DigestUtils.sha256(material.getBytes(StandardCharsets.UTF_8)), "AES");
	}
}
