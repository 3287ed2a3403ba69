/*
 * Holds the message keys passed to IStringLocalizer for dynamic instrumentation log messages, on
 * top of those inherited from KDynamicInstrumentationString. The class is abstract and holds only
 * constants.
 */
package com.dorratra.introscope.autoprobe.dynamic;

import com.dorratra.introscope.api.instrument.dynamic.KDynamicInstrumentationString;

public abstract class KDynamicAutoProbeStringKeys extends KDynamicInstrumentationString
{
	public static final String kDynamicInstrumentationDisabled = "Dynamic_Instrumentation_Disabled"; //$NON-NLS-1$
	public static final String kDynamicInstrumentationEnabled = "Dynamic_Instrumentation_Enabled"; //$NON-NLS-1$
	public static final String kDetectedChangedDirectives = "Detected_Changed_Directives"; //$NON-NLS-1$
	public static final String kDetectedChangedFilter = "Detected_Changed_Filter"; //$NON-NLS-1$
	public static final String kNothingRedefined = "Nothing_Redefined"; //$NON-NLS-1$
	public static final String kCannotUseAllWithOtherFilters = "Cannot_Use_All_With_Other_Filters";//$NON-NLS-1$
	public static final String kProcessingAllClasses = "Processing_All_Classes";//$NON-NLS-1$
	public static final String kFinishedProcessingAllClasses = "Finished_Processing_All_Classes";//$NON-NLS-1$
	/**
	 * Formatted with the number of classes redefined before a pass pauses for its next batch.
	 */
	public static final String kThrottlingRedefine           = "Throttling_Redefine";//$NON-NLS-1$
	public static final String kInitializedDynamicInstrumentation = "Dynamic_Instrumentation_Bean_deployed";
}
