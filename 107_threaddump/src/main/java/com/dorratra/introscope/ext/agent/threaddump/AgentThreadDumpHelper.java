/*
 * Builds a filtered thread dump of the application's threads, keyed by thread id. getThreadDump
 * first picks live threads whose names fully match the pattern and whose state matches, skipping
 * the agent's own threads. It then walks the stall points to attach transaction, correlation and
 * component data to instrumented threads, and drops threads according to the two flags. The
 * remaining ids go to the inherited getThreadInfo, and each record is stamped, enriched and
 * checked against the stack length bounds.
 */
package com.dorratra.introscope.ext.agent.threaddump;

import com.dorratra.introscope.agent.correlation.CrossProcessCorrelationAdmin;
import com.dorratra.introscope.agent.feature.StallFeatureBase;
import com.dorratra.introscope.agent.feature.StallPoint;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.threaddump.common.ThreadDumpHelper;
import com.dorratra.introscope.threaddump.common.WilyThreadInfo;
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

public class AgentThreadDumpHelper extends ThreadDumpHelper
{
	private final static String agentThreadNames [] = {"Deployment Watcher",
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
		"PO:main Mailman 1"};
	
	/**
	 * Filled from agentThreadNames in the constructor for exact-name lookups; the prefixes below
	 * are matched with startsWith instead.
	 */
	private final HashSet <String> agentThreadNameSet = new HashSet<>(agentThreadNames.length);
	private final static String agentThreadNamePrefixSet[] = {"Agent Extension Manager:", "PO:client_main Mailman", "agent-ii-abt-pool", "Agent DNS Service", "Agent Downstream Listener"};
	
	public AgentThreadDumpHelper(IModuleFeedbackChannel aFeedbackChannel, long tnum) {
		super(aFeedbackChannel, tnum);

		for(String s : agentThreadNames) {
			agentThreadNameSet.add(s);
		}
	}
	/**
	 * True for an exact listed name or any name starting with a listed prefix, so "Agent DNS
	 * Service 2" counts as an agent thread.
	 */
	public boolean isAgentThread(String threadName) {
		if(agentThreadNameSet.contains(threadName)) {
			return true;
		}
		for(String s: agentThreadNamePrefixSet) {
			if(threadName.startsWith(s)) {
				return true;
			}
		}
		return false;
	}
	/**
	 * "ALL" accepts every state; otherwise withState must equal the string the inherited
	 * getThreadState gives for this state.
	 */
	public boolean isMatchingState(String  withState, Thread.State state)
	{
		if ( "ALL".equals(withState) )
			return true;
		String sstr = getThreadState(state);
		if (sstr.equals(withState) )
			return true;
		return false;
	}
	public Map<Long,WilyThreadInfo> getThreadDump(final Pattern tfilter, final String state, int minst, int maxst, boolean atptrans, boolean flgnottrans) 
	{
		final long[] threadIdArray = bean.getAllThreadIds();
		final ThreadInfo info[] = bean.getThreadInfo(threadIdArray);
		final Set <Long> tids = new HashSet<> (threadIdArray.length); 
		for(final ThreadInfo threadInfo : info) {
			// ThreadMXBean returns null entries for threads that ended between reading the ids and
			// reading their info.
			if(threadInfo == null) {
				continue;
			}
			String name = threadInfo.getThreadName();
			// matches() needs the whole name to match the pattern, not just a part of it.
			final Matcher matcher = tfilter.matcher(name);
			if(matcher.matches()) {
				if(!isAgentThread(name)) {
					//Filter out agent threads
					if(isMatchingState(state, threadInfo.getThreadState()))
					{
						tids.add(threadInfo.getThreadId());
					}
				}
			}
		}
		final Map <Long, TxnMapEntry> txmap  = new HashMap<> (threadIdArray.length);
		final Iterator <Map.Entry <WeakIdentityKey, StallPoint>> it = StallFeatureBase.getStallPointsEntrySet().iterator();
		while(it.hasNext()) 
		{
			final Map.Entry <WeakIdentityKey, StallPoint> entry = it.next();
			final WeakIdentityKey key = entry.getKey();
			// The weak key may already be cleared, in which case get() yields null and the entry
			// is skipped.
			final Runnable target = (Runnable) key.get();
			if((target != null) && (target instanceof Thread)) 
			{
				Thread t = (Thread)target;
				final StallPoint sp = entry.getValue();
				IStackElement sff = sp.getData();
				if(sff instanceof InvocationData) 
				{
					TxnMapEntry tx = new TxnMapEntry();
					String crossBoundaryIdentifier = ((InvocationData)sff).getFrontBoundary();
					tx.component = crossBoundaryIdentifier;
					String txid = CrossProcessCorrelationAdmin.getTransactionIdFromCacheForSnapshot(sff);
					tx.txid = txid;
					String corid =CrossProcessCorrelationAdmin.getCorrelationIdFromCacheForSnapshot(sff);
					tx.corid = corid;
					// Every instrumented thread is recorded here, even ones filtered out above, so
					// the non-transaction check below can test membership.
					txmap.put(t.getId(), tx);
					if(!atptrans) 
					{
						//Instrumented threads are not wanted
						tids.remove(t.getId());
					}
				}
			}
		}
		
		// With flgnottrans false only threads present in txmap survive; if atptrans is also false
		// those were already removed, so the result is empty.
		if(!flgnottrans) {
			/*
			 * Remove all non transaction threads from dump.
			 */
			for(Iterator <Long> idit = tids.iterator(); idit.hasNext();) {
				long v = idit.next();
				if(!txmap.containsKey(v)) {
					idit.remove();
				}
			}
		}
		/* Get info for the remaining threads */ 
		final Map <Long, WilyThreadInfo> threadinfomap = new HashMap<>(tids.size());
		if(tids.isEmpty()) {
			/* Nothing to find here */
			return threadinfomap;
		}
		// The set is copied into an array because the inherited getThreadInfo takes ids as a long
		// array.
		final long[] allThreadIds = new long[tids.size()];
		int idx = 0;
		for(long v : tids) {
			allThreadIds[idx++] = v;
		}
		getThreadInfo(threadinfomap, allThreadIds, false);
		// One timestamp read once, so every record in this dump carries the same time.
		final long ltst = System.currentTimeMillis();
		for(Iterator <Long>idit = threadinfomap.keySet().iterator(); idit.hasNext();) {
			long tid = idit.next();
			WilyThreadInfo wti = threadinfomap.get(tid);
			wti.setTimestamp(ltst);
			if(atptrans) {
				TxnMapEntry te = txmap.get(tid);
				if(te != null) {
					wti.setTrxTraceId(te.txid);
					wti.setCorrelationId(te.corid);
					wti.setComponent(te.component);
				} 
			} 
			// With minst 5, a thread with a 3-frame stack is dropped; maxst of 0 or below leaves
			// stacks untrimmed.
			if(wti.getStackLen() < minst) {
				//Thread record would not be added 
				idit.remove();
				continue;
			} else if(maxst > 0) {
				wti.enforceStackTraceLength(maxst);
			}
		}
		return threadinfomap;
	}
	private static class TxnMapEntry {
		String corid;
		String txid;
		String component;
		boolean confidence;
	}
}
