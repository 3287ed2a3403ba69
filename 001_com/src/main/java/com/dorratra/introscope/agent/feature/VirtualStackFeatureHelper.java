/*
 * Builds an error-snapshot transaction trace tree from a chain of agent stack elements.
 * getTransactionSnapshotFromStack collects the elements visited by StackRecursionHelper starting
 * at the given element, then pops them one by one and turns each into nodes. It hangs each new
 * node under the leftmost leaf of the tree built so far. InvocationData elements become a chain of
 * nodes, one per blame start cursor, filled by fillComponentParams with probe, thread and error
 * parameters; other elements become one node with callback parameters. All nodes share a single
 * event time, and only nodes built from the starting element carry the Throwable.
 */
package com.dorratra.introscope.agent.feature;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.blame.IFactoryLevelParameterCallback;
import com.dorratra.introscope.agent.blame.VirtualStack;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.WrappedInvocationData;
import com.dorratra.introscope.agent.trace.cas.BlameTransactionElement;
import com.dorratra.introscope.agent.trace.cas.INotAnOldModeStallSubscriber;
import com.dorratra.introscope.agent.trace.cas.IStackElementCallbackOnRecursion;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.cas.StackRecursionHelper;
import com.dorratra.introscope.agent.trace.hc2.TransactionHarvestHelper;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.util.clock.MasterClock;

import java.util.HashMap;
import java.util.Stack;

/**
 * Holds only static helpers and no instance state.
 */
public class VirtualStackFeatureHelper {

	/**
	 * Returns null when the first popped element yields no node; otherwise returns the root,
	 * possibly replaced by a business transaction wrapper, with its "Trace Type" set to
	 * "ErrorSnapshot".
	 */
	public static TransactionComponentData getTransactionSnapshotFromStack (IStackElement data,
			final Runnable t, final Throwable error, final String errorMessage)
	{
		// Stack is LIFO, so the element visited last is popped first and becomes the root of the
		// snapshot.
		final Stack<IStackElement> stack = new Stack<IStackElement>();
		StackRecursionHelper.staticSafeRecurseAccessParent (data, new IStackElementCallbackOnRecursion ()
				{
				public boolean doOnElement(IStackElement pivot)
					{
					// Elements of these two types get no node of their own in the snapshot.
					if ((!(pivot instanceof INotAnOldModeStallSubscriber)) && (!(pivot instanceof WrappedInvocationData)))
						{
						stack.push(pivot);
						}
					// DO recurse to the end
					return false;
					}
				});
		
		Throwable errorForData;
		// If every visited element was filtered out, the stack is empty and pop throws
		// EmptyStackException.
		IStackElement popped = stack.pop();
		// Identity comparison: only nodes built from the exact starting element get the Throwable,
		// while every node still receives errorMessage.
		if (popped == data)
			{
			errorForData = error;
			}
		else
			{
			errorForData = null;
			}
		TransactionComponentData root = null;
		// Read once so every node's duration ends at the same instant; an element started at 1000
		// with the event at 1250 gets a duration of 250.
		long eventTime = MasterClock.currentTimeMillis();

		if (popped instanceof InvocationData)
			{
			root = getTransanctionSnapShotFromInvocationData(t, errorMessage, errorForData, (InvocationData) popped, eventTime);
			}
		else
			{
			root = getTransanctionSnapshotFromStackElement(t, errorMessage, errorForData, popped, eventTime);
			}

		// An InvocationData without a cursor, or without any blame start cursor, yields null here.
		if (root == null)
			{
			return null;
			}
		
		// New nodes go under the leftmost leaf, so a multi-node chain from one InvocationData is
		// extended at its tail, not its head.
		TransactionComponentData cursor = root.getLeftmostLeafOrSelf();
		if (cursor == null)
			{
			return root;
			}
		while (!stack.isEmpty())
			{
			popped = stack.pop();

			if (popped == data)
				{
				errorForData = error;
				}
			else
				{
				errorForData = null;
				}
			
			TransactionComponentData child;
			if (popped instanceof InvocationData)
				{
				child = getTransanctionSnapShotFromInvocationData(t, errorMessage, errorForData, (InvocationData) popped, eventTime);
				}
			else
				{
				child = getTransanctionSnapshotFromStackElement(t, errorMessage, errorForData, popped, eventTime);
				}

			// An element that yields no node is skipped, and the next node attaches to the same
			// cursor.
			if (child == null)
				{
				continue;
				}
			
			cursor.addSubNode(child);
			cursor = child.getLeftmostLeafOrSelf();
			}
		
		
		// The wrapper is tried only for roots whose resource does not already start with "Business
		// Segment"; if the helper returns null, the original root is kept.
		if (!root.getResource().startsWith("Business Segment"))
			{
			TransactionComponentData bizDefComponent = TransactionHarvestHelper.buildBusinessTransactionComponent(root);
			if (bizDefComponent != null)
				{
				root = bizDefComponent;
				}
			}
		// Set on whichever node ends up as the root, including the business wrapper.
		root.setParameterValue("Trace Type", "ErrorSnapshot");
		return root;
		}

	
	/**
	 * Gives the component a new parameter map. Probe identity is written first, then probe and
	 * static callbacks, then thread and error keys. A callback value for "Thread Name" or "Error
	 * Message" is therefore overwritten whenever those later puts run.
	 */
	private static void fillComponentParams (TransactionComponentData component, InvocationData data, Runnable t, 
			String errorMessage, Throwable error)
		{
		HashMap<String, String> parameters = new HashMap<String, String>();
		component.setParameters(parameters);

		parameters.put("Method", data.getProbeInformation().getProbeIdentification().getProbeMethodName());
		parameters.put("Method Descriptor", data.getProbeInformation().getProbeIdentification().getProbeMethodDescriptor());

		parameters.put("Class", data.getProbeInformation().getProbeIdentification().getRuntimeFullClassName());
		
		// Source line is optional; the key is omitted when the probe has none.
		String lineInfo = data.getProbeInformation().getProbeIdentification().getSourceFileLine();
		if (lineInfo != null)
			{
			parameters.put("Source Line", lineInfo);
			}

		parameters.put("Resource Name", component.getResource());
		// add BCI virtual parameter callbacks defined on probe
		data.addParameterCallbacks(parameters);
		// add parameter callbacks statically registered on the probe
		IFactoryLevelParameterCallback[] staticCallbacks = data.getProbeInformation().getCallbacks();
		// Null slots in the static callback array are skipped.
		for (int i=0; i<staticCallbacks.length; i++)
			{
			if (staticCallbacks[i] != null)
				{
				staticCallbacks[i].IFactoryLevelParameterCallback_addParameters(parameters);
				}
			}
		
		// A Thread gives its name and group name. Thread.getThreadGroup returns null once the
		// thread has died, and then no thread keys are added, only a debug message. Any other
		// Runnable uses toString as the name and "NA" as the group. A null t adds no thread keys.
		if (t instanceof Thread)
			{
			Thread thread = (Thread) t;
			ThreadGroup tg = thread.getThreadGroup();
			if (tg == null)
				{
				// If the agent is unavailable, the debug message is dropped silently.
				try
					{
					if (AgentShim.getAgent().IAgent_getModuleFeedback().isDebugEnabled())
						{
						AgentShim.getAgent().IAgent_getModuleFeedback().debug("Threadgroup for thread is null");
						}
					}
				catch (AgentNotAvailableException e)
					{
					}
				}
			else
				{
				String threadName = InvocationData.limitSize(thread.getName());
				if (threadName != null)
					{
					parameters.put("Thread Name", threadName);
					}
				String threadGroupName = InvocationData.limitSize(tg.getName());
				if (threadGroupName != null)
					{
					parameters.put("Thread Group Name", threadGroupName);
					}
				}
			}
		else if (t != null)
			{
			String threadName = InvocationData.limitSize(t.toString());
			if (threadName != null)
				{
				parameters.put("Thread Name", threadName);
				}
			parameters.put("Thread Group Name", "NA");
			}
		// Error keys are added only with a non-null errorMessage; a Throwable without a message
		// text adds nothing. "Exception" falls back to errorMessage when the Throwable has no
		// message.
		if (errorMessage != null)
			{
			parameters.put("Error Message", InvocationData.limitSize(errorMessage));
			parameters.put("Trace Type", "ErrorSnapshot");

			if (error != null)
				{
				parameters.put("Exception", InvocationData.limitSize(error.getMessage() != null ? error.getMessage() : errorMessage));
				}
			}
		}
	
	/**
	 *  Converts the invocation data into a chain of TransactionComponentData objects.
	 * @return the component that is at the head of the ones created
	 */
	public static TransactionComponentData getTransanctionSnapShotFromInvocationData
		(Runnable t, String errorMessage, Throwable error, InvocationData data, long eventTime)
		{
		// No cursor means nothing to convert, so null is returned.
		if (data.getCursor() == null)
			{
			return null;
			}

		long startTime = data.getWallClockStartTime();
		// Every node in the chain gets the same start time and this duration.
		long roughlyDuration = eventTime - startTime;
	
		TransactionComponentData root = null;
		TransactionComponentData curComponent = null;
		
		// this bool helps us track if we've already set a root
		boolean isRootComponentAlreadySet = false;  
		// Only BlameTransactionElement start cursors produce nodes. Each one is nested under the
		// previous, so cursor 0 is the outermost. If none qualify, null is returned.
		for (int i = 0; i < data.getStartCursorsCount(); i++)
			{
			ITransactionElement element = data.getStartCursorAt(i);
	
			if (element instanceof BlameTransactionElement)
				{
				// create a node for this startCursor
				String componentName = ((BlameTransactionElement) element).getComponentName();
				TransactionComponentData nextComponent;
				nextComponent = TransactionComponentData.createMilliSecTransactionComponentData
				 (componentName, startTime, roughlyDuration);

				// Each node gets its own map, filled with the same values.
				fillComponentParams(nextComponent, data, t, errorMessage, error);
				
				// now put the parent-child relationship into place for the created tree
				if (!isRootComponentAlreadySet)
					{
					root = nextComponent;
					curComponent = root;
					isRootComponentAlreadySet = true; 
					}
				else
					{
					curComponent.addSubNode(nextComponent);
					curComponent = nextComponent;
					}
				}
			}
		return root;
		}


	/**
	 *  Converts a stack element into a TransactionComponentData object.
	 * @return the component created for the stack element
	 */
	public static TransactionComponentData getTransanctionSnapshotFromStackElement(Runnable t, String errorMessage, Throwable error, IStackElement data, long eventTime)
		{
		// Produces exactly one node, named after the element's component name.
		long startTime = data.getWallClockStartTime();
		long duration = eventTime - startTime;
	
		// create a node for this stack element
		TransactionComponentData component = TransactionComponentData.createMilliSecTransactionComponentData
				(data.getComponentName(), startTime, duration);
		
		HashMap<String, String> parameters = new HashMap<String, String>();
		component.setParameters(parameters);
		
		if (data != null)
			{
			VirtualStack.addParameterCallbacks(parameters, data);
			data.addParameterCallbacks(parameters);
			}

		// Unlike fillComponentParams, values here are not passed through limitSize. The error and
		// the message are added independently, and "Exception" maps to null when the Throwable has
		// no message.
		if (null != error)
			{
			parameters.put("Exception", error.getMessage());
			}
		if (null != errorMessage)
			{
			parameters.put("Error Message", errorMessage);
			}
	
		return component;
		}
	
	}
