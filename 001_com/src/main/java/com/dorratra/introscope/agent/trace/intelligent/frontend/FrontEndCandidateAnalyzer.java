/*
 * Tracks methods that may be application entry points, moving them through two static maps driven
 * by two heartbeat tasks. Candidates named by class, method and descriptor are queued in the
 * initial map. The initial processor waits until each one is instrumented, then moves any still in
 * INSTRUMENTED state into the performance map, keyed by probe index, and marks it MONITORED. The
 * monitored processor first rejects candidates whose deep-stack entry has stalled, then reviews
 * completed-transaction counts to mark, restore or drop each tracked method. initialize must run
 * first: it installs both tasks and the deep-stack map, and constructing the initial processor is
 * what fetches the helper every step relies on.
 */
package com.dorratra.introscope.agent.trace.intelligent.frontend;

import com.dorratra.agent.main.IIntelligentInstrumentationTracerHelper;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.intelligent.entrypoint.Logger;
import com.dorratra.introscope.agent.trace.intelligent.HighPerformanceIntelligenceStackElement;
import com.dorratra.introscope.agent.trace.intelligent.SustainabilityMetricsHelper;
import com.dorratra.util.adt.ICappedMap;
import com.dorratra.util.adt.IConcurrentMapFactory;
import com.dorratra.util.adt.IWeakIdentityMap;
import com.dorratra.util.adt.WeakIdentityKey;
import com.dorratra.util.classfile.InvalidMethodDescriptorException;
import com.dorratra.util.classfile.InvalidMethodNameException;
import com.dorratra.util.classfile.java.MethodName;
import com.dorratra.util.clock.MasterClock;
import com.dorratra.util.heartbeat.IRegisteredBehavior;
import com.dorratra.util.heartbeat.ITimestampedRunnable;

import java.lang.reflect.Method;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class FrontEndCandidateAnalyzer 
{
	/**
	 * Score passed, together with INSTRUMENTED_STILL_INSTRUMENTED, to updateMethodScoreAndState
	 * for each initial candidate found instrumented.
	 */
	public static final short AUTO_FRONTEND_METHOD_SCORE = 2000;
	public static final short INSTRUMENTED_STILL_INSTRUMENTED = 1;
	public static final int SCORE_INDEX = 0;
	public static final int ID_INDEX = 1;
	public static final int STATE_INDEX = 2;
	
	/**
	 * Both flags gate initialize: once shutdown sets the notice, initialize does nothing until
	 * reset clears it.
	 */
	public static volatile boolean sIsInitialized = false;
	public static volatile boolean sReceivedShutdownNotice = false;
	static IRegisteredBehavior sInitialCandidateProcessor = null;
	static IRegisteredBehavior sMonitoredCandidateProcessor = null;
	public static final String NULL_DESCRIPTOR = null;
	/**
	 * Keyed by the String hashCode of class name, method name and descriptor joined together;
	 * triples whose joined strings hash alike share one slot, and the first one added wins.
	 */
	public static ConcurrentHashMap<Integer, InitialFrontEndCandidate> fInitalFrontendMap = 
		new ConcurrentHashMap<Integer, InitialFrontEndCandidate>();

	/**
	 * Keyed by probe info index; a record is added when an initial candidate is accepted and
	 * removed when the monitored processor restores, drops or rejects the method.
	 */
	public static ConcurrentHashMap<Integer, FrontendCandidatePerformance> fCandidatePerformanceMap = 
		new ConcurrentHashMap<Integer, FrontendCandidatePerformance>();
	/**
	 * Created by initialize; it stays null if the agent gives no map factory, and
	 * registerDeepStack and the sweep then do nothing.
	 */
	public static IWeakIdentityMap fDeepStacks;
	private static IAgent fAgent;
	private static volatile IIntelligentInstrumentationTracerHelper fHelper;
	/**
	 * Read only when initialize registers the heartbeat tasks, so the setters below change the
	 * period only when called before initialize.
	 */
	private static volatile long sInitialCandidateProcessorInterval = 60000;
	private static volatile long sMonitoredCandidateProcessorInterval = 60000;
	
	/**
	 * More than this many completed transactions marks a method as pseudo frontend; the
	 * millisecond thresholds below are stall time before rejection (5 min), inactivity before a
	 * zero-count record is dropped (10 min), and pseudo-frontend age before INSTRUMENTED is
	 * restored (3 min).
	 */
	public static int sFrontendCandidateTxCountThreshold = 100;
	public static long fFrontendCandidateStallThreshold = 300000;
	public static long fFrontendCandidateInactivityThreshold = 600000;
    public static long fPseudoCandidateInstrumentationTimeThreshold = 3 * 60 * 1000;
	

	
	public static void initialize(IAgent agent)
	{
		{
			if( ! sIsInitialized && ! sReceivedShutdownNotice )
			{
				fAgent = agent;
				// Constructing InitialEntryPointCandidateProcessor fetches fHelper from the agent,
				// so the helper is in place before either task first runs.
				sInitialCandidateProcessor = fAgent.IAgent_getCommonHeartbeat().addBehavior(
								new InitialEntryPointCandidateProcessor(), 
								"InitialFrontendCandidateProcessor", 
								true, 
								sInitialCandidateProcessorInterval, 
								false);
				sMonitoredCandidateProcessor = fAgent.IAgent_getCommonHeartbeat().addBehavior(
								new MonitoredFrontendCandidateProcessor(), 
								"MonitoredFrontendCandidateProcessor", 
								true, 
								sMonitoredCandidateProcessorInterval, 
								false);
				sIsInitialized = true;
				if(fAgent != null)
				{
					IConcurrentMapFactory factory = agent.IAgent_getConcurrentMapFactory();
					if(factory != null)
					{
						fDeepStacks = factory.getConcurrentCappedWeakIdentityMap("DeepStack");
					}
				}
			}
		}
		
	}
	
	/**
	 * Clears only the two flags; tasks, maps and helper are kept, so a later initialize registers
	 * another pair of tasks.
	 */
	public static void reset()
	{
		sIsInitialized = false;
		sReceivedShutdownNotice = false;
	}
	
	public static boolean isInitialized()
	{
		return sIsInitialized;
	}
	
	public static void setInitialCandidateProcessorInterval(long intervalInSeconds)
	{
		// Example: 30 seconds becomes 30000 ms.
		sInitialCandidateProcessorInterval = TimeUnit.MILLISECONDS.convert(intervalInSeconds, TimeUnit.SECONDS);
	}
	public static void setMonitoredCandidateProcessorInterval(long intervalInSeconds)
	{
		sMonitoredCandidateProcessorInterval = TimeUnit.MILLISECONDS.convert(intervalInSeconds, TimeUnit.SECONDS);
	}
	
    public static FrontendCandidatePerformance getFrontendCandidatePerformance(int probeIndex)
    {
    	return fCandidatePerformanceMap.get(probeIndex); 
    }
    
    /**
     * putIfAbsent returns the earlier value, so this returns the existing record when the index
     * was already tracked and null when this call inserted the new one; only an insert reports a
     * tracked candidate.
     */
    public static FrontendCandidatePerformance addFrontendCandidatePerformance(int probeIndex)
    {	
    	FrontendCandidatePerformance fecp = new FrontendCandidatePerformance(probeIndex);
    	fecp = fCandidatePerformanceMap.putIfAbsent(probeIndex, fecp);
    	if(fecp == null)
    	{
    		SustainabilityMetricsHelper.reportTrackedCandidate();
    	}
    	return fecp;
    }

    /**
     * Stored under a weak key; the sweep skips entries whose stack has since been collected.
     */
    public static void registerDeepStack(HighPerformanceIntelligenceStackElement.HighPerformanceIntelligenceStackElementVirtualStack deepStack)
    {
    	if(fDeepStacks != null)
    	{
    		fDeepStacks.putWeak(deepStack, Boolean.TRUE);
    	}
    }
    
	public static void analyzeCompletedTransaction() {
	
		Logger.logTraceMessage("Analyzing Entry Point Candidate Performance Data : - Started");
        // Both cutoffs are absolute times: with now at 1,000,000 ms the pseudo cutoff is 820,000
        // and the inactivity cutoff 400,000, and a record is past a cutoff when its timestamp is
        // below it.
        long currentTime = MasterClock.currentTimeMillis();
        long stuckPseudoCandidateTimeStampCuttOff = currentTime - fPseudoCandidateInstrumentationTimeThreshold;
        long stuckCandidateTimeStampCuttOff = currentTime - fFrontendCandidateInactivityThreshold;
        // The map's weakly consistent iterator allows entries to be removed inside the loop.
        Iterator<Integer> itKeys = ((AbstractMap) fCandidatePerformanceMap).keySet().iterator();
        while(itKeys.hasNext()){
            Integer key = itKeys.next();
            // The record may have been removed by another thread since its key was read, hence the
            // null check.
            FrontendCandidatePerformance fec = fCandidatePerformanceMap.get(key);
            if(fec != null) {
                int txNum = fec.getCompletedTransactionCount();
                long timeStamp = fec.getTimeStamp();
                String[] probeEntry = fHelper.getIntelligentInstrumentationInfoForSequentialHashCode(key);

                if(Logger.isTraceEnabled())
                {
                	Logger.logTraceMessage("Entry Point Candidate: " + key + " " + probeEntry[0] + ":" + probeEntry[1] + " " + probeEntry[2] + "[count = " + txNum + ", age = " + (currentTime - timeStamp) + "]");
 
                }


                // Strictly greater: with the threshold at 100, a count of 100 is not acted on and
                // 101 is.
                if(txNum > sFrontendCandidateTxCountThreshold)
                {                	
                	// check if a pseudofrontend. If so check if it is time to restore to INSTRUMENTED status
                	if(FrontendCandidate.FrontEndCandidateState.PSEUDOFRONTEND.toString() == probeEntry[6])
                	{
                		// A pseudo frontend past the 3-minute cutoff goes back to INSTRUMENTED and
                		// leaves tracking; a younger one is left alone this round.
                		if(timeStamp < stuckPseudoCandidateTimeStampCuttOff )
                		{
                			fHelper.setEntryPointStateForMethod(key , FrontendCandidate.FrontEndCandidateState.INSTRUMENTED.toString());
                			fCandidatePerformanceMap.remove(key);

                		}
                		continue;
                	}
                	// Methods already identified or rejected need no more counting, so only their
                	// record is dropped and their state is left unchanged.
                	if(FrontendCandidate.FrontEndCandidateState.IDENTIFIED.toString() == probeEntry[6]
                	                || FrontendCandidate.FrontEndCandidateState.REJECTED.toString() == probeEntry[6])
                                    {
                		fCandidatePerformanceMap.remove(key);
                		continue;
                                    }

                    // Otherwise the method is marked pseudo frontend and persisted, and the
                    // record's time is reset, the value the pseudo cutoff above is compared with
                    // on later runs.
                    fHelper.markMethodAsPseudoFrontendAndPersist( key,FrontendCandidate.FrontEndCandidateState.PSEUDOFRONTEND.toString());   
                    fec.resetTime();
 
                    Logger.logDebugMessage("Entry Point Identified: " + key + " " + probeEntry[0] + ":" + probeEntry[1] + " " + probeEntry[2]);
                    SustainabilityMetricsHelper.reportIdentifiedEntryPoint();
                }
                else if(txNum == 0 && timeStamp < stuckCandidateTimeStampCuttOff )
                {
        			fHelper.setEntryPointStateForMethod(key , FrontendCandidate.FrontEndCandidateState.INSTRUMENTED.toString());
        			Logger.logDebugMessage("Removed  Inactive Frontend Candidate: " + key + " " + probeEntry[0] + ":" + probeEntry[1] + " " + probeEntry[2]);
                	fCandidatePerformanceMap.remove(key);
                	
                }
 
            }
        }
		Logger.logTraceMessage("Analyzing Entry Point Candidate Performance Data : - Completed");
	}
	public static void sweepDeepStacksForStuckFrontendCandidates()
	{
		Logger.logTraceMessage("Sweeping deep stacks for stuck entry point candidates: - Started");
		// Uses the system clock rather than MasterClock, matching FrontendCandidate.initialize,
		// which stamps candidates with System.currentTimeMillis.
		long currentTime = System.currentTimeMillis();
        long stuckCandidateStartTimeCuttOff =  currentTime - fFrontendCandidateStallThreshold;
        if (fDeepStacks != null) {
        	fDeepStacks.iterateThrougEntries(new ICappedMap.IOperateOnEntry(){
 
            public void doOnEntry(Map.Entry entry) {
            	WeakIdentityKey wk = (WeakIdentityKey)entry.getKey();
            	HighPerformanceIntelligenceStackElement.HighPerformanceIntelligenceStackElementVirtualStack deepStack = (HighPerformanceIntelligenceStackElement.HighPerformanceIntelligenceStackElementVirtualStack)wk.get();

            	// The weak key yields null once the stack has been collected; such entries are
            	// skipped.
            	if (deepStack != null)
            	{
            		FrontendCandidate candidate = deepStack.getFrontendCandidate();
            		int probeInfo = candidate.getProbeInfoIndex();
            		// An index of -1 means the candidate holds no entry, either never initialized
            		// or already reset, so it cannot be stuck.
            		if (probeInfo > -1)
            		{
            			// Example: with the stall threshold at 300000 ms and now at 1,000,000, a
            			// candidate stamped before 700,000 is rejected.
            			if(candidate.getTimestamp() < stuckCandidateStartTimeCuttOff)
            			{
                			fHelper.setEntryPointStateForMethod( probeInfo ,FrontendCandidate.FrontEndCandidateState.REJECTED.toString());
            				String[] probeEntry = fHelper.getIntelligentInstrumentationInfoForSequentialHashCode(probeInfo);
                			Logger.logDebugMessage("Blacklisted  Stuck Frontend Candidate: " + probeInfo + " " + probeEntry[0] + ":" + probeEntry[1] + " " + probeEntry[2]);
                			// Reset sets the index to -1, so this candidate's later finish traces
                			// no longer pop; the blacklist metric counts only when a performance
                			// record was actually removed.
                			candidate.reset();
                            if (fCandidatePerformanceMap.remove(probeInfo) != null) {
                                SustainabilityMetricsHelper.reportBlacklistedCandidate();
                            }                  		}
            		}
            	};
            }

        	});
        }
		Logger.logTraceMessage("Sweeping deep stacks for stuck entry point candidates: - Completed");
	}
	public static void addInitialFrontEndCandidate(String className, String methodName, String desc)
	{
		Logger.logDebugMessage("Initial Entry Point Candidate from stack: " + className + ":" + methodName + " " + desc);

		// Nothing is queued until fHelper is set, which happens only when initialize constructs
		// the initial processor.
		if(fHelper != null)
		{		
			
			// A reference comparison with a null constant, so this is a null check on desc.
			if(desc == NULL_DESCRIPTOR)
			{
				// no descriptor given: add a candidate for every matching method
				ArrayList methods = fHelper.getMatchingMethods(className, methodName, fHelper.getAllClassesInVm());
 
				for(int i = 0; i < methods.size() ; i++)
				{
					Method m = (Method)methods.get(i);
					try 
					{
						MethodName mname = MethodName.getMethodName(m, true); 
 
						addInitialFrontEndCandidateHelper(className, methodName, mname.getMethodDescriptor().toString());
					}
					catch (InvalidMethodDescriptorException e) {
						Logger.logException(e);
					}
					catch (InvalidMethodNameException e) {
						Logger.logException(e);
					}
				}
			} 
			else
			{
				addInitialFrontEndCandidateHelper(className, methodName, desc);
			}
		}
	}
	
	private static void addInitialFrontEndCandidateHelper(String className, String methodName, String desc)
	{
		Logger.logDebugMessage("Initial Entry Point Candidate from VM: " + className + ":" + methodName + " " + desc);

		InitialFrontEndCandidate fec = new InitialFrontEndCandidate(className, methodName, desc);
		StringBuilder buf = new StringBuilder();
		// Example: class "A", method "b" and descriptor "()V" give the key "Ab()V".hashCode();
		// re-adding the same triple keeps the first entry and reports no new metric.
		buf.append(className).append(methodName).append(desc);
		String str = buf.toString();
		int hash = str.hashCode();
		Integer key = Integer.valueOf(hash);
		
		if( fInitalFrontendMap.putIfAbsent(key, fec) == null)
		{
			SustainabilityMetricsHelper.reportInitialCandidate();
		}
	}
	/**
	 * Heartbeat task that moves initial candidates into performance tracking once their methods
	 * are instrumented; any it cannot handle yet stay in the map for the next run.
	 */
	public static class InitialEntryPointCandidateProcessor implements ITimestampedRunnable
	{

		public InitialEntryPointCandidateProcessor() 
		{
			initializeHelper();
		}
		public void ITimestampedRunnable_execute(long nowInMillis) 
		{
			Logger.logTraceMessage("InitialEntryPointCandidateProcessor executing ..");
			SustainabilityMetricsHelper.reportInitialCandidateSustainabilityMetrics();

			ArrayList<String[]> redefineList = new ArrayList<String[]>();
			Iterator<Integer> itKeys = ((AbstractMap) fInitalFrontendMap).keySet().iterator();
			try
			{
				while(itKeys.hasNext())
				{
					Integer key = itKeys.next();
					InitialFrontEndCandidate fec = fInitalFrontendMap.get(key);
					// With no helper the candidate is left in place.
					if(fec != null && fHelper != null)
					{
						if( fHelper.isMethodInstrumented( fec.getClassname(), fec.getMethodname(), fec.getMethodDescriptor() ))
						{
							short[] meta = fHelper.getMethodMetadata(fec.getClassname(), fec.getMethodname(), fec.getMethodDescriptor());
							if(meta == null) 
							{
								// transient state
								// will not remove, get it next time.
								Logger.logDebugMessage("Initial Entry Point Candidate method instrumented, but in transient state - " + fec.getClassname() + ":" + fec.getMethodname() + fec.getMethodDescriptor());
								continue;
							}
							// Element 1 of the metadata is the probe info index, the key of the
							// performance map and the argument of the helper's state calls.
							int probeInfoIndex = meta[1];
							Logger.logDebugMessage("Initial Entry Point Candidate: " + probeInfoIndex + " "+ fec.getClassname() + ":" + fec.getMethodname() + " " + fec.getMethodDescriptor());
							
							fHelper.updateMethodScoreAndState( fec.getClassname(), fec.getMethodname(), fec.getMethodDescriptor(), AUTO_FRONTEND_METHOD_SCORE, INSTRUMENTED_STILL_INSTRUMENTED );
							// Only a method still in INSTRUMENTED state after the score update
							// starts being tracked and becomes MONITORED; either way its initial
							// entry is removed below.
							if( FrontendCandidate.FrontEndCandidateState.INSTRUMENTED.toString().equals( fHelper.getMethodState(probeInfoIndex)))
							{
								addFrontendCandidatePerformance( probeInfoIndex);
								
								fHelper.markMethodAsFrontendCandidate(probeInfoIndex,  FrontendCandidate.FrontEndCandidateState.MONITORED.toString());
							}

							fInitalFrontendMap.remove(key);
						}
						else
						{
							// Uninstrumented methods stay in the map, so their classes are
							// scheduled for redefinition again on each run until they are
							// instrumented.
							Logger.logDebugMessage("Initial Entry Point Candidate method not instrumented -"+ fec.getClassname() + ":" + fec.getMethodname() + fec.getMethodDescriptor());
							String[] methodInfo = new String[3];
							methodInfo[0] = fec.getClassname();
							methodInfo[1] = fec.getMethodname();
							methodInfo[2] = fec.getMethodDescriptor();
							redefineList.add(methodInfo );
						}
					}
				}
				// All pending methods go in one scheduleRedefinition call per run.
				if(redefineList.size() > 0)
				{
					Logger.logDebugMessage("Scheduling redefinition of classes with methods not instrumented but marked as Initial Entry Point Candidate(s)");
					fHelper.scheduleRedefinition(redefineList);				
				}
			}
			catch (Exception e)
			{
				// An exception ends the run early: unvisited candidates remain for the next run,
				// and a redefinition list built before the failure is not scheduled.
				Logger.logException("Exception while processing entry point candidates", e);
			}
			
			Logger.logDebugMessage("InitialEntryPointCandidateProcessor finished.");
		}

		private void initializeHelper() 
		{
			// fHelper is a shared static, so only the first processor built with an agent fetches
			// it; a failure is logged and leaves it null, and addInitialFrontEndCandidate then
			// ignores candidates.
			if(fHelper == null && fAgent != null)
				{
					try 
					{
						fHelper = fAgent.IAgent_getTracerAdministrator().getIntelligentInstrumentationService();
					} 
					catch (Exception e) 
					{
						Logger.logException(e);
					}
				}
		}
	}
	/**
	 * The stall sweep runs before the count analysis, so a candidate rejected in the sweep loses
	 * its record before its count would be examined.
	 */
	public static class MonitoredFrontendCandidateProcessor implements ITimestampedRunnable
	{
		public void ITimestampedRunnable_execute(long nowInMillis) 
		{
			try
			{
				SustainabilityMetricsHelper.reportTrackedCandidateSustainabilityMetrics();
				sweepDeepStacksForStuckFrontendCandidates();
				analyzeCompletedTransaction();
			}
			catch  (Exception e)
			{
				Logger.logException("Exception while processing monitored entry point candidates", e);
			}
		}
	}
	public static void shutdown()
	{
		// The maps are cleared and the tasks disabled only while both tasks are active; the
		// shutdown notice is set in every case, which blocks a later initialize.
		if( isActive())
		{

			Logger.logDebugMessage("Disabling initial candidate processor");
			sInitialCandidateProcessor.IRegisteredBehavior_setEnableState(false);
			fInitalFrontendMap.clear();
			Logger.logDebugMessage("Disabling monitored candidate processor");

			sMonitoredCandidateProcessor.IRegisteredBehavior_setEnableState(false);
			fCandidatePerformanceMap.clear();
		}
		sReceivedShutdownNotice = true;

	}
	
	public static int getInitialCandidatesCount()
	{
		return fInitalFrontendMap.size();
	}
	static int getPerformanceCandidatesCount()
	{
		return fCandidatePerformanceMap.size();
	}
	/**
	 * Short-circuits on sIsInitialized, so the processor fields, null before initialize, are not
	 * touched.
	 */
	public static boolean isActive()
	{
		return sIsInitialized
		&& sInitialCandidateProcessor.IRegisteredBehavior_isActive()
		&& sMonitoredCandidateProcessor.IRegisteredBehavior_isActive();
	}
	// stops performance tracking for every matching method, instrumented or not
	
	public static void stopTrackingPerformance(String className, String methodName)
	{
		// Element 1 of each metadata entry is the probe index dropped from tracking; the method's
		// state is not changed here, and the log line is written at debug level, but only when
		// trace is enabled.
		List<short[]> metas = fHelper.getMatchingMethodMetadata( className, methodName);
		for(short[] meta : metas)
		{
			int probeInfoIndex = meta[1];
			Object x = fCandidatePerformanceMap.remove(probeInfoIndex);
			if(x != null)
			{
				if( Logger.isTraceEnabled())
				{
					String[] probeEntry = fHelper.getIntelligentInstrumentationInfoForSequentialHashCode(probeInfoIndex);
					Logger.logDebugMessage("Removed Rejected Frontend Candidate: " + probeInfoIndex + " " + probeEntry[0] + ":" + probeEntry[1] + " " + probeEntry[2]);				
				}
					
			}
		}
	}
 
	
}
