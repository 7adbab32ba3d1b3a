/*
 * Associates a component name with a map of String properties; the map is held by reference and is
 * null until set.
 */
package com.zallavia.pcbd.domain;

import java.util.Map;

public class Components {

	private String componentName;
	/**
	 * The values are Strings, so any typed setting has to be parsed by the reader.
	 */
	private Map<String,String> componentsProperties;

	public String getComponentName() {
		return componentName;
	}

	public void setComponentName(String componentName) {
		this.componentName = componentName;
	}

	public Map<String,String> getComponentsProperties() {
		return componentsProperties;
	}

	public void setComponentsProperties(Map<String,String> componentsProperties) {
		this.componentsProperties = componentsProperties;
	}
}
