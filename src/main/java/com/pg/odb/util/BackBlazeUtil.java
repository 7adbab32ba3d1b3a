/*
 * Each call opens a jclouds BlobStoreContext for the "b2" provider with the given credentials and
 * the overrides from getOverrides, then stores the whole file as one blob with the multipart
 * option. The context is closed by try-with-resources, also when putBlob throws. Nothing is kept
 * between calls, so each upload pays for a fresh context.
 */
package com.pg.odb.util;

import java.io.File;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;
import org.jclouds.blobstore.domain.Blob;
import org.jclouds.blobstore.options.PutOptions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.pg.helper.constant.PCHelperConstant;

/**
 * Multipart upload of large files (over 5 MB) to Backblaze B2 through the jclouds "b2" provider.
 * The container already exists (CloudSupportServiceImpl.uploadToCloud creates it). The blob name is
 * built as uploadToCloud builds it: "&lt;directoryName&gt;/&lt;file name&gt;" with the "_&lt;n&gt;"
 * part before the last '.' removed. Failures are thrown so that the caller reports the upload as failed.
 */
public class BackBlazeUtil {

	private static Logger logger = LoggerFactory.getLogger(BackBlazeUtil.class);

	private static final String PROVIDER = "b2";
	/**
	 * Bytes per multipart part, passed to jclouds as jclouds.mpu.parts.size: 5242880 is 5 * 1024 *
	 * 1024.
	 */
	private static final String PART_SIZE = "5242880";

	public void uploadToBlackBlaze(String identity, String passKey, String containerName, File file,
			String directoryName) {
		String blobName = getBlobName(file.getName());
		if (StringUtils.isNotEmpty(directoryName)) {
			blobName = directoryName + "/" + blobName;
		}
		try (BlobStoreContext context = ContextBuilder.newBuilder(PROVIDER).credentials(identity, passKey)
				.overrides(getOverrides()).buildView(BlobStoreContext.class)) {
			BlobStore blobStore = context.getBlobStore();
			Blob blob = blobStore.blobBuilder(blobName).payload(file).contentLength(file.length()).build();
			String etag = blobStore.putBlob(containerName, blob, PutOptions.Builder.multipart());
			// A missing etag counts as a failed upload and is thrown, so the caller never logs
			// success for it.
			if (etag == null) {
				throw new IllegalStateException("B2 multipart upload of " + blobName + " returned no etag");
			}
			logger.debug("B2 multipart upload done for " + blobName + " in " + containerName + " etag " + etag);
		}
	}

	private static String getBlobName(String fileName) {
		// Only an '_' that comes after the last '.' is left alone. "photo_2.jpg" has
		// lastIndexOf('_') 5 and lastIndexOf('.') 7, so "_2" is cut and the result is "photo.jpg".
		// "my_file" (no '.') and "a.b_c" ('_' after the '.') stay as they are. String.replace
		// removes every occurrence of that text.
		if (fileName.contains("_") && fileName.lastIndexOf('_') < fileName.lastIndexOf('.')) {
			return fileName.replace(fileName.substring(fileName.lastIndexOf('_'), fileName.lastIndexOf('.')), "");
		}
		return fileName;
	}

	private static Properties getOverrides() {
		Properties properties = new Properties();
		properties.setProperty("jclouds.mpu.parts.size", PART_SIZE);
		// Proxy settings go in only when the host is set and the port is non-zero; user and
		// password are added only when both are non-empty.
		if (StringUtils.isNotEmpty(PCHelperConstant.getProxyHost()) && PCHelperConstant.getProxyPort() != 0) {
			properties.setProperty("jclouds.proxy-host", PCHelperConstant.getProxyHost());
			properties.setProperty("jclouds.proxy-port", String.valueOf(PCHelperConstant.getProxyPort()));
			if (StringUtils.isNotEmpty(PCHelperConstant.getProxyUserName())
					&& StringUtils.isNotEmpty(PCHelperConstant.getProxyPassword())) {
				properties.setProperty("jclouds.proxy-user", PCHelperConstant.getProxyUserName());
				properties.setProperty("jclouds.proxy-password", PCHelperConstant.getProxyPassword());
			}
		}
		return properties;
	}
}
