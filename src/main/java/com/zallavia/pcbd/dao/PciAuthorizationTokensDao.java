/*
 * Contract for loading the MSGTokens record of a cloud.
 */
package com.zallavia.pcbd.dao;

import com.zallavia.pcbd.domain.MSGTokens;

public interface PciAuthorizationTokensDao {

	public MSGTokens getMSGTokens(int cloudId);
}
