/*
 * Non-instantiable holder for the slash used to join cloud path segments.
 */
package com.pg.helper.constant;

public class GeneralHelperConstant {

	public static final String CLOUD_PATH_SEPARATOR = "/";

	private GeneralHelperConstant() {
	}
}
