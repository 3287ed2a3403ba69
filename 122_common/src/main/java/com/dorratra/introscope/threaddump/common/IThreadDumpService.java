/*
 * Declares thread dump operations keyed by a session token and an agent name, on top of those
 * inherited from IThreadDumpServiceCommon. Dumps come back as WrapperWilyThreaddump, and
 * TDFileInfo entries listed for an agent can be passed back to fetch one stored dump.
 */
package com.dorratra.introscope.threaddump.common;

import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.metric.AgentNotFoundException;
import com.dorratra.introscope.spec.server.beans.agentservice.UnknownAgentException;
import com.dorratra.introscope.spec.server.beans.session.SessionToken;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.ServiceException;

public interface IThreadDumpService extends IThreadDumpServiceCommon
{
	/**
	 * Only this overload declares the agent and service failure exceptions; the other methods here
	 * declare just ConnectionException.
	 */
	WrapperWilyThreaddump getThreadDump(SessionToken sessionToken, AgentName agentName, String TimeStamp, String mFileName) throws ConnectionException, 
			UnsupportedOperationException, AgentNotFoundException, ServiceException, TDAgentException, UnknownAgentException;
	
	boolean checkEMThreadDumpEnableProperty(SessionToken sessionToken, AgentName agentName) throws ConnectionException;
	
	/** Whether the agent's JVM can take thread dumps (the agent's IAgentThreadDumpService answers). */
	boolean isThreadDumpSupported(AgentName agentName) throws ConnectionException;
	
	WrapperWilyThreaddump getThreadDump(SessionToken sessionToken, AgentName agentName) throws ConnectionException;
	
	TDFileInfo[] getFileNamesofAgent(SessionToken sessionToken, AgentName agentName) throws ConnectionException;
	
	/**
	 * Takes the same TDFileInfo type that getFileNamesofAgent returns in its array.
	 */
	WrapperWilyThreaddump getThreadDump(SessionToken sessionToken, TDFileInfo fileinfo, AgentName agentName) throws ConnectionException;
}
