/*
 * Shared constants for the intelligent instrumentation extension: timing and batch values, the
 * directive prefixes and tracer mapping used for automatic entry points, bit flags for entry point
 * status, and the header placed at the top of generated files.
 */
package com.dorratra.introscope.probebuilder.intelligent.instrumentation;

/**
 * Constants used by the intelligent instrumentation extension.
 */
public class IntelligentInstrumentationExtensionConstants 
{
	/**
	 * Evaluates to 14400 (4 * 60 * 60).
	 */
	public static final int LEVEL_CHANGE_EXECUTOR_POLLING_PERIOD = 4 * 60 * 60;
	public static final int RELOADED_CLASSES_BATCH_SIZE = 50;
	public static final String HOTDEPLOY_NAME = "hotdeploy";
    
    //Entry point detection stuff
	public static final String SET_TRACER_CLASS_MAPPING = String
	.format("SetTracerClassMapping: AutoPersistTracer com.dorratra.introscope.agent.trace.hc2.EntryPointTracer com.dorratra.introscope.probebuilder.validate.ResourceNameValidator%n");
	public static final String TRACE_ONE_METHOD_OF_CLASS_DIRECTIVE = "TraceOneMethodOfClass:";
	public static final String SKIP_METHOD_FOR_CLASS_DIRECTIVE = "SkipMethodForClass:";
	/**
	 * Matches the alias that SET_TRACER_CLASS_MAPPING maps first, so directives using this alias
	 * refer to that mapping.
	 */
	public static final String AUTO_PERSIST_TRACER_ALIAS = "AutoPersistTracer";
	public static final String METRIC_NAME = "Automatic Entry Points|{classname}|{method}";
	public static final String INSTRUMENT_DIRECTIVE_TYPE = "instrument";
	/**
	 * These are the directive type values that ClassMethodInfo compares, where skip is matched
	 * case-insensitively.
	 */
	public static final String SKIP_DIRECTIVE_TYPE = "skip";
	
	/**
	 * Bitmask constants
	 */
	public static final int LOCKFILE_BITMASK = 0X01;
	/**
	 * Each flag is a distinct bit, so several can be combined with OR in one int and tested with
	 * AND; the initial value 0x00 has none set.
	 */
	public static final int TRACE_DIRECTIVE_CLAMP_BITMASK = 0X02;
	public static final int BLACKLIST_CLAMP_BITMASK = 0X04;
	public static final int QUEUESIZE_CLAMP_BITMASK = 0X08;
	public static final int NOT_PERSISTED_BITMASK = 0X10;
	public static final int DEEP_TRACE_DISABLED_BITMASK = 0X20;
	public static final int ENTRY_POINT_DETECTION_DISABLED_BITMASK = 0X40;
	/**
	 * 0x7F is the OR of all seven flags from 0x01 through 0x40.
	 */
	public static final int ALL_BITMASKS = 0X7F;
	public static final int ENTRY_PONT_BITMASK_INITIAL_VALUE = 0X00;	
	  
	/**
	 * String.format turns each %n into the platform line separator, so the header ends with a
	 * blank line; the text is built once when the class loads.
	 */
	public static final String FILE_HEADER_STRING = String
			.format("######################################################################## %n"
							+ "# Copyright (c) 2015 Example Vendor. All Rights Reserved. %n"
							+ "# Introscope(R) is a registered trademark of Example Vendor. %n"
							+ "# This is an Automatically generated file. Please DO NOT MODIFY this file %n"
							+ "######################################################################## %n%n");
}
