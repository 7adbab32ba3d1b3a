package com.pg.service.impl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.OptimisticLockingFailureException;

import com.pg.domain.FileInfo;
import com.pg.element.ChunkFileElement;
import com.pg.exception.ParacloudBackupException;
import com.pg.helper.constant.GeneralHelperConstant;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.util.PathConversionHelper;
import com.zallavia.pcbd.dao.ExternalStorageBackupFileDao;
import com.zallavia.pcbd.domain.ChunkDetail;
import com.zallavia.pcbd.domain.ChunkFile;
import com.zallavia.pcbd.domain.Cloud;

/**
 * Disk side of the uploads, shared by UploadServiceImpl and ChunkableUploadServiceImpl.
 * Staging layout (chunk file named by ChunkFileElement.fileName):
 * backup with batch   &lt;mntTempChunkPath&gt;&lt;deviceUUID&gt;/&lt;batchId&gt;/&lt;chunk&gt;
 * backup, no batch    &lt;defaultUploadPath(cloud)&gt;&lt;deviceUUID&gt;/chunk/&lt;chunk&gt;
 * sync                &lt;defaultSyncUploadPath(cloud)&gt;&lt;deviceUUID&gt;[/&lt;batchId&gt;]/chunk/&lt;chunk&gt;
 * A non-empty indexPath also receives a copy of the data (search index file).
 */
public abstract class BaseUploadService {

	private static Logger logger = LoggerFactory.getLogger(BaseUploadService.class);

	private static final String SEP = GeneralHelperConstant.CLOUD_PATH_SEPARATOR;
	private static final String CHUNK = "chunk";
	private static final String ENCRYPTED = "encrypted";
	private static final int DEFAULT_CHUNK_SIZE_MB = 4;
	private static final long MB = 1024L * 1024L;
	private static final int MAX_UPDATE_TRIES = 5;

	protected void uploadFile(String cloudName, InputStream inputStream, ChunkFileElement fileElement,
			boolean isPortalUpload, String indexPath, String batchId) throws IOException {
		// Client ids pass checkName, which throws 400 on empty names and on '/', '\', "." or "..".
		// Each id therefore stays one path element under the staging root.
		String folder = StringUtils.isEmpty(batchId)
				? PCHelperConstant.getPropertyFileValueDefaultUploadPath(cloudName) + checkName(fileElement.getDeviceUUID()) + SEP + CHUNK
				: PCHelperConstant.getMntTempChunkPath() + checkName(fileElement.getDeviceUUID()) + SEP + checkName(batchId);
		writeChunk(inputStream, folder, fileElement.getFileName(), indexPath);
	}

	protected void uploadSyncFile(String cloudName, InputStream inputStream, ChunkFileElement fileElement,
			boolean isPortalUpload, String indexPath) throws IOException {
		uploadSyncFile(cloudName, inputStream, fileElement, isPortalUpload, indexPath, null);
	}

	protected void uploadSyncFile(String cloudName, InputStream inputStream, ChunkFileElement fileElement,
			boolean isPortalUpload, String indexPath, String batchId) throws IOException {
		writeChunk(inputStream, getSyncChunkFolder(cloudName, fileElement.getDeviceUUID(), batchId),
				fileElement.getFileName(), indexPath);
	}

	/**
	 * Splits a portal upload into chunks of chunkDetails[0] MB (4 MB if not set) named
	 * "part&lt;9 digits&gt;.&lt;md5&gt;" (a clash with an existing file adds "_&lt;n&gt;") in the sync chunk folder,
	 * sets fileElement.md5checksum to the MD5 of the whole file and returns chunk name -&gt; infected
	 * flag in file order. No virus scanner is configured, so the flag is always "false".
	 * fileElement.fileChunks is left alone (the caller fills it from the result).
	 */
	protected Map<String, String> uploadSyncFileForPortal(int[] chunkDetails, String cloudName, InputStream inputStream,
			ChunkFileElement fileElement, String indexPath, String userName, String fileTmpPath) throws IOException {
		// Bytes per chunk: chunkDetails {8} gives 8 * 1048576 = 8388608. Null, empty or a
		// non-positive first value gives 4 MB = 4194304.
		long chunkSize = (chunkDetails != null && chunkDetails.length > 0 && chunkDetails[0] > 0 ? chunkDetails[0]
				: DEFAULT_CHUNK_SIZE_MB) * MB;
		File chunkFolder = new File(getSyncChunkFolder(cloudName, fileElement.getDeviceUUID(), null));
		chunkFolder.mkdirs();
		Map<String, String> chunks = new LinkedHashMap<String, String>();
		MessageDigest fileDigest = DigestUtils.getMd5Digest();
		byte[] buffer = new byte[64 * 1024];
		// Without a stream, the file at fileTmpPath is read. Only a stream opened here is closed
		// in the finally block.
		InputStream in = inputStream != null ? inputStream : Files.newInputStream(new File(fileTmpPath).toPath());
		OutputStream indexOut = null;
		try {
			indexOut = openIndexFile(indexPath);
			boolean eof = false;
			int part = 0;
			while (!eof) {
				// The temporary file lives in the target folder so that ATOMIC_MOVE stays within
				// one file system.
				File tmp = File.createTempFile(".portal-", ".tmp", chunkFolder);
				MessageDigest chunkDigest = DigestUtils.getMd5Digest();
				long written = 0;
				try (OutputStream out = Files.newOutputStream(tmp.toPath())) {
					while (written < chunkSize) {
						// Never reads past the chunk boundary, so every chunk but the last holds
						// exactly chunkSize bytes.
						int read = in.read(buffer, 0, (int) Math.min(buffer.length, chunkSize - written));
						if (read == -1) {
							eof = true;
							break;
						}
						out.write(buffer, 0, read);
						chunkDigest.update(buffer, 0, read);
						fileDigest.update(buffer, 0, read);
						if (indexOut != null) {
							indexOut.write(buffer, 0, read);
						}
						written += read;
					}
				} catch (IOException e) {
					Files.deleteIfExists(tmp.toPath());
					throw e;
				}
				// An empty pass after the first is dropped: 8 MB with 4 MB chunks gives parts 1
				// and 2, and the third, empty pass is deleted. An empty upload still yields one
				// empty chunk.
				if (written == 0 && part > 0) {
					Files.delete(tmp.toPath());
					break;
				}
				part++;
				// Chunk 7 with digest d is named "part000000007.d". getFreeName turns a taken name
				// into "..._1", "..._2" and so on.
				String chunkName = getFreeName(chunkFolder,
						String.format("part%09d.%s", part, Hex.encodeHexString(chunkDigest.digest())));
				Files.move(tmp.toPath(), new File(chunkFolder, chunkName).toPath(), StandardCopyOption.ATOMIC_MOVE);
				chunks.put(chunkName, Boolean.FALSE.toString());
			}
		} catch (IOException e) {
			// Chunks already moved into place are removed, so a failed upload leaves no partial
			// chunk set. The current temporary file was deleted above.
			for (String chunkName : chunks.keySet()) {
				new File(chunkFolder, chunkName).delete();
			}
			throw e;
		} finally {
			IOUtils.closeQuietly(indexOut);
			// The caller's stream stays open; it belongs to the caller.
			if (in != inputStream) {
				IOUtils.closeQuietly(in);
			}
		}
		// Set only after every chunk is in place.
		fileElement.setMd5checksum(Hex.encodeHexString(fileDigest.digest()));
		logger.debug(userName + " portal upload " + fileTmpPath + " staged as " + chunks.size() + " chunks");
		return chunks;
	}

	/**
	 * Removes what a cancelled portal upload staged: the sync chunks named by fileElement
	 * (fileName and fileChunks) and the search index copy. False if something could not be deleted.
	 */
	protected boolean cancelUploadSyncFile(String cloudName, ChunkFileElement fileElement, String indexPath) {
		String folder = getSyncChunkFolder(cloudName, fileElement.getDeviceUUID(), null);
		List<String> names = new ArrayList<String>();
		if (fileElement.getFileChunks() != null) {
			names.addAll(fileElement.getFileChunks());
		}
		names.add(fileElement.getFileName());
		boolean success = true;
		for (String name : names) {
			// Bad names are skipped rather than thrown, so the other chunks are still deleted.
			// Only direct children of the folder are touched.
			if (StringUtils.isEmpty(name) || !isPlainName(name)) {
				continue;
			}
			File chunk = new File(folder, name);
			if (chunk.exists() && !chunk.delete()) {
				logger.error("Unable to delete cancelled chunk " + chunk.getPath());
				success = false;
			}
		}
		if (StringUtils.isNotEmpty(indexPath)) {
			File indexFile = new File(indexPath);
			if (indexFile.exists() && !indexFile.delete()) {
				success = false;
			}
		}
		return success;
	}

	/** Folder path from an agent in server form: backslashes become '/' unless the agent is Android (or unknown). */
	protected String convertToServerPath(String path, String osType) {
		// A null osType is handled like Android.
		boolean unixStyle = osType == null || "Android".equals(osType);
		return PathConversionHelper.getServerCompatiblePath(path, unixStyle);
	}

	/** Creates &lt;path&gt;/chunk and &lt;path&gt;/encrypted. */
	protected void createFoldersForUpload(String path) {
		new File(path + SEP + CHUNK).mkdirs();
		new File(path + SEP + ENCRYPTED).mkdirs();
	}

	/**
	 * Records a chunk just stored in the cloud in its ChunkDetail (looked up by MD5, user name
	 * case-sensitive then not): new detail (owned by this gateway's component name), pre-entry left
	 * by client dedup, or existing chunk.
	 * Cloud location fields are (re)set from chunkFile; the client-dedup count is folded into refCount
	 * and this file adds one reference unless it uses client dedup (counted there already) or it is a
	 * re-backup of a chunk that is already referenced. refCount never ends below 1.
	 * Saves retry on OptimisticLockingFailureException with a fresh read.
	 */
	protected void updateRefChunks(ChunkFile chunkFile, FileInfo fileInfo, ExternalStorageBackupFileDao dao,
			String containerName, String dedupType, String userName, boolean isFullBackup, boolean isRebackupFile,
			String deviceUUID, Cloud cloud, long fileSize, String gatewayName) {
		String md5 = chunkFile.getMd5();
		// At most MAX_UPDATE_TRIES (5) attempts with 2 s between them. That means up to 8 s of
		// waiting before the last exception is rethrown.
		for (int attempt = 1; ; attempt++) {
			try {
				ChunkDetail chunkDetail = dao.getChunkDetailForMd5(cloud.getCloudId(), md5, dedupType, userName, true, false);
				if (chunkDetail == null) {
					chunkDetail = dao.getChunkDetailForMd5(cloud.getCloudId(), md5, dedupType, userName, true, true);
				}
				if (chunkDetail == null) {
					chunkDetail = new ChunkDetail();
					chunkDetail.setMd5(md5);
					chunkDetail.setUserName(userName);
					chunkDetail.setChunkCreatedTime(System.currentTimeMillis());
					chunkDetail.setGatewayName(PCHelperConstant.getComponentName());
				}
				// Worked numbers: refCount 2 plus clientDedupRefCount 1 gives 3, and 4 for a plain
				// new reference; a re-backup keeps 3. A client-dedup file on a new detail has 0
				// and is saved as 1.
				int refCount = chunkDetail.getRefCount() + chunkDetail.getClientDedupRefCount();
				if (!fileInfo.isClientDedupEnabled() && !(isRebackupFile && refCount > 0)) {
					refCount++;
				}
				chunkDetail.setRefCount(Math.max(refCount, 1));
				// Cleared because it is now part of refCount; keeping it would count those
				// references again on the next save.
				chunkDetail.setClientDedupRefCount(0);
				chunkDetail.setPreEntry(false);
				chunkDetail.setCloudChunkName(chunkFile.getFileName());
				chunkDetail.setCloudStoragePath(chunkFile.getCloudStoragePath());
				chunkDetail.setEncodedName(chunkFile.getEncodedName());
				chunkDetail.setOdbLoginId(chunkFile.getOdbLoginId());
				chunkDetail.setProductType(chunkFile.getProductType());
				chunkDetail.setContainerName(containerName);
				chunkDetail.setDeviceUUID(deviceUUID);
				chunkDetail.setSize((int) fileSize);
				dao.saveChunkDetail(cloud.getCloudId(), chunkDetail);
				logger.debug("chunk detail saved for " + md5 + " refCount " + chunkDetail.getRefCount() + " gateway "
						+ gatewayName + " fullBackup " + isFullBackup);
				return;
			} catch (OptimisticLockingFailureException e) {
				logger.error("Concurrent update of chunk detail " + md5 + ", attempt " + attempt + ": " + e.getMessage());
				if (attempt >= MAX_UPDATE_TRIES) {
					throw e;
				}
				try {
					Thread.sleep(2000L);
				} catch (InterruptedException ie) {
					// Restores the interrupt flag and gives up with the lock failure instead of
					// sleeping on.
					Thread.currentThread().interrupt();
					throw e;
				}
			}
		}
	}

	private static String getSyncChunkFolder(String cloudName, String deviceUUID, String batchId) {
		String folder = PCHelperConstant.getPropertyFileValueDefaultSyncUploadPath(cloudName) + checkName(deviceUUID);
		if (StringUtils.isNotEmpty(batchId)) {
			folder = folder + SEP + checkName(batchId);
		}
		return folder + SEP + CHUNK;
	}

	/** Streams the data to folder/name through a temporary file (so no partial chunk is ever listed). */
	private static void writeChunk(InputStream inputStream, String folder, String name, String indexPath)
			throws IOException {
		File folderFile = new File(folder);
		folderFile.mkdirs();
		File target = new File(folderFile, checkName(name));
		// Created in the same folder because ATOMIC_MOVE cannot cross file systems.
		File tmp = File.createTempFile(".upload-", ".tmp", folderFile);
		try (OutputStream out = Files.newOutputStream(tmp.toPath())) {
			IOUtils.copy(inputStream, out);
		} catch (IOException e) {
			Files.deleteIfExists(tmp.toPath());
			throw e;
		}
		// REPLACE_EXISTING: a chunk sent again overwrites the earlier copy.
		Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		if (StringUtils.isNotEmpty(indexPath)) {
			File indexFile = new File(indexPath);
			indexFile.getParentFile().mkdirs();
			// Copied from the moved target, so the index copy holds exactly the staged bytes.
			Files.copy(target.toPath(), indexFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		logger.debug("staged " + target.getPath() + " (" + target.length() + " bytes)");
	}

	private static OutputStream openIndexFile(String indexPath) throws IOException {
		if (StringUtils.isEmpty(indexPath)) {
			return null;
		}
		File indexFile = new File(indexPath);
		indexFile.getParentFile().mkdirs();
		// Opened with the default options, which truncate an index file left from an earlier
		// upload.
		return Files.newOutputStream(indexFile.toPath());
	}

	private static String getFreeName(File folder, String name) {
		String freeName = name;
		// If "part…d" is taken this gives "part…d_1", then "part…d_2", until a name is free.
		for (int n = 1; new File(folder, freeName).exists(); n++) {
			freeName = name + "_" + n;
		}
		return freeName;
	}

	/** A client-supplied name must be a single path element. */
	private static String checkName(String name) {
		if (StringUtils.isEmpty(name) || !isPlainName(name)) {
			throw new ParacloudBackupException("Invalid file name " + name, 400);
		}
		return name;
	}

	private static boolean isPlainName(String name) {
		// Empty names are not rejected here; callers check them first.
		return !name.contains("/") && !name.contains("\\") && !".".equals(name) && !"..".equals(name);
	}
}
