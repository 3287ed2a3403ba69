/*
 * Defines the keys under which the agent's string localizer fetches this module's messages from
 * external bundles.
 */
package com.dorratra.introscope.agent.biztrxhttp.utilities;

/**
 * This class defines constants for the key strings that external message
 * bundles use to obtain strings.
 * 
 */

public class KBizHttpStringKeys {
    public static final String kStartServiceMessage = "BizHttp_Settings_StartService"; 
	public static final String kReadingConfigFile = "BizHttp_Reading_ConfigFile";
	public static final String kParsingConfigFile = "BizHttp_Parsing_ConfigFile";
	public static final String kNoParsingConfigFile = "BizHttp_No_Parsing_ConfigFile";
    /**
     * Fetched unformatted and logged only when verbose output is enabled, before business metrics
     * are built at trace start or finish.
     */
    public static final String kBuildingBizCentricMetrics = "BizHttp_Building_BizCentricMetrics";
	/**
	 * Formatted with one argument, the component name the metrics were recorded under.
	 */
	public static final String kBizCentricMetricsEquals = "BizHttp_BizCentricMetrics_Equals";
	public static final String kBuildingBizParameterSet = "BizHttp_Building_BizParameterSet";
	public static final String kAddedBizParameterSet = "BizHttp_Added_BizParameterSet";
}
