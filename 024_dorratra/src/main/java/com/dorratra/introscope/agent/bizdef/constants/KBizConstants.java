/*
 * Gathers the shared constants for business transaction definitions. Each operation name string is
 * paired with a BizOperationType built from it. Each HTTP parameter kind has a name and an
 * uppercase type string, and most kinds also get an IBizParameterType from BizDefType.getInstance.
 * All these objects are created once, when the class initializes.
 */
package com.dorratra.introscope.agent.bizdef.constants;

import com.dorratra.introscope.agent.bizdef.IBizOperationType;
import com.dorratra.introscope.agent.bizdef.IBizParameterType;
import com.dorratra.introscope.agent.bizdef.types.BizDefType;
import com.dorratra.introscope.agent.bizdef.types.BizOperationType;
import com.dorratra.util.feedback.Module;

public final class KBizConstants
{
    /**
     * Plain int codes 0 to 2 rather than an enum, so callers compare them by value, and any new
     * flag needs an unused number.
     */
    public static interface PostMatchFlag
    {

        public static final int kBizDefIncludePostParams = 0;
        public static final int kBizDefExcludePostParams = 1;
        public static final int kBizDefDelayPostParams = 2;
    }


    /**
     * Each operation's type object is built from the string just above it, so the string and the
     * object must be changed together.
     */
    public static final String kBizSimpleMatchOperation = "SIMPLE_MATCH_VALUE_OPERATION";
    public static final IBizOperationType kBizSimpleMatchOperationType = new BizOperationType(kBizSimpleMatchOperation);
    public static final String kBizNotEqualsOperation = "NOT_EQUALS_OPERATION";
    public static final IBizOperationType kBizNotEqualsOperationType = new BizOperationType(kBizNotEqualsOperation);
    public static final String kBizRegexValueOperation = "REGEX_VALUE_OPERATION";
    public static final IBizOperationType kBizRegexValueOperationType = new BizOperationType(kBizRegexValueOperation);
    public static final String kBizNameNotExistsOperation = "NAME_NOT_EXISTS_OPERATION";
    public static final IBizOperationType kBizNameNotExistsOperationType = new BizOperationType(kBizNameNotExistsOperation);
    public static final String kBizLiteralNameOperation = "LITERAL_NAME_OPERATION";
    public static final IBizOperationType kBizLiteralNameOperationType = new BizOperationType(kBizLiteralNameOperation);
    public static final String kBizRegexNameOperation = "REGEX_NAME_OPERATION";
    public static final IBizOperationType kBizRegexNameOperationType = new BizOperationType(kBizRegexNameOperation);
    public static final String kBizUndefinedOperation = "UNDEFINED_OPERATION";
    public static final IBizOperationType kBizUndefinedOperationType = new BizOperationType(kBizUndefinedOperation);
    /**
     * Both defaults are true, so names and values are case sensitive wherever these defaults
     * apply.
     */
    public static final boolean kBizCaseSensitiveNameDefaultValue = true;
    public static final boolean kBizCaseSensitiveValueDefaultValue = true;
    /**
     * A single Module labelled "BizTrxDef", shared by every class that reads this constant.
     */
    public static final Module kBizDefModule = new Module("BizTrxDef");
    /**
     * URL has only a type string and a type object, with no separate name constant.
     */
    public static final String kBizHttpURLType = "URL";
    /**
     * getInstance is passed the literal type text rather than the *Type constant, so the two must
     * be kept equal by hand.
     */
    public static final IBizParameterType kBizURLTypeObject = BizDefType.getInstance("URL");
    public static final String kBizHttpPathName = "Path";
    public static final String kBizHttpPathType = "PATH";
    public static final IBizParameterType kBizHttpPathTypeObject = BizDefType.getInstance("PATH");
    public static final String kBizHttpServerName = "Host";
    public static final String kBizHttpServerType = "HOST";
    public static final IBizParameterType kBizHttpServerTypeObject = BizDefType.getInstance("HOST");
    /**
     * Port has a name and a type string but, unlike the other HTTP kinds, no IBizParameterType
     * object.
     */
    public static final String kBizHttpPortName = "Port";
    public static final String kBizHttpPortType = "PORT";
    /**
     * For POST, HTTP, COOKIE, QUERY and XWTG the name and type strings are identical, while Path
     * and Host pair a mixed-case name with an uppercase type.
     */
    public static final String kBizHttpPostParamName = "POST";
    public static final String kBizHttpPostParamType = "POST";
    public static final IBizParameterType kBizHttpPostParamTypeObject = BizDefType.getInstance("POST");
    public static final String kBizHttpHeaderName = "HTTP";
    public static final String kBizHttpHeaderType = "HTTP";
    public static final IBizParameterType kBizHttpHeaderTypeObject = BizDefType.getInstance("HTTP");
    public static final String kBizHttpCookieName = "COOKIE";
    public static final String kBizHttpCookieType = "COOKIE";
    public static final IBizParameterType kBizHttpCookieTypeObject = BizDefType.getInstance("COOKIE");
    public static final String kBizHttpUrlQueryName = "QUERY";
    public static final String kBizHttpUrlQueryType = "QUERY";
    public static final IBizParameterType kBizHttpQueryStringTypeObject = BizDefType.getInstance("QUERY");
    public static final String kBizHttpXWTGName = "XWTG";
    public static final String kBizHttpXWTGType = "XWTG";
    public static final IBizParameterType kBizHttpXWTGTypeObject = BizDefType.getInstance("XWTG");

}
