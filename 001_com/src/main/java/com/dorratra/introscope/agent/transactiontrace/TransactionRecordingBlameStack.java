/*
 * Builds a tree of timed transaction components as a blame stack is pushed and popped, and uses
 * trace filters to decide whether the finished tree goes to a listener. Each add goes through
 * handleAdd, which pushes a TransactionStackElement on a private linked list, applies the
 * component and head-depth limits and runs head filters in collectIfPassesFilters. Each remove
 * pops an element, turns it into TransactionComponentData and attaches it to its parent; when the
 * root pops, reportIfPassesFilters runs the deferred final, tail and passesFilter checks before
 * reporting. Per-transaction flags, the pending filter arrays and a transaction id are shared by
 * these paths. IBlameStack_tearDown resets them and makes a new id, so one instance can record one
 * transaction after another.
 */
package com.dorratra.introscope.agent.transactiontrace;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.CompoundComponentParameterCallback;
import com.dorratra.introscope.agent.blame.IBlameStack;
import com.dorratra.introscope.agent.blame.IComponentParameterCallback;
import com.dorratra.introscope.agent.blame.IStackType;
import com.dorratra.introscope.agent.blame.ParameterGatheringCallback;
import com.dorratra.introscope.agent.blame.PreformedCallback;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.spec.server.transactiontrace.AFilterListTransactionTraceFilter;
import com.dorratra.introscope.spec.server.transactiontrace.AndTransactionTraceFilter;
import com.dorratra.introscope.spec.server.transactiontrace.GUIDGenerator;
import com.dorratra.introscope.spec.server.transactiontrace.IFailFastTransactionTraceFilter;
import com.dorratra.introscope.spec.server.transactiontrace.ILegacyTransactionTraceFilter;
import com.dorratra.introscope.spec.server.transactiontrace.IStatefulTransactionTraceFilter;
import com.dorratra.introscope.spec.server.transactiontrace.ITransactionTraceFilter;
import com.dorratra.introscope.spec.server.transactiontrace.OrTransactionTraceFilter;
import com.dorratra.introscope.spec.server.transactiontrace.SequenceId;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.util.clock.MasterClock;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An IBlameStack in which recording happens only through the add, remove and parameter methods;
 * the boundary, map, snapshot and backend members do nothing or return empty or false values.
 */
final class TransactionRecordingBlameStack implements IBlameStack {

    /**
     * Receives the finished root component, once per transaction, when reportIfPassesFilters
     * decides it passes.
     */
    private ITransactionTraceListener fListener;
    /**
     * Configured filters; fPendingFilters is rebuilt from this array on construction and on every
     * tearDown.
     */
    private ITransactionTraceFilter[] fFilters;
    private StackLinkedList fComponentStack;
    /**
     * When false, adds are ignored (except for clamp bookkeeping), removes return early and
     * IBlameStack_isEmpty reports true.
     */
    private boolean fKeepCollecting;
    /**
     * While true, each recorded add runs head filters; it is cleared once a head filter passes,
     * the head-depth limit is hit, or the first pop finds no fail-fast head filter still
     * undecided.
     */
    private boolean fKeepChecking;
    /**
     * Working copy of fFilters; collectIfPassesFilters sets an entry to null once a fail-fast
     * filter reaches a decision, so later adds and the final checks skip it.
     */
    private ITransactionTraceFilter[] fPendingFilters;
    /**
     * Per-index state object passed to stateful filters; it is created or reset by
     * initializePendingFilterStatus.
     */
    private Object[] fPendingFailFastFilterStatus = null;
    /**
     * Per-index And/Or filters whose head part left the outcome open; they get passesTailFilter on
     * the full tree when the root finishes.
     */
    private IFailFastTransactionTraceFilter[] fPendingFailFastTailFilters;
    /**
     * Fail-fast head filters not yet decided; removeComponent stops head checking only when this
     * reaches zero.
     */
    private int fPendingFailFastHeadFilterCount;
    /**
     * True when any configured filter is not a head filter; such a transaction keeps recording
     * past the first pop and is not cut by the head-depth limit.
     */
    private boolean fTailFilter;
    private IModuleFeedbackChannel fFeedback;
    private IStringLocalizer fLocalizer;
    /**
     * Most recent "URL" parameter returned by any element callback at finish time; written onto
     * the root's parameters.
     */
    public String fURL;
    private int fComponentCountClamp;
    private int fHeadFilterClamp;
    /**
     * Counts recorded adds from 1; the add that finds it equal to fComponentCountClamp sets the
     * clamp. With 5000, adds 1 to 4999 raise it to 5000 and the 5000th add, already pushed,
     * triggers the clamp, so 5000 components are kept.
     */
    private int fMagnitude;
    /**
     * Adds ignored after the clamp; reported as "Components Not Shown" on the root.
     */
    private int fComponentClampAfterCount;
    /**
     * Nesting depth of ignored adds, so removes that match them are consumed before popping
     * resumes.
     */
    private int fComponentClampMarker;
    private boolean fComponentClampOcurred;
    /**
     * Pushes counted against fHeadFilterClamp before the first pop.
     */
    private int fInitialPushCount;
    private boolean fHasPopped;
    /**
     * Limits the clamp warning to once per transaction.
     */
    private boolean fSpewedClampError;
    private ITransactionEnvironment fTransactionEnv;
    private IAgent agent;
    private boolean fFilterPassed = false;
    private boolean fHeadFilterPassed = false;
    private boolean fFailFastFilterPassed = false;
    /**
     * Shared by all instances and never reset here, so clamp warnings stop process-wide after the
     * counter reaches the soft limit.
     */
    private static int sErrorMsgCount = 0;
    private final static int kErrorMsgSoftLimit = 50;
    private static GUIDGenerator sGuidGenerator = GUIDGenerator.getInstance();

    /**
     * Id shared with other agents through the cross-process cache under "TxnTraceId".
     */
    private String fTransactionIdentity;

    public TransactionRecordingBlameStack(IModuleFeedbackChannel feedback, IStringLocalizer localizer,
            ITransactionTraceListener listener, ITransactionTraceFilter[] filters,
            ITransactionEnvironment transactionenv) {
        // Defaults: at most 5000 components per transaction and a head-depth limit of 30.
        this(feedback, localizer, listener, filters, 5000, 30, transactionenv);
    }

    public TransactionRecordingBlameStack(IModuleFeedbackChannel feedback, IStringLocalizer localizer,
            ITransactionTraceListener listener, ITransactionTraceFilter[] filters, int componentCountClamp,
            int headFilterClamp, ITransactionEnvironment transactionenv) {
        // The list is created once and reused; tearDown only clears it.
        fComponentStack = new StackLinkedList();
        initialize(feedback, localizer, listener, filters, componentCountClamp,headFilterClamp, transactionenv);
    }

    /**
     * Prepares fPendingFilters and its side arrays for a new transaction; filters must be
     * non-null.
     */
    private void populateFailFastFilters(ITransactionTraceFilter[] filters) {
        fPendingFailFastHeadFilterCount = 0;

        // Arrays are kept when the length still matches, so stateful filters get their previous
        // status object back in initializePendingFilterStatus.
        if (fPendingFilters == null || fPendingFilters.length != filters.length) {
            fPendingFilters = new ITransactionTraceFilter[filters.length];
            fPendingFailFastFilterStatus = new Object[filters.length];
            fPendingFailFastTailFilters = new IFailFastTransactionTraceFilter[filters.length];
        }

        // Both callers pass fFilters, so this copies the very filters counted below.
        System.arraycopy(fFilters, 0, fPendingFilters, 0, fPendingFilters.length);

        for (int i = 0; i < filters.length; i++) {
            if (filters[i].isHeadFilter() && (filters[i] instanceof IFailFastTransactionTraceFilter)) {
                fPendingFailFastHeadFilterCount++;
            }
        }
        initializePendingFilterStatus();
    }

    private void initialize(IModuleFeedbackChannel feedback, IStringLocalizer localizer,
            ITransactionTraceListener listener, ITransactionTraceFilter[] filters, int componentCountClamp,
            int headFilterClamp, ITransactionEnvironment transactionenv) {
        // Order matters: initializeSimpleState needs fFilters for checkForTailFilters and
        // generates fTransactionIdentity, which the cache step below may publish.
        fListener = listener;
        fFilters = filters;
        populateFailFastFilters(fFilters);
        fFeedback = feedback;
        fLocalizer = localizer;
        fComponentCountClamp = componentCountClamp;
        fHeadFilterClamp = headFilterClamp;
        fComponentClampMarker = 0;
        fComponentClampAfterCount = 0;
        initializeSimpleState();
        fTransactionEnv = transactionenv;
        try {
            // Without an agent the cache step is skipped and agent stays null.
            agent = AgentShim.getAgent();
            
            // if there is a GUID in the cache then use that.
            // this is the case when this is Not the first agent in a transaction
			SharedCrossProcessData cache = agent.IAgent_getComponentTracer().getCrossProcessDataCache();
			// A caller's id already in the outgoing cache is reused, so every agent on the
			// transaction reports the same id.
			String transactionId = cache.getStringParamOut("TxnTraceId");
			if(transactionId != null) {
			    fTransactionIdentity = transactionId;
                if (agent.IAgent_getModuleFeedback().isTraceEnabled()) {
                    agent.IAgent_getModuleFeedback().trace("TransactionRecordingBlameStack re-using existing GUID "+transactionId);
                }
			} else {
			    // Otherwise this instance's freshly generated id is published for downstream
			    // agents.
			    cache.addParamOut("TxnTraceId", fTransactionIdentity);
                if (agent.IAgent_getModuleFeedback().isTraceEnabled()) {
                    agent.IAgent_getModuleFeedback().trace("TransactionRecordingBlameStack added new  GUID "+fTransactionIdentity);
                }
			}
        } catch (AgentNotAvailableException e) {
            // can't do anything
        }
    }
    
    /**
     *  Checks the stack for tail filters that have been enabled.
     *  
     *  A tail filter is any transaction trace filter whose
     *  isHeadFilter() returns false.
     */
    private void checkForTailFilters() {
        // Checks every filter without stopping early; one non-head filter is enough to set the
        // flag.
        for (int i = 0; i < fFilters.length; i++) {
            if (fFilters[i].isHeadFilter() == false) {
                fTailFilter = true;
            }
        }
    }

    /**
     * Resets the per-transaction flags; the clamp marker and after-count are set only in
     * initialize.
     */
    private void initializeSimpleState() {
        fKeepCollecting = true;
        fKeepChecking = true;
        fURL = null;
        fSpewedClampError = false;
        fMagnitude = 1;
        fInitialPushCount = 0;
        fHasPopped = false;
        fTailFilter = false;
        checkForTailFilters();

        fFilterPassed = false;
        fHeadFilterPassed = false;
        fFailFastFilterPassed = false;
        // Each reset gets a new id, so each recorded transaction is reported under its own id
        // unless a caller's id is reused at construction.
        fTransactionIdentity = sGuidGenerator.generateKey();

        fComponentClampOcurred = false;
    }

    long getComponentCountClamp() {
        return fComponentCountClamp;
    }

    long getHeadCountClamp() {
        return fHeadFilterClamp;
    }

    @Override
    public void IBlameStack_addComponent(String component) {
        // Normal path: record the component while collecting and before the component limit has
        // been reached.
        if (fKeepCollecting && fComponentClampOcurred != true) {

            handleAdd(component, null);
        } else if (fComponentClampOcurred == true){

            fComponentClampMarker++;
            fComponentClampAfterCount++;
                fKeepCollecting = false;
                // run the pending head filters once more
                
                
                fFilterPassed = finalPendingHeadFiltersExecute();

        }
    }

    /**
     * Same flow as the one-argument overload; the single name and value become a PreformedCallback
     * queried at push and at finish.
     */
    @Override
    public void IBlameStack_addComponent(String component, String paramName, String paramValue) {
        if (fKeepCollecting && fComponentClampOcurred != true) {
            handleAdd(component, new PreformedCallback(paramName, paramValue));
        } else if (fComponentClampOcurred == true){
            fComponentClampMarker++;
            fComponentClampAfterCount++;
                fKeepCollecting = false;
                // run the pending head filters once more
                
                fFilterPassed = finalPendingHeadFiltersExecute();

        }
    }

    /**
     * Same flow; the callback stays on the element and is queried by collectIfPassesFilters at
     * push and by addCallbackParameters at finish.
     */
    @Override
    public void IBlameStack_addComponent(String component, IComponentParameterCallback callback) {
        if (fKeepCollecting && fComponentClampOcurred != true) {
            handleAdd(component, callback);
        } else if (fComponentClampOcurred == true){
            fComponentClampMarker++;
            fComponentClampAfterCount++;
                fKeepCollecting = false;
                // run the pending head filters once more
                
                fFilterPassed = finalPendingHeadFiltersExecute();

        }
    }

    @Override
    public void IBlameStack_addExtraParameter(String paramName, String paramValue) {
        // Extra parameters are dropped once collecting has stopped.
        if (!fKeepCollecting) {
            return;
        }
        TransactionStackElement top = peek();

        if (top != null) {
            // Added to the current top element's callback, so they appear in its finished data;
            // head filters that already ran for that element do not see them.
            top.addCallbackParams(paramName, paramValue);
        }
    }

    @Override
    public void addRootParameter(String key, String value) {
        // Unlike addExtraParameter, this does not check fKeepCollecting; the head element is the
        // one reported as the root.
        if(fComponentStack != null) {
            TransactionStackElement root = fComponentStack.getHead();
            if(root != null) {
                root.addCallbackParams(key, value);
            }
        }
    }

    /**
     * Fills map from the callback when an element finishes; a "URL" entry also updates fURL.
     * Children finish before parents, so the root's own URL, if any, is the last one set.
     */
    private void addCallbackParameters(IComponentParameterCallback callback, HashMap map) {
        try {
            if (callback != null) {
                callback.IComponentParameterCallback_addParameters(map);
                String URL = (String) map.get("URL");
                if (URL != null) {
                    fURL = URL;
                }
            }
        } catch (ThreadDeath td) {
            // ThreadDeath must still stop the thread, so it is rethrown.
            throw td;
        } catch (Throwable t) {
            // report parameter errors instead of passing them on to the application
            try {
                AgentShim.getAgent().IAgent_getModuleFeedback().verbose(AgentShim.getAgent().IAgent_getStringLocalizer().IStringLocalizer_getLocalizedString("Agent_Transaction_Trace_Error_Accessing_Parameters"));
                AgentShim.getAgent().IAgent_getModuleFeedback().verbose(t);
            } catch (ThreadDeath td2) {
                throw td2;
            } catch (Throwable e) {
                // feedback is not available; silently ignore it.
            }
        }
    }

    /**
     * Joins the host/process/agent names with "|", e.g. {"h","p","a"} gives "h|p|a"; an array of
     * any other length gives an empty string.
     */
    private String getAgentNameQualifier() {
        String[] triplet = agent.IAgent_getHostProcessAgentTriplet();
        StringBuilder qualifier = new StringBuilder();
        if (triplet.length == 3) {
            qualifier.append(triplet[0]);
            for (int i = 1; i < triplet.length; i++) {
                qualifier.append("|");
                qualifier.append(triplet[i]);
            }
        }
        return qualifier.toString();
    }

    private boolean handleAdd(String component, IComponentParameterCallback callback) {
        boolean result = false;
        boolean headState = false;
        // Remember whether this add starts a new transaction, before push changes the list.
        if (fComponentStack.getHead() == null) {
            headState = true;
        }
            // push returns true only when the list was empty beforehand, i.e. for the root.
            result = push(new TransactionStackElement(this, component, callback));
        if(headState && result){
            // A new root republishes the id, which tearDown may have replaced since construction.
            SharedCrossProcessData cache = agent.IAgent_getComponentTracer().getCrossProcessDataCache();
            cache.addParamOut("TxnTraceId", fTransactionIdentity);
        }
        if (fMagnitude < fComponentCountClamp) {
            fMagnitude++;
        } else {
            fKeepCollecting = false;
            fComponentClampOcurred = true;
            // Counted on every clamp, even when no warning is logged.
            int incrementedErrorCount = ++sErrorMsgCount;
            if (fSpewedClampError == false && (incrementedErrorCount < kErrorMsgSoftLimit)) {
                fSpewedClampError = true;
                fFeedback.warn("Transaction trace component limit of " + fComponentCountClamp+ " reached, recording of any new components will cease for this transaction.");
            }
        }
        
        // Head filters run on each recorded add until one passes; after that fFilterPassed stays
        // true and checking stops.
        if (fKeepChecking) {
            fFilterPassed = collectIfPassesFilters(fComponentStack);
            if(fFilterPassed) {
                fKeepChecking = false;
            }
        }
        
        return result;
    }

    @Override
    public void IBlameStack_removeComponent(String component) {
        // The first pop ends head-depth counting in push.
        fHasPopped = true;
        if (fComponentClampOcurred == true) {

            // A remove matching an ignored add only unwinds the marker. Example: three ignored
            // nested adds set it to 3; the first three removes bring it to 0 and the fourth,
            // matching a recorded element, re-enables collecting and pops.
            if (fComponentClampMarker > 0) {
                fComponentClampMarker--;
            } else if (fComponentClampMarker == 0) {
                fKeepCollecting = true;
            }
        }

        if (!fKeepCollecting) {
            return;
        }

        // Head filtering can no longer change at the first pop, so checking ends; without tail
        // filters a transaction that passed no head filter is dropped. If a head filter already
        // passed, fKeepChecking is false and recording continues.
        if (fKeepChecking && fPendingFailFastHeadFilterCount == 0) {
            fKeepChecking = false;

            if (!fTailFilter) {
                fKeepCollecting = false;
            }
        }

        Assertion.wilyAssert(false);
        if (!fComponentStack.isEmpty()) {
            TransactionStackElement element = pop();
            Assertion.wilyAssert(false);
            // An empty list after the pop means the root just finished.
            boolean empty = fComponentStack.isEmpty();
            // Only the root receives the one-time thread, correlation and URL parameters.
            TransactionComponentData data = element.finish(empty);
            if (data != null) {
                if (empty) {
                    if (fComponentClampOcurred == true) {
                        data.setParameterValue("Components Not Shown", Integer.toString(fComponentClampAfterCount));
                    }
                    reportIfPassesFilters(data);
                } else {
                    // Non-root data is attached to its parent, which is now on top.
                    peek().addSubElement(data);
                }
            }
        }
    }


    /**
     * Decides and reports the finished root. A fail-fast filter that already passed at push time
     * settles it; otherwise final head checks run, then saved tail filters, and finally each
     * remaining filter's passesFilter on the whole tree.
     */
    private void reportIfPassesFilters(TransactionComponentData data) {
        boolean passedSamplingFilter = false;
        boolean passedFilter = fFailFastFilterPassed;
        boolean passedNeutralFilter = false;

        if (fFailFastFilterPassed == false) {
            // The tail filters run only when the final head checks fail.
            passedFilter = finalPendingHeadFiltersExecute() || finalPendingTailFiltersExecute(data);
        }//else Dont do anything, when a filter has passed in fail fast filters

        for (int i = 0; i < fPendingFilters.length; i++) {
            ITransactionTraceFilter filter = fPendingFilters[i];

            if (filter != null) {
                if(filter instanceof IFailFastTransactionTraceFilter){
                    boolean isLegacyFilter = filter instanceof ILegacyTransactionTraceFilter;


                    boolean isListFilter = filter instanceof AFilterListTransactionTraceFilter;
                    boolean hasLegacyListHeadFilter = isListFilter ? ((AFilterListTransactionTraceFilter)filter).hasLegacyHeadFilter() : false;

                    // only fail fast filters that behave as legacy filters are checked here
                    if ((!isListFilter || !hasLegacyListHeadFilter) && !isLegacyFilter) {
                        continue;
                    }
                }
                // Sampling and neutral matches do not stop the loop, so a later ordinary filter
                // can still pass.
                if (filter.ITransactionTraceFilter_passesFilter(data)) {
                    if (filter instanceof ISamplingTransactionTraceFilter) {
                        passedSamplingFilter = true;
                    } else if (filter instanceof INeutralTransactionTypeTraceFilter) {
                        passedNeutralFilter = true;
                    } else {
                        passedFilter = true;
                        break;
                    }
                }
            }
        }

        // A transaction that passed only a sampling filter is reported as a copy marked "Sampled".
        if (passedSamplingFilter && (!passedFilter)) {
            data = replaceEventTypeWithSampled(data);
            fListener.ITransactionTraceListener_reportTransaction(data);
        } else if (passedNeutralFilter || passedFilter) {
            fListener.ITransactionTraceListener_reportTransaction(data);
        }
    }

    /**
     * Used to copy the top level component with its event type set to 'Sampled'.
     *
     * @param root
     *            the root component to copy
     * @return the new root component
     */
    private TransactionComponentData replaceEventTypeWithSampled(TransactionComponentData root) {
        // make a new list of components
        TransactionComponentData[] children = new TransactionComponentData[root.getSubNodeCount()];
        // The children are reused as they are; only the root node and its map are new.
        for (int i = 0; i < children.length; i++) {
            children[i] = (TransactionComponentData) root.getSubNode(i);
        }
        // get the parameters on the root snapshot
        HashMap params = new HashMap();
        // Starts from the root's entries so that only "Trace Type", set to "Normal" at finish,
        // changes.
        params.putAll(root.getParameters());
        // override the transaction type with "sampled"
        params.put("Trace Type", "Sampled");
        // return the new node
        TransactionComponentData newRoot = new TransactionComponentData(root.getResource(), root.getStartTime(), root.getDuration(),
                params, children);
        return newRoot;
    }


    /**
     * Runs head filters for the element just pushed. Its parameter map starts with the parent's
     * map entries, then its own callback adds to it, so filters see values gathered along the
     * whole path; e.g. a URL set at the root is visible when a nested component is pushed.
     */
    private boolean collectIfPassesFilters(StackLinkedList transactionStackElements) {
        Assertion.wilyAssert(false);

        TransactionStackElement element = transactionStackElements.getTail();
        HashMap parameters = new HashMap(); // of String -> String

        if (element != null) {

            TransactionStackElement prev = element.getPrevious();

            if (prev != null) {
                HashMap prevParameters = prev.getParameters();
                if (prevParameters != null) {
                    parameters.putAll(prevParameters);
                }
            }
            if (parameters == null) {
                parameters = new HashMap(4);
            }
            // Stored so the next child can inherit it; finish builds its own map and does not use
            // this one.
            element.setParameters(parameters);
            if (element.fCallback != null) {
                try {
                    element.fCallback.IComponentParameterCallback_addParameters(parameters);
                } catch (Exception e) {
                    fFeedback.error(fLocalizer.IStringLocalizer_getLocalizedString("Agent_Transaction_Trace_Error_Accessing_Parameters"));
                    fFeedback.verbose(e);
                }
            }
        }

        boolean shouldCollect = false;
        boolean isMarked = false;
        SharedCrossProcessData cache = agent.IAgent_getComponentTracer().getCrossProcessDataCache();

        int filterCount = fPendingFilters.length;
        for (int i = 0; i < filterCount; i++) {

            if (fPendingFilters[i] != null ){
                // A fail-fast head filter answers true, false, or null for undecided; null keeps
                // it pending for later adds.
                if (fPendingFilters[i].isHeadFilter() && (fPendingFilters[i] instanceof IFailFastTransactionTraceFilter) && fPendingFailFastHeadFilterCount > 0) {
                    IFailFastTransactionTraceFilter filter = ((IFailFastTransactionTraceFilter) fPendingFilters[i]);
                    Boolean result = shouldCollectHead((IFailFastTransactionTraceFilter)fPendingFilters[i], parameters, fPendingFailFastFilterStatus[i]);
                    if (result != null) {
                        // A decided filter leaves the pending set and the undecided count,
                        // whatever its answer.
                        fPendingFilters[i] = null;
                        fPendingFailFastHeadFilterCount--;

                        if (result.booleanValue() == true) {
                            shouldCollect = true;
                            fHeadFilterPassed = true;
                            fFailFastFilterPassed = true;
                            break;
                        } else {
                            fPendingFilters[i] = null;
                        }
                    }
                } else if (!fPendingFilters[i].isHeadFilter() && (fPendingFilters[i] instanceof IFailFastTransactionTraceFilter)){
                    // For an And filter a true head part can still fail on the tail, so it is
                    // saved for finalPendingTailFiltersExecute; a false head part can never pass,
                    // so it is dropped.
                    if (fPendingFilters[i] instanceof AndTransactionTraceFilter) {
                        Boolean headFilterResult = shouldCollectHead((IFailFastTransactionTraceFilter)fPendingFilters[i], parameters, fPendingFailFastFilterStatus[i]);
                        if(headFilterResult!= null) {
                            if(headFilterResult.booleanValue() == true) {
                                fPendingFailFastTailFilters[i] = (IFailFastTransactionTraceFilter)fPendingFilters[i]; //Save so we dont call it again
                                fPendingFilters[i] = null; //Dont process it again
                            } else {
                                fPendingFilters[i] = null; //this cant do nothing
                            }
                        }
                    } else if (fPendingFilters[i] instanceof OrTransactionTraceFilter) {
                        Boolean headFilterResult = shouldCollectHead((IFailFastTransactionTraceFilter)fPendingFilters[i], parameters, fPendingFailFastFilterStatus[i]);
                        if (headFilterResult  != null) {

                            if(headFilterResult.booleanValue() == true) {
                                shouldCollect = true;
                                fHeadFilterPassed = true;
                                fFailFastFilterPassed = true;
                                break;
                            } else {
                                fPendingFailFastTailFilters[i] = (IFailFastTransactionTraceFilter)fPendingFilters[i];
                                fPendingFilters[i] = null; //Go do this later
                            }
                        }

                    }

                }else if(fPendingFilters[i].isHeadFilter() && fPendingFilters[i].shouldCollect(parameters)){
                    shouldCollect = true;
                    fHeadFilterPassed = true;
                    break;
                }
            }
        }

        // Marks the cross-process data so downstream agents are told to collect this transaction
        // too.
        if (shouldCollect && cache != null && isMarked == false) {
            cache.setPropagationFlag(1);
            isMarked = true;
        }

        return shouldCollect;
    }

    /**
     * Stateful filters get their per-index status object; others use the stateless form.
     */
    private Boolean shouldCollectHead(IFailFastTransactionTraceFilter filter, Map parameters, Object status) {
        if (filter instanceof IStatefulTransactionTraceFilter) {
            return ((IStatefulTransactionTraceFilter)filter).shouldCollectHead(parameters, status);
        } else {
            return filter.shouldCollectHead(parameters);
        }

    }

    /**
     * Same dispatch as shouldCollectHead, for the end-of-input decision.
     */
    private boolean shouldCollectFinal(IFailFastTransactionTraceFilter filter, Object status) {
        if (filter instanceof IStatefulTransactionTraceFilter) {
            return ((IStatefulTransactionTraceFilter)filter).shouldCollectFinal(status);
        } else {
            return filter.shouldCollectFinal();
        }
    }

    /**
     * Passes each stateful filter its previous status, which is null on first use, and keeps what
     * it returns; other slots are left unchanged.
     */
    private void initializePendingFilterStatus() {
        for (int i = 0; i < fPendingFilters.length; i++) {
            ITransactionTraceFilter filter = fPendingFilters[i];

            if (filter != null && (filter instanceof IStatefulTransactionTraceFilter)) {
                fPendingFailFastFilterStatus[i] = ((IStatefulTransactionTraceFilter)filter).initializeFilterState(fPendingFailFastFilterStatus[i]);
            }
        }
    }
    /*
     * Returns true if one of the saved fail fast tail filters passes its tail filter
     */
    private boolean finalPendingTailFiltersExecute(TransactionComponentData data) {
        for (int i = 0; i < fPendingFailFastTailFilters.length; i++) {
            AFilterListTransactionTraceFilter filter = ((AFilterListTransactionTraceFilter)fPendingFailFastTailFilters[i]);
            if (filter != null){
                if (filter.passesTailFilter(data)) {
                    return true;
                }
            }
        }
        return false;
    }

    /*
     * No code reads fFailFastFilterPassed after a call to finalPendingHeadFiltersExecute, If more places call finalPendingHeadFiltersExecute,
     * it has to still populate this value correctly so that the filter is correctly propagated
     */
    private boolean finalPendingHeadFiltersExecute() {
        // Only fail-fast filters still pending and not legacy are asked; head filters pass if
        // their final answer is true. Called when the root finishes and when a clamped add
        // arrives.
        for (int i = 0; i < fPendingFilters.length; i++) {
            ITransactionTraceFilter filter = fPendingFilters[i];

            if (filter != null && (filter instanceof IFailFastTransactionTraceFilter) && (!(filter instanceof ILegacyTransactionTraceFilter)) && ((!(filter instanceof AFilterListTransactionTraceFilter) || (!((AFilterListTransactionTraceFilter)filter).hasLegacyHeadFilter())))) {
                if (filter.isHeadFilter() && shouldCollectFinal((IFailFastTransactionTraceFilter)filter, fPendingFailFastFilterStatus[i])) {
                    return true;
                }
                if (!filter.isHeadFilter()) {
                    // An And filter whose head part finally passes is saved so its tail part is
                    // tested on the full tree.
                    if(filter instanceof AndTransactionTraceFilter) {
                        boolean headFilterResult = shouldCollectFinal((IFailFastTransactionTraceFilter)filter, fPendingFailFastFilterStatus[i]);
                        if(headFilterResult == true) {
                            fPendingFailFastTailFilters[i] = (IFailFastTransactionTraceFilter) filter; //Save so we dont call it again
                        }
                    } else if (filter instanceof OrTransactionTraceFilter) {
                        // An Or filter passes outright on a true final head part; otherwise its
                        // tail part is saved.
                        boolean headFilterResult = shouldCollectFinal((IFailFastTransactionTraceFilter)filter, fPendingFailFastFilterStatus[i]);
                        if (headFilterResult == true) {
                            return true;
                        } else {
                            fPendingFailFastTailFilters[i] = (IFailFastTransactionTraceFilter) filter;
                        }
                    }
                }
            }
        }
        return false;
    }

    @Override
    public BlameStackSnapshot IBlameStack_getSnapshot(String component) {
        // This stack provides no blame snapshots.
        return BlameStackSnapshot.kEmptyBlameStackSnapshot;
    }

    @Override
    public boolean IBlameStack_isEmpty() {
        // A stopped recorder reports empty to callers even while elements remain on the list.
        if (!fKeepCollecting) {
            return true;
        }
        return fComponentStack.isEmpty();
    }

    @Override
    public void IBlameStack_tearDown() {
        // Reset order: clear the list, null the pending entries, rebuild them from fFilters, then
        // reset flags and generate a new id.
        fComponentStack.clear();

        if (fPendingFilters != null && fPendingFilters.length != 0) {
            Arrays.fill(fPendingFilters, null);
        }

        if (fPendingFailFastTailFilters != null && fPendingFailFastTailFilters.length != 0) {
            Arrays.fill(fPendingFailFastTailFilters, null);
        }
        populateFailFastFilters(fFilters);

        initializeSimpleState();
    }

    /**
     * Boundary handling is not used here: setters ignore their input and the queries below report
     * false.
     */
    @Override
    public void setEndBoundary(String component) {
    }

    @Override
    public void setFrontBoundary(String component) {
    }

    @Override
    public boolean hasFrontBoundary() {
        return false;
    }

    @Override
    public boolean noteBoundaryError() {
        return false;
    }

    private TransactionStackElement peek() {
        // The top of the stack is the tail of the list, the most recently pushed element.
        return fComponentStack.getTail();
    }

    /**
     * Returns whether the list was empty before this push. While checking before any pop and
     * without tail filters, depth is capped: with a limit of 30, pushes 1 to 31 are counted, and
     * the 32nd sees 31 > 30 and stops recording.
     */
    private boolean push(TransactionStackElement component) {
        boolean result = fComponentStack.isEmpty();
        boolean doAdd = true;

        if (fKeepChecking && !fHasPopped && !fTailFilter) {
            if (fInitialPushCount > fHeadFilterClamp) {
                doAdd = false;
                fKeepChecking = false;
                fKeepCollecting = false;
                fFeedback.warn("Transaction trace head component limit of " + fHeadFilterClamp + " reached, transaction will stop recording.");
            } else {
                fInitialPushCount++;
            }
        }

        if (doAdd == true) {
            fComponentStack.add(component);
        }

        return result;
    }

    private TransactionStackElement pop() {
        Assertion.wilyAssert(false);
        return fComponentStack.removeLast();
    }

    /**
     * Node of the doubly linked stack; holds the start time, the callback queried at push and at
     * finish, and the finished data of its children.
     */
    private final class TransactionStackElement {



        private final TransactionRecordingBlameStack fParent;
        final String fComponent;
        private final long fStartTime;
        private List fSubElements;
        /**
         * Replaced by a compound callback when extra parameters are first added.
         */
        public IComponentParameterCallback fCallback;
        public ParameterGatheringCallback fParamCallback;
        /**
         * Map built at push time by collectIfPassesFilters and inherited by child elements.
         */
        HashMap fParams; //<String,String>
        TransactionStackElement fPrevious;
        TransactionStackElement fNext;

        public TransactionStackElement(TransactionRecordingBlameStack parent, String component, IComponentParameterCallback callback) {
            fParent = parent;
            fComponent = component;
            fStartTime = MasterClock.currentTimeMillis();
            fCallback = callback;
            fParamCallback = null;
            fSubElements = null;
            fNext = null;
            fPrevious = null;
        }

        public long getStartTime() {
            return fStartTime;
        }

        public void setParameters(HashMap parameters) {
            fParams = parameters;
        }

        public HashMap getParameters() {
            return fParams;
        }

        public String getComponent() {
            return fComponent;
        }

        /**
         * Children are appended as they finish, so siblings stay in start order.
         */
        public void addSubElement(TransactionComponentData elementData) {
            if (fSubElements == null) {
                fSubElements = new ArrayList();
            }
            fSubElements.add(elementData);
        }

        void addAfter(TransactionStackElement oldTail) {
            oldTail.fNext = this;
            fPrevious = oldTail;
            fNext = null;
        }


        TransactionStackElement getPrevious() {
            return fPrevious;
        }

        /**
         * Duration is the wall time from push to pop; parameters are read from the callback at
         * this moment, and subElements stays null when there are no children.
         */
        public TransactionComponentData finish(boolean shouldIncludeOneTimeParams) {
            long finishTime = MasterClock.currentTimeMillis();
            long duration = finishTime - fStartTime;
            TransactionComponentData[] subElements = null;
            if (fSubElements != null) {
                subElements = new TransactionComponentData[fSubElements.size()];
                subElements = (TransactionComponentData[]) fSubElements.toArray(subElements);
            }
            HashMap parameters = new HashMap(3);
            fParent.addCallbackParameters(fCallback, parameters);
            if (shouldIncludeOneTimeParams) {
                includeOneTimeParams(parameters);
            }
            return new TransactionComponentData(fComponent, fStartTime, duration, parameters, subElements);
        }

        /**
         * The first extra parameter wraps the existing callback with a gathering one so both
         * contribute; later ones only add to the gatherer.
         */
        public void addCallbackParams(String paramName, String paramValue) {
            if (fParamCallback == null) {
                fParamCallback = new ParameterGatheringCallback();
                fCallback = new CompoundComponentParameterCallback(fCallback, fParamCallback);
            }

            fParamCallback.addParameter(paramName, paramValue);
        }

        /**
         * Correlation fields are added only when the cache has a correlation id; the caller's id,
         * timestamp and non-blocking flag come from the incoming side, and this transaction's own
         * id is added as "TxnTraceId".
         */
        private void includeCorParams(HashMap parameters) {
            SharedCrossProcessData cache = agent.IAgent_getComponentTracer().getCrossProcessDataCache();
            if (cache != null) {
                String corid = cache.getCorrelationID();
                if (corid != null) {
                    parameters.put("CorCrossProcessData", corid);
                    SequenceId id = cache.getSeqID();
                    if (id != null) {
                        String seqid = id.getSequenceId();
                        if (seqid != null) {
                            parameters.put("SeqNoCrossProcessData", seqid);
                        }
                    }
                    String txnTraceId = cache.getStringParamIn("TxnTraceId");
                    if (agent.IAgent_getModuleFeedback().isTraceEnabled()) {
                        agent.IAgent_getModuleFeedback().trace("TransactionRecordingBlameStack my Caller GUID "+txnTraceId);
                    }
                    if(txnTraceId != null) {
                        parameters.put("CallerTxnTraceId", txnTraceId);
                    }
                    if (agent.IAgent_getModuleFeedback().isTraceEnabled()) {
                        agent.IAgent_getModuleFeedback().trace("TransactionRecordingBlameStack my GUID "+fTransactionIdentity);
                    }
                    parameters.put("TxnTraceId", fTransactionIdentity);
                    
                    String callerTxnTime = cache.getStringParamIn("CallerTimestamp");
                    if (agent.IAgent_getModuleFeedback().isTraceEnabled()) {
                        agent.IAgent_getModuleFeedback().trace("TransactionRecordingBlameStack my Caller's timestamp "+callerTxnTime);
                    }
                    if (callerTxnTime != null) {
                        parameters.put("CallerTimestamp", callerTxnTime);
                    }
                    
                    String nonBlockTxn = cache.getStringParamIn("NBThreadTxn");
                    if (agent.IAgent_getModuleFeedback().isTraceEnabled()) {
                        agent.IAgent_getModuleFeedback().trace("TransactionRecordingBlameStack current Txn Non Blocking = "+nonBlockTxn);
                    }
                    if (nonBlockTxn != null) {
                        parameters.put("NBThreadTxn", nonBlockTxn);
                    }
                }
            }
        }

        private void includeOneTimeParams(HashMap parameters) {
            // Marked "Normal" here; replaceEventTypeWithSampled overrides this on the reported
            // copy.
            parameters.put("Trace Type", "Normal");
            String threadName = InvocationData.limitSize(Thread.currentThread().getName());
            if (threadName != null) {
                parameters.put("Thread Name", threadName);
            }
            String threadGroupName = InvocationData.limitSize(Thread.currentThread().getThreadGroup().getName());
            if(threadGroupName != null) {
                parameters.put("Thread Group Name", threadGroupName);
            }

            includeCorParams(parameters);
            // Written last, so it replaces any "URL" the root's callback added.
            if (fParent.fURL != null) {
                parameters.put("URL", fParent.fURL);
            }
        }
    }

    /**
     * Test accessors exposing filter state; debug_reportIfPassesFilters runs the reporting
     * decision on caller-supplied data.
     */
    public ITransactionTraceFilter[] debug_getFilters() {
        return fFilters;
    }

    public boolean debug_getKeepCollecting() {
        return fKeepCollecting;
    }

    public boolean debug_getKeepChecking() {
        return fKeepChecking;
    }

    public void debug_reportIfPassesFilters(TransactionComponentData data) {
        reportIfPassesFilters(data);
    }

    @Override
    public String[] getDefaultBackendData() {
        return null;
    }

    @Override
    public void setDefaultBackendComponent(String componentToReplace, String backendComponent) {
    }

    @Override
    public BlameStackSnapshot getDefaultBackendSnapshot() {
        return BlameStackSnapshot.kEmptyBlameStackSnapshot;
    }

    public int getSize() {
        // Counts only recorded elements, not adds ignored after the clamp.
        return fComponentStack.getSize();
    }

    public int getComponentCountAfterClampSet() {
        return fComponentClampAfterCount;
    }

    public boolean isTransactionTraceClamped() {
        return fComponentClampOcurred;
    }

    /*
     * Simple Linked List Utility
     */
    private static class StackLinkedList {

        private TransactionStackElement head;
        private TransactionStackElement tail;
        private int size;

        StackLinkedList() {
            init();
        }

        private void init() {
            tail = null;
            head = null;
            size = 0;
        }

        void clear() {
            init();
        }

        void add(TransactionStackElement e) {
            Assertion.wilyAssert((head == null && tail == null && size == 0) || (head != null && tail != null && size > 0));

            // The first element becomes both head and tail; later ones are linked after the old
            // tail.
            if (tail == null) {
                tail = e;
                head = e;
            } else {
                e.addAfter(tail);
            }
            tail = e;
            size++;
        }

        TransactionStackElement getHead() {
            return head;
        }

        TransactionStackElement getTail() {
            Assertion.wilyAssert((head == null && tail == null && size == 0) || (head != null && tail != null && size > 0));

            return tail;
        }

        public int getSize(){
            return (size);
        }

        TransactionStackElement removeLast() {
            Assertion.wilyAssert((head == null && tail == null && size == 0) || (head != null && tail != null && size > 0));

            TransactionStackElement result = tail;

            // Removing from an empty list returns null and leaves size at zero.
            if (result != null) {
                tail = result.fPrevious;
                if (tail != null) {
                    tail.fNext = null;
                } else {
                    // Removing the last element also clears head, restoring the empty state.
                    head = null;
                }
                size--;
            }

            return result;
        }

        boolean isEmpty() {
            Assertion.wilyAssert((head == null && tail == null && size == 0) || (head != null && tail != null && size > 0));

            return size == 0;
        }

        /**
         * Same value as getSize, with the consistency check.
         */
        int size() {
            Assertion.wilyAssert((head == null && tail == null && size == 0) || (head != null && tail != null && size > 0));

            return size;
        }
    }

    /**
     * The map-component and boundary-pop notifications are ignored by this stack.
     */
    @Override
    public void frontBoundaryPopped(String component) {
    }

    @Override
    public void endBoundaryPopped(String component) {
    }

    @Override
    public void addMapComponent(IStackType type, String component) {
    }

    @Override
    public void removeMapComponent(IStackType type, String component) {
    }

    @Override
    public boolean getHeadFilteringStatus() {
        // Holds the latest head-filter result, either from an add or from the final check run when
        // the clamp cut off new adds.
        return fFilterPassed;
    }

    @Override
    public boolean shouldCurrentTraceBePropagated() {

        // neither checking nor collecting any more, so nothing to propagate
        if ((fKeepChecking == false) && (fKeepCollecting == false)) {
            return false;
        }else if (fHeadFilterPassed) {
            return true;
        } else if (fTailFilter) {
            //If propagation is set to off then anything here returns false
            if(agent.IAgent_getTransactionTraceController().isTailFilterPropagationEnabled() == false) {
                return false;
            }
            return true;
        }
        //return if we have passed filter
        return fFilterPassed;
    }

    @Override
    public void addMapComponent(IStackType type, String component, String paramName, String paramVal) {
    }

    @Override
    public void addMapComponent(IStackType type, String component, HashMap params) {
    }

    @Override
    public String toString() {
        // Shows the outermost and innermost component names, or "null" for both when the list is
        // empty.
        String head=null;
        String tail=null;

        TransactionStackElement headEle = fComponentStack.getHead();
        TransactionStackElement tailEle = fComponentStack.getTail();
        if(headEle!=null){
            head = headEle.getComponent();
        }
        if(tailEle!=null){
            tail = tailEle.getComponent();
        }

        return "[TransactionRecordingBlameStack: head=" + head + ", tail=" + tail + "]";
    }

    @Override
    public void popMapComponent(IStackType stackType, String component) {

    }

}
