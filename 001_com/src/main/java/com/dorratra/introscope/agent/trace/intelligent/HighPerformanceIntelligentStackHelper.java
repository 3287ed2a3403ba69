package com.dorratra.introscope.agent.trace.intelligent;

import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.IFactoryLevelParameterCallback;
import com.dorratra.introscope.agent.blame.VirtualStack;
import com.dorratra.introscope.agent.trace.IIntelligentInstrumentationStackElement;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.cas.BlameTransactionElement;
import com.dorratra.introscope.agent.trace.cas.IStackElementCallbackOnRecursion;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.cas.StackRecursionHelper;
import com.dorratra.introscope.agent.trace.hc2.TransactionHarvestHelper;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.util.clock.MasterClock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class HighPerformanceIntelligentStackHelper
{
	public static final int kThrottleState_None = 11;
	public static final int kThrottleState_ReduceII = 12;
	public static final int kThrottleState_DisableII = 13;
	/**
	 * volatile so a new value is seen by other threads without locking.
	 */
	public static volatile int kThrottleReduceIITopCount = 3;
	
	
	public static final String kClassNameMethodNameSeparator = "::";
		
	/**
	 * Builds an error snapshot from the II root down to the failing element. Each II element whose
	 * id matches an InvocationData uses that invocation's blame components; otherwise a component
	 * is built from the II element itself. Returns null if the root component cannot be built.
	 */
	public static TransactionComponentData getErrorTransactionSnapshotFromStack(IStackElement data,IIntelligentInstrumentationStackElement elementWithMTERTracer, Runnable t, Throwable error, String errorMessage, IIntelligentInstrumentationStackElement lastChildWithException)
	{	
		Stack<IIntelligentInstrumentationStackElement> deepElementsStack = new Stack<IIntelligentInstrumentationStackElement>();
		// Building goes down to the element carrying the exception when one is given, otherwise
		// down to the element holding the tracer.
		IIntelligentInstrumentationStackElement lastElement = lastChildWithException != null ? lastChildWithException : elementWithMTERTracer;
		
		// Get the II Stack elements from II current object to II root
		getElementStack(deepElementsStack, lastElement);	
		// Counted before any pop, so this is the number of II elements kept, including the root
		// and excluding those skipped by the hard limit. It is reported as "Total Methods".
		int stackLength = deepElementsStack.size();				
			
		
		Stack<IStackElement> invocationDataStack = new Stack<IStackElement>();
		
		// Get the InvocationData from VirtualStack object to VirualStack root
		populateInvocationDataStack(invocationDataStack, data);
				
		
		// Once we get the root invocationData, we need to bind this with II objects
		// As a result we will be able to get the start/end cursor and build Transaction TPVD components
		// Get the root object from the stack
		IIntelligentInstrumentationStackElement popped = deepElementsStack.pop();	
		
		// Exception set on the II element itself, which may differ from the invocationData exception
		Throwable errorForData = null;
		String errorMessageForData = errorMessage;
		
		if (lastChildWithException != null && popped == lastChildWithException ) 
		{
			errorForData = lastChildWithException.getInvocationThrownException();
			errorMessageForData = HighPerformanceIntelligentErrorFeature.constructErrorMessage(lastChildWithException);
		}
		
		TransactionComponentData root = null;
		InvocationData poppedInvocationData = null;
		// data's parent chain must hold at least one InvocationData, as pop on an empty Stack
		// throws EmptyStackException. The first cursor is the outermost invocation, so only the
		// root II element can bind to it.
		IStackElement stackCursor =  invocationDataStack.pop();  // last in first out, so pop will give me the root invocationdata element
		int invocationId = popped.getInvocationId();
	
		
		boolean triggerElementPopped = false;

		// Get invocation data object from the stackCursor, by matching invocation ids
		if (invocationId != -1)
		{
			poppedInvocationData = getInvocationDataFromStack(invocationId, stackCursor);
		}		
	
		// Construct root TransactionComponentData instance
		long currTimeInMillisend = MasterClock.currentTimeMillis();
		
		if (poppedInvocationData != null) 
		{
			// Exception object was thrown from this InvocationData object
			if (poppedInvocationData == data)
			{
				errorForData = error;
				errorMessageForData = errorMessage;			
				// From here on, descendants get an empty error message unless they carry their own
				// thrown exception.
				triggerElementPopped  = true;
			}
			
			// The cursor moves one invocation deeper only after a match. The next II element can
			// then bind to any invocation from the new cursor up to the outermost. Once the stack
			// is exhausted, the cursor stays on the innermost invocation.
			if (invocationDataStack.empty() == false)
			{			
				stackCursor = invocationDataStack.pop();
			}	
						
			root = getTransanctionSnapShotFromInvocationData(t,errorMessage,errorForData,poppedInvocationData,currTimeInMillisend); 
		}
		else 
		{
			root = getTransanctionSnapshotFromStackElement(t,errorMessage,errorForData,popped,currTimeInMillisend);
		}
	
		// The root node could not be constructed
		if (root == null)
		{
			return null; 
		}
		
	
		TransactionComponentData cursor = null;
		// An InvocationData can yield a chain of nested components, so children are attached under
		// its leftmost leaf, not directly under the root.
		cursor = root.getLeftmostLeafOrSelf();
	
		if ( cursor !=null ) 
		{	
			// The message derived for the root is not carried down. Children start again from the
			// caller's message until the throwing element has been passed.
			errorMessageForData = errorMessage;
			
			// Loop through the II data model, this get all the II components and all its details
			while(deepElementsStack.isEmpty() == false)
			{
				poppedInvocationData = null;
				popped = deepElementsStack.pop();
				errorForData = null;
				// if we are popping elements, we dont need to send error message
				if (triggerElementPopped) errorMessageForData = ""; 
		
				// For the error snapshot construction, we are interested in that II component that has the initial exception set on InvocationData
				if (lastChildWithException != null && popped == lastChildWithException )
				{
					errorForData = lastChildWithException.getInvocationThrownException();
					errorMessageForData =HighPerformanceIntelligentErrorFeature.constructErrorMessage(popped);
				}
				else if (triggerElementPopped && popped.hasInvocationThrownException()) 
				{
					// Show this II component has yet another exception object set on its invocation data object
					errorMessageForData = HighPerformanceIntelligentErrorFeature.constructErrorMessage(popped);
					errorForData = null;// Dont send error object, as the error message has been constructed 
				}

				TransactionComponentData child = null;
				
				invocationId = popped.getInvocationId();
				
				// Get the InvocationData object again to bind TPVD to its start/end cursors
				// Where does this II point to on the stack
				if (invocationId != -1)
				{
					poppedInvocationData = getInvocationDataFromStack(invocationId, stackCursor);
				}
				
				if (poppedInvocationData !=null)
				{					
					// Special case: Exception object is thrown from here
					if (poppedInvocationData == data) 
					{
						errorForData = error;
						triggerElementPopped  = true;							
					}
					
					// Get the last element of the invocationStack to point stackCursor to it
					if (invocationDataStack.empty() == false)
					{
						stackCursor = invocationDataStack.pop();
					}					
					
					child = getTransanctionSnapShotFromInvocationData(t,errorMessageForData,errorForData,poppedInvocationData,currTimeInMillisend);
				}
				
				// If no component could be built from the InvocationData, fall back to the II stack element
				if (child ==null)
				{
					child = getTransanctionSnapshotFromStackElement(t,errorMessageForData,errorForData,popped,currTimeInMillisend);
				}
							
				if ( child != null ) 
				{
					cursor.addSubNode(child); // Bind the child with parent
					cursor = child.getLeftmostLeafOrSelf();// Move the cursor to the left most leaf
					
					// Store the parameters of the failing element in ErrorElementsParameterContainer
					if (poppedInvocationData == data)
					{					
						Map<String,String> paramMap = extractParametersFromTCD(child);		
						ErrorElementsParameterContainer errorContainer = HighPerformanceIntelligenceStackElement.HighPerformanceIntelligenceStackElementVirtualStack.getErrorElementsParameterContainer();
						errorContainer.addParameters(poppedInvocationData.getInvocationId(), paramMap);				
					}										
				}
			}		

			// Wrap the tree in a business transaction component unless the root already is a
			// business segment. A null result keeps the original root, and whichever root remains
			// receives the trace-type and count parameters.
			if (root.getResource().startsWith("Business Segment")  == false) 
			{
				TransactionComponentData bizDefComponent = TransactionHarvestHelper.buildBusinessTransactionComponent(root);
				if (bizDefComponent != null) 
				{
					root = bizDefComponent;
				}
			}		
			root.setParameterValue("Trace Type", "ErrorSnapshot");
			root.setParameterValue("Total Methods",new Integer(stackLength).toString());
			IntelligentTransactionHarvesterHelper.validateTransactionFromIntelligentInstrumentation(root,null);
			
		}
		return root;
	}
	
	/**
	 * Builds an error snapshot from the II elements alone, from the II root down to lastElement,
	 * within a throttle: kThrottleState_None keeps every element, kThrottleState_ReduceII the root,
	 * the kThrottleReduceIITopCount elements below it and the last one, kThrottleState_DisableII
	 * the root and the last one. A positive componentMax then caps the count in the same way: the
	 * root, the elements nearest it and the last one. Only the last element carries the error.
	 */
	public static TransactionComponentData getTransactionSnapshotFromStackWithThrottle(IIntelligentInstrumentationStackElement lastElement, Runnable t, Throwable error, String errorMessage, int throttleState, int componentMax)
	{
		if (lastElement == null)
		{
			return null;
		}
		Stack<IIntelligentInstrumentationStackElement> deepElementsStack = new Stack<IIntelligentInstrumentationStackElement>();
		getElementStack(deepElementsStack, lastElement);
		// Root first, lastElement last.
		List<IIntelligentInstrumentationStackElement> elements = new ArrayList<IIntelligentInstrumentationStackElement>();
		while (!deepElementsStack.isEmpty())
		{
			elements.add(deepElementsStack.pop());
		}
		int keep = elements.size();
		if (throttleState == kThrottleState_ReduceII)
		{
			keep = Math.min(keep, kThrottleReduceIITopCount + 2);
		}
		else if (throttleState == kThrottleState_DisableII)
		{
			keep = Math.min(keep, 2);
		}
		if (componentMax > 0)
		{
			keep = Math.min(keep, Math.max(componentMax, 1));
		}
		if (keep < elements.size())
		{
			List<IIntelligentInstrumentationStackElement> kept = new ArrayList<IIntelligentInstrumentationStackElement>(elements.subList(0, keep - 1));
			kept.add(elements.get(elements.size() - 1));
			elements = kept;
		}

		long currTimeInMillisend = MasterClock.currentTimeMillis();
		TransactionComponentData root = null;
		TransactionComponentData cursor = null;
		for (int i = 0; i < elements.size(); i++)
		{
			boolean isLast = (i == elements.size() - 1);
			TransactionComponentData component = getTransanctionSnapshotFromStackElement(t, isLast ? errorMessage : null, isLast ? error : null, elements.get(i), currTimeInMillisend);
			if (root == null)
			{
				root = component;
			}
			else
			{
				cursor.addSubNode(component);
			}
			cursor = component;
		}
		root.setParameterValue("Trace Type", "ErrorSnapshot");
		root.setParameterValue("Total Methods", Integer.toString(elements.size()));
		IntelligentTransactionHarvesterHelper.validateTransactionFromIntelligentInstrumentation(root, null);
		return root;
	}

	private static Map<String,String> extractParametersFromTCD(TransactionComponentData child)
	{
		// Copied, so later changes to the component's parameters do not alter what the error
		// container holds.
		return new HashMap<String, String>(child.getParameters());
		
	}


	/**
	 * Builds a snapshot of a still-running transaction from the II elements tied to data's
	 * invocations. Returns null when the outermost invocation has no II virtual stack, no II
	 * element is found, the root cannot be built, or the element has finished.
	 */
	public static TransactionComponentData getTransactionSnapshotFromStack(IStackElement data, Runnable t, Throwable error, String errorMessage)
	{	
		Stack<IStackElement> invocationDataStack = new Stack<IStackElement>();
		
		populateInvocationDataStack(invocationDataStack,data); // Collect the InvocationData stack for data
		// peek, not pop: the outermost invocation is inspected here and is popped later as the
		// first cursor. Throws EmptyStackException when data's chain holds no InvocationData.
		IStackElement topElement = invocationDataStack.peek();// Return the stack object but dont remove from the stack
		
		if (topElement instanceof InvocationData) 
		{
			InvocationData topElementData = (InvocationData) topElement;
						
			Object highPerfVirtualStack = topElementData.getHighPerformanceIntelligenceStackElementVirtualStack();
			
			if ( highPerfVirtualStack != null  && (highPerfVirtualStack instanceof HighPerformanceIntelligenceStackElement.HighPerformanceIntelligenceStackElementVirtualStack))
			{
				HighPerformanceIntelligenceStackElement.HighPerformanceIntelligenceStackElementVirtualStack iiVirtualStack = (HighPerformanceIntelligenceStackElement.HighPerformanceIntelligenceStackElementVirtualStack)highPerfVirtualStack;
				Stack<IIntelligentInstrumentationStackElement> deepElementsStack = new Stack<IIntelligentInstrumentationStackElement>();
				
				// Second step, bind HighPerformanceIntelligenceStackElement with the InvocationData. This helps to get the start/End cursor in InvocationData
				IIntelligentInstrumentationStackElement lastDeepElement = currentElement(topElementData,iiVirtualStack); // Given the topelement and virtual stack, this function goes through II stack and finds the right II object.
				if (lastDeepElement == null) {
					return null;
				}
				getElementStack(deepElementsStack, lastDeepElement);
				
				int stackLength = deepElementsStack.size();
				
				IIntelligentInstrumentationStackElement popped = deepElementsStack.pop();
				Throwable errorForData = null;
				String errorMessageForData = errorMessage;
				
				TransactionComponentData root = null;
				InvocationData poppedInvocationData = null;
				// Get the InvocationData from stack 
				IStackElement stackCursor =  invocationDataStack.pop();  // last in first out, so pop will give me the root invocationdata element
					
				int invocationId = popped.getInvocationId();
		
								
				// find out if popped is also on stackCursor place
				if (invocationId != -1)
				{
					poppedInvocationData = getInvocationDataFromStack(invocationId, stackCursor);
				}		
			
				long currTimeInMillisend = MasterClock.currentTimeMillis();
				
				if (poppedInvocationData != null) 
				{
					// Exception object was thrown from this InvocationData object
					if (poppedInvocationData == data)
					{
						errorForData = error;
						errorMessageForData = errorMessage;			
					}
					
					if (invocationDataStack.empty() == false)
					{			
						stackCursor = invocationDataStack.pop(); // move one step ahead
					}	
								
					root = getTransanctionSnapShotFromInvocationData(t,errorMessage,errorForData,poppedInvocationData,currTimeInMillisend); 
				}
				else 
				{
					root = getTransanctionSnapshotFromStackElement(t,errorMessage,errorForData,popped,currTimeInMillisend);
				}
			
				// The root node could not be constructed
				if (root == null)
				{
					return null; 
				}
				
			
				TransactionComponentData cursor = null;
				cursor = root.getLeftmostLeafOrSelf(); 
			
				if ( cursor !=null ) 
				{	
					errorMessageForData = errorMessage;
					
					// Loop through the II data model, this get all the II components and all its details
					while(deepElementsStack.isEmpty() == false)
					{
						poppedInvocationData = null;
						popped = deepElementsStack.pop();
						
						TransactionComponentData child = null;
						
						invocationId = popped.getInvocationId();
						
						// Get the InvocationData object again to bind TPVD to its start/end cursors
						// Where does this II point to on the stack
						if (invocationId != -1)
						{
							poppedInvocationData = getInvocationDataFromStack(invocationId, stackCursor);
						}
						
						if (poppedInvocationData !=null)
						{					
							// Get the last element of the invocationStack to point stackCursor to it
							if (invocationDataStack.empty() == false)
							{
								stackCursor = invocationDataStack.pop();
							}					
							
							child = getTransanctionSnapShotFromInvocationData(t,errorMessageForData,errorForData,poppedInvocationData,currTimeInMillisend);
						}
						
						// If no component could be built from the InvocationData, fall back to the II stack element
						if (child ==null)
						{
							child = getTransanctionSnapshotFromStackElement(t,errorMessageForData,errorForData,popped,currTimeInMillisend);
						}
									
						if ( child != null ) 
						{
							cursor.addSubNode(child); // Bind the child with parent
							cursor = child.getLeftmostLeafOrSelf();// Move the cursor to the left most leaf
							
													
						}
					}		
					
					// The tree built above is discarded once the chosen II element has finished.
					if (lastDeepElement.isFinished())
					{
						return null;
					}

					if (root.getResource().startsWith("Business Segment")  == false) 
					{
						TransactionComponentData bizDefComponent = TransactionHarvestHelper.buildBusinessTransactionComponent(root);
						if (bizDefComponent != null) 
						{
							root = bizDefComponent;
						}
					}		
					root.setParameterValue("Trace Type", "ErrorSnapshot");
					root.setParameterValue("Total Methods",new Integer(stackLength).toString());
					IntelligentTransactionHarvesterHelper.validateTransactionFromIntelligentInstrumentation(root,null);
					
				}
				return root;
			} // if ( VirtualStack != null  
		}	
		
		return null;
	}
	
	/**
	 * @note Walks up the parents of data and pushes every InvocationData onto the stack
	 */
	private static void populateInvocationDataStack(final Stack<IStackElement> stack,IStackElement data)
	{
		IStackElement cursorData = data;

		// The callback never stops the walk, so every InvocationData from data up to the outermost
		// one is pushed, nearest first. The top of the stack is therefore the outermost
		// invocation.
		StackRecursionHelper.staticSafeRecurseAccessParent(cursorData,new IStackElementCallbackOnRecursion()
		{
			public boolean doOnElement(IStackElement pivot)
			{
				if (pivot instanceof InvocationData) // collect InvocationData objects only
				{
					stack.push(pivot);			
				}
				
				return false;
			}
		});
	}
	
	/**
	 * Later puts replace earlier ones, so the callbacks may override the global entries, and the
	 * thread and error entries set afterwards override the callbacks.
	 */
	private static void fillComponentParams(TransactionComponentData component, InvocationData data,
			Runnable r, String errorMessage, Throwable error)
	{
		ProbeIdentification dataProbIdentification = data.getProbeInformation().getProbeIdentification();
		Map<String, String> parameters = new HashMap<String, String>();
		component.setParameters(parameters);

		//Global Parameters
		parameters.put("Method", dataProbIdentification.getProbeMethodName());
		parameters.put("Method Descriptor", dataProbIdentification.getProbeMethodDescriptor());
		parameters.put("Class", dataProbIdentification.getRuntimeFullClassName());

		String lineInfo = dataProbIdentification.getSourceFileLine();
		if (lineInfo != null)
		{
			parameters.put("Source Line", lineInfo);
		}
		parameters.put("Resource Name", component.getResource());

		// Dynamic parameters
		data.addParameterCallbacks(parameters);

		// Static parameters
		IFactoryLevelParameterCallback[] staticCallbacks = data.getProbeInformation().getCallbacks();

		for (int i = 0; i < staticCallbacks.length; i++)
		{
			// Null slots in the callback array are skipped.
			if (staticCallbacks[i] != null)
			{
				staticCallbacks[i].IFactoryLevelParameterCallback_addParameters(parameters);
			}
		}

		if (r instanceof Thread)
		{
			Thread t = (Thread) r;
			ThreadGroup tg = t.getThreadGroup();
			String threadName = InvocationData.limitSize(t.getName());
			if (threadName != null)
			{
				parameters.put("Thread Name", threadName);
			}
			if (tg != null)
			{
				String threadGroupName = InvocationData.limitSize(tg.getName());
				if (threadGroupName != null)
				{
					parameters.put("Thread Group Name", threadGroupName);
				}
			}
			else
			{
				if (Logger.isDebugEnabled())
				{
					Logger.logDebugMessage("Threadgroup for thread " + t + " is null");
				}
			}
		}
		else if (r != null)
		{
			// For a Runnable that is not a Thread, its toString is used as the thread name and the
			// group is recorded as "NA".
			String threadName = InvocationData.limitSize(r.toString());
			if (threadName != null)
			{
				parameters.put("Thread Name", threadName);
			}
			parameters.put("Thread Group Name", "NA");
		}
		if (errorMessage != null)
		{
			parameters.put("Error Message", InvocationData.limitSize(errorMessage));
			parameters.put("Trace Type", "ErrorSnapshot");
			// An "Exception" entry needs both a message and a Throwable. It holds the top stack
			// frame, or the message when the trace is empty.
			if (error != null)
			{
				StackTraceElement[] stackTraceElements = error.getStackTrace();
				if (stackTraceElements.length > 0)
					parameters.put("Exception", InvocationData.limitSize(stackTraceElements[0].toString()));
				else
					parameters.put("Exception", InvocationData.limitSize(errorMessage));
			}
		}
	}
	
	/**
	 * @note The method is used by II transaction snapshot
	 */
	public static InvocationData getInvocationDataFromStack(final int invocationId, IStackElement lastInStack)
	{
		
		// With no cursor, the search starts from the current top of VirtualStack.
		if (lastInStack == null)
		{
			lastInStack = VirtualStack.peek();
		}
		
		// The search goes upward from lastInStack through its parents, so only invocations at or
		// above the cursor can match. The callback accepts only an InvocationData with the same
		// id, which is why the result is cast.
		InvocationData result =(InvocationData)StackRecursionHelper.staticSafeRecurseAccessParent(lastInStack,new IStackElementCallbackOnRecursion()
		{
			public boolean doOnElement(IStackElement pivot)
			{
				if (pivot instanceof InvocationData)
				{
					InvocationData current = (InvocationData) pivot;
					if (current.getInvocationId() == invocationId)
						return true;
				}
				
				return false;
			}
		});
		
		return result;
	}

	/**
	 * @description Constructs TPVD w.r.t invocation cursors to set start and duration of title
	 */
	public static TransactionComponentData getTransanctionSnapShotFromInvocationData(Runnable t, String errorMessage, Throwable error, InvocationData data,long currTimeInMillisend )
	{
		if (data.getCursor() == null)
		{
			return null; //No cursors recorded for this InvocationData
		}

		long startTime = data.getWallClockStartTime(); // Get start time against the wall clock.
		// Measured to the snapshot time, not to the invocation's end, so unfinished invocations
		// still get a length. A start of 1000 and a snapshot at 1250 give 250 ms for every
		// component in the chain.
		long roughlyDuration  = currTimeInMillisend  - startTime;
		
		TransactionComponentData root = null;
		TransactionComponentData curComponent = null;
		TransactionComponentData nextComponent = null;
		boolean isRootComponentAlreadySet = false;
		
		// now construct the TPVD tree using startcursor saved on the invcation object
		for (int i=0;i< data.getStartCursorsCount(); i++)
		{
			// Each BlameTransactionElement start cursor becomes a child of the previous one,
			// giving a single chain headed by the first. The result is null when no such cursor
			// exists.
			ITransactionElement element = data.getStartCursorAt(i);  // Only BlameTransactionElement cursors produce components
			if (element instanceof BlameTransactionElement)
			{
				nextComponent = TransactionComponentData.createMilliSecTransactionComponentData(((BlameTransactionElement)element).getComponentName(),startTime,roughlyDuration);				
				fillComponentParams(nextComponent, data, t, errorMessage, error);	
				
				if (isRootComponentAlreadySet == false) //root will be the first element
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
	 * @description : Constructs TPVD w.r.t II object, taking its start time up to currTimeInMillisend.
	 */
	public static TransactionComponentData getTransanctionSnapshotFromStackElement(Runnable t, String errorMessage, Throwable error, IIntelligentInstrumentationStackElement data,long currTimeInMillisend )
	{
		long startTime = data.getWallClockStartTime(); // Get start time against the wall clock.
		// Same rough duration as for InvocationData: snapshot time minus the II element's
		// wall-clock start.
		long  duration  = currTimeInMillisend  - startTime;		
		TransactionComponentData component = TransactionComponentData.createMilliSecTransactionComponentData(data.getComponentName(),startTime,duration);	
				
		// Fill the parameters
		Map<String, String> parameters = new HashMap<String, String>();
		component.setParameters(parameters);

		//Global Parameters
		parameters.put("Method", data.getProbeMethodName());
		parameters.put("Method Descriptor", data.getProbeMethodDescriptor());
		parameters.put("Class", data.getProbeClassName());

		
		if (error != null)
		{
			StackTraceElement[] stackTraceElements = error.getStackTrace();
			if (stackTraceElements.length > 0)
				parameters.put("Exception", InvocationData.limitSize(stackTraceElements[0].toString()));
			else
				parameters.put("Exception", InvocationData.limitSize(errorMessage));
		}
		
		if (errorMessage != null) 
		{
			// Unlike fillComponentParams, the message is stored without limitSize and without a
			// trace type.
			parameters.put("Error Message", errorMessage);
		}
		
		return component;
	}
	
	/**
	 * @description Pushes lastElement and its II ancestors onto inStack, skipping intermediate
	 * elements once the hard recursion limit is reached; the root is always kept.
	 */
	private static void getElementStack(final Stack<IIntelligentInstrumentationStackElement> inStack,IIntelligentInstrumentationStackElement lastElement)
	{
		int numThrottledHard = 0;
		int hardMaxLimit = StackRecursionHelper.kMaxRecursive;
		
		// lastElement must be non-null, since getParent is called on it. Because it is always
		// pushed, the stack is never empty afterwards and callers may pop the root without
		// checking.
		inStack.push(lastElement);
		
		// Get the current element from the stack	 
		IIntelligentInstrumentationStackElement currElement = (IIntelligentInstrumentationStackElement)lastElement.getParent();
		IIntelligentInstrumentationStackElement parentElement = null;
		
		
		while(currElement != null)
		{
			parentElement = (IIntelligentInstrumentationStackElement)currElement.getParent();
			
			// Root element is always kept
			if (parentElement == null) 
			{
				inStack.push(currElement);			
			}
			// Hard limit reached, skip this element
			else if ((inStack.size()+1) >= hardMaxLimit)
			{
				numThrottledHard++;
			}
			// Below the limit, keep the element
			else
			{
				inStack.push(currElement);
			}
			
			currElement = parentElement;
		}
		
		// Any exception while writing the debug message is swallowed, so logging cannot abort
		// snapshot building.
		try {
			IAgent agent = AgentShim.getAgent();
			if(agent!=null && agent.IAgent_getModuleFeedback().isDebugEnabled())
			{
				// The top of the stack is the root, so the logged name is that of the outermost
				// component.
				currElement = inStack.peek();
				if(currElement!=null) {
					String funcName = currElement.getComponentName();
					agent.IAgent_getModuleFeedback().debug("Intelligent Error Snapshot has " + inStack.size() + " components. It skipped " + numThrottledHard + " intelligent components for " + funcName );
				}
			}
		}catch(Exception e) {
			
		};
		return;
	}
	
	// This function take root level invocationData and Virtual stackto give the right II object
	public static HighPerformanceIntelligenceStackElement currentElement(InvocationData data, HighPerformanceIntelligenceStackElement.HighPerformanceIntelligenceStackElementVirtualStack iiVirtualStack)
	{
		// Returns null when data has no invocation id (-1), and the caller then builds no
		// snapshot.
		HighPerformanceIntelligenceStackElement current = null;
		int id = data.getInvocationId();
		if (id != -1)
		{
			HighPerformanceIntelligenceStackElement peeked = HighPerformanceIntelligenceStackElement.HighPerformanceIntelligenceStackElementVirtualStack.peek(iiVirtualStack);
			// peeked is dereferenced without a null check, so the II virtual stack must have a top
			// entry here.
			current = new HighPerformanceIntelligenceStackElement(peeked.fCurrentCursor,peeked.fStack);
			long stallThreshold = com.dorratra.introscope.agent.feature.StallFeatureBase.sStallThreshold.get();
			boolean hasFinished = current.isFinished();
			// The walk runs only while the element is inside the stall threshold: finished
			// elements whose duration is below it, or running ones started less than that long
			// ago. It stops on a matching invocation id, or at the top (returning null). It also
			// stops at the first element outside the threshold, which is then returned even though
			// its id differs.
			while ((hasFinished && (current.getDuration() < stallThreshold)) || (!hasFinished && (System.currentTimeMillis() - current.getStartTime()) < stallThreshold) )
			{
				if (current.getInvocationId() == id)
						break;
				
				current =  current.getParent();
				if (current == null)
						break;
				hasFinished = current.isFinished();
			}
		}
				
		return current;
	}

}
