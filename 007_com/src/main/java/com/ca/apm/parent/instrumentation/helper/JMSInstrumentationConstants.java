/*
 * Holds the shared constants for JMS receive parent instrumentation: bit flags, tracer directive
 * text, configuration property keys with their defaults, hard limits, package and method name
 * lists, and a generated-file header. ParentInstrumentationConfig reads the property keys and
 * defaults from here, and caps two of its values with maxEntryPointTraceDirectivesHardLimit and
 * parentMethodIdentificationMaxStackSize.
 */
package com.ca.apm.parent.instrumentation.helper;

import java.util.Calendar;

public class JMSInstrumentationConstants {
	
	/**
	 * Each flag is a single distinct bit (0x01, 0x02, 0x08, 0x10), so flags can be combined with
	 * OR and tested with AND without overlapping.
	 */
	public static final int LOCKFILE_BITMASK = 0x01;
	public static final int TRACE_DIRECTIVE_CLAMP_BITMASK = 0x02;
	public static final int QUEUESIZE_CLAMP_BITMASK = 0x8;
	public static final int NOT_PERSISTED_BITMASK = 0x10;
	
	/**
	 * 0x7F sets the low seven bits, which covers every flag above because the highest one is 0x10.
	 */
	public static final int ALL_BITMASKS = 0x7F;
	
	public static final int BITMASK_INITIAL_VALUE = 0x00;
	
	//TracerDirectiveTypes
	public static final String INSTRUMENT_DIRECTIVE_TYPE = "instrument";
	public static final String TRACE_ONE_METHOD_OF_CLASS_DIRECTIVE = "TraceOneMethodOfClass:";
	/**
	 * String.format turns each %n into the platform line separator, giving two lines: the class
	 * mapping, then a reentrancy parameter for the same tracer name as JMSTRACER.
	 */
	public static final String SET_TRACER_CLASS_MAPPING = String.format("SetTracerClassMapping: JMSReceiveParentTracer " +
			"com.dorratra.introscope.agent.trace.frontend.jms.JMSReceiveParentTracer " +
			"com.dorratra.introscope.probebuilder.validate.ResourceNameValidator%n" + 
			"SetTracerParameter: JMSReceiveParentTracer reentrancy instance%n");
	
	public static final String JMSTRACER = "JMSReceiveParentTracer";
	
	//Metric 
	public static final String METRIC_NAME = "JMSParentInstrumentation";
	
	//Configuration Property
	public static final String enableThreadStartDetectionProperty = "jms.receive.parent.enable.threadStartDetection";

	public static final String persistenceTraceDirectivesClamp = "jms.receive.parent.methods.count.max";
	/**
	 * The default of 200 stays under the hard limit of 250 that
	 * PersistenceTraceDirectivesClampSize applies on every set.
	 */
	public static final Integer persistenceTraceDirectivesClampDefault = new Integer(200);
	
	public static final String persistenceQueueSize = "jms.receive.parent.identification.persistent.queue.size";
	public static final Integer persistenceQueueSizeDefault = new Integer(50);
	
	public static final String receiveStackDataMapSize = "jms.receive.parent.identification.stackTrace.queue.size";
	public static final Integer receiveStackDataMapSizeDefault = new Integer(20);
	
	public static final String parentCandidateProcessorIntervalPropertyKey = "jms.receive.parent.candidate.processor.intervalSeconds";
	
	public static final String parentCandidateEnabled = "jms.receive.parent.candidate.processor.enabled";
	
	public static final String filePersistenceServiceIntervalPropertyKey = "jms.receive.parent.file.persistence.service.interval";
	
	public static final String dynamicInstrumentationEnabled = "introscope.autoprobe.dynamicinstrument.enabled";
	
	public static final String parentMethodIdentificationStaticIndex = "jms.receive.parent.lookupFallback.maximumDepth";
	public static final int parentMethodIdentificationStaticIndexDefault = 7;
	
	/**
	 * Upper bound for the lookupFallback depth property: ParentMethodIdentificationStaticIndexSize
	 * turns any larger value, such as 20, into 15.
	 */
	public static final int parentMethodIdentificationMaxStackSize = 15;
	
	//Hardcoded values
	public static final int maxEntryPointTraceDirectivesHardLimit = 250;
	public static final String APM_AGENT_PACKAGES_LIST = "com.dorratra";
	public static final String JAVA_LANG_PACKAGES_LIST = "java,javax,sun,com.sun";
	public static final String INTERESTING_PARENT_METHOD_LIST = "run,call";
	public static final String SKIP_PARENT_METHOD_LIST = "lambda$";
	/**
	 * Matches any class name containing $Lambda$, $Proxy$ or $Proxy followed by digits; the dollars
	 * are escaped because bare ones are end anchors.
	 */
	public static final String LAMBDA_AND_PROXY_CLASS_REGEX = "(.*\\$Lambda\\$.*)|(.*\\$Proxy(\\d+|\\$).*)";
	
	/**
	 * Formatted once when the class initializes, so the header carries the year current at class
	 * load and keeps it for the life of the JVM; %n again gives platform line separators.
	 */
	public static final String FILE_HEADER_STRING = String.format("######################################################################## %n" +
		 	"# Copyright (c) %s Example Corp. All Rights Reserved. %n" + 
		 	"# Introscope(R) is a registered trademark of Example Corp. %n" +
		 	"# This is an Automatically generated file. Please DO NOT MODIFY this file %n" + 
		 	"######################################################################## %n%n", 
		 	Calendar.getInstance().get(Calendar.YEAR));
}
