package com.dorratra.introscope.spec.server.beans.extension;

import com.dorratra.introscope.util.PluginData;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.IIsengardCompressed;
import com.dorratra.isengard.messageprimitives.service.IMessageService;
import com.dorratra.util.extension.IExtension;

import java.io.IOException;

/**
 * Centralized Extension Manager (CEM)
 */

public interface ICentralizedExtensionManager extends IMessageService, IIsengardCompressed
{
	public static final String WS_EXT = "ws-plugins"; //$NON-NLS-1$
	
	/**
	 * Loads the extensions for the Workstation from the Server.
	 */
	public IExtension[] getWorkstationExtensions () throws ConnectionException;
	
	/**
	 * Loads the list of available Workstation plugins from the server.
	 */
	public PluginData[] getWorkstationPluginsList () throws ConnectionException;
	
	/**
	 * Loads the specified Workstation plugin from the Server. 
	 */
	public byte[] getPlugin (String name) throws ConnectionException,IOException;
	
}
