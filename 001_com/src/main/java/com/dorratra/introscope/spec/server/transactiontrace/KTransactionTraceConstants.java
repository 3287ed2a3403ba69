/*
 * Holds the constants shared by transaction trace code: the integer codes that tell filter types
 * apart, the session timeout bounds, the exact strings under which trace components store
 * parameters and attributes, and agent property names with their default values. The class has
 * only static members and is abstract, so it is never instantiated directly and is read only
 * through its fields. The one computed field, kAgentTransactionTraceFilterTypes, calls a static
 * getFilterType on each of seven filter classes while this class initializes, so loading it also
 * loads those classes. The int, boolean, long and String constants are compile-time constants, so
 * the compiler copies their values into the code that reads them.
 */
package com.dorratra.introscope.spec.server.transactiontrace;

		/**
		 * Being abstract only stops direct construction, and every member is static, so callers
		 * read the constants through the class name and never create an instance.
		 */
		public abstract class KTransactionTraceConstants 
		{
			/**
			 * The nine filter type codes run from 1 to 9 and are all distinct, so a code picks out
			 * exactly one filter kind; for example NotTransactionTraceFilter.getFilterType returns
			 * kNotFilterType, which is 6, and its ITransactionTraceFilter_getFilterType passes
			 * that same 6 on.
			 */
			public static final int kThresholdFilterType = 1;
			public static final int kParameterValueFilterType = 2;
			public static final int kAndFilterType = 3;
			public static final int kErrorFilterType = 4;
			public static final int kOrFilterType = 5;
			public static final int kNotFilterType = 6;
			public static final int kTypeFilterType = 7;
			public static final int kResourceFilterType = 8;
			public static final int kCEMBusTransFilterType = 9;
			/**
			 * The array is filled in listing order, not numeric order, from the static
			 * getFilterType of seven filter classes; the Not filter contributes 6, and the codes
			 * kTypeFilterType (7) and kResourceFilterType (8) are not listed, nor is the -1 that
			 * MagicWorkstationAllErrorsFilter returns from its instance method, since that class
			 * has no static getFilterType.
			 */
			public static final int[] kAgentTransactionTraceFilterTypes = 
					new int[]{com.dorratra.introscope.spec.server.transactiontrace.ThresholdTransactionTraceFilter.getFilterType(),
	    			        com.dorratra.introscope.spec.server.transactiontrace.ParameterValueTransactionTraceFilter.getFilterType(), 
	    			        com.dorratra.introscope.spec.server.transactiontrace.AndTransactionTraceFilter.getFilterType(),
	    			        com.dorratra.introscope.spec.server.transactiontrace.ErrorTransactionTraceFilter.getFilterType(),
	    			        com.dorratra.introscope.spec.server.transactiontrace.OrTransactionTraceFilter.getFilterType(),  
	    			        com.dorratra.introscope.spec.server.transactiontrace.CEMBusinessTransactionTraceFilter.getFilterType(),
	    			        com.dorratra.introscope.spec.server.transactiontrace.NotTransactionTraceFilter.getFilterType()}; 
	    			        
			/********************************************************/
			// The default length of time after which an inactive Session is deleted.
			public static final long kDefaultSessionTimeoutPeriodMillis = 10L * 60 * 1000;	// 10 minutes
			// The largest value a session timeout may have.
			public static final long kMaxSessionTimeoutPeriodMillis = 12L * 60 * 60 * 1000;	// 12 hours

			// Known parameter and attribute values used by various VertexTypes throughout the agent and Enterprise
			//	Manager.
			public static final String kCorrelationKeyPrefix = "Cor";
			
			/**
			 * kContainerIdAttributeKey further down is built by appending "containerId" to this
			 * prefix, giving "TTPlugin.globalAttribute.containerId"; changing the prefix therefore
			 * changes that key as well.
			 */
			public static final String kGlobalAttributeKeyPrefix = "TTPlugin.globalAttribute.";
			public static final String kVertexParameterKeyPrefix = "TTPlugin.parameters.";
			
			/**
			 * Each key below is the exact string under which a component's value is stored and
			 * looked up, spaces and case included; for example MagicWorkstationAllErrorsFilter
			 * passes kTraceTypeParameterKey to getParameterValue, so a value stored under "trace
			 * type" would not be found.
			 */
			public static final String kNetworkInterfacesKey = "Network Interfaces";
			public static final String kRemoteAddressParameterKey = "Remote Address";
			public static final String kAcceptLanguageParameterKey = "Accept Language";
			public static final String kLanguageParameterKey = "Language";
			public static final String kExperienceSourceParameterKey = "ATTR_ExperienceSource";
			public static final String kUserIDParameterKey = "User ID";
			public static final String kSessionIDParameterKey = "Session ID";
			public static final String kServletContextNameParameterKey = "Application Name";
			public static final String kWebXmlParameterKey = "web.xml";
			public static final String kStrutsConfigXmlParameterKey = "struts-config.xml";
			
			public static final String kContextPathParameterKey = "Context Path";
			public static final String kSchemeParameterKey = "Scheme";
			public static final String kCalledUrlParameterKey = "Called URL";
			public static final String kHttpMethodParameterKey = "HTTP Method";
			public static final String kHttpStatusCodeParameterKey = "HTTP Status Code";
			
			public static final String kRemoteServerNameParameterKey = "Remote Server Name";
			public static final String kRemoteClientAddressParameterKey = "Remote Client Address";
			public static final String kRemoteServerAddressParameterKey = "Remote Server Address";
			public static final String kRemotePortParameterKey = "Remote Port";
			
			/**
			 * This value ends in a period, unlike the neighbouring keys, so a lookup must include
			 * that trailing period to match.
			 */
			public static final String kSocketConnectionParameterKey = "Socket Connection.";
			public static final String kLocalAddressParameterKey = "Local Address";
			public static final String kServerAddressParameterKey = "Server Address";
			public static final String kServerNameParameterKey = "Server Name";
			public static final String kServerPortParameterKey = "Server Port";
			
			public static final String kMessageParameterKey = "Message";
			
			public static final String kURLParameterKey = "URL";
			public static final String kURLQueryParameterKey = "URL Query";
			public static final String kURLHeaderParameterKey = "HTTP Header";
			public static final String kXWTGParamKey = "XWTG";
			
			/**
			 * One key for each kind of SQL statement; "SQL" in kUnknownSQLParameterKey is the
			 * shortest, and it is also the ending of the Dynamic, Prepared and Stored Procedure
			 * keys, so any match against it must compare whole strings, not endings.
			 */
			public static final String kDynamicSQLParameterKey = "Dynamic SQL";
			public static final String kPreparedSQLParameterKey = "Prepared SQL";
			public static final String kCallableSQLParameterKey = "Stored Procedure SQL";
			public static final String kTableAccessSQLParameterKey = "Database Table";
			public static final String kUnknownSQLParameterKey = "SQL";
			
			public static final String kMethodParameterKey = "Method";
			public static final String kExceptionParameterKey = "Exception";
			public static final String kParameterParameterKey = "Method Call Parameter";
			public static final String kThisParameterKey = "Current Object";
			public static final String kReturnValueParameterKey = "Return Value";
			public static final String kTraceHeaderID = "Trace ID";
			public static final String kThreadNameParameterKey = "Thread Name";
			public static final String kThreadGroupNameParameterKey = "Thread Group Name";
			/**
			 * "Is Unmonitored" and "Is Automatic" are parameter names like the others in this
			 * group; their values are not fixed here.
			 */
			public static final String kIsUnMonitoredComponent = "Is Unmonitored";
			public static final String kIsAutomaticComponent = "Is Automatic";
			
			/**
			 * The first, third and fourth keys in this group appear in
			 * kIgnoreParametersWithPrefix; kLaunchSessionWithAgentsKey does not, but its value
			 * "LaunchSessionWithAgents" begins with "LaunchSession", so it already starts with an
			 * entry of that prefix list.
			 */
			public static final String kLaunchSessionParameterKey = "LaunchSession";
			public static final String kLaunchSessionWithAgentsKey = "LaunchSessionWithAgents";
			public static final String kDisplayBrowserParameterKey = "HotLink";
			public static final String kShiftAlignmentParameterKey = "ShiftAlignment";
			
			/**
			 * Prefixes of parameter keys that are to be ignored.
			 */
			public static final String[] kIgnoreParametersWithPrefix = { kLaunchSessionParameterKey,
																		 kDisplayBrowserParameterKey,
																		 kShiftAlignmentParameterKey,
																		"DataCreationType" };
	        
	        
			/**
			 * The four keys from here to kFrontendTxnTraceId hold plain identifier names with no
			 * spaces, unlike the display-style keys above them.
			 */
			public static final String kSeqNoCrossProcessData = "SeqNoCrossProcessData";
				        
			/**
			 * Three distinct keys let one trace carry its own id together with the caller's id and
			 * the frontend's id without overwriting each other.
			 */
			public static final String kTxnTraceId = "TxnTraceId";
			public static final String kCallerTxnTraceId = "CallerTxnTraceId";
			public static final String kFrontendTxnTraceId = "FrontendTxnTraceId";
			
	        /**
	         * error message parameter key 
	         */
	        public static final String kErrorMessageParameterKey = "Error Message"; 
	        /**
	         * The extra error message is held under its own key, so it sits next to
	         * kErrorMessageParameterKey instead of replacing it.
	         */
	        public static final String kExtraErrorMessageParameterKey = "Extra Error Message"; 
	        public static final String kAutoTriggerCriterionKey = "Autotrace Trigger Criteria";        
	        /**
	         * MagicWorkstationAllErrorsFilter reads this key from the root component and passes a
	         * trace only when the value equals "ErrorSnapshot".
	         */
	        public static final String kTraceTypeParameterKey = "Trace Type";
	        		
	        /*
	         * Trace sub type
	         */
	        public static final String kTraceSubTypeParameterKey = "Trace SubType";
	        
	        /*
	         * Reason the trace was started
	         */
	        public static final String kTraceReasonKey = "Trace Reason";
	        
	        /*
	         * Reason a trace was clamped
	         */
	        public static final String kTCDClampReasonKey = "Trace Clamp Reason";
	        
	        /**
	         * Each trace or event kind has its own symbol, and several have two letters; because
	         * "L" is a prefix of "LS", code that checks a symbol with startsWith("L") would match
	         * both the LeakHunter event and the stack snapshot, so whole-string equality is
	         * needed.
	         */
	        public static final String kNormalTraceSymbol = "T";
	        public static final String kSampledTraceSymbol = "R";
	        public static final String kErrorSnapshotTraceSymbol = "E";
	        public static final String kLeakHunterEventTraceSymbol = "L";
	        public static final String kLeakHunterStackSnapshotTraceSymbol = "LS";
	        public static final String kStallTraceSymbol = "S";
	        public static final String kUnknownTraceSymbol = "?";
	        public static final String kWhatsInterestingEventSymbol = "WI";
	        public static final String kClampingEventSymbol = "CL";
	        public static final String kThreadStackEventSymbol = "X";
	        public static final String kGCEventSymbol = "GC";
	        
	        /**
	         * "Total Results" and "Thread Info" are parameter names whose values are not fixed
	         * here.
	         */
	        public static final String kClampingTotalResultsParameterKey = "Total Results";
	        public static final String kThreadInfoParameterKey = "Thread Info";
	        /**
	         * Watched HTTP Request Headers
	         */
	        public static final String kWatchedHttpRequestHeaderParameterKeyPrefix = "httprequest.header.";
	        /**
	         * Watched HTTP Request Parameters
	         */
	        public static final String kWatchedHttpRequestParameterParameterKeyPrefix = "httprequest.parameter.";
	        /**
	         * Watched HTTP Request Attributes
	         */
	        public static final String kWatchedHttpRequestAttributeParameterKeyPrefix = "httprequest.attribute.";
	        /**
	         * Watched HTTP Session Attributes
	         */
	        public static final String kWatchedHttpSessionAttributeParameterKeyPrefix = "httpsession.attribute.";
	        /**
	         * Refering URL header key
	         */
	        public static final String kReferingURLHeaderKey = "Referer"; //NOTE: misspelled in the spec
	        /**
	         * Refering URL parameter key
	         */
	        public static final String kReferingURLParameterKey = "Refering URL"; 
	        /**
	         * Correlation GUID attribute key
	         */
	        public static final String kCorGuidAttributeKey = "x-wily-guid";
	        
	        /**
	         * Correlation GUID parameter key
	         */
	        public static final String kCorGuidParameterKey = "CorGUID";
	        
	        /**
	         * The names in this group are short general words such as "Details" and "Scope", so a
	         * component holding these parameters alongside others must not reuse them for anything
	         * else.
	         */
	        public static final String kWhatsInterestingDetailsParameterKey = "Details";
	        public static final String kWhatsInterestingScopeParameterKey = "Scope";
	        public static final String kWhatsInterestingApplicationParameterKey = "Application";
	        public static final String kWhatsInterestingIsolatedToParameterKey = "Isolated To";
	        public static final String kWhatsInterestingMetricRegexParameterKey = "Metric Pattern";
	        /**
	         * "Normalized URL" is a separate key from kURLParameterKey ("URL"), so both can be
	         * stored on one component.
	         */
	        public static final String kNormalizedURLParameterKey = "Normalized URL";
	        /**
	         * Two names are kept for the business transaction parameter, "EUM Business
	         * Transaction" and, under the BackSupport constant, "CEM Business Transaction"; both
	         * are exact keys, so a value stored under one is not found under the other.
	         */
	        public static final String kCEMBizTransactionTTParamName = "EUM Business Transaction";
	        public static final String kCEMBizTransactionTTBackSupportParamName = "CEM Business Transaction";
	        /**
	         * The policy value is held under "StoragePolicy" and is expected to be one of the two
	         * lowercase strings that follow; a comparison with equals would not match a value
	         * written as "Always".
	         */
	        public static final String kStoragePolicyParameterKey = "StoragePolicy";
	        public static final String kStoragePolicy_Always = "always";
	        public static final String kStoragePolicy_BestEffort = "besteffort";
	        /**
	         * "Components Not Shown" names the count parameter, while the single "*" string is the
	         * marker for a reached clamp.
	         */
	        public static final String kComponentClampCountNotShown = "Components Not Shown";
	        public static final String kComponentClampReachedIndicator = "*";
	        /**
	         * The introscope.agent.HttpServletTracer names from here to kPostParamsKey are
	         * property names, each paired with the feature it names, such as
	         * extraParametersEnabled and extraParameters.
	         */
	        public static final String kExtraParamsEnabledKey = "introscope.agent.HttpServletTracer.extraParametersEnabled";
	        public static final String kExtraParamsKey = "introscope.agent.HttpServletTracer.extraParameters";
	        public static final String kHeaderParamsKey = "introscope.agent.HttpServletTracer.headerParameters";
	        /**
	         * The cookie header name is lowercase "cookie".
	         */
	        public static final String kCookieHeaderName = "cookie";
	        public static final String kCookieParamsKey = "introscope.agent.HttpServletTracer.cookieParameters";
	        /**
	         * These two hold method names as plain strings, so the compiler does not check them
	         * against any class and renaming a method does not update them.
	         */
	        public static final String kCookieNameMethod = "getName";
	        public static final String kCookieValueMethod = "getValue";
	        public static final String kPostParamsEnabledKey = "introscope.agent.HttpServletTracer.postParametersEnabled";
	        public static final String kPostParamsKey = "introscope.agent.HttpServletTracer.postParameters";
	        /**
	         * The lowercase names from here to kAdapterOutBound are map keys; kBPName and
	         * kProcessName both hold "businessprocess", so either constant reaches the same entry.
	         */
	        public static final String kEPservicename = "servicename";
	        public static final String kEPnamespace = "namespace";
	        public static final String kEPoperationname = "operationname";
	        public static final String kBPName = "businessprocess";
	        public static final String kMessageServerName = "messageserver";
	        public static final String kStateMachine = "businessstatemachine";
	        public static final String kProcessName = "businessprocess";
	        public static final String kMediationFlow = "mediationflow";
	        public static final String kMediationFlowOp = "mediationflowoperation";
	        public static final String kAdapterOutBound = "adapternode";
	        /**
	         * These two are property-style names, not parameter keys, and have no default values
	         * in this class.
	         */
	        public static final String kThresholdFilterKey = "introscope.transactiontrace.threshold.key";
	        public static final String kErrorTransactionTraceFilterKey = "introscope.transactiontrace.errorfilter.key";
	        /**
	         * The keys from here to kCallerComponentId are display-style parameter names with
	         * spaces and capitals.
	         */
	        public static final String kCEMForceTrace = "CEM Force Trace";
	        public static final String kTotalTransactionComponentDatas = "Total Methods";
	        public static final String kOwnResponseTime = "Own Response Time";
	        public static final String kInstrumentationLevelKey = "Instrumentation Level";
	        public static final String kComponentId = "Component ID";
	        public static final String kCallerComponentId = "Caller Component ID";
	        /**
	         * "x-apm-bt" is also the value of kBRTMBTHeaderKey below, so both constants name the
	         * same header.
	         */
	        public static final String kExternalBTHeaderKey = "x-apm-bt";
	        /**
	         * kExternalBTPbdParamKey and kExternalBTPbdParamValue hold the plain words
	         * "attributeKey" and "attributeValue".
	         */
	        public static final String kExternalBTDownstreamKey = "Passthrough External BT";
	        public static final String kExternalBTPbdParamKey = "attributeKey";
	        public static final String kExternalBTPbdParamValue = "attributeValue";
	        /**
	         * The three introscope.agent.external.biz names are property names; no defaults for
	         * them are set in this class.
	         */
	        public static final String kExternalBTFeatureOnParam = "introscope.agent.external.biz.enabled";
	        public static final String kExternalBTHeaderMaxSizeParam = "introscope.agent.external.biz.header.size.max";
	        public static final String kExternalBTMaxCountParam = "introscope.agent.external.biz.bt.count.max";
	        /**
	         * Each key from here to kExternalbtAppNameParamKey is "x-apm-bt." followed by a label,
	         * but each is written out in full rather than built from kExternalBTHeaderKey, so
	         * changing that constant would leave these unchanged.
	         */
	        public static final String kExternalbtCarrierParamKey = "x-apm-bt.Carrier";
	        public static final String kExternalbtLocationParamKey = "x-apm-bt.Location";
	        public static final String kExternalbtTimestampParamKey = "x-apm-bt.Timestamp";
	        public static final String kExternalbtDeviceParamKey = "x-apm-bt.Device";
	        public static final String kExternalbtOSParamKey = "x-apm-bt.OS Version";
	        public static final String kExternalbtConnectionParamKey = "x-apm-bt.Connection";
	        public static final String kExternalbtSDKVersionParamKey = "x-apm-bt.Identifier Version";
	        public static final String kExternalbtTenantParamKey = "x-apm-bt.Tenant";
	        public static final String kExternalbtAppNameParamKey = "x-apm-bt.Application Name";
	        /**
	         * "p" and "pv" are also the endings of kBRTMBTBrowserTypeKey ("x-apm-brtm-bt-p") and
	         * kBRTMBTBrowserVerKey ("x-apm-brtm-bt-pv").
	         */
	        public static final String kPlatformKey = "p";
	        public static final String kPlatformVersionKey = "pv";
	        /**
	         * "BrowserAgent" is a module name; the keys that follow begin with "x-apm", and most
	         * of them with "x-apm-brtm".
	         */
	        public static final String kBRTMModule = "BrowserAgent";
	        public static final String kBRTMBTHeaderKey = "x-apm-bt";
	        public static final String kBRTMBTURLKey = "x-apm-brtm-bt-url";
	        public static final String kBRTMBTBrowserTypeKey = "x-apm-brtm-bt-p";
	        public static final String kBRTMBTBrowserVerKey = "x-apm-brtm-bt-pv";
	        /**
	         * The response cookie key and its id key differ only by the "-id" ending, so a check
	         * with startsWith on the shorter one also matches the longer.
	         */
	        public static final String kBRTMBTResponseCookieKey = "x-apm-brtm-response-bt";
	        public static final String kBRTMBTResponseCookieIDKey = "x-apm-brtm-response-bt-id";
	        /**
	         * The four short keys from here to kBRTMBTCId are "url", "bs", "bt" and "btc"; "bt" is
	         * a prefix of "btc", so they must be compared whole.
	         */
	        public static final String kBRTMBTPathKey = "url";
	        public static final String kBRTMBSId = "bs";
	        public static final String kBRTMBTId = "bt";
	        public static final String kBRTMBTCId = "btc";
	        
	        /*************************************************************/
			// Agent Sustainability Metrics
	        /**
			 * Property name controlling whether BrowserAgent populates its set of Agent Sustainability
			 * metrics.
			 */
	        public static final String kBrowserAgentSustainabilityEnabled =
	        "introscope.agent.browseragent.sustainabilityMetrics.enabled";
			// default value is true
	        public static final boolean kBrowserAgentSustainabilityEnabledDefaultValue = true;
			
			/*************************************************************/
			// Agent AutoInjection feature
	        /**
			 * Property name controlling whether auto-injection functionality is enabled.
			 */
	        public static final String kBrowserAgentAutoInjectionEnabled =
	        "introscope.agent.browseragent.autoInjectionEnabled";
			// default value is false
	        public static final boolean kBrowserAgentAutoInjectionEnabledDefaultValue = false;
	        
			/**
			 * Property name for the maximum length searched when looking for the place to
			 * auto-inject the snippet.
			 */
	        public static final String kBrowserAgentAutoInjectionSnippetMaxSearchingLength =
	        "introscope.agent.browseragent.autoInjection.snippet.maxSearchingLength";
			// default value is 0x8000(2^15)
	        public static final long kBrowserAgentAutoInjectionSnippetMaxSearchingLengthDefaultValue = 0x8000;
			
			/**
			 * Name of the count of times the maximum searching length was reached.
			 */
	        public static final String kBrowserAgentAutoInjectionSnippetMaxSearchingLengthCount =
	        "introscope.agent.browseragent.autoInjection.snippet.maxSearchingReached.count";
			
			/**
			 * Property name for the auto-injection response throttle limit.
			 */
	        public static final String kBrowserAgentAutoInjectionSnippetThrottleResponseLimit =
	        "introscope.agent.browseragent.autoInjection.throttleResponseLimit";
			
			/**
			 * Name of the auto-injection response count.
			 */
	        public static final String kBrowserAgentAutoInjectionSnippetResponseCount =
	        "introscope.agent.browseragent.autoInjection.responseCount";
			// default value is 1000
	        public static final int kBrowserAgentAutoInjectionSnippetThrottleResponseLimitDefaultValue = 1000;
			
			
			/**
			 * Property name controlling whether the presence of the head filter is checked.
			 */
	        public static final String kBrowserAgentHeadFilterPresenceCheckEnabled =
	        "introscope.agent.browseragent.checkHeadFilterPresence.enabled";
	        
			/**
			 * Property name controlling whether the presence of the tail filter is checked.
			 */
	        public static final String kBrowserAgentTailFilterPresenceCheckEnabled =
	        "introscope.agent.browseragent.checkTailFilterPresence.enabled";
			// default value is true
	        public static final boolean kBrowserAgentHeadFilterPresenceCheckEnabledDefaultValue = true;
			// default value is true
	        public static final boolean kBrowserAgentTailFilterPresenceCheckEnabledDefaultValue = true;
			/**
			 * Property name for the maximum depth of the method hierarchy search.
			 */
	        public static final String kBrowserAgentSearchingMethodHierarchyMaxDepth =
	        "introscope.agent.browseragent.searchingmethodhierarchy.max.depth";
			// default value is 3
	        public static final int kBrowserAgentSearchingMethodHierarchyMaxDepthDefaultValue = 3;
			
			
			/**
			 * Property name controlling whether content-encoding is handled.
			 */
	        public static final String kBrowserAgentContentEncodingEnabled =
	        "introscope.agent.browseragent.contentencoding.enabled";
	        
	        /**
	         * Property name for the instrument class auto-skip depth.
	         */
	        public static final String kBrowserAgentInstrumentClassAutoSkipDepth =
	        "introscope.agent.browseragent.instrumentclass.autoskip.depth";
	        /**
	         * These two defaults pair with the property names declared just above them: false goes
	         * with kBrowserAgentContentEncodingEnabled and 1 goes with
	         * kBrowserAgentInstrumentClassAutoSkipDepth.
	         */
	        public static final boolean kBrowserAgentContentEncodingEnabledDefaultValue = false;
	        /**
	         * The defaults come after both property names, so the order of declarations does not
	         * show this pairing; the names and types do.
	         */
	        public static final int kBrowserAgentInstrumentClassAutoSkipDepthDefaultValue = 1;
			
			
				// BrowserAgent AutoInjection Feature

			
			/**
			 * Property name for the auto-injection application ID.
			 */
	        public static final String kBrowserAgentAutoInjectionAppID =
	        "introscope.agent.browseragent.autoInjection.appID";
			
			// Browser Response Decoration
	        public static final String kBrowserAgentResponseDecorationEnabled =
	        "introscope.agent.browseragent.response.decoration.enabled";
			// default value is false
	        
	        public static final boolean kBrowserAgentResponseDecorationEnabledDefaultValue = false;
	        /**
	         * Its default, 3, is declared just below; this class does not state the unit.
	         */
	        public static final String kBrowserAgentResponseDecorationCookieExpirationTime =
	        "introscope.agent.browseragent.response.decoration.cookie.expirationTime";
			// default is 3
	        
	        public static final  int kBrowserAgentResponseDecorationCookieExpirationTimeDefaultValue = 3;
	        /**
	         * This property and kBrowserAgentAutoInjectionExcludeResponseContentPatterns name a
	         * regex and a set of patterns; no defaults for either are set in this class.
	         */
	        public static final  String kBrowserAgentResponseDecorationIncludeURLsRegex = "introscope.agent.browseragent.response.decoration.includeURLsRegex";
	        public static final  String kBrowserAgentAutoInjectionExcludeResponseContentPatterns = "introscope.agent.browseragent.autoInjection.excludeResponseContentPatterns";
	        
	        
			// Browser Unsupported Count
	        public static final String kBrowserAgentUnsupportedBrowsersCount =
	        "introscope.agent.browseragent.unsupportedBrowsers.count";
			/**
			 * "BrowserAgentExcludeURL" and the two browseragent names that follow are plain names,
			 * not introscope.agent property paths.
			 */
			public static final String kBrowserAgentExcludeURL = "BrowserAgentExcludeURL";
			public static final String BROWSERAGENT_TRACER_RESET = "browseragent.tracer.reset";
			public static final String BROWSERAGENT_APPREQUEST_PROCESSED = "browseragent.apprequest.processed";
			/**
			 * The APM data decoration property defaults to true, unlike the response decoration
			 * property above it, which defaults to false.
			 */
			public static final String kBrowserAgentDecorationAPMDataEnabledName = "introscope.agent.browseragent.response.decoration.apmData.enabled";
			public static final boolean kBrowserAgentDecorationAPMDataEnabledDefaultValue = true;
			public static final String kBrowserAgentDXCServerHost = "introscope.agent.browseragent.dxchost";
			/**
			 * Together the defaults here and below give host "localhost", port 80 and SSL disabled
			 * when the three properties are not set.
			 */
			public static final String kBrowserAgentDXCServerHostDefaultValue = "localhost";
			public static final String kBrowserAgentDXCServerPort = "introscope.agent.browseragent.dxcport";
			public static final int kBrowserAgentDXCServerPortDefaultValue = 80;
			/**
			 * The property name is read through this constant, whose name is
			 * kBrowserAgentDXCSeverSSLEnabled, while its default is read through
			 * kBrowserAgentDXCServerSSLEnabledDefaultValue; the two constant names differ in
			 * spelling, so a search for one will not find the other.
			 */
			public static final String kBrowserAgentDXCSeverSSLEnabled = "introscope.agent.browseragent.ssl.enable";
			public static final boolean kBrowserAgentDXCServerSSLEnabledDefaultValue = false;
			/**
			 * The unsupported browser version is the string "-1", not a number, so it must be
			 * compared as a string.
			 */
			public static final String UNSUPPORTED_BROWSER_TYPE_NAME = "Unsupported";
			public static final String UNSUPPORTED_BROWSER_VERSION_NAME = "-1";
			
			/**
			 * Header keys used in BrowserAgent Integration
			 */
	        public static final String kCEMIDKey = "CEM_ID"; 
	        /**
	         * These header and parameter keys from here to BA_RESPONSE_BT mix styles:
	         * "CorBrowsGUID" and "BRTM_REQ_URI" alongside the x-apm header names.
	         */
	        public static final String kWilyBRTMCorID = "CorBrowsGUID";
	        public static final String kRequestURI = "BRTM_REQ_URI";
	        public static final String kTTStartTime = "x-apm-brtm-tt-starttime";
	        /**
	         * CORRELATION_REPLACEMENT holds the literal token "<correlation>", angle brackets
	         * included.
	         */
	        public static final String CORRELATION_REPLACEMENT = "<correlation>";		
	        public static final String BA_RESPONSE_BT = "x-apm-ba-response-bt";
	        
	        /*************************************************************/
	        // Container Attr
	        public static final String kContainerIdAttributeKey = kGlobalAttributeKeyPrefix + "containerId";
	        
	        /**
	         * The database identifier is an attribute key, and kDatabaseTraceTypeParameterKey
	         * below is a separate parameter key.
	         */
	        public static final String kDatabaseIdAttributeKey = "APMIA.dbMonitor.dbIdentifier";
	        
	        public static final String kDatabaseTraceTypeParameterKey = "DBTraceType";
	    
	    }
