/*
 * Sends dependency-map vertex data to the agent service and reports the result to the shared
 * failure count in AppMapService and to every attached callback. It follows the same steps as the
 * edge command: send in handleAgentCommand, then read result code 0 (sent), 1 (not sent, no error)
 * or 2 (error) in onAgentCommandCompletion. Because the count is shared, failures from node and
 * edge commands add up toward one logging limit. merge joins queued vertex commands into one
 * command with all their data and callbacks.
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
 * Sends data to app map
 *
 */
public class DependencyMapNodeCommand implements
		IConsolidableAppMapAgentServiceCommand {
	/**
	 * Vertex data to send; it grows when other node commands are merged in.
	 */
	private final List fData;
	private final IModuleFeedbackChannel fLog;
	private final List fCallbacks; 

	private static Module kModule = new Module("AppMapNodeCommand");
		
	/**
	 * A new ArrayList holds the one callback, so later merges can add to it.
	 */
	public DependencyMapNodeCommand(IAppMapDecisionSupportBean.ICallBackOnSent callback, IModuleFeedbackChannel log, List data) {
		this.fCallbacks = new ArrayList();
		this.fCallbacks.add(callback);
		this.fData = data;
		this.fLog = log;
	}
	
	/**
	 * The caller's lists are used directly and change on merge.
	 */
	public DependencyMapNodeCommand(List callbacks, IModuleFeedbackChannel log, List data) {
		this.fCallbacks = callbacks;
		this.fData = data;
		this.fLog = log;
	}
	
	/**
	 * Sends the whole list at once; connection failures are thrown to the caller.
	 */
	public void handleAgentCommand(IAppMapAgentService service) throws ConnectionException {
		// send vertex data
		if(this.fLog.isTraceEnabled(kModule)) {
			fLog.trace(kModule, new StringBuffer("Sending ").append(this.fData).toString());
		}
		service.handleUpdateVertexData( this.fData);

	}

	/**
	 * With a maximum of 3, a code-2 result at count 3 logs the data, logs the limit message and
	 * calls evaluateShutdown, while count 4 and later stay silent.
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
			// A lost connection adds to the same count as an error but is logged only at debug
			// level until the limit is reached.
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
		// Resets the count only on success, after a resume message that appears only when the
		// count had reached the limit.
		boolean successCondition = (success == 0); 
		if(successCondition) 
			if(AppMapService.getConsecutiveProblems().peek() >= AppMapService.getMaxConsecutiveErrors())
				fLog.info(kModule,  "A packet of data was successfully transmitted. Resuming logging for errors");
		if(successCondition)
			AppMapService.getConsecutiveProblems().reset();

		// All callbacks learn the result, including those taken over by merge.
		Iterator i = this.fCallbacks.iterator();
		while (i.hasNext()) {
			((IAppMapDecisionSupportBean.ICallBackOnSent) i.next()).onSent(successCondition);
		}
	}

	/**
	 * Only another node command's data and callbacks are appended; any other command is ignored.
	 */
	public void merge(IConsolidableAgentCommand command) {
		if (command instanceof DependencyMapNodeCommand) {
			this.fData.addAll(((DependencyMapNodeCommand)command).fData);
			this.fCallbacks.addAll(((DependencyMapNodeCommand)command).fCallbacks);
		}
	}

	/**
	 * The shared class-name key lets every node command be combined with every other one.
	 */
	public String getKey() {
			//keys for all commands of this type must be the same
			//in order to make them consolidable
			return this.getClass().getName();
	}

}
