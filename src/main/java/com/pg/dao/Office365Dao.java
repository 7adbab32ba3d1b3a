/*
 * Reads stored authorization token elements for a cloud or user, and a folder name per cloud.
 */
package com.pg.dao;

import com.pg.element.PciAuthorizationTokenElement;

public interface Office365Dao {

	public PciAuthorizationTokenElement getAccessToken(PciAuthorizationTokenElement pciAuthorizationTokenElement);

	public PciAuthorizationTokenElement getMSGTokenElement(int cloudId, String userName);

	public String getOdbFolderName(int cloudId);
}
