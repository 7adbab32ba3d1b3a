/*
 * Keeps the "isJobRunning" flag in MemoryStore. At startup any stored value is removed; at
 * shutdown the flag is set to false before the shutdown thread waits 60 seconds.
 */
package com.pg.listener;

import com.pg.helper.utils.MemoryStore;

import java.util.concurrent.TimeUnit;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BlukryptJobStopHandle implements ServletContextListener {
	
	private static Logger logger = LoggerFactory
			.getLogger(BlukryptJobStopHandle.class);
	
	private static final String IS_JOB_RUNNING = "isJobRunning";

	@Override
	public void contextDestroyed(ServletContextEvent servletContextEvent) {
		MemoryStore.add(IS_JOB_RUNNING, false);
		logger.debug("..............Tomact job has been stoped........");
		try {
			logger.debug(Thread.currentThread().getName() + ".............start thread sleep.............for one minute.ss.."
					+ System.currentTimeMillis());
			// The flag is set before this wait, so readers see false for the whole minute; if
			// BluKryptListener is registered too, the two shutdown waits run one after the other.
			Thread.currentThread().sleep(TimeUnit.SECONDS.toMillis(60));
			logger.debug(Thread.currentThread().getName() + ".............THREAD ENDED........."
					+ "........" + System.currentTimeMillis());
		} catch (InterruptedException e) {
			logger.error(" exception in BlukryptJobStopHandle......."+e.getMessage());
			logger.trace("exception in BlukryptJobStopHandle......." + e);
		}
	}

	@Override
	public void contextInitialized(ServletContextEvent servletContextEvent) {
		logger.debug("..............Tomact job has been strated........");
		// Removing the key leaves get returning null until shutdown stores false.
		if(MemoryStore.get(IS_JOB_RUNNING) != null){
			logger.debug("....In MemoryStore " + IS_JOB_RUNNING + " is enables... disable it...");
			MemoryStore.delete(IS_JOB_RUNNING);
		}
	}

}
