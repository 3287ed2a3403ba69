/*
 * Buffers agent commands in a bounded blocking queue and drains them on a heartbeat thread,
 * merging consolidatable commands that share a key before running them. The public constructor
 * chains to the private one, which builds the heartbeat and queue, and then registers hot
 * configuration properties for queue size and drain period. Their set callbacks write fSize and
 * fWait and, once initialized, schedule resetBehavior on the heartbeat. resetBehavior applies the
 * size limit and replaces the SendFromQueue behavior. connectionUp clears the queue and restarts
 * draining, connectionDown clears it and kills the behavior, and start must be called for the
 * heartbeat to run.
 */
package com.dorratra.introscope.agent.connection;

import com.dorratra.util.adt.BlockingQueue;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.heartbeat.IntervalHeartbeat;
import com.dorratra.util.heartbeat.WaitAndExecuteBehavior;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.properties.hot.PositiveIntegerConfigurationProperty;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.thread.IThreadFactory;
import com.dorratra.wilyassert.AssertionFailureException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

class CommandQueue implements IServerConnectionNotification
{
	private final static Module kModule = new Module ("CommandQueue");
	
	private final static String kSizeName = "introscope.agent.appmap.queue.size";
	private final static String kSizeDefault = "1000";
	
	private final static String kWaitName = "introscope.agent.appmap.queue.period";
	private final static String kWaitDefault = "1000";
	
	private final BlockingQueue	fQueue;
	
	/**
	 * Replaced only inside synchronized resetBehavior, which kills the previous instance first.
	 */
	private volatile SendFromQueue	fBehavior;
	
	private final IStringLocalizer fLocalizer;
	private final IModuleFeedbackChannel fFeedback;
	
	private volatile int fWait;
	private volatile int fSize;
	
	private final IntervalHeartbeat	fHeartbeat;
	
	public CommandQueue (final ConfigurationManager manager, final IThreadFactory factory, 
			final IStringLocalizer localizer, final IModuleFeedbackChannel feedback)
	{
		this (factory, localizer, feedback);
		
		try
		{
			final PositiveIntegerConfigurationProperty sizeProperty = 
				new PositiveIntegerConfigurationProperty (kSizeName, new Integer (kSizeDefault), feedback, kModule, localizer)
				{
					public void set (final Object value)
					{
						fSize = ((Integer) value).intValue();
						
						// The rebuild is deferred to the heartbeat rather than done inside the
						// callback; the constructor's own resetBehavior call covers startup.
						if (isInitialized())
							scheduleResetBehavior();
					}
				};
			
			final PositiveIntegerConfigurationProperty waitProperty = 
				new PositiveIntegerConfigurationProperty (kWaitName, new Integer (kWaitDefault), feedback, kModule, localizer)
				{
					public void set (final Object value)
					{
						fWait = ((Integer) value).intValue();

						if (isInitialized())
							scheduleResetBehavior();
					}
				};
			
			manager.add (sizeProperty, true);
			manager.add (waitProperty, true);
		}
		catch (final AssertionFailureException e)
		{
			// A registration failure is only printed, and construction still reaches resetBehavior
			// with whatever size and wait have been set.
			e.printStackTrace();
		}
		
		resetBehavior();
	}
	
	
	protected void scheduleResetBehavior()
	{
		// Registers itself with the heartbeat on construction
		new WaitAndExecuteBehavior(fHeartbeat, 1, "Reset Behavior After Property Change")
				{
					protected boolean execute()
					{
						resetBehavior();
						
						return true;
					}
				};
	}
	
	
	private CommandQueue (final IThreadFactory factory, final IStringLocalizer localizer, final IModuleFeedbackChannel feedback)
	{
		fHeartbeat = new IntervalHeartbeat ("Command Queue", factory, feedback, localizer);
		
		fLocalizer = localizer;
		fFeedback = feedback;
		fQueue = new BlockingQueue (kModule.getName(), fFeedback);
	}
	
	
	/**
	 * Synchronized with connectionDown so that killing and replacing the behavior happen as one
	 * step.
	 */
	private synchronized void resetBehavior()
	{
		fQueue.setLimit (fSize);
		
		if (fBehavior != null)
			fBehavior.kill();

		final long lWait = fWait;
		fBehavior = new SendFromQueue (fHeartbeat, lWait);
	}
	
	
	public void start()
	{
		fHeartbeat.start();
	}

	
	public boolean add (final IAgentCommand data)
	{
		return fQueue.enqueue (data);
	}
	
	
	/**
	 * Returns false when the dequeue throws, which ends the drain loop in execute. A keyed
	 * consolidated command is stored as the accumulator if it is the first for its key; otherwise
	 * it is added into that accumulator. Other commands run at once. Example: A(key k), B(key k),
	 * then plain C runs C immediately and leaves A holding B for after the loop.
	 */
	private boolean handleNextAgentCommand (final Map consolidatedCommands) throws Exception
	{
		final IAgentCommand command;
		
		try
		{
			command = (IAgentCommand) fQueue.interruptableDequeue (1);
		}
		catch (final Exception e)
		{
			return false;
		}
		
		if (command instanceof IConsolidatedAgentCommand)
		{
			final IConsolidableAgentCommand wrappedCommand = ((IConsolidatedAgentCommand) command).getConsolidableAgentCommand();
			
			if (wrappedCommand != null)
			{
				final String key = wrappedCommand.getKey();
				
				if (key != null)
				{
					IConsolidatedAgentCommand consolidated = (IConsolidatedAgentCommand) consolidatedCommands.get (key);
					
					if (consolidated == null)
					{
						consolidated = (IConsolidatedAgentCommand) command;
						consolidatedCommands.put (key, consolidated);
					}
					else
					{
						consolidated.add ((IConsolidatedAgentCommand) command);
					}
				}
			}
			else
			{
				command.handleAgentCommand();
			}
		}
		else
		{
			command.handleAgentCommand();
		}
		
		return true;
	}
	
	
	public void connectionUp()
	{
		// The queue is emptied before the behavior is rebuilt, so commands queued while
		// disconnected are not sent on the new connection.
		clear();
		resetBehavior();
	}


	public void connectionDown()
	{
		clear();
		
		synchronized (this)
		{
			fBehavior.kill();
		}
	}
	
	
	private void clear()
	{
		fQueue.removeAllElements();
	}
	
	
	private IStringLocalizer getLocalizer()
	{
		return fLocalizer;
	}
	
	
	private IModuleFeedbackChannel getFeedbackChannel()
	{
		return fFeedback;
	}

	
	private class SendFromQueue extends WaitAndExecuteBehavior
	{
		public SendFromQueue (final IntervalHeartbeat register, final long wait)
		{
			super (register, wait, "SendFromQueue");
		}

		
		/**
		 * A Throwable from one command is logged, and draining continues with the next command.
		 */
		protected boolean execute()
		{
			boolean isSuccessful = true;
			final Map consolidatedCommands = new HashMap();
			
			while (isSuccessful)
			{
				try
				{
					isSuccessful = handleNextAgentCommand (consolidatedCommands);
				}
				catch (final Throwable t)
				{
					getFeedbackChannel().error (kModule, getLocalizer().IStringLocalizer_getLocalizedString ("Agent_JIP_Protocol_Reporter_Exception_Message"));
					getFeedbackChannel().verbose (t);
				}
			}
			
			// Merged commands run only after the drain ends, once per key per pass.
			final Iterator i = consolidatedCommands.entrySet().iterator();
			while (i.hasNext())
			{
				final Map.Entry e = (Map.Entry) i.next();
				
				try
				{
					((IAgentCommand) e.getValue()).handleAgentCommand();
				}
				catch (final Throwable t)
				{
					getFeedbackChannel().error (kModule, getLocalizer().IStringLocalizer_getLocalizedString ("Agent_JIP_Protocol_Reporter_Exception_Message"));
					getFeedbackChannel().verbose (t);
				}
			}
			
			return false;
		}
	}
	
}
