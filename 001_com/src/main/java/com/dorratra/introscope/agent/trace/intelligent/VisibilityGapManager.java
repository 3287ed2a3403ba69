/*
 * Keeps process-wide records of methods found to have visibility gaps, keyed by tracer code or by
 * probe information. Two counters cap how many of each kind are recorded at
 * DeepTraceConfigurations.fVisibilityGapMaxMethodsReported. clear empties all three maps and
 * zeroes both counters.
 */
package com.dorratra.introscope.agent.trace.intelligent;

import com.dorratra.introscope.agent.trace.ProbeInformation;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class VisibilityGapManager {

	public static ConcurrentHashMap<Integer, Long> methodByTracerCode = new ConcurrentHashMap<Integer, Long>();
	public static ConcurrentHashMap<ProbeInformation, Long> methodByProbeInfo = new ConcurrentHashMap<ProbeInformation, Long>();
	public static ConcurrentHashMap<Integer, Long> methodToRemoveByTracerCode = new ConcurrentHashMap<Integer, Long>();
	private static AtomicInteger methodByTracerCodeMax = new AtomicInteger(0);
	private static AtomicInteger methodByProbeInfoMax = new AtomicInteger(0);

	public static void addMethodWithVisibilityGap (int tracerCode, long l){
		// The counter rises only when putIfAbsent stores a new tracer code, so a repeated code
		// uses no slot and keeps its first value.
		if ((VisibilityGapManager.methodByTracerCodeMax.get() < DeepTraceConfigurations.fVisibilityGapMaxMethodsReported)
				&& VisibilityGapManager.methodByTracerCode.putIfAbsent(tracerCode, l) == null){
			VisibilityGapManager.methodByTracerCodeMax.incrementAndGet();
		}
	}
	
	public static void addMethodWithVisibilityGap (ProbeInformation probeInfo, long gapPercent){
		// Every call under the cap counts, including one for a probe that is already stored, whose
		// value is then replaced.
		if (VisibilityGapManager.methodByProbeInfoMax.get() < DeepTraceConfigurations.fVisibilityGapMaxMethodsReported) {
			VisibilityGapManager.methodByProbeInfoMax.incrementAndGet();
			VisibilityGapManager.methodByProbeInfo.put(probeInfo, gapPercent);
		}
	}
	
	public static void addMethodNotFillingVisibilityGap(int tracerCode ) {
		// Each tracer code is counted once here, whether or not it was recorded in
		// methodByTracerCode, and it stays in that map.
		if (VisibilityGapManager.methodToRemoveByTracerCode.putIfAbsent(tracerCode, Long.MAX_VALUE) == null) {
			// frees a reported slot for another method
			VisibilityGapManager.methodByTracerCodeMax.decrementAndGet();
		}
	}
	
    public static void clear(){
    	VisibilityGapManager.methodByProbeInfo.clear();
    	VisibilityGapManager.methodByTracerCode.clear();
    	VisibilityGapManager.methodToRemoveByTracerCode.clear();
    	methodByTracerCodeMax.set(0);
    	methodByProbeInfoMax.set(0);
    }
}
