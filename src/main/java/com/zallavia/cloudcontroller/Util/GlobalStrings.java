/*
 * Names configuration strings: the defaults file path, install paths and property keys. toString
 * returns the stored text, so Config uses a constant directly as a file path or a property key.
 */
package com.zallavia.cloudcontroller.Util;

public enum GlobalStrings {
	CONFIG_PATH_ENV("CLOUDCONTROLLER_INSTALL"),
	ETC_DEFAULT_PARAMS("/etc/default/CloudController"),
	DEFAULT_INSTALL_PATH("/var/lib/CloudController/"),

	CONFIG_PATH("configs/config.properties"), LOG_FILE_CONFIG("LogFileConfig"),
	SERVICE_POLL_TIME("ServicePollTime"), SERVICE_ROLE("Role"),SERVICE_ROLE_CONTROLLER("controller"),
	TOKEN_PATH("TokenPath"), CONTROLLER_NAME("ControllerName"), PRODUCT_VERSION("ProductVersion"),
	GATEWAY_NAME("GatewayName"), CLOUD_NAME("CloudName");

	private final String value;

	private GlobalStrings(String name) {
		value = name;
	}

	public String toString() {
		return value;
	}
}
