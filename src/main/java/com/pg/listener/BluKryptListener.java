/*
 * On context start, looks up ComponentSettingService in the Spring web context, starts a
 * background updater thread and sets the "isTomcatRunning" flag in MemoryStore to true. The
 * updater sleeps a minute, reads the device UUID map from MemoryStore and reports its entry count
 * through the service, repeating until interrupted. On context stop the thread is interrupted, the
 * flag becomes false, and the shutdown thread waits 60 seconds before returning. The component
 * name it reports under comes from PCHelperConstant.
 */
package com.pg.listener;

import com.pg.helper.constant.PCHelperConstant;
import com.pg.helper.utils.MemoryStore;
import com.pg.service.ComponentSettingService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class BluKryptListener implements
		ServletContextListener {

	private static Logger logger = LoggerFactory
			.getLogger(BluKryptListener.class);

	private static final String DEVICEUUID_MAP_IN_MEMSTORE = "deviceUUIDMapInMemstore";
	private ComponentSettingService componentSettingService;
	private static final String IS_TOMCAT_RUNNING = "isTomcatRunning";
	private ThreadsUsedUpdater threadsUsedUpdater;

	@Override
	public void contextInitialized(ServletContextEvent servletContextEvent) {
		logger.debug("THIS CODE NEED TO CLEAN");
		// getRequiredWebApplicationContext throws IllegalStateException when no root Spring
		// context is registered yet, so this listener depends on the Spring context listener
		// starting first; the looked-up bean replaces any value given through the setter.
		componentSettingService = WebApplicationContextUtils.getRequiredWebApplicationContext(
				servletContextEvent.getServletContext()).getBean(ComponentSettingService.class);
		// The service is assigned before the thread starts because the loop reads the field on
		// every pass; contextDestroyed interrupts this same reference.
		threadsUsedUpdater = new ThreadsUsedUpdater();
		threadsUsedUpdater.start();
		logger.debug("Strated..........");
		logger.debug("..............Tomact job has been strated........");
		MemoryStore.add(IS_TOMCAT_RUNNING, true);
	}

	/**
	 * Once a minute, stores the number of device threads in use as a
	 * component property, until the context is destroyed.
	 */
	public class ThreadsUsedUpdater extends Thread {
		@Override
		public void run() {
			// The loop exits only through the interrupt branch. An interrupt that arrives during
			// the service call keeps the thread's interrupt flag set, so the next sleep throws at
			// once.
			while (true) {
				logger.debug("Satrted to update noOfThreadsUsed"
						+ PCHelperConstant.getComponentName());
				try {
					Thread.sleep(TimeUnit.MINUTES.toMillis(1));
				} catch (InterruptedException e) {
					logger.trace("" + e);
					logger.error("Exception :" + e.getMessage());
					return;
				}
				Map<String, Long> deviceUUIDMap = (Map<String, Long>) MemoryStore
						.get(DEVICEUUID_MAP_IN_MEMSTORE);

				// With no map stored yet, nothing is reported and the loop waits another minute; a
				// map of 3 entries reports 3.
				if (deviceUUIDMap != null) {
					long noOfThreadsUsed = deviceUUIDMap.size();
					logger.debug("....noOfThreadsUsed..." + noOfThreadsUsed);
					componentSettingService.updateComponentProperties(
							PCHelperConstant.getComponentName(), 1,
							noOfThreadsUsed);
					logger.debug("....updated.........");
				} else {
					logger.debug("....DEVICEUUID_MAP_IN_MEMSTORE...is null");
				}

			}
		}
	}

	@Override
	public void contextDestroyed(ServletContextEvent servletContextEvent) {
		threadsUsedUpdater.interrupt();
		MemoryStore.delete(IS_TOMCAT_RUNNING);
		// The flag is replaced with false rather than left absent, so readers during the wait
		// below see an explicit false.
		MemoryStore.add(IS_TOMCAT_RUNNING, false);
		logger.debug(".............. Tomact is going to stop after 60 seconds ........"
				+ MemoryStore.get(IS_TOMCAT_RUNNING));

		try {
			logger.debug(Thread.currentThread().getName()
					+ ".............start thread sleep.............for 60 seconds .."
					+ System.currentTimeMillis());
			// Holds the container's shutdown thread for 60 seconds after the flag turns false; an
			// interrupt ends the wait early and is only logged.
			Thread.currentThread().sleep(TimeUnit.SECONDS.toMillis(60));
			logger.debug(Thread.currentThread().getName()
					+ "............. TomactTHREAD ENDED........."
					+ "........" + System.currentTimeMillis());
		} catch (InterruptedException e) {
			logger.error(" exception in BlukryptJobStopHandle......."
					+ e.getMessage());
			logger.trace("exception in BlukryptJobStopHandle......." + e);
		}
		logger.debug("Shutting down..... !");
	}

	private void getServerVersion() {
		// The file name is appended to the mount point with no separator, so the mount point needs
		// a trailing slash: "/mnt/" gives "/mnt/installed_version". An empty file logs "<N/A>".
		try (Stream<String> stream = Files.lines(Paths.get(PCHelperConstant
				.getPropertyFileValueParacloudMountPoint()
				+ "installed_version"))) {
			logger.debug("The Product Version of Server :"
					+ stream.findFirst().orElse("<N/A>"));
		} catch (IOException e) {
			logger.trace("Exception for failed to get Server Version..." + e);
			logger.error("error failed to get server version");
		}

	}

	public ComponentSettingService getComponentSettingService() {
		return componentSettingService;
	}

	public void setComponentSettingService(
			ComponentSettingService componentSettingService) {
		this.componentSettingService = componentSettingService;
	}

}
