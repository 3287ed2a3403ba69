package com.dorratra.introscope.spec.server.beans.snmp;

import com.dorratra.introscope.spec.metric.Frequency;
import com.dorratra.introscope.spec.server.beans.session.IllegalActivityException;
import com.dorratra.introscope.spec.server.beans.session.IllegalSessionException;
import com.dorratra.introscope.spec.server.beans.session.SessionToken;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.IMessageService;

/**
 * The SNMP service interface provides the method signatures for managing the SNMP configuration.
 */

public
interface ISnmpService
extends IMessageService
{

	/**
	 * Specifies if method calls are enabled for the system.
	 * @throws ConnectionException
	 */
	
	public boolean isEnabled() 
	throws ConnectionException;	
	
	/**
	 * Specifies if notifications are enabled on the system.
	 * @throws ConnectionException
	 */
	
	public boolean isNotificationEnabled() 
	throws ConnectionException;	

	/**
	 * <p>
	 * Publish the contents of the SNMP mib.
	 * </p>
	 * 
	 * @param token session to utilize 
	 * @param frequency timer instance to trigger the mib republication upon
	 * @param period how often in second to refresh the mib
	 * @throws ConnectionException
	 * @throws IllegalSessionException
	 * @throws IllegalActivityException
	 * @throws SnmpException 
	 */
	
	public	void	publishMib(
	    final SessionToken token, 
			final Frequency frequency,
			final Integer period 	) 
	throws ConnectionException, 
				 IllegalSessionException, 
				 IllegalActivityException, SnmpException;
		
	/**
	 * <p>
	 * Send out a general notification via SNMP.
	 * </p>
	 * @param message text of the notification to send out
	 * @throws ConnectionException
	 * @throws SnmpException
	 */
	
	public	void	sendNotification( 
			final String message )
	throws	ConnectionException, SnmpException;
    		
}
