/*
 * The server's stand-in: the property service of the server (not in this repo), which gives clients the values of
 * the server's settings. It is no part of the product.
 */
package com.dorratra.standin.server;

import com.dorratra.introscope.spec.server.beans.properties.IPropertyService;

/**
 * The stand-in's settings are its system properties.
 */
final class PropertyService implements IPropertyService {

	public String getProperty(String propertyName) {
		return System.getProperty(propertyName);
	}

	public String getProperty(String propertyName, String defaultValue) {
		return System.getProperty(propertyName, defaultValue);
	}
}
