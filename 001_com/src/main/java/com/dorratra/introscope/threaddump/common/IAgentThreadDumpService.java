/*
 * Declares the message-service calls an agent offers for taking a single thread dump and for
 * starting and stopping a thread stack collection session.
 */
package com.dorratra.introscope.threaddump.common;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.IMessageService;

/**
 * Services offered by the agent for thread dumps and thread stack
 * collection sessions.
 */
public interface IAgentThreadDumpService extends IMessageService {
	/**
	 * Endpoint path for thread stack snapshot events, exposed as a constant to implementers and
	 * callers.
	 */
	public static final String kThreadStackSnapshotEventEndpoint = "apm/appmap/events/thread/snapshots";
	
	public boolean isThreadDumpSupported() throws ConnectionException;
	/**
	 * Besides connection failures, this call declares TDAgentException for agent-side errors and
	 * UnsupportedOperationException.
	 */
	public WrapperWilyThreaddump getThreadDump(String agentName, String note) throws ConnectionException, UnsupportedOperationException,TDAgentException;
	public boolean startThreadStackCollectionSession(String remoteHost, String fIntroscopeAgentName, long thresholdTime, long duration,int timeInterval, int stacksize, boolean toFile, boolean pausePlay) throws ConnectionException;
	public boolean stopThreadStackCollectionSession() throws ConnectionException;

}
