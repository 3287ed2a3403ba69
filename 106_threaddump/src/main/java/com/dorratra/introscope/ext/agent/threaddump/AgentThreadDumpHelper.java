package com.dorratra.introscope.ext.agent.threaddump;

import com.dorratra.introscope.agent.correlation.CrossProcessCorrelationAdmin;
import com.dorratra.introscope.agent.feature.StallFeatureBase;
import com.dorratra.introscope.agent.feature.StallPoint;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.threaddump.common.ThreadDumpHelper;
import com.dorratra.introscope.threaddump.common.WilyThreadInfo;
import com.dorratra.introscope.threaddump.common.WilyThreadInfoExtended;
import com.dorratra.util.adt.WeakIdentityKey;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.lang.management.ThreadInfo;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Thread dump helper that leaves out the agent's own threads and tags instrumented threads with
 * their transaction id, correlation id and front boundary component.
 */
public class AgentThreadDumpHelper extends ThreadDumpHelper {
    private static final String[] agentThreadNames = {
            "Deployment Watcher",
            "Extension Profile Watcher",
            "Transaction Structure Queue Execution",
            "Configuration Watch Heartbeat Heartbeat",
            "Remove Metric Data Watch Heartbeat Heartbeat",
            "Agent Heartbeat",
            "Thread Monitor Heartbeat Heartbeat",
            "Agent Execution",
            "Command Queue Heartbeat",
            "Agent ServerConnection",
            "UnknownHub Hub Transmit 1",
            "UnknownHub Hub Receive 1",
            "Temp Instrumentation Queue Heartbeat",
            "PO:main Mailman 1"
    };
    /**
     * Exact agent thread names, filled from agentThreadNames in the constructor. Names that carry
     * a variable suffix are matched by prefix through agentThreadNamePrefixSet instead.
     */
    private final HashSet<String> agentThreadNameSet = new HashSet<>(agentThreadNames.length);
    private static final String[] agentThreadNamePrefixSet = {
            "Agent Extension Manager:", "PO:client_main Mailman", "agent-ii-abt-pool", "Agent DNS Service", "Agent Downstream Listener"
    };

    private static class TxnMapEntry {
        // transaction id
        String txid;
        // correlation id
        String corid;
        // front boundary component
        String component;
        boolean confidence;

    }



    public AgentThreadDumpHelper(IModuleFeedbackChannel feedback, long maxStack) {
        super(feedback, maxStack);
        for (String s : agentThreadNames) {
            agentThreadNameSet.add(s);
        }
    }

    public boolean isAgentThread(String name) {
        if (agentThreadNameSet.contains(name)) return true;
        for (String p : agentThreadNamePrefixSet)
            if (name.startsWith(p)) return true;
        return false;
    }

    /**
     * "ALL" accepts every state. Any other pattern must equal getThreadState's string exactly,
     * case included.
     */
    public boolean isMatchingState(String pattern, Thread.State state) {
        if ("ALL".equals(pattern)) return true;
        String stateString = getThreadState(state);
        if (stateString.equals(pattern)) return true;
        return false;
    }


    public Map<Long, WilyThreadInfo> getThreadDump(
            Pattern pattern, String state, int minStack, int maxStack, boolean isInstrumented, boolean isNotInstrumented) {
        /*
         * Execute the logic:
         * 1. get all thread information;
         * 2. filter out agent thread and out of pattern threads;
         * 3. filter out out of state threads;
         * 4. retrieve all instrumented stack traces from the stall feature;
         * 5. build a map between thread id and its transaction context;
         * 6. combine the thread id to be returned;
         * 6a. if not instrumented is not set, remove all non-instrumented thread ids;
         * 7. retrieve the thread information for the remaining thread ids;
         * 8. decorate thread information with trace id and correlation id and component;
         * 9a. if the stack length is too short, removed;
         * 9b. if a maximum stack length is set, call enforceStackTraceLength to truncate;
         */
        long[] ids = bean.getAllThreadIds();
        ThreadInfo[] infos = bean.getThreadInfo(ids);

        Set<Long> filteredIds = new HashSet<Long>(ids.length);
        for (ThreadInfo info : infos) {
            // threads that terminated since the ids were read have no info
            if (info == null) continue;
            String name = info.getThreadName();
            Matcher m = pattern.matcher(name);
            // matches() needs the whole thread name to match, not just a substring of it.
            if (!m.matches()) continue;
            if (isAgentThread(name)) continue;
            if (!isMatchingState(state, info.getThreadState())) continue;
            filteredIds.add(info.getThreadId());
        }

        // Holds every instrumented thread, including ones already filtered out, because it is only
        // used for lookups by id.
        Map<Long, TxnMapEntry> txnMap = new HashMap<Long, TxnMapEntry>(ids.length);
        // get all instrumented threads
        Iterator stallPoints = StallFeatureBase.getStallPointsEntrySet().iterator();
        while (stallPoints.hasNext()) {
            Map.Entry<WeakIdentityKey, StallPoint> entry =
                    (Map.Entry<WeakIdentityKey, StallPoint>) stallPoints.next();
            WeakIdentityKey key = entry.getKey();
            // The weak key's referent may already be collected, so this can be null. The
            // instanceof check below then skips it.
            Runnable r = (Runnable) key.get();
            if (r instanceof Thread) {
                Thread t = (Thread) r;
                StallPoint p = entry.getValue();
                IStackElement element = p.getData();
                // Only InvocationData counts as instrumented. Threads stalled on other elements
                // get no entry and are treated as not instrumented.
                if (element instanceof InvocationData) {
                    TxnMapEntry e = new TxnMapEntry();
                    InvocationData data = (InvocationData) element;
                    String component = data.getFrontBoundary();
                    e.component = component;

                    String txid = CrossProcessCorrelationAdmin.getTransactionIdFromCacheForSnapshot(element);
                    e.txid = txid;

                    String corid = CrossProcessCorrelationAdmin.getCorrelationIdFromCacheForSnapshot(element);
                    e.corid = corid;

                    txnMap.put(t.getId(), e);

                    // If both isInstrumented and isNotInstrumented are false, every thread ends up
                    // removed and an empty map is returned.
                    if (!isInstrumented) {
                        filteredIds.remove(t.getId());
                    }
                }
            }
        }

        // Removing through the iterator avoids a ConcurrentModificationException while walking the
        // set.
        if (!isNotInstrumented) {
            // remove all non-instrumented threads
            Iterator<Long> it = filteredIds.iterator();
            while (it.hasNext()) {
                long id = (long) it.next();
                if (!txnMap.containsKey(id)) {
                    it.remove();
                }
            }
        }

        Map<Long, WilyThreadInfo> threadMap = new HashMap<Long, WilyThreadInfo>(filteredIds.size());
        // Returns early so getThreadInfo is never called with an empty id array.
        if (filteredIds.isEmpty()) return threadMap;

        long []finalIds = new long[filteredIds.size()];
        int index = 0;
        for (long id : filteredIds) {
            finalIds[index++] = id;
        }

        // get the map filled in
        getThreadInfo(threadMap,finalIds,false,true);
        // execute the filtering operation on the thread dumps
        long currentTime = System.currentTimeMillis();
        Iterator<Long> it = threadMap.keySet().iterator();
        while (it.hasNext()) {
            long id = (long) it.next();
            WilyThreadInfoExtended info = (WilyThreadInfoExtended) threadMap.get((Long)id);
            // All threads share one timestamp, so the dump reads as a single moment in time.
            info.setTimestamp(currentTime); // set the timestamp for all threads
            // Context is attached only when instrumented threads were requested. Otherwise they
            // were already removed above.
            if (isInstrumented) {
                TxnMapEntry e = txnMap.get(id);
                if (e != null) {
                    info.setTrxTraceId(e.txid);
                    info.setCorrelationId(e.corid);
                    info.setComponent(e.component);
                }
            }
            // A minStack of 0 or less keeps every thread. Removing through the key set iterator
            // also removes the entry from threadMap.
            if (info.getStackLen() < minStack) {
                it.remove();
                continue;
            }
            // A maxStack of 0 or less means the stack is not truncated.
            if (maxStack > 0) {
                info.enforceStackTraceLength(maxStack);
            }
        }
        return threadMap;
    }
}
