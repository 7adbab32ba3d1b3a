/*
 * Empty public class with no fields or methods, so instances carry no data.
 */
package com.pg.domain;

public class MailRestoreFileInfo {


}
