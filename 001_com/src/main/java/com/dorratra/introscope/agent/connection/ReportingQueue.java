/*
 * Buffers agent commands between producers calling add and a consumer looping on
 * handleNextAgentCommand, with a size limit read from the "introscope.agent.reportingqueue.size"
 * property (default 100). Connection events gate intake: connectionDown stops it and empties the
 * queue, while connectionUp empties the queue and reopens intake but drops everything until a
 * first-timeslice command arrives. That command clears anything left and becomes the first queued
 * entry, after which every command passes the gate.
 */
package com.dorratra.introscope.agent.connection;

import com.dorratra.introscope.spec.server.beans.agent.IAgentBridgeService;
import com.dorratra.util.adt.BlockingQueue;
import com.dorratra.util.feedback.DelegatingFeedbackChannel;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.properties.hot.PositiveIntegerConfigurationProperty;
import com.dorratra.util.text.IStringLocalizer;

class ReportingQueue implements IServerConnectionNotification {
	private static Module sModule = new Module("ReportingQueue");
	static final private String kSizeName="introscope.agent.reportingqueue.size";
	static final private int	kSizeDefault=100;

	
	private final BlockingQueue fQueue;
	private boolean fIsWaitingForInitialTimeSlice;
	private boolean fEnqueuingCommands;
	
	private final IStringLocalizer fLocalizer;
	private final IModuleFeedbackChannel fFeedback;
	/**
	 * Written by the configuration property's set callback rather than assigned directly.
	 */
	private int fSize;	
	public ReportingQueue(ConfigurationManager propManager,
						  IStringLocalizer stringLocalizer,
						  IModuleFeedbackChannel feedback) {
	
		fLocalizer = stringLocalizer;
		fFeedback = new DelegatingFeedbackChannel(feedback, sModule);
		fQueue = new BlockingQueue(sModule.getName(), fFeedback);
		PositiveIntegerConfigurationProperty prop =
			new PositiveIntegerConfigurationProperty(
				kSizeName,
				Integer.valueOf(kSizeDefault),
				fFeedback,
				sModule,fLocalizer) {
				public void set(Object value) {
					fSize = ((Integer) value).intValue();
				}
			};
		// setLimit reads fSize, so it has to follow this add, which is where the property can hand
		// its value to set.
		propManager.add(prop, true);
		fQueue.setLimit(fSize);
		fQueue.setDebuggingFeature("com.dorratra.util.adt.LimitingQueue.log.drops",null,1);		
	
	}

	public boolean add(IAgentCommand command, IAgentBridgeService agentBridge ) {
		// Returns false without queuing when the gate drops the command; otherwise the result is
		// the queue's own enqueue answer.
		if(shouldDropData(command)){
			return false;
		}
		return fQueue.enqueue(command);
	}
	public boolean handleNextAgentCommand() throws Exception {
		IAgentCommand command;
		try {
			// Any exception while waiting, such as an interrupt, yields false with nothing
			// handled; exceptions thrown by the command itself are not caught and reach the
			// caller.
			command = (IAgentCommand) fQueue.interruptableDequeue(1);
		} catch (Exception e) {
			return false;
		}
		command.handleAgentCommand();
		return true;
	}

	public void clear() {
		fQueue.removeAllElements();

	}

	public void connectionUp() {
		clear();
		setEnqueuingStartingWithInitialTimeslice();
	}

	public void connectionDown() {
		// Intake is closed before the clear, so commands arriving afterwards are refused rather
		// than queued for the next connection.
		setEnqueuingCommands(false);
		clear();
	}
	private synchronized boolean shouldDropData(IAgentCommand command) {
		boolean dropData=false;
		if(!isEnqueuingCommands()){
			getFeedbackChannel().trace("dropping data.");
			dropData = true;
		}
		else if(isWaitingForInitialTimeSlice()){
			// Example after connectionUp: a TransactionAgentCommand is dropped, then a
			// TimesliceAgentCommand with isFirstTimeslice true ends the wait, clears the queue and
			// is enqueued by add; later commands of any kind pass.
			if(!isInitialTimeslice(command)){
				getFeedbackChannel().trace("dropping data: not an initial timeslice");
				dropData = true;
			}else{
				setFoundInitialTimeslice();
				// ensure that there are no other commands enqueued, that might have
				// arrived before the initial timeslice
				clear();
				dropData = false;
			}
		}
		return dropData;
	}
	private boolean isInitialTimeslice(IAgentCommand command) {
		return command instanceof TimesliceAgentCommand && ((TimesliceAgentCommand)command).isFirstTimeslice();
	}

	private IModuleFeedbackChannel getFeedbackChannel() {
		return fFeedback;
	}
	private synchronized boolean isEnqueuingCommands() {
		return fEnqueuingCommands;
	}

	
	private synchronized void setEnqueuingStartingWithInitialTimeslice() {
		fIsWaitingForInitialTimeSlice = true;
		
		setEnqueuingCommands(true);
	}

	private synchronized boolean isWaitingForInitialTimeSlice() {
		return fIsWaitingForInitialTimeSlice;
	}
	
	private synchronized void setFoundInitialTimeslice() {
		fIsWaitingForInitialTimeSlice = false;
	}
	
	private synchronized void setEnqueuingCommands(boolean enqueuingCommands) {
		fEnqueuingCommands=enqueuingCommands;
	}
}
