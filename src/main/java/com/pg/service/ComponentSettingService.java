package com.pg.service;

import com.zallavia.paracloud.element.CloudPropertyElement;
import com.zallavia.pcbd.domain.Components;
import com.zallavia.pcbd.domain.MSAppSetting;

public interface ComponentSettingService {

		public Components getComponents(String userName, int companyId);

		public void updateComponentProperties(String userName, int companyId, long updateValue);

		public MSAppSetting getMSAppSettingsDetails(int companyId);

		public CloudPropertyElement getCloudPropertyElement(int companyId);

	}
