package com.pg.util;

import java.text.SimpleDateFormat;
import java.util.Date;

import com.pg.helper.constant.GeneralHelperConstant;

/**
 * Search-index file location relative to the ZallaVia folder, as the controllers build it:
 * "dd-MM-yyyy/&lt;millis&gt;&lt;md5&gt;".
 */
public class PathGenerator {

	private PathGenerator() {
	}

	public static String getFsPath(String md5) {
		// One Date feeds both the folder name and the millis, so the two never disagree.
		Date date = new Date();
		// A new SimpleDateFormat per call, since instances are not thread-safe; it uses the
		// default time zone.
		return new SimpleDateFormat("dd-MM-yyyy").format(date) + GeneralHelperConstant.CLOUD_PATH_SEPARATOR
				+ date.getTime() + md5;
	}
}
