/*
 * Checked exception whose message is the MBean object name and the attribute name joined by a
 * single space.
 */
package com.dorratra.introscope.agent.wldf;

import javax.management.ObjectName;

public final class WLDFDataUnavailableException extends Exception {
	private static final long serialVersionUID = -92781518870060904L;

	public WLDFDataUnavailableException(ObjectName on, String attribute) {
		super(on + " " + attribute);
	}
}
