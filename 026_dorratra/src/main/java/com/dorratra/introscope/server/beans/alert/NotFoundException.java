/*
 * Exception carrying the AlertName that could not be found. It sets no message, so getMessage
 * returns null.
 */
package com.dorratra.introscope.server.beans.alert;

public class NotFoundException extends Exception {

	private static final long serialVersionUID = -7108421837118722943L;
	
	private final AlertName fAlertName;
	
	public NotFoundException(final AlertName alertName) 
	{
		fAlertName = alertName;
	}
	
	public AlertName getAlertName() {
		return fAlertName;
	}

}
