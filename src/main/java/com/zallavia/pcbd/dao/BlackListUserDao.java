/*
 * Contract for blacklist entries keyed by user name and local host. Entries can be saved, looked
 * up, given a response code, or deleted per user.
 */
package com.zallavia.pcbd.dao;

import com.zallavia.pcbd.domain.BlackListUser;

public interface BlackListUserDao {

	public void deleteBlackListUserByUserName(int cloudId, String userName);

	public BlackListUser getBlackListUserbyName(int cloudId, String userName, String localHost);

	public void saveBlackListUser(int cloudId, BlackListUser blackListUser);

	public void updateBlackListUserWithCode(int cloudId, String userName, String localHost, String responseCode);
}
