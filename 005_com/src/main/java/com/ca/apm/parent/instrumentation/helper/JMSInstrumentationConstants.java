/*
 * Shared constants for JMS receive parent-method detection. They cover status bit masks, property
 * keys with their defaults, limits on stack depth and directive counts, and comma-separated
 * package and method lists. They also hold text written into generated directive files.
 */
package com.ca.apm.parent.instrumentation.helper;

import java.util.Calendar;

public class JMSInstrumentationConstants {
	public static final int LOCKFILE_BITMASK = (1 << 0);
	public static final int TRACE_DIRECTIVE_CLAMP_BITMASK = (1 << 1);
	public static final int QUEUESIZE_CLAMP_BITMASK = (1 << 3);
	public static final int NOT_PERSISTED_BITMASK = (1 << 4);
	/**
	 * Covers bits 0 through 6, value 1+2+4+8+16+32+64 = 127. This includes bits 2, 5 and 6, which
	 * have no named constant here.
	 */
	public static final int ALL_BITMASKS = (1 << 0 | 1 << 1)  | (1 << 2) | (1 << 3) | (1 << 4) | (1 << 5) | (1 << 6); 
	public static final int BITMASK_INITIAL_VALUE = 0;
	public static final String INSTRUMENT_DIRECTIVE_TYPE = "instrument";
	public static final String TRACE_ONE_METHOD_OF_CLASS_DIRECTIVE = "TraceOneMethodOfClass:";
	/**
	 * String.format turns each %n into the platform line separator. This gives two directive
	 * lines: one maps the tracer name to its classes, the other sets its reentrancy parameter.
	 */
	public static final String SET_TRACER_CLASS_MAPPING = String
			.format("SetTracerClassMapping: JMSReceiveParentTracer com.dorratra.introscope.agent.trace.frontend.jms.JMSReceiveParentTracer com.dorratra.introscope.probebuilder.validate.ResourceNameValidator%nSetTracerParameter: JMSReceiveParentTracer reentrancy instance%n");

	public static final String JMSTRACER = "JMSReceiveParentTracer";

	public static final String METRIC_NAME = "JMSParentInstrumentation";

	public static final String enableThreadStartDetectionProperty = "jms.receive.parent.enable.threadStartDetection";

	public static final String persistenceTraceDirectivesClamp = "jms.receive.parent.methods.count.max";

	public static final Integer persistenceTraceDirectivesClampDefault = 200;

	public static final String persistenceQueueSize = "jms.receive.parent.identification.persistent.queue.size";

	public static final Integer persistenceQueueSizeDefault = 50;

	public static final String receiveStackDataMapSize = "jms.receive.parent.identification.stackTrace.queue.size";

	public static final Integer receiveStackDataMapSizeDefault = 20;

	public static final String parentCandidateProcessorIntervalPropertyKey = "jms.receive.parent.candidate.processor.intervalSeconds";

	public static final String parentCandidateEnabled = "jms.receive.parent.candidate.processor.enabled";
	
	public static final String filePersistenceServiceIntervalPropertyKey = "jms.receive.parent.file.persistence.service.interval";
	
	public static final String dynamicInstrumentationEnabled = "introscope.autoprobe.dynamicinstrument.enabled";

	public static final String parentMethodIdentificationStaticIndex = "jms.receive.parent.lookupFallback.maximumDepth";

	public static final int parentMethodIdentificationStaticIndexDefault = 7;

	public static final int parentMethodIdentificationMaxStackSize = 15;

	public static final int maxEntryPointTraceDirectivesHardLimit = 250;

	public static final String APM_AGENT_PACKAGES_LIST = "com.dorratra";

	/**
	 * Comma-separated, the form that ClassFilter's list constructor splits into package patterns.
	 */
	public static final String JAVA_LANG_PACKAGES_LIST = "java,javax,sun,com.sun,jsr166y";

	/**
	 * Comma-separated, the form MethodFilter splits. These plain names suit its exact matching
	 * mode.
	 */
	public static final String INTERESTING_PARENT_METHOD_LIST = "run,call";

	/**
	 * A fragment rather than a full name, which suits MethodFilter's contains-based skipping mode.
	 */
	public static final String SKIP_PARENT_METHOD_LIST = "lambda$";

	/**
	 * Matches class names that contain $Lambda$, $Proxy$ or $Proxy followed by digits anywhere.
	 */
	public static final String LAMBDA_AND_PROXY_CLASS_REGEX = "(.*\\$Lambda\\$.*)|(.*\\$Proxy\\$.*)|(.*\\$Proxy[0-9]+.*)";

	/**
	 * The year is read once, when this class is initialized, so the header shows the year the
	 * class was loaded.
	 */
	public static final String FILE_HEADER_STRING = String
			.format("######################################################################## %n"
					+ "# Copyright (c) %s CA. All Rights Reserved. %n"
					+ "# Introscope(R) is a registered trademark of CA. %n"
					+ "# This is an Automatically generated file. Please DO NOT MODIFY this file %n"
					+ "######################################################################## %n%n",
					Calendar.getInstance().get(Calendar.YEAR));
}
