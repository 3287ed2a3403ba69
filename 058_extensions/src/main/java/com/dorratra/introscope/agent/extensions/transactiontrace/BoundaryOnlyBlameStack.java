/*
 * Records component dependency edges for correlated transaction tracing by keeping a per-thread
 * stack of components and reporting each edge only the first time it is seen on that thread.
 * Components enter through addMapComponent with kStackType, which goes to handleAdd, and leave
 * through removeMapComponent, which goes to handleRemove. Each add pairs the new element with its
 * parent and, if the pair is new, queues it in fDependencyArray. When the root element is removed,
 * the queued edges or the root alone go to the listener as one bundle, but only while the shared
 * cross-process cache's propagation flag is 1. Three thread-local sets and a timestamp hold state
 * across instances on the same thread, and the constructor resets them when they grow stale.
 */
package com.dorratra.introscope.agent.extensions.transactiontrace;

import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.CompoundComponentParameterCallback;
import com.dorratra.introscope.agent.blame.IBlameStack;
import com.dorratra.introscope.agent.blame.IComponentParameterCallback;
import com.dorratra.introscope.agent.blame.IStackType;
import com.dorratra.introscope.agent.blame.ParameterGatheringCallback;
import com.dorratra.introscope.agent.blame.PreformedCallback;
import com.dorratra.introscope.agent.extensions.KIntroscopeExtensionConstants;
import com.dorratra.introscope.agent.transactiontrace.ITransactionTraceListener;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.introscope.spec.server.beans.event.IEventDataNode;
import com.dorratra.introscope.spec.server.transactiontrace.BoundaryOnlyTransactionData;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.util.feedback.DelegatingFeedbackChannel;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.hot.IntegerConfigurationProperty;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This is an IBlameStack implementation that allows introscope Correlated
 * Transaction Tracing  to be used to create edges  for XProcess and intra process 
 * component dependencies.
 */

public class BoundaryOnlyBlameStack implements IBlameStack {
    /**
     * Marker instance compared by identity in the addMapComponent and removeMapComponent
     * overloads. Only calls that pass this exact object reach handleAdd or handleRemove; any other
     * stack type is ignored.
     */
    public static final IStackType kStackType = new IStackType() {
    };

    /**
     * Receives every bundle built by reportTransactions.
     */
    private ITransactionTraceListener fListener;
    /**
     * Open components in call order: the head is the root and the tail is the innermost component.
     * peek, push and pop all work on the tail.
     */
    private StackLinkedList fComponentStack;

    //Flag to indicate if the current transaction recorded a unique dependency
    private boolean fTouchedBackend = false;
    //Flag to indicate if the current transaction touched a unique cross
    //process edge
    private boolean fFoundUniqueCrossProcessEdge = false;
    //Flag to indicate if the current transaction contains at least one
    //unique dependency
    private boolean fFoundUniqueDependency = false;


    //Dependencies collected for the current transaction.  The array is cleared
    //once it grows beyond sDependencyArrayMaxSize
    private ArrayList fDependencyArray;
    /**
     * Name under which the configuration manager exposes the dependency-array limit through
     * DependencyArrayMaxSizeProperty.
     */
    private static final String kDependencyArrayMaxSizeProperty = "com.dorratra.soa.dependencyarray.maxsize";
    private static final int kDefaultDependencyArrayMaxSize = 1000;
    /**
     * Static and volatile, so one limit set through the property is seen by every instance on
     * every thread. A value of zero or less turns off clearing in addToDependencyArray.
     */
    private static volatile int sDependencyArrayMaxSize = kDefaultDependencyArrayMaxSize;

    private IModuleFeedbackChannel fFeedback;
    private IStringLocalizer fLocalizer;

    /**
     * Stored from the constructor argument; no shown method reads it.
     */
    private int fBundledTraceClampSize;

    /**
     * Milliseconds a thread's uniqueness sets may live before flushCacheIfNeccessary replaces
     * them.
     */
    private long fCacheFlushFrequency;

    /**
     * Agent used to reach the component tracer's SharedCrossProcessData cache, which is read and
     * written by the uniqueness checks, includeCorParams and the reporting methods.
     */
    private static IAgent agent = null;


    /**
     * Per-thread time of the last reset of the two uniqueness sets, compared against
     * fCacheFlushFrequency.
     */
    private static ThreadLocal fTimeOfLastCacheFlush;

    //Cross process edges (incoming caller node plus component) and logical edges
    //already seen on this thread
    private static ThreadLocal fCrossProcessEdgeMap;

    //Components and dependencies already noticed on this thread
    private static ThreadLocal fNoticedDependenciesMap;

    static {
        // Any exception while getting the agent or registering the property is swallowed, so
        // sDependencyArrayMaxSize keeps its default of 1000.
        try {
            agent = AgentShim.getAgent();
            agent.IAgent_getConfigurationManager().add(new DependencyArrayMaxSizeProperty(agent, agent.
                    IAgent_getModuleFeedback()), true);
        } catch (Exception ex) {
        }

        // The first read on a thread stores the current time. The first flush check on that thread
        // therefore sees an age of about zero and does not reset the sets.
        fTimeOfLastCacheFlush = new ThreadLocal() {
            protected Object initialValue() {
                return new Long(System.currentTimeMillis());
            }
        };

        // Each thread lazily gets its own empty set. Because no locking is used, sharing these
        // sets across threads would not be correct.
        fCrossProcessEdgeMap = new ThreadLocal() {
            protected Object initialValue() {
                return new HashSet();
            }
        };
        fNoticedDependenciesMap = new ThreadLocal() {
            protected Object initialValue() {
                return new HashSet();
            }
        };
    }

    /**
     * Configuration Property Implementation for controlling the size of the
     * fDependencyArray
     */
    public static class DependencyArrayMaxSizeProperty extends IntegerConfigurationProperty {
        /**
         * Registers under kDependencyArrayMaxSizeProperty with a default of 1000, matching the
         * initial value of sDependencyArrayMaxSize.
         */
        private DependencyArrayMaxSizeProperty(IAgent agent, IModuleFeedbackChannel feedback) {
            super(kDependencyArrayMaxSizeProperty, new Integer(kDefaultDependencyArrayMaxSize), feedback, null, agent
                    .IAgent_getStringLocalizer());
        }

        /**
         * Stores the new limit in the shared static. The value must be an Integer, otherwise the
         * cast throws.
         */
        public void set(Object newValue) {
            sDependencyArrayMaxSize = ((Integer) newValue).intValue();
        }
    }

    /**
     * Appends one dependency edge. When the list has already grown past the limit, it is emptied
     * first.
     */
    private void addToDependencyArray(BoundaryOnlyTransactionData dependencyData) {
        if (fFeedback.isTraceEnabled()) {
            fFeedback.trace("[" + Thread.currentThread() + "] addToDependencyArray: dependencyData=" +
                    getStringRepresentation(dependencyData));
        }
        if (sDependencyArrayMaxSize > 0) {
            // The check uses size greater than the limit, not equal. With the default 1000, the
            // list reaches 1001 entries; the next call clears it and adds one, leaving size 1.
            if (fDependencyArray.size() > sDependencyArrayMaxSize) {
                if (fFeedback.isTraceEnabled()) {
                    // At trace level, the full contents are logged before they are dropped.
                    dumpDependencyArray();
                }
                clearDependencyArray();
            }
        }

        // The entry is added even right after a clear, so the list is never left empty by this
        // method.
        fDependencyArray.add(dependencyData);
    }

    /**
     * Logs and clears only when there is something to remove.
     */
    private void clearDependencyArray() {
        if (!fDependencyArray.isEmpty()) {
            if (fFeedback.isTraceEnabled()) {
                fFeedback.trace("[" + Thread.currentThread() + "] clearDependencyArray");
            }
            fDependencyArray.clear();
        }
    }

    /**
     * Diagnostic dump of this instance's dependency list and the calling thread's flush time and
     * uniqueness sets. It is only called at trace level, just before a clear.
     */
    private void dumpDependencyArray() {
        String debugPrefix = "[" + Thread.currentThread() + "] ";

        fFeedback.info(debugPrefix + "dumpDependencyArray, sDependencyArrayMaxSize=" +
                sDependencyArrayMaxSize);

        fFeedback.info(debugPrefix + "this: " + this);

        fFeedback.info(debugPrefix + "fDependencyArray[" + fDependencyArray.size() + "]: ");
        for (int i = 0; i < fDependencyArray.size(); i++) {
            fFeedback.info(debugPrefix + "[" + i + "] " +
                    getStringRepresentation((BoundaryOnlyTransactionData) fDependencyArray.get(i)));
        }

        fFeedback.info(debugPrefix + "fTimeOfLastCacheFlush: " + fTimeOfLastCacheFlush.get());

        // The thread-local sets are copied to arrays before logging, so the loop does not iterate
        // the live set.
        Object[] map = ((HashSet) fCrossProcessEdgeMap.get()).toArray();
        fFeedback.info(debugPrefix + "fCrossProcessEdgeMap[" +
                map.length + "]: ");
        for (int i = 0; i < map.length; i++) {
            fFeedback.info(debugPrefix + "[" + i + "] " + map[i]);
        }

        map = ((HashSet) fNoticedDependenciesMap.get()).toArray();
        fFeedback.info(debugPrefix + "fNoticedDependenciesMap[" +
                map.length + "]: ");
        for (int i = 0; i < map.length; i++) {
            fFeedback.info(debugPrefix + "[" + i + "] " + map[i]);
        }

    }

    /**
     * The two boxed arguments are unboxed right away, so passing null for either throws
     * NullPointerException.
     */
    public BoundaryOnlyBlameStack(IModuleFeedbackChannel feedback, IStringLocalizer localizer,
                                  ITransactionTraceListener listener, Integer bundledTraceClampSizeInteger,
                                  Long cacheFlushFrequencyLong) {
        fComponentStack = new StackLinkedList();
        fListener = listener;
        // Feedback from this class is routed under an "SOA" module through the delegating channel.
        fFeedback = new DelegatingFeedbackChannel(feedback, new Module("SOA"));
        fLocalizer = localizer;
        fBundledTraceClampSize = bundledTraceClampSizeInteger.intValue();

        fCacheFlushFrequency = cacheFlushFrequencyLong.longValue();

        fDependencyArray = new ArrayList();
        try {
            // Instances are built per use, so this is where a thread's uniqueness sets are aged
            // out. Any failure is ignored so construction still succeeds.
            flushCacheIfNeccessary();
        } catch (Exception ex) {
        }
    }

    /**
     * These boundary and plain component methods from IBlameStack do nothing here. Components
     * enter and leave only through addMapComponent and removeMapComponent with kStackType.
     */
    public void setEndBoundary(String resource) {
    }

    public void setFrontBoundary(String resource) {
    }

    public void endBoundaryPopped(String resource) {
    }

    public void frontBoundaryPopped(String resource) {
    }

    public void IBlameStack_addComponent(String component) {
    }

    public void IBlameStack_addComponent(String component, String paramName, String paramValue) {
    }

    public void IBlameStack_addComponent(String component, IComponentParameterCallback callback) {
    }

    /**
     * Attaches the parameter to the innermost open component. It is dropped when the stack is
     * empty.
     */
    public void IBlameStack_addExtraParameter(String param, String value) {
        TransactionStackElement top = peek();
        if (top != null) {
            top.addCallbackParams(param, value);
        }
    }

    /**
     * Unlike IBlameStack_addExtraParameter, this targets the root element at the head. It does
     * nothing on an empty stack.
     */
    public void addRootParameter(String key, String value) {
        if (fComponentStack != null) {
            TransactionStackElement root = fComponentStack.getHead();
            if (root != null) {
                root.addCallbackParams(key, value);
            }
        }
    }

    /**
     * Adds the accumulated parameters to the component parameter map
     *
     * @param callback
     * @param componentParams
     */
    private void addCallbackParameters(IComponentParameterCallback callback, HashMap componentParams) {
        // Runs the callback into the given map. ThreadDeath is rethrown so thread termination
        // still works; any other failure is logged at verbose level and the map keeps whatever was
        // added before the failure.
        try {
            if (null != callback) {
                callback.IComponentParameterCallback_addParameters(componentParams);
            }
        }
        catch (java.lang.ThreadDeath td) {
            throw td;
        }
        catch (java.lang.Throwable t) {
            // Logging itself may fail, so it is wrapped again and its errors are dropped the same
            // way.
            try // best effort
            {
                fFeedback.verbose(AgentShim.getAgent().IAgent_getStringLocalizer().
                        IStringLocalizer_getLocalizedString("Agent_Transaction_Trace_Error_Accessing_Parameters"));
                fFeedback.verbose(t);
            }
            catch (java.lang.ThreadDeath td2) {
                throw td2;
            }
            catch (java.lang.Throwable e) {
            }
        }
    }

    /**
     * Checks whether the edge from the incoming caller node to the root component is new on this
     * thread. Nothing happens when there is no cache or no incoming caller.
     */
    private void evaluateCrossProcessUniqueness(String currentComponent) {
        String crossProcessEdge = null;
        SharedCrossProcessData cache =
                agent.IAgent_getComponentTracer().getCrossProcessDataCache();
        if (cache != null) {
            String incomingCaller = cache
                    .getIncomingCalledByNodeId();
            if (incomingCaller != null) {
                // The key is a plain concatenation with no separator. For example, caller "nodeA"
                // and component "Orders" give "nodeAOrders".
                crossProcessEdge = incomingCaller +
                        currentComponent;

                HashSet edgeMap = (HashSet) fCrossProcessEdgeMap.get();
                // HashSet.add returns true only for a key not yet in the set, so the flag is
                // raised once per edge until the next flush.
                if (edgeMap.add(crossProcessEdge)) {
                    // Setting the cache's propagation flag to 1 lets addHeadNodeToReportingQueue
                    // and addDependencyEdgesToReportingQueue report at root removal.
                    cache.setDependencyPropagationFlag(1);
                    fFoundUniqueCrossProcessEdge = true;
                    if (fFeedback.isDebugEnabled()) {
                        fFeedback.debug(
                                "BoundaryOnlyBlameStack: evalXProcessUniqueness passd " + crossProcessEdge);
                    }
                }
            }
        }
    }

    /**
     * Returns true only the first time this thread sees the given key since the last flush. A key
     * is either a root component name or an edge string from getStringRepresentation. Returns
     * false when the cache is missing.
     */
    private boolean evaluateDependencyUniqueness(String currentComponent) {
        SharedCrossProcessData cache =
                agent.IAgent_getComponentTracer().getCrossProcessDataCache();
        if (cache != null) {
            // Root names and edge strings share one set, so a root name equal to an edge string
            // counts as already seen.
            HashSet noticedDependencies = (HashSet) fNoticedDependenciesMap.get();
            //is this component unique? if so, flag the dependency for propagation
            if (noticedDependencies.add(currentComponent)) {
                // A new dependency also raises the propagation flag, just as a new cross-process
                // edge does.
                cache.setDependencyPropagationFlag(1);
                fFoundUniqueDependency = true;
                if (fFeedback.isDebugEnabled()) {
                    fFeedback.debug(
                            "BoundaryOnlyBlameStack: evalDependencyUniqueness passd " + currentComponent);
                }
                return true;
            }
            else {
                if (fFeedback.isDebugEnabled()) {
                    fFeedback.debug(
                            "BoundaryOnlyBlameStack: evalDependencyUniqueness failed " + currentComponent);
                }

                return false;
            }
        }
        // Without a cache, nothing is recorded and the key does not count as unique.
        return false;
    }

    /**
     * Logical edges share fCrossProcessEdgeMap with cross-process edges. A string already added by
     * either check fails the other. Unlike the other checks, this one does not touch the
     * propagation flag.
     */
    private boolean evaluateLogicalEdgeUniqueness(String logicalEdge) {
        HashSet edgeMap = (HashSet) fCrossProcessEdgeMap.get();
        if (edgeMap.add(logicalEdge)) {
            if (fFeedback.isDebugEnabled()) {
                fFeedback.debug(
                        "BoundaryOnlyBlameStack: evalLogicalEdgeUniqueness passd " + logicalEdge);
            }
            return true;
        }
        else {
            if (fFeedback.isDebugEnabled()) {
                fFeedback.debug(
                        "BoundaryOnlyBlameStack: evalLogicalEdgeUniqueness failed " + logicalEdge);
            }
        }
        return false;
    }

    /**
     * Replaces both uniqueness sets and restarts the clock when more than fCacheFlushFrequency ms
     * have passed. For example, with 60000 and a last flush at time 0, a call at 60001 flushes,
     * but a call at 60000 does not.
     */
    private void flushCacheIfNeccessary() {
        long lastCacheFlush = ((Long) fTimeOfLastCacheFlush.get()).longValue();

        long currentTime = System.currentTimeMillis();
        if (currentTime - lastCacheFlush > fCacheFlushFrequency) {
            //it is time to clear the maps or flush
            //the cache
            fCrossProcessEdgeMap.set(new HashSet());
            // New sets are installed rather than cleared in place.
            fNoticedDependenciesMap.set(new HashSet());
            fTimeOfLastCacheFlush.set(new Long(currentTime));
            if (fFeedback.isDebugEnabled()) {
                fFeedback.debug("Flushing the cache since " + fCacheFlushFrequency +
                        " millisecs have passed after last cache flush ");
            }
        }
    }

    /**
     * Pushes a new element and then records what it adds. A root records its cross-process edge
     * and its own name. A nested component records the parent-to-child edge, and only edges that
     * are new on this thread are queued. Always returns true.
     */
    private boolean handleAdd(String component, IComponentParameterCallback callback, String outgoingNode) {
        TransactionStackElement parent = peek();
        // The callback is kept on the element; its parameters are gathered each time
        // markDependency or finish runs.
        TransactionStackElement curEle = new TransactionStackElement(this, component, callback);

        //Adds  outgoing node id as a parameter to the node data
        curEle.getParameters().put(KIntroscopeExtensionConstants.kOutgoingNode, outgoingNode);

        // Pushed before the logical-edge check, because that check reads the new element through
        // peek.
        push(curEle);

        // This may report a logical edge at once, before the transaction ends.
        doLogicalEdgeProcessing();

        // No parent means this is the first component on the stack, the root.
        if (parent == null) {
            //check if the cross process edge is unique
            evaluateCrossProcessUniqueness(component);

            //check if the component is unique
            boolean isUniqueComp = evaluateDependencyUniqueness(component);
        }
        else {

            // A snapshot of the new child is attached to the parent. The parent is then
            // snapshotted with sub-elements reset. addSubElement is only called here, right before
            // this reset, so tcdata holds only this child.
            BoundaryOnlyTransactionData current = peek().markDependency(false);
            parent.addSubElement(current);
            BoundaryOnlyTransactionData tcdata = parent.markDependency(true);

            // A component calling a component with the same resource name is not recorded as an
            // edge.
            if (tcdata.getResource().equals(current.getResource())) {
                if (fFeedback.isDebugEnabled()) {
                    fFeedback
                            .debug("BoundaryOnlyBlameStack: found chained implementation  where a component/node calls iteself." +
                                    "Not reporting this edge for component " + tcdata.getResource());
                }
            }
            else {

                //check if the dependency is unique
                boolean isUniqueDep = evaluateDependencyUniqueness(getStringRepresentation(
                        tcdata));

                //only unique dependencies are collected for reporting
                if (isUniqueDep) {
                    // Marks that at least one nested edge was queued. This sends handleRemove to
                    // the edge-reporting branch when the root ends.
                    fTouchedBackend = true;
                    addToDependencyArray(tcdata);
                }
            }
        }

        return true;
    }

    /**
     * Reads LogicalCaller and LogicalCallerNodeType from the parameters the top element's callback
     * produces. A new edge is reported right away as a one-node bundle.
     */
    private void doLogicalEdgeProcessing() {
        String logicalEdge = null;
        //if the current component has a logical caller, report the edge from that
        //caller the first time it is seen
        BoundaryOnlyTransactionData currentNode = peek().markDependency(false);
        String logicalCaller = currentNode.getParameterValue("LogicalCaller");
        String logicalCallerNodeType = currentNode.getParameterValue("LogicalCallerNodeType");

        // Components without a LogicalCaller parameter have no logical edge.
        if (logicalCaller == null) {
            return;
        }

        // The key is the caller followed by the resource, with no separator. For example,
        // "Gateway" and "Orders" give "GatewayOrders".
        logicalEdge = logicalCaller +
                currentNode.getResource();

        // Only the first sighting on this thread since the last flush is reported.
        if (evaluateLogicalEdgeUniqueness(logicalEdge)) {
            //report the logical caller as the caller parameters
            Map parameters = currentNode.getParameters();
            parameters.put("CallerName", logicalCaller);
            parameters.put("CallerNodeType", logicalCallerNodeType);

            if (fFeedback.isDebugEnabled()) {
                fFeedback.debug(
                        "BoundaryOnlyBlameStack: reporting logical edge " + currentNode.getResource());
            }
            // This reports directly, without checking the propagation flag.
            reportTransactions(new BoundaryOnlyTransactionData[] {currentNode});
        }

    }

    public void IBlameStack_removeComponent(String component) {
    }

    /**
     * Pops the innermost element. If that leaves the stack empty, the transaction is complete and
     * its results are reported. Otherwise the cache's outgoing caller node is reset to the new
     * top's value.
     */
    public void handleRemove(String component) {
        Assertion.wilyAssert(false);

        if (!fComponentStack.isEmpty()) {
            // The popped element's snapshot is built with finish; the emptiness flag passed to it
            // is computed after the pop.
            TransactionStackElement element = pop();
            Assertion.wilyAssert(false);
            boolean empty = fComponentStack.isEmpty();
            BoundaryOnlyTransactionData data = element.finish(empty);

            if (data == null) {
                return;
            }

            // An empty stack after the pop means the root just finished.
            if (empty) {
                // With no queued nested edges, the root alone is reported with the incoming caller
                // attached, if the propagation flag is 1.
                if (!fTouchedBackend) {

                    // Adds CallerName and CallerNodeType only when the cache holds a correlation
                    // ID.
                    includeCorParams(data.getParameters());
                    addHeadNodeToReportingQueue(data);
                }
                else {
                    Map previousTransactions = new HashMap();

                    //this is for adding correlation parameters if there is xprocess dependency
                    if (fFoundUniqueCrossProcessEdge) {
                        // The root's caller parameters are attached only when this transaction
                        // found a new cross-process edge.
                        Map parameters = data.getParameters();
                        includeCorParams(parameters);
                        // The root is queued like any other dependency. Without sub-nodes, its key
                        // is its plain resource name, which evaluateCrossProcessUniqueness may
                        // already have added when the root was pushed.
                        if (evaluateDependencyUniqueness(getStringRepresentation(data))) {
                            addToDependencyArray(data);
                        }

                        if (fFeedback.isDebugEnabled()) {
                            fFeedback
                                    .debug("BoundaryOnlyBlameStack: adding correlation parameters to the first noticed edge " +
                                            getStringRepresentation(data));
                        }

                    }
                    // Reports every queued edge as one bundle if the propagation flag is 1. The
                    // list is not cleared here; IBlameStack_tearDown clears it.
                    addDependencyEdgesToReportingQueue(fDependencyArray);
                }
            }
            else {
                // After a nested component ends, the outgoing caller node goes back to the value
                // stored on the component that is now innermost.
                TransactionStackElement tail = fComponentStack.getTail();
                if (tail != null) {
                    // The value is whatever handleAdd stored under kOutgoingNode, which can be
                    // null.
                    String outgoingNode = (String)tail.getParameters().get(
                        KIntroscopeExtensionConstants.kOutgoingNode);
                    SharedCrossProcessData cache =
                              agent.IAgent_getComponentTracer().getCrossProcessDataCache();
                    if (cache != null) {
                        // Writes the value even when it is null.
                        cache.setOutgoingCallerNodeId(outgoingNode);
                    }
                }
            }
        }
    }


    /**
     * Wraps the given nodes in one bundle node and hands it to the listener. It is used for single
     * logical edges, single root nodes and the full dependency list.
     */
    private void reportTransactions(BoundaryOnlyTransactionData[] data) {
        if (fFeedback.isDebugEnabled()) {
            if (data != null) {
                for (int i = 0; i < data.length; i++) {
                    fFeedback.debug(
                            "BoundaryOnlyBlameStack: reporting edge " + getStringRepresentation(
                            data[i]));
                }
            }
        }

        // The bundle carries only the parameter "Trace Type" = "BundledTrace".
        HashMap params = new HashMap();
        params.put("Trace Type", "BundledTrace");
        BoundaryOnlyTransactionData finalTBatch = new BoundaryOnlyTransactionData(data, params);

        if (fFeedback.isTraceEnabled())

        {
            fFeedback.trace(debug_formatBlameStacks(finalTBatch));
        }

        // The listener is called on the current thread.
        fListener.ITransactionTraceListener_reportTransaction(finalTBatch);
    }


    /**
     * Builds a text view of a bundle for trace output. For each top-level node it follows only the
     * first sub-node down to a leaf. For example, a bundle holding A→B prints A then B.
     */
    private String debug_formatBlameStacks(IEventDataNode root) {
        String s = "Start of Transaction Bundle: \n";
        int count = root.getSubNodeCount();
        for (int i = 0; i < count; ++i) {
            s += "Blame Stack " + (i + 1) + ": ";
            IEventDataNode node = root.getSubNode(i);
            s += debug_formatBlamStackNode(node);
            // Only sub-node 0 is followed at each level; any other sub-nodes are not printed.
            while (node.getSubNodeCount() >= 1) {
                node = node.getSubNode(0);
                s += debug_formatBlamStackNode(node);
            }
            s += "End Blame Stack " + (i + 1) + "\n";
        }
        s += "End of Transaction Bundle";
        return s;

    }



    /**
     * Prints one node's resource followed by one line per parameter.
     */
    private String debug_formatBlamStackNode(IEventDataNode node) {
        String operationName = node.getResource();
        String s = "[" + operationName + "]\n";

        Map params = node.getParameters();
        Object[] entries = params.entrySet().toArray();
        for (int i = 0; i < entries.length; ++i) {
            Map.Entry entry = (Map.Entry) entries[i];
            s += "  [" + entry.getKey() + "=" + entry.getValue() + "]\n";
        }

        return s;

    }


    /**
     * Copies the list into an array and reports it, but only when the propagation flag is 1. An
     * empty list with the flag set still yields an empty bundle.
     */
    private void addDependencyEdgesToReportingQueue(List edgeArray) {
        //read depPropFlag again; the edges are only reported while it is still 1
        SharedCrossProcessData cache =
                agent.IAgent_getComponentTracer().getCrossProcessDataCache();
        if (cache != null) {
            // The flag is read at the end of the transaction, so it counts whatever set it during
            // this transaction or earlier on the same cache.
            int depPropFlagValue = cache.getDependencyPropagationFlag();
            if (depPropFlagValue == 1) {
                Iterator<BoundaryOnlyTransactionData> iter = edgeArray.iterator();
                int arrayLen = edgeArray.size();

                // The array is sized from the list before the copy loop fills it in order.
                BoundaryOnlyTransactionData[] btDataArray = new BoundaryOnlyTransactionData[arrayLen];
                int i = 0;
                while (iter.hasNext()) {
                    BoundaryOnlyTransactionData data = iter.next();
                    btDataArray[i] = data;
                    i++;
                }
                if (fFeedback.isDebugEnabled()) {
                    fFeedback.debug("BoundaryOnlyBlameStack: depPropFlag was 1, reporting Txns");
                }

                // All queued edges go to the listener in one call.
                reportTransactions(btDataArray);
            }
        }
    }

    /**
     * Reports the finished root by itself when the propagation flag is 1. Otherwise nothing is
     * sent.
     */
    private void addHeadNodeToReportingQueue(BoundaryOnlyTransactionData data) {
        SharedCrossProcessData cache =
                agent.IAgent_getComponentTracer().getCrossProcessDataCache();
        if (cache != null) {
            int depPropFlagValue = cache.getDependencyPropagationFlag();
            if (depPropFlagValue == 1) {
                if (fFeedback.isDebugEnabled()) {
                    fFeedback.debug("BoundaryOnlyBlameStack: depPropFlag was 1, reporting Txns" +
                            getStringRepresentation(data));
                }
                reportTransactions(new BoundaryOnlyTransactionData[] {data});
            }
        }
    }

    /**
     * Builds the uniqueness key for an edge: the node's resource joined to its first sub-node's
     * resource, then lowercased and trimmed. For example, "Svc" over "DB" gives "svcdb". Nodes
     * without sub-nodes return the resource unchanged, with case kept.
     */
    private String getStringRepresentation(BoundaryOnlyTransactionData data) {
        String stringData = "";
        // Only the first sub-node is used; handleAdd builds edges with exactly one.
        if (data.getSubNodeCount() > 0) {
            //This StringBuffer is actually storing the dependency in a simple String format
            StringBuffer buf = new StringBuffer(data.getResource());
            if (data.getSubNode(0) != null) {
                buf.append(data.getSubNode(0).getResource());
                if (buf != null) {
                    stringData = buf.toString();
                    // Because of lowercasing, edge keys that differ only in case count as the same
                    // edge.
                    stringData = stringData.toLowerCase().trim();
                }
                return stringData;
            }
        }

        // This fallback is reached when there are no sub-nodes or when sub-node 0 is null.
        return data.getResource();
    }


    /**
     * This stack never produces blame snapshots; callers always get the shared empty snapshot.
     */
    public BlameStackSnapshot IBlameStack_getSnapshot(String component) {
        return BlameStackSnapshot.kEmptyBlameStackSnapshot;
    }

    public boolean IBlameStack_isEmpty() {
        return fComponentStack.isEmpty();
    }

    /**
     * Resets per-transaction state: open components, queued edges and the three flags. The
     * per-thread uniqueness sets are kept, so later transactions on the thread still see earlier
     * edges until the next flush.
     */
    public void IBlameStack_tearDown() {
        fComponentStack.clear();
        clearDependencyArray();
        fTouchedBackend = false;
        fFoundUniqueCrossProcessEdge = false;
        fFoundUniqueDependency = false;
    }

    public boolean noteBoundaryError() {
        return false;
    }

    /**
     * Returns null on an empty stack. Callers such as IBlameStack_addExtraParameter check for
     * that.
     */
    private TransactionStackElement peek() {
        return fComponentStack.getTail();
    }


    /**
     * @param component
     * @return true if it is root level component
     */
    private boolean push(TransactionStackElement component) {
        // Returns whether the stack was empty before the push; handleAdd does not use the result.
        boolean result = fComponentStack.isEmpty();
        boolean doAdd = true;

        if (doAdd) {
            fComponentStack.add(component);
        }

        return result;
    }

    /**
     * Returns null when the stack is empty, through removeLast.
     */
    private TransactionStackElement pop() {
        Assertion.wilyAssert(false);
        return fComponentStack.removeLast();
    }

    /**
     * One open component on the stack. It holds the component name, a parameter callback, the
     * child snapshots gathered by handleAdd, and the links for StackLinkedList.
     */
    protected class TransactionStackElement {
        private final BoundaryOnlyBlameStack fParent;

        final String fComponent;
        private List fSubElements;
        public IComponentParameterCallback fCallback;
        public ParameterGatheringCallback fParamCallback;
        HashMap fParams;
        TransactionStackElement fPrevious;
        TransactionStackElement fNext;


        /**
         * Sub-elements, extra-parameter callback and links all start empty; they are filled by
         * addSubElement, addCallbackParams and addAfter.
         */
        public TransactionStackElement(BoundaryOnlyBlameStack parent, String component,
                                       IComponentParameterCallback callback) {
            this.fParent = parent;
            this.fComponent = component;
            this.fCallback = callback;
            fParamCallback = null;
            this.fSubElements = null;
            this.fNext = null;
            this.fPrevious = null;
        }


        /**
         * Replaces the element's map by reference rather than copying it.
         */
        public void setParameters(HashMap parameters) {
            fParams = parameters;
        }


        /**
         * Creates the map on first use, so callers such as handleAdd can put into it directly.
         * This map is separate from the callback parameters that go into snapshots.
         */
        public HashMap getParameters() {
            if (fParams == null) {
                fParams = new HashMap();
            }
            return fParams;
        }

        public String getComponent() {
            return fComponent;
        }

        /**
         * The list is created lazily; a null list means no children, and snapshots then get a null
         * sub-element array.
         */
        public void addSubElement(BoundaryOnlyTransactionData elementData) {
            if (fSubElements == null) {
                fSubElements = new ArrayList();
            }

            fSubElements.add(elementData);

        }

        /**
         * Links this element after the current tail. The list updates its own tail pointer
         * afterwards.
         */
        void addAfter(TransactionStackElement oldTail) {
            oldTail.fNext = this;
            this.fPrevious = oldTail;
            this.fNext = null;
        }


        TransactionStackElement getPrevious() {
            return fPrevious;
        }


        /**
         * Builds a fresh snapshot from the element's current sub-elements and callback parameters.
         * If resetSubElements is true, the gathered children are dropped after they are copied, so
         * each edge snapshot from handleAdd holds only the newest child.
         */
        public BoundaryOnlyTransactionData markDependency(boolean resetSubElements) {
            BoundaryOnlyTransactionData[] subElements = null;
            // The array copy is taken before any reset, so clearing the list does not affect the
            // snapshot.
            if (fSubElements != null) {
                subElements = new BoundaryOnlyTransactionData[fSubElements.size()];
                subElements = (BoundaryOnlyTransactionData[]) fSubElements.toArray(subElements);
            }
            if (resetSubElements) {
                fSubElements = null;
            }

            //create the parameters for the unnamed parts of the callback
            HashMap parameters = new HashMap(3);
            // The callback fills a new map on each call, so repeated snapshots do not share
            // parameter maps.
            fParent.addCallbackParameters(fCallback, parameters);

            // Each call returns a new data object; nothing is cached on the element.
            return new BoundaryOnlyTransactionData(fComponent, parameters, subElements);

        }

        /**
         * Builds the final snapshot when the element is popped. It keeps its sub-elements, and its
         * boolean argument is not read.
         */
        public BoundaryOnlyTransactionData finish(boolean shouldIncludeOneTimeParams) {
            BoundaryOnlyTransactionData[] subElements = null;
            if (fSubElements != null) {
                subElements = new BoundaryOnlyTransactionData[fSubElements.size()];
                subElements = (BoundaryOnlyTransactionData[]) fSubElements.toArray(subElements);
            }

            //create the parameters for the unnamed parts of the callback
            HashMap parameters = new HashMap(3);
            fParent.addCallbackParameters(fCallback, parameters);

            return new BoundaryOnlyTransactionData(fComponent, parameters, subElements);
        }


        /**
         * Extra parameters are gathered by one ParameterGatheringCallback created on first use.
         * The original callback, which may be null, is wrapped together with it, so later
         * snapshots include both.
         */
        public void addCallbackParams(String key, String value) {
            // Wrapping happens once, so a second extra parameter is added to the same gathering
            // callback rather than nesting another compound.
            if (fParamCallback == null) {
                fParamCallback = new ParameterGatheringCallback();
                IComponentParameterCallback oldCallback = fCallback;
                fCallback = new CompoundComponentParameterCallback(oldCallback, fParamCallback);
            }
            // Added parameters appear in the next snapshot, because markDependency and finish
            // rerun fCallback each time.
            fParamCallback.addParameter(key, value);
        }



    }

    /**
     * These backend-related IBlameStack methods are no-ops or return empty values for this stack.
     */
    public void debug_reportTransactions(BoundaryOnlyTransactionData data) {
    }

    public String[] getDefaultBackendData() {
        return null;
    }

    public void setDefaultBackendComponent(String typeName, String backendName) {
    }

    public BlameStackSnapshot getDefaultBackendSnapshot() {
        return BlameStackSnapshot.kEmptyBlameStackSnapshot;
    }

    /**
     * Number of open components, with the root included.
     */
    public int getSize() {
        return fComponentStack.getSize();
    }


    /**
     * A doubly linked list used as a stack, with head as the root and tail as the top. The asserts
     * check the rule that head, tail and size are all empty together or all set together.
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

        /**
         * Appends at the tail; the new element becomes the top of the stack.
         */
        void add(TransactionStackElement e) {
            Assertion.wilyAssert(((head == null) && (tail == null) && (size == 0)) ||
                    ((head != null) && (tail != null) && (size > 0)));

            // An empty list takes the element as both head and tail.
            if (tail == null) {
                //first one
                head = e;
                tail = head;
            }
            else {
                // add to end of list
                e.addAfter(tail);
            }
            // The tail is updated in both branches, after addAfter has linked the element to the
            // old tail.
            tail = e;

            ++size;
        }

        TransactionStackElement getHead() {
            return head;
        }

        TransactionStackElement getTail() {
            Assertion.wilyAssert(((head == null) && (tail == null) && (size == 0)) ||
                    ((head != null) && (tail != null) && (size > 0)));
            return tail;
        }

        public int getSize() {
            return size;
        }

        /**
         * Unlinks and returns the tail, or returns null when the list is empty. Removing the last
         * element clears head as well, keeping the empty state consistent.
         */
        TransactionStackElement removeLast() {
            Assertion.wilyAssert(((head == null) && (tail == null) && (size == 0)) ||
                    ((head != null) && (tail != null) && (size > 0)));

            TransactionStackElement result = tail;
            if (result != null) {
                // The new tail is the removed element's predecessor; its forward link is cleared
                // below.
                tail = result.getPrevious();
                if (tail != null) {
                    tail.fNext = null;
                }
                else {
                    // no more elements
                    head = null;
                }

                --size;
            }
            return result;

        }


        /**
         * Emptiness is decided by size alone, after the invariant check.
         */
        boolean isEmpty() {
            Assertion.wilyAssert(((head == null) && (tail == null) && (size == 0)) ||
                    ((head != null) && (tail != null) && (size > 0)));

            return size == 0;
        }

        int size() {
            Assertion.wilyAssert(((head == null) && (tail == null) && (size == 0)) ||
                    ((head != null) && (tail != null) && (size > 0)));

            return size;
        }

    }

    /**
     * handleRemove ignores the component name; it always pops the innermost element.
     */
    public void removeMapComponent(IStackType type, String component) {
        if (type == getStackType()) {
            handleRemove(component);
        }
    }

    /**
     * A plain add with no callback and no outgoing node, so the element records a null
     * kOutgoingNode.
     */
    public void addMapComponent(IStackType type, String component) {
        if (type == getStackType()) {
            handleAdd(component, null, null);
        }
    }

    /**
     * The single name/value pair is supplied through a PreformedCallback, so it appears in every
     * snapshot of this element.
     */
    public void addMapComponent(IStackType type, String component, String paramName, String paramVal) {
        if (type == getStackType()) {
            handleAdd(component, new PreformedCallback(paramName, paramVal), null);
        }
    }

    /**
     * These queries always report false; this stack does no head filtering, no propagation
     * decision and no boundary tracking.
     */
    public boolean getHeadFilteringStatus() {
        return false;
    }

    public boolean shouldCurrentTraceBePropagated() {
        return false;
    }

    public void popMapComponent(IStackType stackType, String resource) {
        //nothing to do
    }

    /**
     * Copies the incoming caller's node id and type from the cache into the given map, but only
     * when the cache holds a correlation ID. The copied values may be null.
     */
    private void includeCorParams(Map parameters) {
        SharedCrossProcessData cache =
                agent.IAgent_getComponentTracer().getCrossProcessDataCache();
        if (cache != null) {
            String corid = cache.getCorrelationID();
            // Without a correlation ID, the map is left unchanged.
            if (corid != null) {
                String calledByNodeId = cache.getIncomingCalledByNodeId();
                String calledByNodeType = cache.getIncomingCalledByNodeType();
                parameters.put("CallerName", calledByNodeId);
                parameters.put("CallerNodeType", calledByNodeType);
            }
        }

    }

    /**
     * params must be non-null. The outgoing-node entry is taken out of the caller's map before the
     * type check, so it is removed even when the call is ignored.
     */
    public void addMapComponent(IStackType type, String component, HashMap params) {
        // Removing the entry keeps the outgoing node out of the callback parameters; handleAdd
        // stores it in the element's own map instead.
        String currentOutgoingNode = (String)params.remove(KIntroscopeExtensionConstants.kOutgoingNode);
        // Any other map component type is ignored.
        if (type == getStackType()) {
            handleAdd(component, new PreformedCallback(params), currentOutgoingNode);
        }
    }

    /**
     * Returns the marker that every addMapComponent and removeMapComponent call is checked
     * against.
     */
    public static final IStackType getStackType() {
        return kStackType;
    }

    public boolean hasFrontBoundary() {
        return false;
    }

    /**
     * Shows the root and top component names, or null for each when the stack is empty.
     */
    public String toString() {
        String head = null;
        String tail = null;
        TransactionStackElement headEle = fComponentStack.getHead();
        TransactionStackElement tailEle = fComponentStack.getTail();
        if (headEle != null) {
            head = headEle.getComponent();
        }

        if (tailEle != null) {
            tail = tailEle.getComponent();
        }
        return "[DependencyMapStack: head=" + head + ", tail=" + tail + "]";
    }

}
