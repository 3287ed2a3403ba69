/*
 * Sends a batch of dependency-map edge data to the agent service and, once the send finishes,
 * updates a shared count of consecutive failures before notifying every waiting callback.
 * handleAgentCommand passes the data on, and onAgentCommandCompletion then reads the result code:
 * 0 is success, 1 means the data was not sent without an error, and 2 is a send error. The failure
 * count lives in AppMapService, so edge and node commands share it. Commands of this class can be
 * combined through merge, because getKey returns the same value for every instance.
 */
package com.dorratra.introscope.appmap.agent.connection;

import com.dorratra.introscope.agent.connection.IConsolidableAgentCommand;
import com.dorratra.introscope.agent.connection.IConsolidableAppMapAgentServiceCommand;
import com.dorratra.introscope.appmap.agent.AppMapService;
import com.dorratra.introscope.spec.agent.beans.appmap.IAppMapDecisionSupportBean;
import com.dorratra.introscope.spec.server.beans.agent.IAppMapAgentService;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Notifies the server about change to MAP's topology (new edges).
 *
 */
public class DependencyMapEdgeCommand implements IConsolidableAppMapAgentServiceCommand {
	private static Module kModule = new Module("AppMapEdgeCommand");

	/**
	 * Edge data to send; merge appends other commands' data here, so this list must accept
	 * additions.
	 */
	private final List fData;
	private final List fCallbacks; 
	private IModuleFeedbackChannel fLog;
	
	/**
	 * Keeps the given lists as they are, so the caller's callback list grows when another command
	 * is merged in.
	 */
	public DependencyMapEdgeCommand(List callback, IModuleFeedbackChannel log, List data) {
		this.fCallbacks = callback;
		this.fData = data;
		this.fLog = log;
	}
	
	/**
	 * Wraps the single callback in a new ArrayList, so this command can take further callbacks
	 * from merge.
	 */
	public DependencyMapEdgeCommand(IAppMapDecisionSupportBean.ICallBackOnSent callback, IModuleFeedbackChannel log, List data) {
		this.fCallbacks = new ArrayList();
		this.fCallbacks.add(callback);
		this.fData = data;
		this.fLog = log;
	}
	
	/**
	 * The whole list goes out in one call; a ConnectionException is passed up to the caller, and
	 * completion is reported separately.
	 */
	public void handleAgentCommand(IAppMapAgentService service) throws ConnectionException {
		if(this.fLog.isTraceEnabled(kModule)) {
			fLog.trace(kModule, new StringBuffer("Sending metrics for ").append(this.fData).toString());
		}
		service.handleUpdateEdgeData( this.fData);
	}

	/**
	 * Only the count value returned by next() controls logging. Take a maximum of 5: returns 1 to
	 * 4 log each failure, 5 logs the limit message and calls evaluateShutdown, and 6 onward log
	 * nothing. Code 1 logs below the limit only at debug level. Other codes do not touch the
	 * count.
	 */
	public void onAgentCommandCompletion(int success) {
		// log a fact that data could not be sent because of an error
		if(success == 2) {
			int consecutiveErrors = AppMapService.getConsecutiveProblems().next();
			if(consecutiveErrors < AppMapService.getMaxConsecutiveErrors()) {
				fLog.error(kModule, new StringBuffer("Cannot send ").append(this.fData).toString());
				fLog.debug(kModule, new StringBuffer("This is the ")
					.append(consecutiveErrors).append(" error").toString());			
			}
			else if( consecutiveErrors == AppMapService.getMaxConsecutiveErrors()) {
				fLog.error(kModule, new StringBuffer("Cannot send ").append(this.fData).toString());
				fLog.error(kModule, new StringBuffer("Reached the limit of ")
				.append(consecutiveErrors)
				.append(" for reporting app map data send errors. ")
				.append(" Additional errors will not be logged until ")
				.append("at least one packet of app map data get successfully delivered").toString());
				AppMapService.evaluateShutdown();
			}
		}
		// log a fact that data could not be sent, but not an error
		else if(success == 1) {
			int consecutiveErrors  = AppMapService.getConsecutiveProblems().next();
			if(consecutiveErrors < AppMapService.getMaxConsecutiveErrors()) {
				if(fLog.isDebugEnabled(kModule))
					fLog.debug(kModule, new StringBuffer("Rolling back data because connection is not available.")
						.append(this.fData).toString());
			}
			else if( consecutiveErrors == AppMapService.getMaxConsecutiveErrors()) {
				fLog.error(kModule, new StringBuffer("Reached the limit of ")
				.append(consecutiveErrors)
				.append(" for reporting app map data send errors. ")
				.append(" Additional errors will not be logged until ")
				.append("at least one packet of app map data get successfully delivered").toString());
				AppMapService.evaluateShutdown();

			}

		}
		// Logs that error logging resumes only if the count had reached the limit; the count is
		// then reset, so the next failure starts again at the bottom.
		boolean successCondition = (success == 0); 
		if(successCondition) 
			if(AppMapService.getConsecutiveProblems().peek() >= AppMapService.getMaxConsecutiveErrors())
				fLog.info(kModule,  "A packet of data was successfully transmitted. Resuming logging for errors");
		
		if(successCondition)
			AppMapService.getConsecutiveProblems().reset();
		
		// Each callback is called for every result code, with true only for code 0.
		Iterator i = this.fCallbacks.iterator();
		while (i.hasNext()) {
			((IAppMapDecisionSupportBean.ICallBackOnSent) i.next()).onSent((success == 0));
		}
	}

	/**
	 * Commands of any other type are ignored; the other command's lists are copied in and left
	 * unchanged.
	 */
	public void merge(IConsolidableAgentCommand command) {
		if (command instanceof DependencyMapEdgeCommand) {
			//append metric to metric collection
			this.fData.addAll(((DependencyMapEdgeCommand)command).fData);
			this.fCallbacks.addAll(((DependencyMapEdgeCommand)command).fCallbacks);
		}
	}

	/**
	 * Uses the class name as the key, so every instance of this class reports the same key.
	 */
	public String getKey() {
			//keys for all commands of this type must be the same
			//in order to make them consolidable
			return this.getClass().getName();
	}

}
