/*
 * Builds transaction trace trees of TransactionComponentData for the current thread by merging two
 * tracers, and then reports them or keeps them for caching. harvestTransaction first walks the
 * normal tracer's instance list backwards into an ITcdMap keyed by invocation id. It then walks
 * the high performance virtual stack: an element whose id is in the map reuses that component, and
 * any other element gets one built from its transaction elements or probe data, after which the
 * per-element subtrees are joined under the root. The root may be wrapped in a business component
 * and is decorated through a callback. Timings are then fixed and "Total Methods" removed before
 * the root goes to the agent's transaction trace controller. State shared through the stack's
 * IntelligentInstrumentationThreadLocalObject is reset with cleanupAfterTT when a harvest
 * completes or gives up, and submitTransactionToCache stores the map there instead of reporting
 * it.
 */
package com.dorratra.introscope.agent.trace.intelligent;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.async.AsyncVirtualStack;
import com.dorratra.introscope.agent.blame.IFactoryLevelParameterCallback;
import com.dorratra.introscope.agent.blame.VirtualStack;
import com.dorratra.introscope.agent.correlation.CrossProcessCorrelationAdmin;
import com.dorratra.introscope.agent.trace.BTThreadLocalAdministrator;
import com.dorratra.introscope.agent.trace.IIntelligentInstrumentationStackElement;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ProbeInformation;
import com.dorratra.introscope.agent.trace.automatic.AutoTracingCollectStatus;
import com.dorratra.introscope.agent.trace.cas.BlameTransactionElement;
import com.dorratra.introscope.agent.trace.cas.IParamsProviderElement;
import com.dorratra.introscope.agent.trace.cas.ISkipDeepTraceElement;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.cas.ITransactionInstance;
import com.dorratra.introscope.agent.trace.cas.SetElement;
import com.dorratra.introscope.agent.trace.hc2.SocketTransactionElement;
import com.dorratra.introscope.agent.trace.hc2.TransactionHarvestHelper;
import com.dorratra.introscope.agent.trace.hc2.TransactionHarvestHelper.SocketRedundancyCheckPostProcessingTask;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionElement;
import com.dorratra.introscope.agent.trace.intelligent.HighPerformanceIntelligenceStackElement.HighPerformanceIntelligenceStackElementVirtualStack;
import com.dorratra.introscope.agent.transactiontrace.ISamplingResult.Answer;
import com.dorratra.introscope.agent.transactiontrace.ISamplingResult.Choice;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.introscope.agent.transactiontrace.TransactionCollectStatus;
import com.dorratra.introscope.spec.server.beans.event.IEventDataNode;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.util.adt.ObjectInternLRUCache;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.wilyassert.Assertion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class IntelligentTransactionHarvesterHelper
{


	/**
	 * Static manager shared by every thread. It starts as a
	 * NullInstrumentationLevelChangeStatusManager instance, so decorateRootComponent can read the
	 * current status before any setter call.
	 */
	private static IInstrumentationLevelChangeStatusManager sInstrumentationStatusManager = new NullInstrumentationLevelChangeStatusManager();

	/** The status manager to use to determine whether or not instrumentation 
	 *  is being turned on and off at the moment
	 */
	public static void setInstrumentationLevelChangeStatusManager( IInstrumentationLevelChangeStatusManager mgr )
	{
		// Passing null here makes decorateRootComponent throw when it reads the status; inside
		// harvestTransaction that exception is caught and turns into a false result.
		sInstrumentationStatusManager = mgr;
	}

	/** The status manager to use to determine whether or not instrumentation 
	 *  is being turned on and off at the moment
	 */
	public static IInstrumentationLevelChangeStatusManager getInstrumentationLevelChangeStatusManager()
	{
		return sInstrumentationStatusManager;
	}

										
	/////////// Support for Trace Harvest using trace collected by the normal tracer ////////////////////

	/** Convert ist data to Shallow tcd elements
	 * @param maxNumberTcdElements the maximum number of tcd elements which 
	 * will be permitted to create -- if more are needed and we are increasing the 
	 * depth, stop recording tcd elements and let the hp instrumentation add the rest */
	public static ITcdMap harvestTcdFromNormalTracer(IStackElement stckElement,
		HighPerformanceIntelligenceStackElementVirtualStack deepStack,
		ObjectInternLRUCache<String> stringIntern, int maxNumberTcdElements)


	{
		// A null cache is replaced by ObjectInternLRUCache.identidy(), so every intern call below
		// can be made without null checks.
		if (stringIntern == null)
			stringIntern = ObjectInternLRUCache.identidy();
		// The top-of-stack element recorded for the trace anchors the merge; without it the root
		// InvocationData cannot be matched, so the thread state is reset and null returned.
		IIntelligentInstrumentationStackElement ttTopOfStack = deepStack.sIntelligentThreadLocalObject.fTopOfStackForTT;
		if (ttTopOfStack == null)
		{
			cleanupAfterTT(deepStack.sIntelligentThreadLocalObject);
			return null;
		}
		// Entries are inspected from the end backwards, and only end entries of
		// BlameTransactionElement produce components; start entries are reached through
		// getStartInstance.
		List<ITransactionInstance> trace = stckElement.getTransactionInstanceList();

		boolean isRoot = true;
		// Zero or a negative value means no cap.
		if (maxNumberTcdElements <= 0)
			maxNumberTcdElements = Integer.MAX_VALUE;
		// Initial capacity is half the list length, capped by the limit: 40 entries with a cap of
		// 10 give 10, and with no cap give 20.
		ITcdMap normalTcdHash = TcdMap.create(Math.min(trace.size() / 2, maxNumberTcdElements));

		// Backend elements that mask others, and non-backend elements that carry socket cursors,
		// are gathered during the walk and reconciled only after it, so the full set of masking
		// backends is known before any redundant socket decoration is removed.
		HashSet<SocketTransactionElement> socketTxnElementsWhichHaveMaskingBackends = new HashSet<SocketTransactionElement>();
		ArrayList<SocketRedundancyCheckPostProcessingTask> socketRedundancyCheckPostProcessingTasks = new ArrayList<SocketRedundancyCheckPostProcessingTask>();

		int position;
		// Process the trace from last to first.
		for (position = trace.size() - 1; position >= 0; position--)
		{
			ITransactionInstance tend = trace.get(position);
			// A null instance, null element or missing start instance aborts the whole harvest
			// rather than returning a partial map; null tells callers such as
			// submitTransactionToCache that the trace cannot be used.
			if (tend == null) // easy exit
			{
				cleanupAfterTT(deepStack.sIntelligentThreadLocalObject);
				return null;
			}
			ITransactionElement te = tend.getTransactionElement();
			if (te == null) // easy exit
			{
				cleanupAfterTT(deepStack.sIntelligentThreadLocalObject);
				return null;
			}
			if (te instanceof BlameTransactionElement)
			{
				BlameTransactionElement last = (BlameTransactionElement) te;
				if (last.isStartTrace())
					continue; // end tags only
				ITransactionInstance tStart = tend.getStartInstance();
				if (tStart == null)
				{
					cleanupAfterTT(deepStack.sIntelligentThreadLocalObject);
					return null;
				}
				// Start time comes from the start instance's data, while the duration below comes
				// from the end instance. isRoot stays true until an end entry whose start data is
				// InvocationData is found, so several leading entries without one each write the
				// BTR start time and each log the merge debug message.
				long startTrace = tStart.getData().getWallClockStartTime();

				// set the start time in BTR
				if (isRoot)
					BTThreadLocalAdministrator.getInstance().insert("x-apm-brtm-tt-starttime", startTrace);

				// getDuration is read from the end instance; a negative value trips the assertion
				// and is then clamped to zero so the component never carries a negative time.
				long duration = tend.getDuration();
				if (duration < 0)
				{
					Assertion.wilyAssert(duration >= 0, "The duration should be bigger than zero");
					duration = 0;
				}

				// The parameter map is an InternedParamsMap, so every key and value put into it
				// later, including by callbacks, is interned.
				TransactionComponentData component = TransactionComponentData.createMilliSecTransactionComponentData(
					stringIntern.intern(last.getComponentName()), startTrace, duration,
					new InternedParamsMap<String>(stringIntern));

				Map<String, String> parameters = component.getParameters();
				IStackElement sElem = tStart.getData();
				// The root is the first end entry met from the back whose start data is
				// InvocationData; its id must match the thread's top-of-stack element.
				if (isRoot) // find root
				{
					// not all leaf tcd elements have an invocation data behind them.
					if (sElem instanceof InvocationData)
					{
						InvocationData theData = (InvocationData) sElem;
						isRoot = false;
						int invocationId = theData.getInvocationId();
						// A mismatch means the two tracers' roots disagree and the traces cannot
						// be merged, so nothing is returned.
						if (invocationId != ttTopOfStack.getStackElementId())
						{
							IAgent agent = HighPerformanceIntelligenceStackElement.getAgent();
							if (agent.IAgent_getModuleFeedback().isDebugEnabled())
								agent.IAgent_getModuleFeedback().debug(
									"Unable to match Intelligent Instrumentation trace data with InvocationData");
							cleanupAfterTT(deepStack.sIntelligentThreadLocalObject);
							return null;
						}
						// The root is added without checking maxNumberTcdElements, so the map
						// always holds it once a merge succeeds.
						addToNormalTcdMap(normalTcdHash, invocationId, component);
						TransactionHarvestHelper.includeRootParams(parameters, theData);

					}
					else
					{
						// Without InvocationData the element is not stored in the map, but it is
						// still decorated below and isRoot remains true.
						IAgent agent = HighPerformanceIntelligenceStackElement.getAgent();
						if (agent.IAgent_getModuleFeedback().isDebugEnabled())
							agent.IAgent_getModuleFeedback().debug(
								"Unable to merge 1st element of transaction trace ");
					}

				}
				else
				{
					// Elements below the root without InvocationData are decorated but neither
					// stored nor counted against the cap.
					if (sElem instanceof InvocationData)
					{
						InvocationData theData = (InvocationData) sElem;

						int invocationId = theData.getInvocationId();
						// A new id is stored only while the map is under the cap; an id already
						// present is always chained under its entry and does not grow the size.
						// With a cap of 1 the root fills the map, so the first later entry with a
						// new id ends the loop, and the socket post-processing after the loop
						// still runs on what was gathered.
						if ((normalTcdHash.size() < maxNumberTcdElements) || (normalTcdHash.get(invocationId) != null) )
							addToNormalTcdMap(normalTcdHash, invocationId, component);
						else
							break; // starve up the tree as maxNumberTcdElements is reached
					}					
				}

				// Parameters come from the end instance's data, whereas identity and start time
				// came from the start instance's data.
				IStackElement dataElement = tend.getData();
				if (dataElement != null)
				{
					// Only Wily elements whose InvocationData carries probe information get the
					// resource name plus method, descriptor, class and source line fields.
					if (last instanceof WilyTransactionElement)
					{
						if (dataElement instanceof InvocationData)
						{
							ProbeInformation fInfo = ((InvocationData) dataElement).getProbeInformation();
							if (fInfo != null)
							{
								parameters.put("Resource Name", component.getResource());
								decorateComponentWithProbeInfo(parameters, fInfo);
							}
						}
					}

					// Static parameter callbacks run before the element's own callbacks, so the
					// element's values win on a shared key.
					VirtualStack.addParameterCallbacks(parameters, dataElement);
					dataElement.addParameterCallbacks(parameters);

					// Exception and error message are copied only when present, so absent values
					// leave no entries.
					String error = (String) dataElement.get("Exception");
					String errMsg = (String) dataElement.get("Error Message");

					if (error != null)
						parameters.put("Exception", error);
					if (errMsg != null)
						parameters.put("Error Message", errMsg);


					// Backend elements add their socket parameters now and record masking in the
					// set; other elements with socket cursors are queued for the post-processing
					// step below.
					if (last.isBackend())
					{
						TransactionHarvestHelper.includeSocketParams(parameters, dataElement,
							socketTxnElementsWhichHaveMaskingBackends, null);
					}
					else
					{
						// A non-backend element is queued only when it has socket cursors.
						if (dataElement.getAppMapSocketCursors() != null)
						{
							socketRedundancyCheckPostProcessingTasks
								.add(new SocketRedundancyCheckPostProcessingTask(dataElement, parameters));
						}
					}
				}
			}
		}
		// Runs once after the whole walk, whether it finished or stopped at the cap.
		TransactionHarvestHelper.removeRedundantSocketDecorationByPostProcessing(
			socketTxnElementsWhichHaveMaskingBackends, socketRedundancyCheckPostProcessingTasks);

		return normalTcdHash;
	}

	/**
	 * Several components may share one invocation id. The first becomes the map entry, and each
	 * later one becomes the only sub node of the current leftmost leaf, forming a chain: ids 7, 7,
	 * 7 in arrival order A, B, C give A, then B under A, then C under B.
	 */
	private static void addToNormalTcdMap(ITcdMap normalTcdHash, int id, TransactionComponentData component)
	{
		TransactionComponentData d = normalTcdHash.get(id);
		if (d == null)
			normalTcdHash.put(id, component);
		else
			d.getLeftmostLeafOrSelf().setSubNodes(new TransactionComponentData[] { component });
	}
	
	
	/////////// Support for Trace Harvest using trace collected by HP tracer ////////////////////

	public static boolean harvestTransaction(final IStackElement stckElement, HighPerformanceIntelligenceStackElementVirtualStack deepStack,
		final boolean isAutoTrace, int maxNumberTcdElementsFromNormalTracer)
	{
		// False when either step yields nothing or an exception is caught; true also covers the
		// case where another caller has already sent the trace.
		boolean result = true;
		try
		{
			// A null cache means identity interning; the cap limits how many components are taken
			// from the normal tracer.
			ITcdMap normalTcdHash = harvestTcdFromNormalTracer(stckElement, deepStack, null, maxNumberTcdElementsFromNormalTracer);
			if (normalTcdHash == null)
			{
				return false;
			}
			// The callback decorates whatever root is about to be sent, which may be the business
			// wrapper, before validation fixes timings.
			return harvestFromHpTracerWithNormalTcdMap(deepStack, normalTcdHash, new TCDPreSendCallback()
			{
				public TransactionComponentData beforeSending(TransactionComponentData tcd)
				{
					decorateRootComponent(tcd, stckElement, isAutoTrace);
					return tcd;
				}
			});
		}
		catch (Exception e)
		{
			// The exception is logged, with only its message at warning level and the full stack
			// at trace level, and is not rethrown.
			IAgent agent = HighPerformanceIntelligenceStackElement.getAgent();
			IModuleFeedbackChannel feedback = agent.IAgent_getModuleFeedback();
			if (feedback.isWarningEnabled(HighPerformanceIntelligenceStackElement.kModule))
				feedback.warn(HighPerformanceIntelligenceStackElement.kModule,
					"An exception occurred during transaction harvesting: " + e.getMessage());
			if (feedback.isTraceEnabled())
				feedback.trace(HighPerformanceIntelligenceStackElement.kModule,
					"An exception occurred during transaction harvesting", e);
			result = false;
		}
		finally
		{
			// Also runs after the returns inside the try block, including the false return when
			// the normal map is null.
			deepStack.tearMeDown(); // even if we throw, at least tear down the
			// requests.
		}
		return result;
	}

	// the second step of harvestTransaction
	public static final boolean harvestFromHpTracerWithNormalTcdMap(HighPerformanceIntelligenceStackElementVirtualStack deepStack,
		 ITcdMap normalTcdHash, TCDPreSendCallback beforeSendingCallback)
	{		
		// A caller that loses returns true without harvesting or resetting the thread state, so
		// this path reports a trace only once.
		if (!deepStack.markSentToEM()) // first in race to set this wins
			return true;
	
		// A limit of 0 means every stack element is harvested; a null cache means identity
		// interning.
		TransactionComponentData root = harvestFromHpTracerIntoTcds(deepStack, normalTcdHash, 0, null, beforeSendingCallback);
		if (root == null)
			return false;
	
		IAgent agent = HighPerformanceIntelligenceStackElement.getAgent();
		// The finished root is handed to the agent's transaction trace controller.
		agent.IAgent_getTransactionTraceController().ITransactionTraceListener_reportTransaction(root);
		return true;
	}


	/**
	 * Merges the normal tracer's map into the high performance stack and returns the final root,
	 * or null when there is no map, no top-of-stack element or no root component. Every normal
	 * return, null included, resets the thread-local object through cleanupAfterTT, so callers
	 * must read anything they need from it before calling. limit caps the stack elements visited,
	 * with 0 or less meaning all of them.
	 */
	public static TransactionComponentData harvestFromHpTracerIntoTcds(
		HighPerformanceIntelligenceStackElementVirtualStack deepStack,
		 ITcdMap normalTcdHash, int limit,
		ObjectInternLRUCache<String> stringIntern, TCDPreSendCallback beforeSendingCallback)
	{
		if (stringIntern == null)
			stringIntern = ObjectInternLRUCache.identidy();
		IntelligentInstrumentationThreadLocalObject tlObj = deepStack.sIntelligentThreadLocalObject;
		if (normalTcdHash == null)
		{
			cleanupAfterTT(tlObj);
			return null;
		}
		IAgent agent = HighPerformanceIntelligenceStackElement.getAgent();
		IIntelligentInstrumentationStackElement ttTopOfStack = tlObj.fTopOfStackForTT;
		if (ttTopOfStack == null)
		{
			if (agent.IAgent_getModuleFeedback().isDebugEnabled())
				agent.IAgent_getModuleFeedback().debug("No method in stack, cannot report transaction trace.");
			cleanupAfterTT(tlObj);
			return null;
		}
		// Both preparation calls run before any element receives its component.
		deepStack.prepareOnStartHarvestTransaction();
		deepStack.prepareTcdStorage();
		harvestTransactionFromIntelligentInstrumentationWithThrottle(deepStack, ttTopOfStack,
			normalTcdHash, stringIntern, limit);


		// The top-of-stack element holds the root component built and joined by the harvest above;
		// if it has none there is nothing to send.
		TransactionComponentData root00 = ttTopOfStack.getTransactionComponentData();
		TransactionComponentData root0 = root00;
		if (root0 == null)
		{
			if (agent.IAgent_getModuleFeedback().isDebugEnabled())
				agent.IAgent_getModuleFeedback().debug("No method in stack after harvest, cannot report transaction trace.");
			cleanupAfterTT(tlObj);
			return null;
		}
		
		// Apply business transaction component
		if(!root00.getResource().startsWith("Business Segment"))
		{
			// Unless the root already is a business segment, the helper may return a wrapping
			// component; a null result keeps the original root.
			TransactionComponentData bizDefComponent = TransactionHarvestHelper.buildBusinessTransactionComponent(root00);
			root0 = bizDefComponent == null ? root0 : bizDefComponent;
		}

		
		// The callback's return value replaces the root and is what gets validated and returned.
		if (beforeSendingCallback != null)
			root0 = beforeSendingCallback.beforeSending(root0);
		
		// Validation walks the final tree, wrapper included, so child timings are fixed against
		// their actual parents.
		validateTransactionFromIntelligentInstrumentation(root0, null);		
		deepStack.doOnTraceSendEvent();
		cleanupAfterTT(tlObj);
		return root0;
	}

	/**
	 * Writes trace type, reason and instrumentation level onto the root. For autotraces, the
	 * reason comes from AutoTracingCollectStatus with the identifier appended when detailed
	 * reasons are enabled: reason R with identifier C7 gives "R [C7]". Other traces take their
	 * reason from sampling and the collection status.
	 */
	private static void decorateRootComponent(TransactionComponentData root, IStackElement stckElement, boolean isAutoTrace)
	{
		TransactionCollectStatus tcs = stckElement.getTransactionCollectionStatus();
		// An autotrace always ends with Trace Reason "Autotrace"; type and trigger criteria are
		// set only when the element is InvocationData.
		if (isAutoTrace)
		{
			if (stckElement instanceof InvocationData)
			{
				InvocationData rootInvData = (InvocationData)stckElement;
				AutoTracingCollectStatus atcs = rootInvData.getAutoTracingCollectStatus();
				String reason = atcs.getReason();
				if (AutoTracingController.useDetailedTriggerReasonInTrace())
				{
					String compId = atcs.getIdentifier();
					if (compId != null)
						reason += " [" + compId + "]";
				}
					root.setParameterValue("Trace Type", "Normal");
					root.setParameterValue("Autotrace Trigger Criteria", reason);
			}
			root.setParameterValue("Trace Reason", "Autotrace");
		}
		else
		{
			// Only a YES answer marks the trace as sampled; byWho is used as the reason when
			// present.
			Answer samplingAnswer = tcs.getSampled().shouldStartSampling();
			if (samplingAnswer.choice == Choice.YES)
			{
				root.setParameterValue("Trace Type", "Sampled");
				if (samplingAnswer.byWho != null)
					root.setParameterValue("Trace Reason", samplingAnswer.byWho);
			}
	
			// The collection reason is written after the sampling reason, so when both exist the
			// collection reason wins.
			if (tcs.isComponentClampAlreadyHitForTxn())
				root.setParameterValue("Components Not Shown", Integer.toString(tcs.getComponentClampAfterCount()));
			if (tcs.getTraceCollectionReason() != null)
				root.setParameterValue("Trace Reason", tcs.getTraceCollectionReason());
		}
		// Set on every path from the shared status manager.
		root.setParameterValue("Instrumentation Level", sInstrumentationStatusManager.getCurrentStatus());
	}

	
	/**
	 * Recursive walk, depth equal to tree depth, that fixes each node's timing against its parent
	 * and strips "Total Methods" from every node. The top call passes a null parent, so the root's
	 * own timing is left unchanged.
	 */
	public static void validateTransactionFromIntelligentInstrumentation(TransactionComponentData root,
		TransactionComponentData parent)
	{
		if (parent != null)
		{
			// Only nodes with a parent are adjusted; children are visited after their parent is
			// fixed.
			root.fixTimingData(parent);
		}
		// The lookup first avoids a remove on nodes that lack the parameter.
		if (root.getParameterValue("Total Methods") != null)
		{
			root.getParameters().remove("Total Methods");
		}
	
		// Leaves end the recursion.
		int numChildren = root.getSubNodeCount();
	
		if (numChildren > 0)
		{
			for (int i = 0; i < numChildren; i++)
			{
				validateTransactionFromIntelligentInstrumentation((TransactionComponentData) root.getSubNode(i), root);
			}
		}
	
	}


	
	/**
	 * Fast reset for TLO objects, for use when finishing a transaction.
	 */
	public static void cleanupAfterTT(IntelligentInstrumentationThreadLocalObject tlObj)
	{
		// The object must be non-null; the reset clears the state that the harvest methods rely
		// on, such as the top-of-stack element.
		tlObj.reset();
	}

	/**
	 * Builds a component for the given root and then for stack elements 2 through the capped
	 * count, and links them with joinTCDSubTrees. With 50 elements and a limit of 10, elements 2
	 * to 10 are built and joined; with a limit of 0 all 50 are.
	 */
	private static void harvestTransactionFromIntelligentInstrumentationWithThrottle(
		final HighPerformanceIntelligenceStackElementVirtualStack deepStack,
		final IIntelligentInstrumentationStackElement rootElement,  final ITcdMap normalTcdMap,
		final ObjectInternLRUCache<String> stringIntern, int limit)
	{
		ErrorElementsParameterContainer errorParamContainer = null;
		// Error snapshot parameters are applied only when a snapshot was triggered; otherwise null
		// disables that step in createTcd.
		if (deepStack.fErrorSnapshotTriggered)
			errorParamContainer = deepStack.fErrorElementsParameterContainer;

		createTcd(deepStack, rootElement, normalTcdMap, stringIntern, errorParamContainer);
		// Runs after the root's component exists, because it writes onto that component.
		decorateRootComponentWithError(deepStack, rootElement, stringIntern);
		if (limit <= 0)
			limit = Integer.MAX_VALUE;
		// Zero or negative limit means no cap.
		int stackElements = Math.min(deepStack.getStackElementCount(), limit);

		for (int i = 2; i <= stackElements; i++)
		{
			IIntelligentInstrumentationStackElement stackElement = (IIntelligentInstrumentationStackElement)deepStack
				.getElementAt(i);
			createTcd(deepStack, stackElement, normalTcdMap, stringIntern, errorParamContainer);
		}

		// Joining uses the same capped count, so only elements that received components are
		// linked.
		joinTCDSubTrees(deepStack, stackElements);
	}

	/**
	 * Attaches each element's subtree, from index 2 to stackElements, to its parent, taking the
	 * element at index 1 as the root. The root's cursor is cleared for the duration of the joins
	 * and restored to the root component afterwards; nothing is joined when the root has no
	 * component.
	 */
	private static void joinTCDSubTrees(HighPerformanceIntelligenceStackElementVirtualStack deepStack, int stackElements)
	{
		IIntelligentInstrumentationStackElement rootElement = (IIntelligentInstrumentationStackElement)deepStack.getElementAt(1);
		TransactionComponentData tcdRoot = rootElement.getTransactionComponentData();
		if (tcdRoot == null)
			return;
		// Cursor stays null while the other elements join their subtrees.
		rootElement.reassignTcdCursor(null);
		for (int i = 2; i <= stackElements; i++)
		{
			HighPerformanceIntelligenceStackElement stackElement = deepStack
				.getElementAt(i);
			stackElement.joinTCDSubTreeWithParent();
		}
		// Restores the cursor to the root component.
		rootElement.reassignTcdCursor(tcdRoot);
	}


	/**
	 * Writes the exception element's error details onto the root component only when an error
	 * snapshot was triggered and an exception element exists.
	 */
	private static void decorateRootComponentWithError(HighPerformanceIntelligenceStackElementVirtualStack deepStack,
		IIntelligentInstrumentationStackElement rootElement, ObjectInternLRUCache<String> stringIntern)
	{

		if (!deepStack.fErrorSnapshotTriggered)
			return;
		TransactionComponentData tcd = rootElement.getTransactionComponentData();
		HighPerformanceIntelligenceStackElement exElem = deepStack.IIntelligentInstrumentationMethodTracer_getExceptionElement();

		if (exElem == null)
			return;

		// The message is set even when no throwable is available.
		String errorMessage = HighPerformanceIntelligentErrorFeature.constructErrorMessage(exElem);
		tcd.setParameterValue("Error Message", stringIntern.intern(errorMessage));
		Throwable error = exElem.getInvocationThrownException();
		if (error == null)
			return;

		// Exception is the top stack frame, size-limited, or the error message when the stack
		// trace is empty.
		StackTraceElement[] stackTraceElements = error.getStackTrace();
		if (stackTraceElements.length > 0)
			tcd.setParameterValue("Exception", stringIntern.intern(InvocationData.limitSize(stackTraceElements[0].toString())));
		else
			tcd.setParameterValue("Exception", stringIntern.intern(errorMessage));
	}


	
	
	/**
	 * Chooses how an element gets its component. A negative invocation id gets a probe-based
	 * component and skips error snapshot parameters. An id found in the normal map reuses that
	 * component, which already carries the normal tracer's parameters. Any other id is built from
	 * its transaction elements, falling back to probe data.
	 */
	private static void createTcd(HighPerformanceIntelligenceStackElementVirtualStack deepStack,
		IIntelligentInstrumentationStackElement deepElement, ITcdMap normalTcdMap,
		ObjectInternLRUCache<String> stringInternMap, ErrorElementsParameterContainer errorParams)
	{
		int invocationId = deepElement.getInvocationId();
		// Negative ids return here, so error snapshot parameters are never applied to them.
		if (invocationId < 0)
		{
			decorateComponentWithParameters(deepStack, deepElement, stringInternMap);
			return;
		}
		// Components are shared with the normal map, not copied.
		TransactionComponentData normalTcd = normalTcdMap.get(invocationId);
		if (normalTcd != null)
			deepElement.setTransactionComponentData(normalTcd);
		else
		{
			// Falls back on probe data only when the element has no last transaction element.
			if (!createTcdWithWTS(deepStack, deepElement, stringInternMap))
				decorateComponentWithParameters(deepStack, deepElement, stringInternMap);
		}
		// Applied to whichever component the element ended up with.
		addParamsFromErrorSnapshot(errorParams, deepElement, invocationId, stringInternMap);
	}

	/**
	 * Builds components from the chain of transaction elements between the element's first and
	 * last ones, returning false only when there is no last element. For a chain F, A, B, where B
	 * is the last element and A its parent, the list collects B, A and then F, and is processed as
	 * F, A, B so that parents come before children.
	 */
	private static boolean createTcdWithWTS(HighPerformanceIntelligenceStackElementVirtualStack deepStack,
		IIntelligentInstrumentationStackElement deepElement, ObjectInternLRUCache<String> stringInternMap)
	{
		ITransactionElement txElement = deepElement.getLastTransactionElement();
		if (txElement == null)
			return false;

		boolean hasNoticedBackendElement = false;
		// Collect the elements from last up to (not including) first, then add first.
		ArrayList<ITransactionElement> elements = new ArrayList<ITransactionElement>();
		// The walk up through getParent stops at the first element or at null; the first element
		// is appended either way.
		ITransactionElement firstTransactionElement = deepElement.getFirstTransactionElement();
		for (; txElement != null && txElement != firstTransactionElement; txElement = txElement.getParent())
		{
			elements.add(txElement);
		}
		elements.add(firstTransactionElement);

		// Walk the list in reverse order to get parenting right.
		for (int i = elements.size(); i > 0; i--)
		{
			// Blame elements build a component from their resource name, except those marked
			// ISkipDeepTraceElement; other elements get a probe-based component.
			txElement = elements.get(i - 1);
			if (txElement instanceof BlameTransactionElement)
			{
				BlameTransactionElement be = (BlameTransactionElement) txElement;
				if (!(be instanceof ISkipDeepTraceElement)) // ignore fake
					// wrapped
					// txn
				{
					createTcd(deepStack, deepElement, be, stringInternMap);
				}

				// Backend status counts even for skipped elements.
				hasNoticedBackendElement = hasNoticedBackendElement || be.isBackend();
			}
			else
			{
				decorateComponentWithParameters(deepStack, deepElement, stringInternMap);
			}
		}

		// When any element in the chain is a backend, socket parameters from the last element's
		// children are added down the component chain.
		if (hasNoticedBackendElement)
		{
			addParamsFromSocket(deepElement, deepElement.getLastTransactionElement(), stringInternMap);
		}

		return true;
	}

	/**
	 * Copies error snapshot parameters for the given id onto the element's component, skipping
	 * "Trace Type" and any key that already has a value, so existing values win.
	 */
	private static void addParamsFromErrorSnapshot(ErrorElementsParameterContainer errorParams,
		IIntelligentInstrumentationStackElement rootElement, int invocationId, ObjectInternLRUCache<String> stringInternMap)
	{
		if (errorParams == null)
			return;

		if (errorParams.hasErrorElement(invocationId))
		{
			Map<String, String> params = errorParams.getParameters(invocationId);
			TransactionComponentData tcd = rootElement.getTransactionComponentData();
			for (Iterator<Map.Entry<String, String>> it = params.entrySet().iterator(); it.hasNext();)
			{
				Map.Entry<String, String> entry = it.next();
				String param = entry.getKey();

				// Keys with a value already set keep that value.
				if (!param.equals("Trace Type"))
					if (tcd.getParameterValue(param) == null)
						tcd.setParameterValue(stringInternMap.intern(param), stringInternMap.intern(entry.getValue()));
			}

		}

	}


	/**
	 * Builds a component named after the blame element's resource, or after the stack element's
	 * name when the resource is null. It timestamps the component from the stack element, fills
	 * the probe's method, descriptor, class and source line, and adds the provider's parameters.
	 * When the element is the stack's exception element, it marks Trace Type "Normal" and adds the
	 * error message and exception.
	 */
	private static void createTcd(HighPerformanceIntelligenceStackElementVirtualStack deepStack,
		IIntelligentInstrumentationStackElement rootElement, BlameTransactionElement blameElement,
		ObjectInternLRUCache<String> stringInternMap)
	{
		String resourceName = blameElement.getResourceName();
		// The resource name, when present, takes precedence over the element name.
		String componentName = stringInternMap.intern((resourceName != null) ? resourceName : rootElement.getElementName());
		TransactionComponentData component = TransactionComponentData.createMilliSecTransactionComponentData(componentName,
			rootElement.getStartTime(), rootElement.getDuration());
		rootElement.setTransactionComponentData(component);
		Map<String, String> parameters = component.getParameters();
		parameters.put("Method", stringInternMap.intern(rootElement.getProbeMethodName()));
		parameters.put("Method Descriptor", stringInternMap.intern(rootElement.getProbeMethodDescriptor()));
		parameters.put("Class", stringInternMap.intern(rootElement.getProbeClassName()));
		String lineInfo = stringInternMap.intern(rootElement.getProbeSourceLine());
		if (lineInfo != null)
			parameters.put("Source Line", lineInfo);
		// Score level is recorded only for id -1.
		if (rootElement.getInvocationId() == -1)
			parameters.put("Method Score Level", stringInternMap.intern(rootElement.getProbeMethodScoreLevel()));
		// Provider parameters may overwrite the probe fields written above.
		if (blameElement instanceof IParamsProviderElement)
		{
			if (stringInternMap == null)
				((IParamsProviderElement) blameElement).addParams(parameters);
			else
			{
				// The provider fills a scratch map so each key and value can be interned before
				// being copied in.
				Map<String, String> params2 = new HashMap<String, String>();
				((IParamsProviderElement) blameElement).addParams(params2);
				if (!params2.isEmpty())
				{
					for (Map.Entry<String, String> e : params2.entrySet())
					{
						parameters.put(stringInternMap.intern(e.getKey()), stringInternMap.intern(e.getValue()));
					}
				}				
			}
		}

		// The exception check uses the element's current cursor.
		if (HighPerformanceIntelligenceStackElementVirtualStack.isExceptionElement(deepStack,
			((HighPerformanceIntelligenceStackElement) rootElement).fCurrentCursor))
		{
			String errorMessage = HighPerformanceIntelligentErrorFeature.constructErrorMessage(rootElement);

			errorMessage = InvocationData.limitSize(errorMessage);

			parameters.put("Trace Type", "Normal");
			parameters.put("Error Message", stringInternMap.intern(errorMessage));

			Throwable error = ((HighPerformanceIntelligenceStackElement) rootElement).getInvocationThrownException();
			if (error != null)
			{
				StackTraceElement[] stackTraceElements = error.getStackTrace();

				if (stackTraceElements.length > 0)
					parameters.put("Exception", stringInternMap.intern(InvocationData.limitSize(stackTraceElements[0].toString())));
				else
					parameters.put("Exception", stringInternMap.intern(errorMessage));
			}
		}
	}

	/**
	 * Builds a component from the element's name and probe data alone. For id -1 it adds the score
	 * level and marks the component unmonitored. For the exception element it adds error details,
	 * without the "Trace Type" set by the blame variant.
	 */
	private static void decorateComponentWithParameters(HighPerformanceIntelligenceStackElementVirtualStack deepStack,
		IIntelligentInstrumentationStackElement rootElement, ObjectInternLRUCache<String> stringInternMap)
	{
		String componentName = stringInternMap.intern(rootElement.getElementName());
		TransactionComponentData component = TransactionComponentData.createMilliSecTransactionComponentData(componentName,
			rootElement.getStartTime(), rootElement.getDuration());
		rootElement.setTransactionComponentData(component);
		Map<String, String> parameters = component.getParameters();
		parameters.put("Method", stringInternMap.intern(rootElement.getProbeMethodName()));
		parameters.put("Method Descriptor", stringInternMap.intern(rootElement.getProbeMethodDescriptor()));
		parameters.put("Class", stringInternMap.intern(rootElement.getProbeClassName()));
		String lineInfo = stringInternMap.intern(rootElement.getProbeSourceLine());
		if (lineInfo != null)
			parameters.put("Source Line", lineInfo);
		// Id -1 is the only id that gets the unmonitored flag.
		if (rootElement.getInvocationId() == -1)
		{
			parameters.put("Method Score Level", stringInternMap.intern(rootElement.getProbeMethodScoreLevel()));
			parameters.put("Is Unmonitored", "True");
		}
		// Exception is the top stack frame, size-limited, or the error message when the stack
		// trace is empty.
		if (HighPerformanceIntelligenceStackElementVirtualStack.isExceptionElement(deepStack,
			((HighPerformanceIntelligenceStackElement) rootElement).fCurrentCursor))
		{
			String errorMessage = HighPerformanceIntelligentErrorFeature.constructErrorMessage(rootElement);
			errorMessage = InvocationData.limitSize(errorMessage);

			parameters.put("Error Message", stringInternMap.intern(errorMessage));
			Throwable error = ((HighPerformanceIntelligenceStackElement) rootElement).getInvocationThrownException();
			if (error != null)
			{
				StackTraceElement[] stackTraceElements = error.getStackTrace();
				if (stackTraceElements.length > 0)
					parameters.put("Exception", stringInternMap.intern(InvocationData.limitSize(stackTraceElements[0].toString())));
				else
					parameters.put("Exception", stringInternMap.intern(errorMessage));
			}
		}
	}

	/**
	 * Keeps the normal tracer's map on the thread-local object for later merging instead of
	 * reporting it, and only on a downstream agent. A map already stored there is reused;
	 * otherwise one is harvested with a cap of 1. The stack is torn down on every path.
	 */
	public static void submitTransactionToCache(IStackElement stckElement)
	{
		HighPerformanceIntelligenceStackElementVirtualStack deepStack = HighPerformanceIntelligenceStackElementVirtualStack.getThreadLocal();
		// Preparation runs before the downstream check, so it also happens when nothing is cached.
		deepStack.prepareOnStartHarvestTransaction();


		// Only downstream agents cache; others just tear down.
		if (!isDownStreamAgentForTx(stckElement))
		{
			deepStack.tearMeDown();
			return;
		}
		// A map stored earlier is reused instead of walking the trace again.
		ITcdMap normalTcdMap = deepStack.sIntelligentThreadLocalObject.fTopTCDElements;

		// With a cap of 1, only the root id and components sharing it, plus decoration, are kept.
		if (normalTcdMap == null) // leaves only
			normalTcdMap = harvestTcdFromNormalTracer(stckElement, deepStack, null, 1);
		if (normalTcdMap == null)
		{
			HighPerformanceIntelligenceStackElement.getAgent().IAgent_getModuleFeedback().warn(
				"Transaction trace is corruped, will not cache it");
			deepStack.tearMeDown();
			return;
		}
		// When markShouldCache returns false, the harvested map is dropped with a warning.
		if (deepStack.markShouldCache()) // flag is asynch, but calls are not
			// expected to be made repeatedly
			deepStack.sIntelligentThreadLocalObject.fTopTCDElements = normalTcdMap;
		else
			HighPerformanceIntelligenceStackElement.getAgent().IAgent_getModuleFeedback().warn(
				"Somebody had requested caching already, this should not happen, transaction trace is discarded");

		// Teardown follows every outcome, whether or not the map was stored.
		deepStack.tearMeDown();
	}

	/**
	 * True only when a cross-process correlation cache exists and holds a remotely generated
	 * correlation id. In a cross-thread task, fragment caching must also be enabled, and when
	 * trivial fragments are suppressed the element must be non-null and not marked as a trivial
	 * asynchronous fragment.
	 */
	public static boolean isDownStreamAgentForTx(IStackElement stckElement)
	{

		SharedCrossProcessData cpCache = CrossProcessCorrelationAdmin.getCrossProcessCorrelationCacheOrNull();

		if (cpCache == null)
			return false;

		// The extra checks apply only to cross-thread ids; same-thread cases go straight to the
		// correlation id test.
		if (cpCache.isCrossThreadId()) // we are in asynch task
		{

			if (!AsyncVirtualStack.doCacheDownstreamFragments())
				return false;

			
			if (AsyncVirtualStack.doSupressTrivialFragments())
			{
				if (stckElement == null)
					return false;

				TransactionCollectStatus tcs = stckElement.getTransactionCollectionStatus();
				if (tcs.isTrivialAsynchFragment) 
					return false;
			}
		}

		// The final answer depends only on whether the correlation id came from a remote process.
		return cpCache.hasRemotelyGeneratedCorrelationId();
	}

	/**
	 * Hook applied to the final root after business wrapping and before validation; the component
	 * it returns replaces the root and is what is reported.
	 */
	public interface TCDPreSendCallback
	{
		public TransactionComponentData beforeSending(TransactionComponentData tcd);
	}


	
	
	

	/**
	 * Writes the probe's method, descriptor, class and, when known, source line, then runs each
	 * non-null factory-level callback in array order, so callbacks can overwrite these fields and
	 * later callbacks win.
	 */
	private static void decorateComponentWithProbeInfo(Map<String, String> parameters, ProbeInformation probeInfo)
	{
		if (probeInfo == null)
			return;

		ProbeIdentification probeIdentification = probeInfo.getProbeIdentification();
		// Add standard fields
		parameters.put("Method", probeIdentification.getProbeMethodName());
		parameters.put("Method Descriptor", probeIdentification.getProbeMethodDescriptor());
		parameters.put("Class", probeIdentification.getRuntimeFullClassName());
		String lineInfo = probeIdentification.getSourceFileLine();
		if (lineInfo != null)
		{
			parameters.put("Source Line", lineInfo);
		}

		// Call callbacks
		IFactoryLevelParameterCallback[] staticCallbacks = probeInfo.getCallbacks();
		// Null slots in the callback array are skipped.
		for (int i = 0; i < staticCallbacks.length; i++)
		{
			if (staticCallbacks[i] != null)
			{
				staticCallbacks[i].IFactoryLevelParameterCallback_addParameters(parameters);
			}
		}
	}


	
	/**
	 * Copies numbered socket parameters from the transaction element's children onto the element's
	 * component and down its chain, following the first sub node at each level; nothing happens
	 * when no socket parameters exist.
	 */
	private static void addParamsFromSocket(IIntelligentInstrumentationStackElement rootElement,
		ITransactionElement txnElement, ObjectInternLRUCache<String> stringInternMap)
	{
		Map<String, String> socketParams = fetchSocketParameters(txnElement);
		if (socketParams.isEmpty())
			return;
		// Interning builds a new map, so the fetched map is only read.
		if (stringInternMap != null)
		{
			Map<String, String> socketParamsIntern = new HashMap<String, String>(socketParams.size());
			for (Map.Entry<String, String> e : socketParams.entrySet())
			{
				socketParamsIntern.put(stringInternMap.intern(e.getKey()), stringInternMap.intern(e.getValue()));
			}
			socketParams = socketParamsIntern;
			
		}
		// Only first sub nodes are followed; siblings are not decorated.
		for (IEventDataNode tcd = rootElement.getTransactionComponentData(); tcd != null;tcd = tcd.getSubNodeCount() > 0 ? tcd.getSubNode(0) : null)
		{
			tcd.getParameters().putAll(socketParams);
		}
	}

	/**
	 * Numbers socket children from 1 in iteration order, counting both direct socket elements and
	 * sockets wrapped in a SetElement. Children socket, other, Set(socket) give indices 1 and 2;
	 * elements without children yield an empty map.
	 */
	private static Map<String, String> fetchSocketParameters(ITransactionElement txnElement)
	{
		if (txnElement.hasChildren())
		{
			Map<String, String> parameters = new HashMap<String, String>(5);
			Iterator it = txnElement.iterateChildren();
			// Index advances only for sockets, so numbering has no gaps.
			int index = 1;
			while (it.hasNext())
			{
				ITransactionElement next = (ITransactionElement) it.next();
				if (next instanceof SocketTransactionElement)
				{
					TransactionHarvestHelper.includeSocketParams(index++, (SocketTransactionElement) next, parameters);
				}
				else if (next instanceof SetElement)
				{
					ITransactionElement el = ((SetElement) next).getElement();
					if (el instanceof SocketTransactionElement)
					{
						TransactionHarvestHelper.includeSocketParams(index++, (SocketTransactionElement) el, parameters);
					}
				}
			}

			return parameters;
		}
		// Returned map is immutable; the caller stops on an empty map before writing.
		return Collections.emptyMap();
	}

	
	
	/**
	 * HashMap that interns every key and value on insertion through the shared cache.
	 */
	private static class InternedParamsMap<T> extends HashMap<T, T>
	{
		private static final long serialVersionUID = 1L;

		/**
		 * Cache used for every insertion; identity interning leaves strings unchanged.
		 */
		final  ObjectInternLRUCache<T> cache;

		public InternedParamsMap(ObjectInternLRUCache<T> cache)
		{
			this.cache = cache;
		}

		@Override
		public T put(T key, T value)
		{
			return super.put(cache.intern(key), cache.intern(value));			
		}

		/**
		 * HashMap.putAll does not go through put, so this override routes each entry through the
		 * interning put.
		 */
		@Override
		public void putAll(Map<? extends T, ? extends T> map)
		{
			for (java.util.Map.Entry<? extends T, ? extends T> e : map.entrySet())
			{
				put(e.getKey(), e.getValue());
			}
		}
	}


	
}
