/*
 * Declares settings lookups, each keyed by an int companyId: components by name, MS app settings
 * and cloud properties, plus an update that records a gateway's thread count.
 */
package com.pg.service;

import com.zallavia.paracloud.element.CloudPropertyElement;
import com.zallavia.pcbd.domain.Components;
import com.zallavia.pcbd.domain.MSAppSetting;

public interface ComponentSettingService {

		public Components getComponents(String componentName, int companyId);

		public void updateComponentProperties(String gatewayName, int companyId, long noOfThreadsUsed);

		public MSAppSetting getMSAppSettingsDetails(int companyId);

		public CloudPropertyElement getCloudPropertyElement(int companyId);

	}
