/*
 * Contract for a component's settings looked up by name and cloud, for updating its thread usage,
 * and for the cloud's MSAppSetting.
 */
package com.zallavia.pcbd.dao;

import com.zallavia.pcbd.domain.Components;
import com.zallavia.pcbd.domain.MSAppSetting;

public interface ComponentDao {

	public Components getComponents(String componentName, int cloudId);

	public void updateComponentProperties(String componentName, int cloudId, long noOfThreadsUsed);

	public MSAppSetting getMSAppSettingsDetails(int cloudId);
}
