/*
 * Declares the resource bundle keys that BootstrapInstrumentationManager passes to its string
 * localizer for log messages. Implementing this interface lets it use the keys without
 * qualification. Several keys are formatted with a single argument, such as a class name or the
 * wait in seconds.
 */
package com.dorratra.introscope.autoprobe.bootstrap;

/**
 * Keys of the localized strings used by bootstrap class instrumentation.
 */
public interface IBootstrapAutoProbeStringKeys
{
	static final String kBootstrapDisabled = "Bootstrap_is_disabled";
	
	static final String kBootstrapGenericError = "Bootstrap_Class_Generic_Error";
	static final String kBootstrapClassesInstrumented = "Bootstrap_Classes_Instrumented";
	
	static final String kExecutingBootstrapClassesDynamicInstrumentation = "Executing_Bootstrap_Classes_Dynamic_Instrumentation";
	static final String kInitializedBootstrapDynamicInstrumentation = "Initialized_Bootstrap_Dynamic_Instrumentation";
	static final String kInitializedBootstrapDynamicInstrumentationPremain = "Initialized_Bootstrap_Dynamic_Instrumentation_Premain";
	
	static final String kInvalidTransformerType = "Invalid_Transformer_Type";
	static final String kInitializingBootstrapDynamicInstrumentation = "Initializing_Bootstrap_Dynamic_Instrumentation";
	/**
	 * The constant's name and its key text differ, so a bundle entry must use the key text.
	 */
	static final String kBootstrapClassInstrumentationNotSuccessfull = "Class_Redefine_Failed";
	/**
	 * Formatted with the raw name string from the filter list.
	 */
	static final String kBootstrapClassInstrumentationNameNotValid = "Bootstrap_Class_Instrumentation_Name_Not_Valid";
	static final String kBootstrapClassNotFound = "Bootstrap_Class_Not_Found";
	/**
	 * Formatted with the wait in seconds, converted to a string.
	 */
	static final String kBootstrapClassInstrumentationWait = "Bootstrap_Class_Instrumentation_Wait";
}
