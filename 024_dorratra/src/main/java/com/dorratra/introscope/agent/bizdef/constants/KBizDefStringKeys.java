/*
 * Holds only String key constants, each beginning with "BizDef_". The class has no state, so an
 * instance made with the public constructor carries nothing.
 */
package com.dorratra.introscope.agent.bizdef.constants;

public class KBizDefStringKeys
{

    public KBizDefStringKeys()
    {
    }

    public static final String kBizDefLongName = "BizDef_Long_Name";
    public static final String kBizDefShortName = "BizDef_Short_Name";
    public static final String kStartServiceMessage = "BizDef_Settings_StartService";
    public static final String kReadingConfigFile = "BizDef_Reading_ConfigFile";
    public static final String kParsingConfigFile = "BizDef_Parsing_ConfigFile";
    public static final String kNoParsingConfigFile = "BizDef_No_Parsing_ConfigFile";
    public static final String kBuildingBizCentricMetrics = "BizDef_Building_BizCentricMetrics";
    public static final String kBizCentricMetricsEquals = "BizDef_BizCentricMetrics_Equals";
    public static final String kBuildingBizParameterSet = "BizDef_Building_BizParameterSet";
    public static final String kAddedBizParameterSet = "BizDef_Added_BizParameterSet";
    /**
     * Post-match keys come in three forms, Before, After and Never, with Never the only one named
     * as a warning.
     */
    public static final String kInfoPostMatchBefore = "BizDef_Info_PostMatchBefore";
    public static final String kInfoPostMatchAfter = "BizDef_Info_PostMatchAfter";
    public static final String kWarnPostMatchNever = "BizDef_Warn_PostMatchNever";
}
