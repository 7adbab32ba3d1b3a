/*
 * Serves component and cloud-setting lookups by delegating to a ComponentDao and a CloudDao. Both
 * DAOs are set through setters and must be set before any lookup. Most methods pass the DAO result
 * straight through. Cloud properties are the exception: they are copied into a new element, and
 * the result is null when the DAO finds none.
 */
package com.pg.service.impl;

import com.zallavia.paracloud.element.CloudPropertyElement;
import com.zallavia.pcbd.dao.CloudDao;
import com.zallavia.pcbd.dao.ComponentDao;
import com.zallavia.pcbd.dao.impl.CloudDaoImpl;
import com.zallavia.pcbd.domain.CloudProperties;
import com.zallavia.pcbd.domain.Components;
import com.zallavia.pcbd.domain.MSAppSetting;
import com.pg.service.ComponentSettingService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;

public class ComponentSettingServiceImpl implements ComponentSettingService {
	private static Logger logger=LoggerFactory.getLogger(CloudDaoImpl.class);
	private ComponentDao componentDao;
	private CloudDao cloudDao;

	public CloudDao getCloudDao() {
		return cloudDao;
	}

	public void setCloudDao(CloudDao cloudDao) {
		this.cloudDao = cloudDao;
	}

	public ComponentDao getComponentDao() {
		return componentDao;
	}

	public void setComponentDao(ComponentDao componentDao) {
		this.componentDao = componentDao;
	}

	@Override
	public Components getComponents(String componentName, int cloudId) {
		return componentDao.getComponents(componentName, cloudId);
	}

	/**
	 * Returns null rather than an empty element when no properties exist for the cloud id.
	 */
	@Override
	public CloudPropertyElement getCloudPropertyElement(int cloudId) {
		CloudProperties cloudProperties = cloudDao.getCloudProperties(cloudId);
		CloudPropertyElement cloudPropertyElement = null;
		
		if(cloudProperties != null){
		cloudPropertyElement = new CloudPropertyElement();
		 // Spring's copyProperties copies each readable property of the domain object onto the
		 // writable property of the same name in the element. Properties that exist on only one
		 // side are left untouched.
		 BeanUtils.copyProperties(cloudProperties, cloudPropertyElement);
		}
		return cloudPropertyElement;
	}

	@Override
	public void updateComponentProperties(String gatewayName, int cloudId, long noOfThreadsUsed) {
		componentDao.updateComponentProperties(gatewayName, cloudId, noOfThreadsUsed);
		
	}
	
	@Override
	public MSAppSetting getMSAppSettingsDetails(int cloudId){
	
		return componentDao.getMSAppSettingsDetails(cloudId);
	}
}
