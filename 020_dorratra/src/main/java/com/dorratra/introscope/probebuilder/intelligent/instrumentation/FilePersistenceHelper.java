/*
 * Maintains the agent's automatically written probe directive file, AutoPersist.pbd in the
 * hotdeploy directory. init must run first: it stores the agent and resolves the file that every
 * read and write here uses. Candidate methods travel as class-name to ClassMethodInfo maps through
 * filter and the pruning methods into persistDirectivesToFile, which merges them with directives
 * already in the file, caps them by the configured clamps and rewrites the whole file under a file
 * lock. The file is parsed back into the same map form, which also feeds the per-type counters
 * that updateClampBitMasks compares against configured limits to set or clear bits in the
 * instrumentation service's flag.
 */
package com.dorratra.introscope.probebuilder.intelligent.instrumentation;

import com.dorratra.diagnos.cmp.directives.apply.PersistenceFileLockHelper;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.intelligent.Logger;
import com.dorratra.introscope.agent.trace.intelligent.SustainabilityMetricsHelper;
import com.dorratra.introscope.agent.transformer.dynamic.IDynamicInstrumentationTransformer;
import com.dorratra.introscope.agent.util.AgentFileUtil;
import com.dorratra.introscope.autoprobe.AutoProbeTransformer;
import com.dorratra.introscope.probebuilder.extension.instrument.intelligent.IntelligentInstrumentationService;
import com.dorratra.introscope.probebuilder.intelligent.instrumentation.FilePersistenceService.TracingType;
import com.dorratra.introscope.probebuilder.intelligent.instrumentation.util.ClassMethodInfo;
import com.dorratra.introscope.probebuilder.intelligent.instrumentation.util.ClassUtil;
import com.dorratra.introscope.probebuilder.intelligent.instrumentation.util.MethodInfo;
import com.dorratra.util.feedback.SeverityLevel;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FilePersistenceHelper {
	
	/**
	 * Every %n is expanded to the platform line separator once, at class load, so the header is
	 * fixed text that starts every file this class writes.
	 */
	public static final String FILE_HEADER_STRING = String
			.format("######################################################################## %n"
					+

					"# Copyright (c) 2016 Example Corp. All Rights Reserved. %n"
					+ "# Introscope(R) is a registered trademark of Example Corp. %n"
					+ "# This is an Automatically generated file."
					+ " Please DO NOT MODIFY this file %n"
					+ "######################################################################## %n%n");

	/**
	 * The format constants take their arguments in order; for example the class mapping takes
	 * alias, tracer class name and validator class name, and the ordering line takes an alias and
	 * an integer.
	 */
	public static final String SET_TRACER_CLASS_MAPPING_UNFORMATTED = "SetTracerClassMapping: %s %s %s%n";
	public static final String SET_TRACER_PARAMTETER_UNFORMATTED = "SetTracerParameter: %s %s %s%n";
	public static final String SET_TRACER_ORDERING_UNFORMATTED = "SetTracerOrdering: %s %d%n";
	/**
	 * The PREFIX constants are the directive keywords alone, without the arguments of the matching
	 * UNFORMATTED form.
	 */
	public static final String TRACE_ONE_METHOD_OF_CLASS_DIRECTIVE_PREFIX = "TraceOneMethodWithParametersOfClass:";
	/**
	 * Filled as class name, method signature, tracer alias and resource path, and ended with a
	 * line separator, so each directive takes exactly one line.
	 */
	public static final String TRACE_ONE_METHOD_OF_CLASS_DIRECTIVE_UNFORMATTED = "TraceOneMethodWithParametersOfClass: %s %s %s %s%n";
	public static final String SKIP_METHOD_FOR_CLASS_DIRECTIVE_PREFIX = "SkipMethodForClass:";
	public static final String SKIP_METHOD_FOR_CLASS_DIRECTIVE_UNFORMATTED = "SkipMethodForClass: %s %s%n";

	public static final String RESOURCE_VALIDATOR_CLASS_NAME = "com.dorratra.introscope.probebuilder.validate.ResourceNameValidator";
	public static final String METRIC_NAME_VALIDATOR_CLASS_NAME = "com.dorratra.introscope.probebuilder.validate.MetricNameValidator";

	public static final String ENTRY_POINT_TRACER_CLASS_NAME = "com.dorratra.introscope.agent.trace.hc2.EntryPointTracer";
	public static final String ENTRY_POINT_BOUNDARY_MARKER_CLASS_NAME = "com.dorratra.introscope.agent.trace.hc2.EntryPointBoundaryMarkerTracer";
	public static final String EXIT_POINT_TRACER_CLASS_NAME = "com.dorratra.introscope.agent.trace.hc2.ExitPointTracer";
	public static final String EXIT_POINT_ERROR_REPORTER_CLASS_NAME = "com.dorratra.introscope.agent.trace.hc2.ExitPointErrorTracer";
	public static final String EXIT_POINT_BACKEND_TRACER_CLASS_NAME = "com.dorratra.introscope.agent.trace.hc2.ExitPointBackendTracer";
	public static final String EXIT_POINT_NAME_FORMATTER = "com.dorratra.introscope.agent.trace.hc2.DomainNameFormatter";

	private static final String BASE_DIRECTIVES; // initialized in static block
	/**
	 * When the property is unset this stays null, and both the reader and the writer then fall
	 * back to the platform default charset.
	 */
	private static final String ENCODING = System.getProperty("com.dorratra.introscope.default.encoding");
	private static final String NEW_LINE = String.format("%n");

	/**
	 * Set only by init; filter, updateClampBitMasks and persistDirectivesToFile all dereference
	 * it, so calling them before init fails.
	 */
	private static IAgent fAgent;
	/**
	 * Both message flags are set once and never cleared here, so each error is logged at most once
	 * for the life of the JVM.
	 */
	private static boolean logPermissionMessageFlag = false;
	private static boolean logInvalidPathMessageFlag = false;

	private static int retryTimeout = 0;
	private static int retryAttempts = 0;
	/**
	 * Records which clamp warnings have already been logged. A bit is set when its warning is
	 * written and cleared when the clamp is no longer reached, so a warning repeats only after the
	 * limit is crossed again.
	 */
	private static int logBitMask = 0;
	private static volatile String hotDeployDirPath;
	private static volatile File autoPersistFile;

	/**
	 * These counters are written only by updateTracingCounters, so between sustainability reports
	 * they hold the file's totals as of the last report.
	 */
	private static AtomicInteger entryPointsCountInPbd = new AtomicInteger(0);
	private static AtomicInteger exitPointsCountInPbd = new AtomicInteger(0);
	private static AtomicInteger skippedMethodsCountInPbd = new AtomicInteger(0);

	// min delay between tries to obtain a file lock
	static {
		String value = System.getProperty("introscope.agent.deep.persistence.retry.timeout");
		// A non-numeric property makes Integer.parseInt throw here, which fails class
		// initialization; with defaults a writer waits at most 3 tries of 500 ms, about 1.5
		// seconds, for the lock.
		retryTimeout = (value == null) ? 500 : Integer.parseInt(value);

		// the # of tries to obtain a file lock
		value = System.getProperty("introscope.agent.deep.persistence.retry.attempts.writer");
		retryAttempts = (value == null) ? 3 : Integer.parseInt(value);

		// Builds the fixed preamble once: the header, then a class mapping and an ordering line
		// for each of five tracer aliases, with extra SetTracerParameter lines for the exit-point
		// aliases and a blank line between groups.
		StringBuilder buffer = new StringBuilder();
		buffer.append(FILE_HEADER_STRING);

		buffer.append(String.format(SET_TRACER_CLASS_MAPPING_UNFORMATTED, FilePersistenceService.TracerInfo.ENTRYPOINT.getAlias(),
				FilePersistenceService.TracerInfo.ENTRYPOINT.getClassName(), RESOURCE_VALIDATOR_CLASS_NAME));
		// The ordering numbers restart per group, 1 and 2 for the entry-point aliases and 1, 2 and
		// 3 for the three exit-point aliases.
		buffer.append(String.format(SET_TRACER_ORDERING_UNFORMATTED, FilePersistenceService.TracerInfo.ENTRYPOINT.getAlias(), 1));
		
		buffer.append(String.format(SET_TRACER_CLASS_MAPPING_UNFORMATTED, FilePersistenceService.TracerInfo.ENTRYPOINT_MARKER.getAlias(),
				FilePersistenceService.TracerInfo.ENTRYPOINT_MARKER.getClassName(), RESOURCE_VALIDATOR_CLASS_NAME));
		buffer.append(String.format(SET_TRACER_ORDERING_UNFORMATTED, FilePersistenceService.TracerInfo.ENTRYPOINT_MARKER.getAlias(), 2));
		buffer.append(NEW_LINE);

		buffer.append(String.format(SET_TRACER_CLASS_MAPPING_UNFORMATTED, FilePersistenceService.TracerInfo.EXITPOINT_BACKEND.getAlias(),
				FilePersistenceService.TracerInfo.EXITPOINT_BACKEND.getClassName(), RESOURCE_VALIDATOR_CLASS_NAME));
		buffer.append(String.format(SET_TRACER_PARAMTETER_UNFORMATTED, FilePersistenceService.TracerInfo.EXITPOINT_BACKEND.getAlias(),
				"nameformatter", EXIT_POINT_NAME_FORMATTER));
		buffer.append(String.format(SET_TRACER_PARAMTETER_UNFORMATTED, FilePersistenceService.TracerInfo.EXITPOINT_BACKEND.getAlias(),
				"reentrancy", "methodname"));
		buffer.append(String.format(SET_TRACER_PARAMTETER_UNFORMATTED, FilePersistenceService.TracerInfo.EXITPOINT_BACKEND.getAlias(),
				"generatetransactionelement", Boolean.FALSE));
		buffer.append(String.format(SET_TRACER_ORDERING_UNFORMATTED, FilePersistenceService.TracerInfo.EXITPOINT_BACKEND.getAlias(), 1));
		buffer.append(NEW_LINE);

		buffer.append(String.format(SET_TRACER_CLASS_MAPPING_UNFORMATTED, FilePersistenceService.TracerInfo.EXITPOINT.getAlias(),
				FilePersistenceService.TracerInfo.EXITPOINT.getClassName(), RESOURCE_VALIDATOR_CLASS_NAME));
		buffer.append(String.format(SET_TRACER_PARAMTETER_UNFORMATTED, FilePersistenceService.TracerInfo.EXITPOINT.getAlias(),
				"reentrancy", "methodname"));
		buffer.append(String.format(SET_TRACER_PARAMTETER_UNFORMATTED, FilePersistenceService.TracerInfo.EXITPOINT.getAlias(),
				"nameformatter", EXIT_POINT_NAME_FORMATTER));
		buffer.append(String.format(SET_TRACER_ORDERING_UNFORMATTED, FilePersistenceService.TracerInfo.EXITPOINT.getAlias(), 2));
		buffer.append(NEW_LINE);

		// The error reporter alias is the one mapping validated with the metric name validator;
		// the other four use the resource validator.
		buffer.append(String.format(SET_TRACER_CLASS_MAPPING_UNFORMATTED, FilePersistenceService.TracerInfo.EXITPOINT_ERROR_REPORTER.getAlias(),
								FilePersistenceService.TracerInfo.EXITPOINT_ERROR_REPORTER.getClassName(), METRIC_NAME_VALIDATOR_CLASS_NAME));
		buffer.append(String.format(SET_TRACER_PARAMTETER_UNFORMATTED, FilePersistenceService.TracerInfo.EXITPOINT_ERROR_REPORTER.getAlias(),
				"reentrancy", "methodname"));
		buffer.append(String.format(SET_TRACER_PARAMTETER_UNFORMATTED, FilePersistenceService.TracerInfo.EXITPOINT_ERROR_REPORTER.getAlias(),
				"nameformatter", EXIT_POINT_NAME_FORMATTER));
		buffer.append(String.format(SET_TRACER_ORDERING_UNFORMATTED, FilePersistenceService.TracerInfo.EXITPOINT_ERROR_REPORTER.getAlias(), 3));
		buffer.append(NEW_LINE);

		// Every write starts from this string, so existing SetTracer lines in the file are
		// replaced, never merged.
		BASE_DIRECTIVES = buffer.toString();
	}
	
	/**
	 * Must run before any other method: later calls use the stored agent and the file path built
	 * here from the hotdeploy directory.
	 */
	static void init(IAgent agent) {
	    fAgent = agent;
        hotDeployDirPath = getHotdeployInstallationPath();
        autoPersistFile = new File(hotDeployDirPath + File.separator + "AutoPersist.pbd");
    }

    /**
	 * Updates bitmasks used to enable/disable features
	 * used by the intelligent instrumentation capability
	 */
	static void updateClampBitMasks(FilePersistenceService persistenceService) {
		// The five masks are distinct powers of two, so each clamp owns one bit of the service's
		// flag and the five together make 31.
		final int lockFileBitMask = 1;
		final int traceClampBitMask = 2;
		final int blackListClampBitMask = 4;
		final int queueSizeClampBitMask = 8;
		final int notPersistedBitMask = 16;
		
		// Until the lock helper reports a successful setup, each call retries its initialization,
		// sets only the lock bit and returns, leaving the other four bits as they were.
		if(!PersistenceFileLockHelper.initializeSuccessful) {
			PersistenceFileLockHelper.initialize(fAgent);
			IntelligentInstrumentationService.setBitMask(lockFileBitMask);
			return;
		} 
		IntelligentInstrumentationService.clearBitMask(lockFileBitMask);

		// The count is entry plus exit directives as of the last sustainability report, not a
		// fresh read of the file.
		if (getInstrumentedMethodsCountInPbd() >= IntelligentInstrumentationConfig.INSTANCE.getPersistenceTraceDirectivesClampSize()
				.intValue()) {
			IntelligentInstrumentationService.setBitMask(traceClampBitMask);    
			// Logs only on the first call that finds the clamp reached; later calls see the log
			// bit and stay quiet until the else branch clears it.
			if ((logBitMask & traceClampBitMask) == 0) {
				Logger.logWarningMessage(
						"No new entry point or backend will be discovered, because number of automatically detected boundary points have reached a clamp value of "
								+ IntelligentInstrumentationConfig.INSTANCE.getPersistenceTraceDirectivesClampSize()
								+ ", as defined in "
								+ "introscope.agent.autopersist.instrumentation.count.max");
				setLogBitMask(traceClampBitMask);
			}
		} else {
			IntelligentInstrumentationService.clearBitMask(traceClampBitMask);
			clearLogBitMask(traceClampBitMask);
		}

		if (getSkippedMethodsCountInPbd() >= IntelligentInstrumentationConfig.INSTANCE.getPersistenceBlacklistClampSize()
				.intValue()) {
			IntelligentInstrumentationService.setBitMask(blackListClampBitMask);
			if ((logBitMask & blackListClampBitMask) == 0) {
				Logger.logWarningMessage("No new entry point or backend will be discovered, because Blacklist clamp "
						+ "introscope.agent.autopersist.blacklist.count.max"
						+ " reached max value of " + IntelligentInstrumentationConfig.INSTANCE.getPersistenceBlacklistClampSize());
				setLogBitMask(blackListClampBitMask);
			}
		} else {
			IntelligentInstrumentationService.clearBitMask(blackListClampBitMask);
			clearLogBitMask(blackListClampBitMask);
		}

		// Unlike the first two checks, this one reads the live queue size from
		// FilePersistenceService instead of a cached count.
		if (FilePersistenceService.getQueueSize() >= IntelligentInstrumentationConfig.INSTANCE.getPersistenceQueueClampSize()
				.intValue()) {
			IntelligentInstrumentationService.setBitMask(queueSizeClampBitMask);
			if ((logBitMask & queueSizeClampBitMask) == 0) {
				Logger.logWarningMessage("No new entry point or backend will be discovered, because persistence queue clamp "
						+ "introscope.agent.autopersist.queue.size" + " reached max value of "
						+ IntelligentInstrumentationConfig.INSTANCE.getPersistenceQueueClampSize());
				setLogBitMask(queueSizeClampBitMask);
			}
		} else {
			IntelligentInstrumentationService.clearBitMask(queueSizeClampBitMask);
			clearLogBitMask(queueSizeClampBitMask);
		}
		
		// Any entry still waiting in the service's pending map sets bit 16, so discovery pauses
		// until the previous batch has been written.
		if(!persistenceService.getToPersistMap().isEmpty()) {
			IntelligentInstrumentationService.setBitMask(notPersistedBitMask);
			if ((logBitMask & notPersistedBitMask) == 0) {
				Logger.logWarningMessage("No new entry point or backend will be discovered, because previously selected candidates are not persisted yet");
				setLogBitMask(notPersistedBitMask);
			}
		} else {
			IntelligentInstrumentationService.clearBitMask(notPersistedBitMask);
			clearLogBitMask(notPersistedBitMask);
		}
	}

	/**
	 * Check and log the stack trace recording clamp status
	 */
	static void checkAndLogClampStatus() {
		// 31 is the OR of the five masks 1, 2, 4, 8 and 16 set in updateClampBitMasks; the per-bit
		// trace lines below show which of them caused the result.
		boolean canRecordStackTrace = !IntelligentInstrumentationService.isMaskSet(31);
		if (!canRecordStackTrace) {
			Logger.logDebugMessage("Stack Trace recording clamp status: Recording Not Allowed");
			if (Logger.isTraceEnabled()) {
				Logger.logTraceMessage("clamp flag current value: " + IntelligentInstrumentationService.currentFlagValue());
				Logger.logTraceMessage("is lock file bit mask set: " + IntelligentInstrumentationService.isMaskSet(1));
				Logger.logTraceMessage(
						"is directive clamp bit mask set: " + IntelligentInstrumentationService.isMaskSet(2));
				Logger.logTraceMessage(
						"is blacklist clamp bit mask set: " + IntelligentInstrumentationService.isMaskSet(4));
				Logger.logTraceMessage(
						"is persistence queue bit mask set: " + IntelligentInstrumentationService.isMaskSet(8));
				Logger.logTraceMessage(
						"is previous persistence request still pending: " + IntelligentInstrumentationService.isMaskSet(16));
			}
		}
	}

	/**
	 * Filters toPersistMap and returns a filtered map of methods
	 * that should be considered for instrumentation It internally handles other
	 * directives(like blacklist) that are not relevant to intelligent
	 * instrumentation
	 * 
	 * @param toPersistMap
	 * @return filtered map of instrument and skip entries
	 */
	static HashMap<String, ClassMethodInfo> filter(HashMap<String, ClassMethodInfo> toPersistMap) {
		// Null or empty input is returned as it is, not as a new map.
		if (toPersistMap == null || toPersistMap.isEmpty()) {
			return toPersistMap;
		}

		// Methods marked SKIP bypass the lookup in the VM and the already-instrumented filter
		// below and are merged back unchanged at the end.
		HashMap<String, ClassMethodInfo> toSkipClassMethodMap = new HashMap<String, ClassMethodInfo>();
		HashMap<String, ClassMethodInfo> toInstrumentClassMethodMap = new HashMap<String, ClassMethodInfo>();

		// 1. Split the input into skip vs instrument directives
		Iterator<String> toPersistClassesIterator = toPersistMap.keySet().iterator();

		while (toPersistClassesIterator.hasNext()) {
			String className = toPersistClassesIterator.next();
			ClassMethodInfo cmvg = toPersistMap.get(className);
			Iterator<String> methodsIterator = cmvg.methodsWithGap.keySet().iterator();
			while (methodsIterator.hasNext()) {
				String methodSignature = methodsIterator.next();
				MethodInfo meth = cmvg.methodsWithGap.get(methodSignature);
				Collection<FilePersistenceService.TracingType> types = meth.getTracingTypes();
				// Each tracing type is routed on its own, so a method carrying SKIP and another
				// type ends up in both maps.
				for (FilePersistenceService.TracingType type : types) {
					if (FilePersistenceService.TracingType.SKIP == type) {
						ClassMethodInfo clInfo = toSkipClassMethodMap.get(className);
						if (clInfo == null) {
							clInfo = new ClassMethodInfo(className);
							toSkipClassMethodMap.put(className, clInfo);
						}
						clInfo.addMethod(meth.getMethodName(), meth.getMethodDesciptor(), type);
					} else {
						ClassMethodInfo clInfo = toInstrumentClassMethodMap.get(className);
						if (clInfo == null) {
							clInfo = new ClassMethodInfo(className);
							toInstrumentClassMethodMap.put(className, clInfo);
						}
						clInfo.addMethod(meth.getMethodName(), meth.getMethodDesciptor(), type);
					}
				}
			}
		}

		// 2. extract java methods
		toInstrumentClassMethodMap = ClassUtil.getJavaClassFromVM(toInstrumentClassMethodMap, false, fAgent);

		// 3. filter already instrumented methods
		toInstrumentClassMethodMap = ClassUtil.filterInstrumentedMethods(fAgent, toInstrumentClassMethodMap);

		// 4.Merge entries back into toInstrumentClassMethodMap
		mergeEntries(toInstrumentClassMethodMap, toSkipClassMethodMap);

		return toInstrumentClassMethodMap;
	}

	/**
	 * Check pbdFile for existing skipped methods and remove them from
	 * toPersistMap
	 * 
	 * @param toPersistMap
	 */

	public static void pruneAlreadySkippedEntries(HashMap<String, ClassMethodInfo> toPersistMap) {
		// The file is read on each call, so a missing file yields an empty map and nothing is
		// removed.
		Map<String, ClassMethodInfo> persistedMap = readPbdFileDirectives(autoPersistFile);

		Iterator<String> toInstClassesIterator = toPersistMap.keySet().iterator();

		while (toInstClassesIterator.hasNext()) {
			String className = toInstClassesIterator.next();
			ClassMethodInfo cmvg = toPersistMap.get(className);
			Iterator methodsIterator = cmvg.methodsWithGap.keySet().iterator();
			while (methodsIterator.hasNext()) {
				String methodSignature = (String) methodsIterator.next();
				if (isSkippedMethod(persistedMap, className, methodSignature)) {
					// Removal goes through the iterators, which avoids
					// ConcurrentModificationException while the maps are being walked.
					methodsIterator.remove();
				}
			}

			// A class left with no methods is dropped, so callers never see empty class entries.
			if (cmvg.methodsWithGap.isEmpty()) {
				toInstClassesIterator.remove();
			}
		}
	}

	/**
	 * Removes skipped method entries and duplicates from toPersistMap. Those removed
	 * entries are read from directive file of the filePersistenceService.
	 * 
	 * @param toPersistMap
	 */
	static void pruneSkippedAndExistingEntries(HashMap<String, ClassMethodInfo> toPersistMap) {
		// Reads the current file and delegates to the two-map overload below.
		pruneSkippedAndExistingEntries(toPersistMap, readPbdFileDirectives(autoPersistFile));
	}

	/**
	 * Removes duplicate entries from toPersistMap. Those removed entries are read
	 * using alreadyPersistedMap as input.
	 * 
	 * @param toPersistMap
	 * @param alreadyPersistedMap
	 */
	static void pruneSkippedAndExistingEntries(Map<String, ClassMethodInfo> toPersistMap,
			Map<String, ClassMethodInfo> alreadyPersistedMap) {
		Iterator<String> toInstClassesIterator = toPersistMap.keySet().iterator();

		while (toInstClassesIterator.hasNext()) {
			String className = toInstClassesIterator.next();
			ClassMethodInfo cmvg = toPersistMap.get(className);

			Iterator methodsIterator = cmvg.methodsWithGap.keySet().iterator();

			while (methodsIterator.hasNext()) {
				String methodSignature = (String) methodsIterator.next();

				// A method skipped in the file is dropped whole, whatever types it carries in
				// toPersistMap.
				if (isSkippedMethod(alreadyPersistedMap, className, methodSignature)) {
					// remove the skipped method completely.
					methodsIterator.remove();
				} else {
					MethodInfo methodInfo = cmvg.getMethodInfo(methodSignature);

					// remove all existing tracing types.
					Iterator<TracingType> typesIterator = methodInfo.getTracingTypes().iterator();
					while (typesIterator.hasNext()) {
						if (isExistingMethodTracing(alreadyPersistedMap, className, methodSignature, typesIterator.next())) {
							typesIterator.remove();
						}
					}

					// if all tracing types are existing then remove the method from persistence
					if (methodInfo.getTracingTypes().isEmpty()) {
						methodsIterator.remove();
					}
				}
			}

			// if all methods have been removed from a given class then
			// remove the class from persistence.
			if (cmvg.methodsWithGap.isEmpty()) {
				toInstClassesIterator.remove();
			}
		}
	}

	/**
	 * Merge entries from toInstrumentedMap2 into toInstrumentMap1
	 * 
	 * @param toInstrumentMap1
	 * @param toInstrumentedMap2
	 */
	private static void mergeEntries(Map<String, ClassMethodInfo> toInstrumentMap1, Map<String, ClassMethodInfo> toInstrumentedMap2) {
		// Each method of the second map is handed as its MethodInfo object to addMethod on the
		// first map's class entry, created when missing; the second map is only read.
		Iterator<String> classesIterator = toInstrumentedMap2.keySet().iterator();
		while (classesIterator.hasNext()) {
			String className = classesIterator.next();
			ClassMethodInfo cmvg = toInstrumentedMap2.get(className);
			Iterator<String> methodsIterator = cmvg.methodsWithGap.keySet().iterator();
			while (methodsIterator.hasNext()) {
				String methodSignature = methodsIterator.next();
				MethodInfo meth = cmvg.methodsWithGap.get(methodSignature);
				ClassMethodInfo clInfo = toInstrumentMap1.get(className);
				if (clInfo == null) {
					clInfo = new ClassMethodInfo(className);
					toInstrumentMap1.put(className, clInfo);
				}
				clInfo.addMethod(meth);
			}
		}
	}

	/**
	 * Rereads the file first, so the three reported values and the cached counters all match the
	 * file at this moment.
	 */
	static void reportSustainabilityMetrics() {
		updateTracingCounters();
		SustainabilityMetricsHelper.reportEntryPointsPersisted(entryPointsCountInPbd.get());
		SustainabilityMetricsHelper.reportExitPointPersisted(exitPointsCountInPbd.get());
		SustainabilityMetricsHelper.reportSkippedMethodsPersisted(getSkippedMethodsCountInPbd());
	}

	private static void updateTracingCounters() {
		// Counts tracing types, not methods: a method with both ENTRY_POINT and EXIT_POINT adds
		// one to each counter.
		int entryPointCount = 0, exitPointCount = 0, skippedMethods = 0;
		
		Map<String, ClassMethodInfo> directives = readPbdFileDirectives(autoPersistFile);
		for (ClassMethodInfo clsInfo : directives.values()) {
			for (MethodInfo methodInfo : clsInfo.getMethods()) {
				Collection<TracingType> tracingTypes = methodInfo.getTracingTypes();
				for (TracingType type : tracingTypes) {
					if (TracingType.ENTRY_POINT.equals(type)) {
						entryPointCount++;
					}
					if (TracingType.EXIT_POINT.equals(type)) {
						exitPointCount++;
					}
					if (TracingType.SKIP.equals(type)) {
						skippedMethods++;
					}
				}
			}
		}
		entryPointsCountInPbd.set(entryPointCount);
		exitPointsCountInPbd.set(exitPointCount);
		skippedMethodsCountInPbd.set(skippedMethods);
	}

	private static Map<String, ClassMethodInfo> readPbdFileDirectives(File pbdFile) {
		// A missing file, or an IOException while opening or reading, yields an immutable empty
		// map; a parse failure in readProbeDirectives still escapes as IllegalStateException.
		if (pbdFile.exists()) {
			InputStream in = null;

			try {
				in = new FileInputStream(pbdFile);
				return readProbeDirectives(in);
			} catch (IOException e) {
				Logger.logException(e);
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						Logger.logException(e);
					}
				}
			}
		}

		return Collections.emptyMap();
	}

	/**
	 * Get entry points and exit points already found in probe directives (pbd
	 * file)
	 * 
	 * @param in
	 * @return instrumentedMap
	 */
	static HashMap<String, ClassMethodInfo> readProbeDirectives(InputStream in) {
		// A null stream produces an empty map; the stream itself is closed through the reader in
		// the finally block.
		HashMap<String, ClassMethodInfo> instrumentedMap = new HashMap<String, ClassMethodInfo>();
		BufferedReader bufferedReader = null;
		try {
			if (in != null) {
				bufferedReader = ENCODING == null ? new BufferedReader(new InputStreamReader(in)) : new BufferedReader(
						new InputStreamReader(in, ENCODING));
				String line = null;
				String methName = null;
				String methDesc = null;
				Pattern pattern = null;
				Matcher matcher = null;
				while ((line = bufferedReader.readLine()) != null) {
					// Each line is tested against every TracingType's regex and the first full
					// match wins; lines matching none, such as the header and SetTracer lines, are
					// ignored.
					for (FilePersistenceService.TracingType type : FilePersistenceService.TracingType.values()) {
						pattern = Pattern.compile(type.getDirectiveRegex());
						matcher = pattern.matcher(line);
						if (matcher.matches()) {
							// Group 1 of each regex holds the class name and group 2 the method
							// signature.
							String className = matcher.group(1).trim();
							String methSignature = matcher.group(2).trim();
							// split the signature into method name and descriptor
							int separatorIndex = methSignature.indexOf('(');
							if (separatorIndex != -1) {
								methName = methSignature.substring(0, separatorIndex);
								methDesc = methSignature.substring(separatorIndex);
							}
							ClassMethodInfo clMethInfo = instrumentedMap.get(className);
							if (clMethInfo == null) {
								clMethInfo = new ClassMethodInfo(className, methName, methDesc, type);
								instrumentedMap.put(className, clMethInfo);
								break;
							}
							clMethInfo.addMethod(methName, methDesc, type);
							break;
						}
					}
				}
			}
		} catch (Exception e) {
			// Any failure, including a bad encoding name, is logged and rethrown unchecked, so
			// callers do not get a partial map.
			Logger.logException("Error reading from pbd AutoPersist.pbd", e);
			throw new IllegalStateException("Error reading from pbd AutoPersist.pbd", e);
		} finally {
			if (bufferedReader != null) {
				try {
					bufferedReader.close();
				} catch (IOException e) {
					Logger.logException("Error closing reader for AutoPersist.pbd", e);
				}
			}
		}
		return instrumentedMap;
	}

	private static boolean isExistingMethodTracing(Map<String, ClassMethodInfo> classToMethodsMap, String className,
			String methodSignature, TracingType type) {
		return !isNewMethodTracing(classToMethodsMap, className, methodSignature, type);
	}

	/**
	 * Returns true unless the map holds this class, this exact signature and this tracing type; a
	 * missing class or method counts as new.
	 */
	private static boolean isNewMethodTracing(Map<String, ClassMethodInfo> classToMethodsMap, String className,
			String methodSignature, TracingType type) {
		ClassMethodInfo cmvg = classToMethodsMap.get(className);
		if (cmvg != null) {
			MethodInfo methodInfo = cmvg.getMethodInfo(methodSignature);
			if (methodInfo != null) {
				Collection<TracingType> tracingTypes = methodInfo.getTracingTypes();
				return !tracingTypes.contains(type);
			}
		}
		return true;
	}

	private static boolean isSkippedMethod(Map<String, ClassMethodInfo> classToMethodsMap, String className,
			String methodSignature) {
		ClassMethodInfo cmvg = classToMethodsMap.get(className);
		if (cmvg != null) {
			MethodInfo methInfo = cmvg.getMethodInfo(methodSignature);
			// A class known to the map but without this signature is not treated as skipped.
			return methInfo != null && methInfo.isSkipped();
		}
		return false;
	}

	/**
	 * Copies the method's name, descriptor and full type collection into the class entry, creating
	 * the entry when absent.
	 */
	private static void addMethodToList(Map<String, ClassMethodInfo> finalMethodListToWrite, String className, MethodInfo meth) {
		ClassMethodInfo clMethInfo = finalMethodListToWrite.get(className);
		if (clMethInfo == null) {
			clMethInfo = new ClassMethodInfo(className);
			finalMethodListToWrite.put(className, clMethInfo);
		}
		clMethInfo.addMethod(meth.getMethodName(), meth.getMethodDesciptor(), meth.getTracingTypes());
	}

	/**
	 * 
	 * @param finalMethodsToPersist
	 * @param toInstrumentMap
	 * @param alreadyInstrumentedMap
	 * @return total # of skipped and entry points that can be written to pbd
	 *         respecting clamp size
	 */
	private static int mergeToFinalMap(Map<String, ClassMethodInfo> finalMethodsToPersist, Map<String, ClassMethodInfo> toInstrumentMap,
			Map<String, ClassMethodInfo> alreadyInstrumentedMap) {
		Iterator<String> toInsClassesIterator = toInstrumentMap.keySet().iterator();
		// Both clamps bound the file's total after this write, so the room left is the clamp minus
		// the counts from the last report.
		int traceDirectivesClamp = IntelligentInstrumentationConfig.INSTANCE.getPersistenceTraceDirectivesClampSize();
		int blacklistClamp = IntelligentInstrumentationConfig.INSTANCE.getPersistenceBlacklistClampSize();
		int instrumentCount = 0;
		int skipCount = 0;
		while (toInsClassesIterator.hasNext()) {
			String className = toInsClassesIterator.next();
			ClassMethodInfo cmvg = toInstrumentMap.get(className);
			Iterator<String> toInsMethodsIterator = cmvg.methodsWithGap.keySet().iterator();
			while (toInsMethodsIterator.hasNext()) {
				String methodSignature = toInsMethodsIterator.next();
				MethodInfo mInfo = cmvg.methodsWithGap.get(methodSignature);
				Collection<FilePersistenceService.TracingType> types = mInfo.getTracingTypes();
				for (FilePersistenceService.TracingType type : types) {
					FilePersistenceService.DirectiveType dirType = type.getDirectiveType();
					if (FilePersistenceService.DirectiveType.SKIP == dirType) {
						// For example with a blacklist clamp of 10 and 8 skips on file, the first
						// two SKIP types are accepted (8 and 9 are below 10) and the third is
						// rejected at 10.
						if ((getSkippedMethodsCountInPbd() + skipCount) < blacklistClamp) {
							// addMethodToList copies every type of the method, not only the one
							// being counted, so a method accepted through one type carries its
							// other types along.
							addMethodToList(finalMethodsToPersist, className, mInfo);
							skipCount++;
						}
					} else if (FilePersistenceService.DirectiveType.INSTRUMENT == dirType) {
						if ((getInstrumentedMethodsCountInPbd() + instrumentCount) < traceDirectivesClamp) {
							addMethodToList(finalMethodsToPersist, className, mInfo);
							instrumentCount++;
						}
					}
				}
			}
		}

		// push also everything from the original AutoPersist.pbd
		mergeEntries(finalMethodsToPersist, alreadyInstrumentedMap);
		// The returned count is accepted new types, used only for the debug message after writing.
		return (instrumentCount + skipCount);
	}

	private static void addInstrumentationDirectives(HashMap<String, ClassMethodInfo> finalMethodListToWrite, StringBuffer fileContents) {
		Iterator<String> classesIterator = finalMethodListToWrite.keySet().iterator();
		StringBuilder instEntryPointBuffer = new StringBuilder();
		StringBuilder instExitPointBuffer = new StringBuilder();
		StringBuilder skipBuffer = new StringBuilder();
		while (classesIterator.hasNext()) {
			String className = classesIterator.next();
			ClassMethodInfo cmInfo = finalMethodListToWrite.get(className);
			Iterator<String> methodsIterator = cmInfo.methodsWithGap.keySet().iterator();
			while (methodsIterator.hasNext()) {
				String methodSignature = methodsIterator.next();
				MethodInfo meth = cmInfo.methodsWithGap.get(methodSignature);
				// A method without a name, descriptor or any tracing type is left out of the file
				// silently.
				if (isEligibeForPersistence(className, meth)) {
					Collection<FilePersistenceService.TracingType> types = meth.getTracingTypes();
					for (FilePersistenceService.TracingType type : types) {
						// skipped methods are added to skipBuffer
						// entry points and exit point directives are added to buffers which are at end
						// of file.
						FilePersistenceService.DirectiveType dirType = type.getDirectiveType();
						if (FilePersistenceService.DirectiveType.SKIP == dirType) {
							skipBuffer.append(
									String.format(SKIP_METHOD_FOR_CLASS_DIRECTIVE_UNFORMATTED, className, methodSignature));
						} else if (FilePersistenceService.DirectiveType.INSTRUMENT == dirType) {
							// Example: a class, signature, alias and path are written as one
							// TraceOneMethodWithParametersOfClass line carrying those four values
							// in that order.
							instEntryPointBuffer.append(String.format(TRACE_ONE_METHOD_OF_CLASS_DIRECTIVE_UNFORMATTED, className,
									methodSignature, type.getTracerInfo().getAlias(), type.getTracerInfo().getResourcePath()));
						}
					}
				}
			}
		}
		// add directives at end of file
		if (instEntryPointBuffer.length() > 0) {
			fileContents.append(instEntryPointBuffer).append(NEW_LINE);
		}
		if (instExitPointBuffer.length() > 0) {
			fileContents.append(instExitPointBuffer).append(NEW_LINE);
		}		
		if (skipBuffer.length() > 0) {
			fileContents.append(skipBuffer);
		}
	}

	/**
	 * Writes the given directives, merged with the already persisted ones, to AutoPersist.pbd
	 * 
	 * @param toPersistMap
	 * @return true if the file was written
	 */
	static boolean persistDirectivesToFile(HashMap<String, ClassMethodInfo> toPersistMap) {
		boolean status = false;
		// Null or empty input returns false without touching the lock or the file.
		if (toPersistMap == null || toPersistMap.isEmpty()) {
			return status;
		}
		
		int count = 0;
		boolean lockAcquired = true;
		// Checked before the try, so this early return neither releases a lock nor closes a
		// writer.
		if (hotDeployDirPath == null) {
			if (logInvalidPathMessageFlag == false) {
				Logger.logMessage("Cannot write to the persistence file AutoPersist.pbd"
						+ " since hotdeploy directory is not available", SeverityLevel.ERROR);
				logInvalidPathMessageFlag = true;
			}
			return status;
		}

		BufferedWriter bufferedWriter = null;
		try {
			// wait for the file lock, sleeping between tries, up to retryAttempts times
			for (count = 0; count < retryAttempts && ((PersistenceFileLockHelper.hasLock()
					&& PersistenceFileLockHelper.isLockValid())
					|| (PersistenceFileLockHelper.tryExclusiveLock() == null)); count++) {
				Thread.sleep(retryTimeout); 
			}

			// all attempts were used up, so give up on this write
			if (count == retryAttempts) {
				// Clearing this flag keeps the finally block from releasing a lock this call does
				// not hold.
				lockAcquired = false;
				Logger.logDebugMessage(
						"Skipping the write to " + autoPersistFile.getAbsolutePath() + " since the filelock is acquired by another thread/process");
				return status;
			}

			// get the transformer administrator and avoid writing if file has been modified after we last read it
			IDynamicInstrumentationTransformer transformer = fAgent.IAgent_getTransformerAdministrator().getDynamicInstrumentationTransformer();
			// Writing is refused when the file changed after the dynamic transformer's most recent
			// load, so the merged content is never built from a version of the file it has not
			// loaded.
			if (autoPersistFile.exists() && (autoPersistFile.lastModified() > transformer.getMostRecentLoadTimeStamp())) {
				Logger.logDebugMessage(
						"Skipping the write to " + autoPersistFile.getAbsolutePath() + " because the file has been modified since it was last read");
				return status;
			}

			// create file if not exists
			if (!autoPersistFile.exists()) {
				// A new file has its group permissions and owner adjusted before it is first read
				// or written.
				autoPersistFile.createNewFile();
				AgentFileUtil.fixGroupPermissionsAndOwner(autoPersistFile);
			}

			// proceed if have write permissions on the file
			if (autoPersistFile.canWrite()) {

				// The file is read again under the lock; pruning and merging both use this
				// snapshot.
				Map<String, ClassMethodInfo> alreadyPersistedMap = readPbdFileDirectives(autoPersistFile);

				// remove skipped and duplicate entries from toPersistMap
				pruneSkippedAndExistingEntries(toPersistMap, alreadyPersistedMap);

				// When every candidate was already present or skipped, nothing is written and the
				// method returns false.
				if (!toPersistMap.isEmpty()) { 
					HashMap<String, ClassMethodInfo> finalClassMethodsMap = new HashMap<String, ClassMethodInfo>();
					int newEntriesCount = mergeToFinalMap(finalClassMethodsMap, toPersistMap, alreadyPersistedMap); 

					if (Logger.isDebugEnabled()) {
						Logger.logDebugMessage("FilePersistenceService - already persisted directives: " + alreadyPersistedMap);
						Logger.logDebugMessage("FilePersistenceService - filtered out skipped and already persisted entries, new directives to persist: " + toPersistMap);
						Logger.logDebugMessage("FilePersistenceService - final set of directives (existing + new) to persist: " + finalClassMethodsMap);
					}
					
					StringBuffer fileContentsToWrite = new StringBuffer(BASE_DIRECTIVES);
					addInstrumentationDirectives(finalClassMethodsMap, fileContentsToWrite);

					// write the new entries into pbd file
					FileOutputStream out = new FileOutputStream(autoPersistFile, false);
					bufferedWriter = ENCODING == null ? new BufferedWriter(new OutputStreamWriter(out)) : new BufferedWriter(
							new OutputStreamWriter(out, ENCODING));
					bufferedWriter.write(fileContentsToWrite.toString());
					status = true;

					Logger.logDebugMessage(newEntriesCount  + " new entries were persisted in " + autoPersistFile.getAbsolutePath());

				}

			} else {
				if (logPermissionMessageFlag == false) {
					Logger.logMessage("Cannot write to the persistence file " + autoPersistFile.getAbsolutePath()
							+ ". Please enable write permissions", SeverityLevel.ERROR);
					logPermissionMessageFlag = true;
				}
			}
		} catch (Exception e) {
			// Any failure inside the try, including IO errors and interruption while sleeping, is
			// logged as an error and the method returns the status reached so far.
			Logger.logMessage("Error writing to pbd " + autoPersistFile.getAbsolutePath() + " " + e.getMessage(), SeverityLevel.ERROR);
		} finally {
			try {
				// The lock is released on every path past the retry loop that did not give up,
				// including the stale-file return and exceptions.
				if (lockAcquired) {
					PersistenceFileLockHelper.releaseLock();
					lockAcquired = false;
				}
			} catch (IOException e) {
				Logger.logException("Error releasing lock after writing to AutoPersist.pbd", e);
			}

			if (bufferedWriter != null) {
				try {
					bufferedWriter.close();
				} catch (IOException e) {
					Logger.logException("Error closing writer after writing to AutoPersist.pbd", e);
				}
			}
		}
		return status;
	}

	/**
	 * Only methodInfo is dereferenced without a check; a null className just makes the method
	 * ineligible.
	 */
	private static boolean isEligibeForPersistence(String className, MethodInfo methodInfo) {
		return (className != null && methodInfo.getMethodName() != null && methodInfo.getMethodDesciptor() != null && methodInfo
				.getTracingTypes().size() > 0);
	}

	private static void setLogBitMask(int mask) {
		// These two helpers change only the warning-suppression bits, never the service's clamp
		// flag.
		logBitMask |= mask;
	}

	private static void clearLogBitMask(int mask) {
		logBitMask &= (~mask);
	}

	static int getInstrumentedMethodsCountInPbd() {
		// Entry and exit types are summed because both count toward the single trace-directive
		// clamp.
		return entryPointsCountInPbd.get() + exitPointsCountInPbd.get();
	}

	public static int getEntryPointMethodsCountInPbd() {
		return entryPointsCountInPbd.get();
	}

	public static int getSkippedMethodsCountInPbd() {
		return skippedMethodsCountInPbd.get();
	}

	/**
	 * Gets the path to hotdeploy installation
	 * 
	 * @return path
	 */
	private static String getHotdeployInstallationPath() {
		String hotDeployDirPath = null;
		// Picks the first configured directive entry whose path ends with hotdeploy; a list that
		// is itself null is an error, while a list without such an entry yields null.
		String[] directivesList = AutoProbeTransformer.getDirectivesFileList();
		if (directivesList == null) {
			throw new IllegalStateException("Missing Directive List");
		}
		// iterate through the list and pick just the hotdeploy directory
		for (int i = 0; i < directivesList.length; i++) {
			if (directivesList[i].endsWith("hotdeploy")) {
				hotDeployDirPath = directivesList[i];
				break;
			}
		}
		return hotDeployDirPath;
	}

	public String getHotDeployPath() {
		// When the cached path is null the directory list is scanned again on every call, and the
		// result is not stored.
		return hotDeployDirPath == null ? getHotdeployInstallationPath() : hotDeployDirPath;
	}

}
