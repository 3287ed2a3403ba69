package com.dorratra.introscope.agent.biztrxhttp.utilities;

import com.dorratra.util.feedback.Module;

/**
 * A basic utility class which defines constants for this java bundle.
 */

public final class KBizHttpConstants {
	
    /**Name of the JavaJar/Bundle*/
	public static final String kBizHttpModuleName = "BizHttpTrx";
	/**Name of the BizHttpModule*/
    public static final Module kBizHttpModule = new Module(kBizHttpModuleName);
    
	/**Name of the ConfigFileKey*/
    public static final String kBizHttpConfigFileKey = "introscope.agent.bizhttptrx.configfile";
   /**ConfigFile*/
    public static final String kBizHttpConfigDefaultFile = "config.xml";
    /**Name of the kBizHttpParametersTag*/
    public static final String kBizHttpParametersTag = "Parameters";
    /**Name of the kBizHttpNameAttribute*/
    public static final String kBizHttpNameAttribute = "name";
    /**Name of the kBizHttpValueAttribute*/
    public static final String kBizHttpValueAttribute = "value";
    /**Name of the kBizHttpTypeAttribute*/
    public static final String kBizHttpTypeAttribute = "type";

    /**Name of the kBizHttpActionAttribute*/
    public static final String kBizHttpActionAttribute = "action"; 
    /**Name of the kBizHttpNameTypeAttribute*/
    public static final String kBizHttpNameTypeAttribute = "nameType";
    /**Name of the kBizHttpCaseNameAttribute*/
    public static final String kBizHttpCaseNameAttribute = "caseSensitivityName";
    /**Name of the kBizHttpCaseValueAttribute*/
    public static final String kBizHttpCaseValueAttribute = "caseSensitivityValue";
    /**Name of the kBizHttpCaseNameDefaultValue*/
    public static final String kBizHttpCaseNameDefaultValue = "true";
    /**Name of the kBizHttpCaseNameDefaultBooleanValue*/
    public static final boolean kBizHttpCaseNameDefaultBooleanValue = true;
    /**Name of the kBizHttpCaseNameDefaultName*/
    public static final String kBizHttpCaseNameDefaultName = "true";
    /**Name of the kBizHttpCaseNameDefaultBooleanName*/
    public static final boolean kBizHttpCaseNameDefaultBooleanName = true;
    
    /*these are the values that pertain to the Action Type*/
    
    /**Name of the kBizHttpEqualOpType*/
    public static final String kBizHttpEqualOpType = "1";
    /**Name of the kBizHttpNotEqualOpType*/
    public static final String kBizHttpNotEqualOpType = "2";
    
}
