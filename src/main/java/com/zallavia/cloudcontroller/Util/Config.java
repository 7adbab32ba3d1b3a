/*
 * Loads key-value settings once from the file at ETC_DEFAULT_PARAMS into a single shared instance
 * and serves them by GlobalStrings key. The initialized flag records whether that load succeeded;
 * property lookups and enabling interactive mode check it first and only log when it is false.
 */
package com.zallavia.cloudcontroller.Util;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum Config {
	GETINST;

	private Properties prop = null;
	private boolean initialized = false;
	private boolean isInteractive = false;
	private boolean isController = false;
	private String InstallFilePath = null;

	private final Logger logger = LoggerFactory.getLogger(Config.class);

	/**
	 * Runs once, when GETINST is first used; a missing or unreadable file is logged, not thrown,
	 * leaving prop null and initialized false.
	 */
	Config() {
		try (InputStream input = new FileInputStream(GlobalStrings.ETC_DEFAULT_PARAMS.toString());) {
			prop = new Properties();
			prop.load(input);
			initialized = true;
		} catch (FileNotFoundException e) {
			initialized = false;
			logger.error("Failed to get file ", e);
		} catch (IOException e) {
			initialized = false;
			logger.error("Error happened ", e);
		}
	}

	/**
	 * Reads the file again into local props for the install path, but takes Role from the already
	 * loaded prop and sets isController as a side effect; returns null on any IOException.
	 */
	private String getEnvironmentConfig() {
		Properties props = new Properties();
		try {
			props.load(new FileInputStream(GlobalStrings.ETC_DEFAULT_PARAMS.toString()));
			Optional<String> serviceRole = getProperty(GlobalStrings.SERVICE_ROLE);
			serviceRole.ifPresent((role) -> {
				if (role.equals("controller"))
					isController = true;
				else
					isController = false;
			});
			return props.getProperty(GlobalStrings.CONFIG_PATH_ENV.toString());
		} catch (IOException e) {
			return null;
		}
	}

	public boolean isInit() {
		return initialized;
	}

	private Optional<String> getProperty(String property) {
		if (!initialized) {
			logger.error("Config not initialized to fetch " + property);
			return Optional.empty();
		}
		// Trimming strips surrounding whitespace, so a stored " controller " becomes "controller";
		// an absent key yields Optional.empty().
		String value = prop.getProperty(property);
		if (value != null)
			value = value.trim();
		return Optional.ofNullable(value);
	}

	public Optional<String> getProperty(GlobalStrings value) {
		return getProperty(value.toString());
	}

	public void enableServiceInteractive() {
		if (!initialized) {
			logger.error("Config not initialized");
		} else {
			isInteractive = true;
		}
	}

	public boolean isServiceInteractive() {
		return isInteractive;
	}

	public boolean isController() {
		return isController;
	}
}
