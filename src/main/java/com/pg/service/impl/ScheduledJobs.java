package com.pg.service.impl;

import java.util.List;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.google.common.util.concurrent.RateLimiter;
import com.pg.domain.FileInfo;
import com.pg.element.FileStatusElement;
import com.pg.service.DeleteExternalStorageDataService;
import com.pg.service.DeleteTempDataTimerService;
import com.pg.service.UploadService;
import com.pg.service.UtilService;
import com.zallavia.pcbd.domain.Cloud;

/**
 * The gateway's background jobs, each started by its own period setting (WEB-INF/spring/jobs.xml):
 * the cloud push of the queued backup files, the clean-up of unreferenced chunks in the cloud storage and
 * the clean-up of the temp chunk folders. A run of a job never overlaps another run of the same job.
 */
public class ScheduledJobs {

	private static Logger logger = LoggerFactory.getLogger(ScheduledJobs.class);

	/**
	 * One lock per job: a run of one job never waits on another job, while a second trigger of the
	 * same job blocks until the running one ends and then runs in its turn.
	 */
	private final Object cloudUploadLock = new Object();
	private final Object deleteExternalStorageDataLock = new Object();
	private final Object deleteTempDataLock = new Object();

	private UploadService uploadService;
	private UtilService utilService;
	private DeleteExternalStorageDataService deleteExternalStorageDataService;
	private DeleteTempDataTimerService deleteTempDataTimerService;
	private RateLimiter rateLimiter;

	public void setUploadService(UploadService uploadService) {
		this.uploadService = uploadService;
	}

	public void setUtilService(UtilService utilService) {
		this.utilService = utilService;
	}

	public void setDeleteExternalStorageDataService(DeleteExternalStorageDataService deleteExternalStorageDataService) {
		this.deleteExternalStorageDataService = deleteExternalStorageDataService;
	}

	public void setDeleteTempDataTimerService(DeleteTempDataTimerService deleteTempDataTimerService) {
		this.deleteTempDataTimerService = deleteTempDataTimerService;
	}

	/**
	 * @param kilobytesPerSecond the rate at which chunks go to the cloud storage (the cloud upload takes one
	 *            permit per KB of a chunk)
	 */
	public void setCloudUploadKilobytesPerSecond(double kilobytesPerSecond) {
		// Permits per second equal KB per second. At a rate of 512, a chunk of 2048 KB waits about
		// four seconds. RateLimiter.create rejects a zero, negative or NaN rate with
		// IllegalArgumentException.
		this.rateLimiter = RateLimiter.create(kilobytesPerSecond);
	}

	/**
	 * Pushes every queued backup file of the cloud to its storage. uploadAllFilesToCloud removes the queue entry
	 * of a file it uploaded and settles the files whose chunks are gone (555/556) itself; a file it reports done
	 * without having uploaded it (its device or its backup image is gone) leaves the queue here; a file that
	 * failed stays queued for the next run.
	 */
	public void uploadQueuedFilesToCloud() {
		synchronized (cloudUploadLock) {
			Cloud cloud = utilService.getCloud(1);
			// Without a cloud record the run ends before it reads the queue.
			if (cloud == null) {
				logger.debug("no cloud, nothing to upload");
				return;
			}
			String cloudName = cloud.getCloudName();
			List<FileInfo> filesForUpload = uploadService.getFilesForUpload(cloudName);
			logger.debug("files queued for the cloud upload: " + filesForUpload.size());
			for (FileInfo fileInfo : filesForUpload) {
				try {
					FileStatusElement fileStatusElement = uploadService.uploadAllFilesToCloud(cloudName, fileInfo,
							cloud, rateLimiter);
					int statusCode = fileStatusElement.getUploadStatuscode();
					// A success carrying either of these two codes falls through both branches, so
					// nothing is removed or logged here for it. new ObjectId throws
					// IllegalArgumentException for an id that is not a valid ObjectId; the catch
					// below then keeps the file queued.
					if (fileStatusElement.isUploadStatus()
							&& statusCode != UploadServiceImpl.HTTP_FILE_ALREADY_MOVED
							&& statusCode != UploadServiceImpl.HTTP_FILE_NOT_PRESENT_LOCALLY) {
						uploadService.removeBackupFromTempDb(cloud, new ObjectId(fileInfo.getId()));
					} else if (!fileStatusElement.isUploadStatus()) {
						logger.debug("upload of " + fileInfo.getId() + " failed, it stays queued");
					}
				} catch (RuntimeException e) {
					logger.error("cloud upload of " + fileInfo.getId() + " failed: " + e.getMessage(), e);
				}
			}
		}
	}

	/** Deletes the chunks nothing references any more from the cloud storage and from MongoDB. */
	public void deleteExternalStorageData() {
		synchronized (deleteExternalStorageDataLock) {
			Cloud cloud = utilService.getCloud(1);
			if (cloud == null) {
				logger.debug("no cloud, no external storage data to delete");
				return;
			}
			deleteExternalStorageDataService.deleteExternalStorageData(cloud);
		}
	}

	/** Deletes the temp chunk folders of finished batches, with their collections, and stale loose temp files. */
	public void deleteTempData() {
		synchronized (deleteTempDataLock) {
			deleteTempDataTimerService.deleteTempFilesBasedonBatchstatus(utilService);
		}
	}
}
