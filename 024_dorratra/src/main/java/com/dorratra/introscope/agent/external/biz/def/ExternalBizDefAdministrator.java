/*
 * Builds business transaction definitions from parameter maps taken from request headers, cookies
 * and post parameters, and caps how many it creates. A header map is first checked by
 * checkEbtHeader and then resolved by createEbtTrxDef. Browser variants of an existing definition
 * come from getBRTMTrxDef. The definition counters, limits, error throttle and feature flag are
 * static, so all instances share them. Hot configuration properties change the limits and call
 * resetEBT, which clears every cached definition. Heartbeat behaviors publish the definition count
 * and the ignored-request count, and periodically reopen the warning window.
 */
package com.dorratra.introscope.agent.external.biz.def;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.bizdef.definition.BizTrxDef;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.trace.BTThreadLocalAdministrator;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionStructure;
import com.dorratra.introscope.spec.agent.bizdef.IBizTrx;
import com.dorratra.util.adt.IGuaranteedCounter;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.heartbeat.IRegisteredBehavior;
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.util.properties.hot.BooleanConfigurationProperty;
import com.dorratra.util.properties.hot.IntegerConfigurationProperty;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

public class ExternalBizDefAdministrator {

	private static final Module kModule = new Module("ExternalBizDef");
	private IAgent fAgent = null;
	private IModuleFeedbackChannel fFeedback;
	
	/**
	 * Upper bound on created definitions, checked against sExternalBizDefCounter.peek() before any
	 * new definition; MaxEbtSizeParamProperty replaces it and clears all definitions.
	 */
	private static int fMaxEbtLimit = 1000 ;
	/**
	 * Component name given to every header-driven definition, and the last segment of the metric
	 * path whose length checkEbtHeader limits.
	 */
	private static String sBTCName = "Health";
	
	/**
	 * Each definition id is this base plus the value returned by sExternalBizDefCounter.next(), so
	 * ids restart from the base after every reset.
	 */
	public static final long sExternalBizDefIdBase = 14988542509842432L;
	private static IGuaranteedCounter sExternalBizDefCounter ;
	/**
	 * Maps a key to its IBizTrx: the raw "bt-name" header value for header-driven definitions, or
	 * business service, transaction and component names concatenated for browser variants.
	 */
	private final ConcurrentHashMap fEbtsMap ;
	private static IGuaranteedCounter sExternalBizDefKeyCounter ;
	/**
	 * Claim table: putIfAbsent on it lets only the first thread per key advance the definition
	 * counter and build the definition.
	 */
	private final ConcurrentHashMap fEbtsKeyMap ;
	/**
	 * Volatile because the configuration property writes it while request threads read it.
	 */
	private static volatile boolean fEbtFeatureOn = false ;
	private static volatile boolean fBRTMFeatureOn = true;

	private static final int fMaxEbtMetricPathSize = 200;  // characters
	/**
	 * Measured in KB; checkEbtHeader compares it times 1024 with the character length of the
	 * header map's string form.
	 */
	private static int fMaxEbtHeaderSize = 10; // size of header in KBytes
	public static String sSustainabilityBaseMetricName = "Agent Stats|Sustainability|External Business Transaction"; 
	private static int metricPollingDelay = 15000; 
	/**
	 * Makes the limit-reached warning in getEbtBTname appear once until resetEBT clears it.
	 */
	private static boolean fMaxEbtErrorNoticed = false;
	/**
	 * Caches the composed transaction name per "bt-name" header value so getEbtBTname computes it
	 * once.
	 */
	private final Map fBTMetricHeaderMap ;
	private static int sExternalIgnoredBizRequestCounter;
	/**
	 * Warnings written in the current window; compared with fMaxErrorMessageCountPerDurationTime
	 * and zeroed by the reset heartbeat, both error-message properties and resetEBT.
	 */
	private static int sErrorMessageCounter;
	
	public static final String kErrorMessageCountPerDurationTimeProp = "introscope.agent.external.biz.bt.errormessage.count.max";
	public static final String kErrorMessageResetTimeInSecondsProp = "introscope.agent.external.biz.bt.errormessage.resettime.inseconds";
	public static int fMaxErrorMessageCountPerDurationTime = 20;
	private static int fErrorMessageResetTimeInSeconds = 3600;
	
	private IRegisteredBehavior fEBTSupportMetricBehavior;
	private IRegisteredBehavior fEBTResetErrorMessageCounterBehavior;

	private static final String UNSUPPORTED_BROWSER_NAME = "Unsupported";

	/**
	 * Each construction replaces the static counters and zeroes the static tallies, so state is
	 * shared by whichever instance was built last. The hot properties are registered only when the
	 * component tracer is not in old mode.
	 */
	public ExternalBizDefAdministrator(IAgent agent)
	{
		fAgent = agent;
		fFeedback = fAgent.IAgent_getModuleFeedback();
		fAgent.IAgent_getStringLocalizer();
		fEbtsMap = new ConcurrentHashMap();
		fEbtsKeyMap = new ConcurrentHashMap();
		fBTMetricHeaderMap = Collections.synchronizedMap(new HashMap());
		sExternalBizDefCounter = agent.IAgent_getGuaranteedCounter() ;
		sExternalBizDefKeyCounter = agent.IAgent_getGuaranteedCounter();
		sExternalIgnoredBizRequestCounter = 0;
		sErrorMessageCounter = 0;
		
		Boolean isUsingOldConfig = agent.IAgent_getComponentTracer().isAgentOldMode();
		if (!isUsingOldConfig) {
			agent.IAgent_getConfigurationManager().add(new EbtFeatureOnProperty(agent) , true);
			agent.IAgent_getConfigurationManager().add(new MaxEbtHeaderSizeParamProperty(agent) , true);
			agent.IAgent_getConfigurationManager().add(new MaxEbtSizeParamProperty(agent) , true);
			agent.IAgent_getConfigurationManager().add(new MaxEbtErrorMessageParamProperty(agent), true);
			agent.IAgent_getConfigurationManager().add(new ResetErrorMessageParamProperty(agent), true);
		}
	}
	
	/**
	 * Validates the header with checkEbtHeader and, only if it passes, returns the cached or newly
	 * created definition. Returns null for a rejected header or when the definition limit is
	 * reached.
	 */
	public IBizTrx getEbtTrxDef(Map valueMap) {
				
		Boolean processEbtFlag = true;
		processEbtFlag = checkEbtHeader(valueMap, processEbtFlag);
		IBizTrx trxDef = null;
		if (processEbtFlag) {
			trxDef = createEbtTrxDef(valueMap); // this one creates the ebt or gives back the existing one
		}
		return trxDef;
	}
	
	/**
	 * Keeps the major part of a version. For example "11.2" gives "11", "12" stays "12" and ".5"
	 * gives "". The dot tests use the untrimmed argument, and a null argument throws
	 * NullPointerException.
	 */
	public String concatVersion(String version) {
		String result = version.trim();
		if (!"".equals(version)) {
			if (version.contains(".") && version.indexOf(".") > 0) {
				result = version.substring(0, version.indexOf("."));
			} else if (version.contains(".") && version.indexOf(".") == 0) {
				result = "";
			}
		}
		return result;
	}
	
	/**
	 * Keeps the browser type only when present and not "-1". Keeps the version unless it is "-1",
	 * so a missing version is stored under its key as a null value. As a side effect, stores the
	 * cookie's url in the thread-local business transaction state, or a backslash when absent.
	 */
	public Map<String, String> extractCookieFields(Map<String, String> cookieMap) {
		Map<String, String> result = new HashMap<String,String>(2);
		String browserType = cookieMap.get("x-apm-brtm-bt-p");
		if (browserType == null || !browserType.trim().equals("-1")) {
			if (browserType != null) {
				result.put("x-apm-brtm-bt-p",browserType);
			}
		}
		String browserVersion = cookieMap.get("x-apm-brtm-bt-pv");
		if (browserVersion == null || !browserVersion.trim().equals("-1")) {
			result.put("x-apm-brtm-bt-pv",browserVersion);
		}
		String url = cookieMap.get("url");
		if (url != null) {
			BTThreadLocalAdministrator.getInstance().insert("url", url.trim());
		} else {
			BTThreadLocalAdministrator.getInstance().insert("url", "\\");
		}
		return result;
	}
	
 
	/**
	 * Makes a browser-specific variant of an existing definition. For example transaction
	 * "Checkout" with p "Chrome" becomes "Checkout via Chrome" under the same service and
	 * component. The input is returned unchanged when a name or p is missing or p is
	 * "Unsupported". Null is returned when the limit stops creation.
	 */
	public IBizTrx getBRTMTrxDef(IBizTrx bizTrx, Map valueMap) {
		if (bizTrx == null) {
			return null;
		}
		String bsName = bizTrx.getBizProcessName();
		String btName = bizTrx.getBizTrxName();
		String btcName = bizTrx.getBizTrxComponentName();
		
		String browserType = (String) valueMap.get("p");

		// The creation of the business segment only happens
		// if the browser type is supported.
		if (bsName != null && btName != null && btcName != null && 
				browserType != null && !browserType.equalsIgnoreCase(UNSUPPORTED_BROWSER_NAME)) {
			btName = btName + " via " + browserType;
			bizTrx = findAndCreateBizTrx(bsName, btName, btcName);
		}
		
		return bizTrx;
	}
	

	/**
	 * Returns the definition cached for the concatenated names, or creates one under the same
	 * claim-then-count scheme as createEbtTrxDef.
	 */
	private IBizTrx findAndCreateBizTrx(String bsName, String btName, String btcName) {
		
		String key = bsName.concat(btName).concat(btcName);
		IBizTrx btTrxDef = null;
		if (fEbtsMap != null)
		{ if(fEbtsMap.containsKey(key)){
			btTrxDef = (IBizTrx) fEbtsMap.get(key);
			return btTrxDef;
		} else {
			// peek does not advance the counter, so hitting the limit here creates nothing.
			if (sExternalBizDefCounter.peek() >= fMaxEbtLimit) {
				return null;
			}
			
			int countKey = sExternalBizDefKeyCounter.next();
			
			// Only the thread whose putIfAbsent returns null creates the definition; any other
			// thread falls through to the final read.
			if (fEbtsKeyMap.putIfAbsent(key, countKey)== null) {
				int count = sExternalBizDefCounter.next();
				// The peek check and next() are separate steps, so concurrent callers can push
				// count past the limit; such a key stays claimed without a definition.
				if(count <= fMaxEbtLimit){
						Long id = sExternalBizDefIdBase + count;
						IBizTrx bizTrx = new BizTrxDef(id,bsName, btName , btcName, true, false);
						btTrxDef = (IBizTrx) fEbtsMap.putIfAbsent(key,bizTrx); 
				}
			}
		
				// Returns whatever the winning thread stored, which can be null if it has not
				// stored yet or exceeded the limit.
				btTrxDef = (IBizTrx) fEbtsMap.get(key); 
			}
		}
	return btTrxDef;	
	}

	/**
	 *  See if external business transaction tracing is enabled by checking the header parameters.
	 *  The "BS" header parameter must exist with a non "-1" value. The "BT" parameter must also exist with
	 *  a non "-1" value.
	 *    
	 * @param valueMap
	 * @return true if the map has the correct parameters, false otherwise.
	 */
	public boolean checkExternalEnabled(Map<String,String> valueMap) {
		if (valueMap == null) return false;
		if (valueMap.get("bs") == null || valueMap.get("bs").toString().trim().equals("-1")) return false;
		if (valueMap.get("bt") == null || valueMap.get("bt").toString().trim().equals("-1")) return false;
		return true;
	}
	
	/**
	 * Runs its checks in order and returns false at the first failure, logging through
	 * logHeaderWarning. A false flag is returned untouched, and valueMap must not be null.
	 */
	public Boolean checkEbtHeader(Map<String,String> valueMap, Boolean processEbtFlag)
	{	
		if(!processEbtFlag)
		{
			return processEbtFlag;
		}

		// Equality instead of >= makes the "no longer being written" notice appear once per
		// window, because the increment moves the counter past the maximum.
		if (fMaxErrorMessageCountPerDurationTime == sErrorMessageCounter) {
			fFeedback.warn(kModule, "External Business Transaction header errors are no longer being written into the log file. Too many errors have been caught in a certain period of time. See more details in debug mode.");
			sErrorMessageCounter++;
		}
		
		if (!valueMap.containsKey("bt-name")) {
			logHeaderWarning("Ignoring External Business Transaction because the format of the header is incorrect. [ header = " + valueMap + "]");
			return false;
		}
		
		// With the default of 10 KB, a header map whose string form exceeds 10240 characters is
		// rejected.
		if (valueMap.toString().length() >  (fMaxEbtHeaderSize * 1024) ) 
		{
			logHeaderWarning("Ignoring External Business Transaction because the size of the header parameter " 
					+ "x-apm-bt" + " is too big. "
					+ "[ header size = " + valueMap.toString().length() + " B ] where the maximum limitation is " + fMaxEbtHeaderSize + " KB, "
					+ "see the agent property '" + "introscope.agent.external.biz.header.size.max" + "'.");
			return false;
		}
		
		// A "|" in the names is rejected because these values are joined with "|" into the metric
		// path at the end of this method.
		if ((valueMap.get("bs") == null) || (valueMap.get("bs").toString().indexOf("|")>=0) ) 
		{
			logHeaderWarning("Ignoring External Business Transaction because the header does not contain a business service name "
					+ "or its format is incorrect. [ header = " + valueMap + "]");
			return false;
		} 
		
		if ((valueMap.get("bt") == null) || (valueMap.get("bt").toString().indexOf("|")>=0 ))
		{
			logHeaderWarning("Ignoring External Business Transaction because the header does not contain a business transaction name "
					+ "or its format is incorrect. [ header = " + valueMap + "]");
			return false;
		}
	
		// Also fills the name cache that createEbtTrxDef reads next. Null here means the
		// definition limit was reached for an uncached header.
		String btname = getEbtBTname(valueMap);
		if (btname == null)	return false;
		// For example "Shop" and "Checkout via iOS 9" give "Shop|Checkout via iOS 9|Health", which
		// must stay within 200 characters.
		String btMetricPath = valueMap.get("bs") + "|" + btname + "|" + sBTCName; 
		if (btMetricPath.length() > fMaxEbtMetricPathSize)
		{
			logHeaderWarning("Ignoring External Business Transaction because the business identifying segment is too long. [ header = " + valueMap + "]");
			return false;
		}
		
		return true;
	}
	
	/**
	 * Writes a warning until the window's maximum is reached, then writes only at debug level.
	 * Each call, whether logged or not, counts one ignored request for the heartbeat metric.
	 */
	private void logHeaderWarning(String message) {
		if (sErrorMessageCounter < fMaxErrorMessageCountPerDurationTime) {
			fFeedback.warn(message);
			sErrorMessageCounter++;
		} else if (fFeedback.isDebugEnabled()) {
			fFeedback.debug(message);
		}
		sExternalIgnoredBizRequestCounter++;
	}
	
	/**
	 * Resolves the definition keyed by the "bt-name" header. An existing one is returned,
	 * otherwise one is created with the claim-then-count scheme and the name from getEbtBTname.
	 */
	private IBizTrx createEbtTrxDef(Map valueMap) {
	
		String metricHeaderKey = (String) valueMap.get("bt-name");
		IBizTrx btTrxDef = null;
		if (fEbtsMap != null)
		{
			if(fEbtsMap.containsKey(metricHeaderKey)){
				btTrxDef = (IBizTrx) fEbtsMap.get(metricHeaderKey);
				return btTrxDef;	
			} else {
				if (sExternalBizDefCounter.peek() >= fMaxEbtLimit) {
					return null;
				}
				int countKey = sExternalBizDefKeyCounter.next();
				if (fEbtsKeyMap.putIfAbsent(metricHeaderKey, countKey)== null) {
					int count = sExternalBizDefCounter.next();
					if(count <= fMaxEbtLimit){
							Long id = sExternalBizDefIdBase + count;
							// Usually a cache hit, because checkEbtHeader already computed this
							// name for the same header value.
							String btName = getEbtBTname(valueMap);
							String bsName = (String) valueMap.get("bs");
							IBizTrx bt = new BizTrxDef(id, bsName, btName , sBTCName, true, false);					
							btTrxDef = (IBizTrx) fEbtsMap.putIfAbsent(metricHeaderKey,bt); 	
					}
				}
			
				btTrxDef = (IBizTrx) fEbtsMap.get(metricHeaderKey); 
			}
		}
		return btTrxDef;
	}
	
	/**
	 * Composes the transaction name from "bt", optional platform "p" and the major part of "pv".
	 * For example "Checkout", "iOS", "9.3.1" gives "Checkout via iOS 9". A "pv" of ".3" adds
	 * nothing, and an empty "p" leaves just the "bt" value.
	 */
	public String getEbtBTname(Map valueMap)
	{
		String name = null;
		StringBuilder result = new StringBuilder();		
		String metricHeader = (String) valueMap.get("bt-name");
	
		if (fBTMetricHeaderMap.containsKey(metricHeader))
		{
			name = (String) fBTMetricHeaderMap.get(metricHeader);
		}
		else
		{
			// Uncached names are refused once the limit is reached, and the warning is written
			// only the first time.
			if (sExternalBizDefCounter.peek() >= fMaxEbtLimit) {
				if (!fMaxEbtErrorNoticed) {
					fFeedback.warn(kModule, "Hit the maximum number of External Business Transactions, unable to create a new External Business Transaction, the maximum number = ["
						+ fMaxEbtLimit + "], see the agent property '" + "introscope.agent.external.biz.bt.count.max" + "'.");
					fMaxEbtErrorNoticed = true;
				}
				return null;
			}
			result = result.append(valueMap.get("bt"));
			if (valueMap.get("p") != null) {
				String osName = ((String) valueMap.get("p")).trim();
				if (!"".equals(osName)) {
					result = result.append(" via ").append(osName);
					if (valueMap.get("pv") != null) {
						String osVersion = ((String) valueMap.get("pv")).trim();
						if (!"".equals(osVersion)) {
							if (osVersion.contains(".") && osVersion.indexOf(".") > 0) {
								result = result.append(" ").append(osVersion.substring(0, osVersion.indexOf(".")));
							} else if (!osVersion.contains(".") || osVersion.indexOf(".") != 0) {
								result = result.append(" ").append(osVersion);
							}
						}
					}
				}
			}
			name = result.toString();
			// Cached only under "bt-name", so later headers with the same "bt-name" reuse this
			// name even when "bt", "p" or "pv" differ.
			fBTMetricHeaderMap.put(metricHeader, name);
		}
		return name;
	}
	
	/**
	 * Inner class so that set can reach the instance's reset and heartbeat methods. Every change
	 * discards all definitions, then starts or stops both heartbeat behaviors to match the new
	 * value.
	 */
	final class EbtFeatureOnProperty extends BooleanConfigurationProperty
	{
		private EbtFeatureOnProperty(IAgent agent)
		{
			super("introscope.agent.external.biz.enabled", Boolean.FALSE, agent.IAgent_getModuleFeedback(), kModule, agent.IAgent_getStringLocalizer());
		}
			
		@Override
		public void set(Object newValue)
		{
			fEbtFeatureOn = ((Boolean) newValue).booleanValue();
			resetEBT();		
			if (fEbtFeatureOn){
				startMetricsReporting();
				startResetErrorMessageCounter();
			}
			else {
				stopMetricsReporting();
				stopResetErrorMessageCounter();
			}
		}
	}

	/**
	 * Only stores the new size; headers are checked against it from the next call on.
	 */
	final static class  MaxEbtHeaderSizeParamProperty extends IntegerConfigurationProperty
	{
		private MaxEbtHeaderSizeParamProperty(IAgent agent)
		{
			super("introscope.agent.external.biz.header.size.max", Integer.valueOf(10), agent.IAgent_getModuleFeedback(), kModule, agent.IAgent_getStringLocalizer());
		}
			
		public void set(Object newValue)
		{
			ExternalBizDefAdministrator.fMaxEbtHeaderSize = ((Integer) newValue).intValue();
		}
	}
	
	/**
	 * Changing the limit also discards all definitions, so ids start again from the base.
	 */
	final  class MaxEbtSizeParamProperty extends IntegerConfigurationProperty
	{
		private MaxEbtSizeParamProperty(IAgent agent)
		{
			super("introscope.agent.external.biz.bt.count.max", Integer.valueOf(1000), agent.IAgent_getModuleFeedback(), kModule, agent.IAgent_getStringLocalizer());
		}
			
		public void set(Object newValue)
		{
			ExternalBizDefAdministrator.fMaxEbtLimit = ((Integer) newValue).intValue();
			resetEBT();
		}
	}
	
	/**
	 * Zeroes the counter so the new maximum applies to a fresh window.
	 */
	static final class MaxEbtErrorMessageParamProperty extends IntegerConfigurationProperty {
		private MaxEbtErrorMessageParamProperty(IAgent agent) {
			super(kErrorMessageCountPerDurationTimeProp, Integer.valueOf(20), agent.IAgent_getModuleFeedback(), kModule,
					agent.IAgent_getStringLocalizer());
		}
		
		public void set(Object newValue) {
			ExternalBizDefAdministrator.fMaxErrorMessageCountPerDurationTime = ((Integer) newValue).intValue();
			ExternalBizDefAdministrator.sErrorMessageCounter = 0;
		}
	}
	
	/**
	 * Stops and restarts the reset heartbeat so that the new period takes effect.
	 */
	final class ResetErrorMessageParamProperty  extends IntegerConfigurationProperty {
		private ResetErrorMessageParamProperty(IAgent agent) {
			super(kErrorMessageResetTimeInSecondsProp, Integer.valueOf(3600), 
					agent.IAgent_getModuleFeedback(), kModule, agent.IAgent_getStringLocalizer());
		}
		
		public void set(Object newValue) {
			ExternalBizDefAdministrator.fErrorMessageResetTimeInSeconds = ((Integer) newValue).intValue();
			ExternalBizDefAdministrator.sErrorMessageCounter = 0;
			stopResetErrorMessageCounter();
			startResetErrorMessageCounter();
		}
	}
	
	
	/**
	 * Ages the collected data of each definition by id before clearing the maps, name cache and
	 * counters. Also clears fMaxEbtErrorNoticed so the limit warning can appear again.
	 */
	private void resetEBT()
	{
		fMaxEbtErrorNoticed = false;
		if(!fEbtsMap.isEmpty()){
			for (Object biz: fEbtsMap.values()) {
				WilyTransactionStructure.getInstance().ageBizTrxDataImmediately(((IBizTrx)biz).getId());
			}
		}
		fEbtsMap.clear();
		fEbtsKeyMap.clear();
		fBTMetricHeaderMap.clear();
		sExternalBizDefCounter.reset();
		sExternalBizDefKeyCounter.reset();
		sExternalIgnoredBizRequestCounter = 0;
		sErrorMessageCounter = 0;
	}
	
	public boolean isExternalbtFeatureOn()
	{
		return fEbtFeatureOn;
	}
	
	/**
	 * Depends only on the thread-local administrator: true when auto-injection or response
	 * decoration is enabled.
	 */
	public boolean isBRTMFeatureOn()
	{
		if (!BTThreadLocalAdministrator.getInstance().isAutoInjectionEnabled()
				&& !BTThreadLocalAdministrator.getInstance().isResponseDecorationEnabled()) {
			return false;
		}
		return true;
	}
	
	/**
	 * Copies optional one-letter header fields into the invocation data under readable "x-apm-bt."
	 * names. "p" and "pv" join as "iOS/9.3", or "p" alone when no version is present.
	 */
	public void addEbtProperties (Map valueMap, InvocationData data )
	{
		if (valueMap.get("n") != null) {data.put("x-apm-bt.Carrier", valueMap.get("n").toString());} 
		if (valueMap.get("g") != null) {data.put("x-apm-bt.Location", valueMap.get("g").toString());} 
		if (valueMap.get("d") != null) {data.put("x-apm-bt.Device", valueMap.get("d").toString());} 
		if (valueMap.get("l") != null) {data.put("x-apm-bt.Connection", valueMap.get("l").toString());} 
		if (valueMap.get("v") != null) {data.put("x-apm-bt.Identifier Version", valueMap.get("v").toString());} 
		if (valueMap.get("t") != null) {data.put("x-apm-bt.Tenant", valueMap.get("t").toString());} 	
		if (valueMap.get("a") != null) {data.put("x-apm-bt.Application Name", valueMap.get("a").toString());}
		if (valueMap.get("p") != null) {
			if (valueMap.get("pv") != null) {
				data.put("x-apm-bt.OS Version", valueMap.get("p").toString() + "/" + valueMap.get("pv").toString());
			} else {
				data.put("x-apm-bt.OS Version", valueMap.get("p").toString());
			}
		}
		
	}

	// Methods starting/stopping the metrics for EBT Support
	public void startMetricsReporting()
	{
		
		// Registers a heartbeat behavior that publishes the definition count and the
		// ignored-request count every metricPollingDelay ms (15000). The returned handle is kept
		// for stopMetricsReporting.
		fEBTSupportMetricBehavior = fAgent.IAgent_getCommonHeartbeat().addBehavior(
			new ITimestampedRunnable() {
				public void ITimestampedRunnable_execute(long nowInMillis) {
					DataAccumulatorFactory daf = fAgent.IAgent_getDataAccumulatorFactory();
					daf.safeGetIntegerFluctuatingCounterDataAccumulator((new StringBuilder(sSustainabilityBaseMetricName).append(":Number of External Business Transactions")).toString())
						.IIntegerCounterDataAccumulator_setValue(fEbtsMap.size());
					DataAccumulatorFactory daf2 = fAgent.IAgent_getDataAccumulatorFactory();
					daf2.safeGetIntegerFluctuatingCounterDataAccumulator((new StringBuilder(sSustainabilityBaseMetricName).append(":Number of Ignored External Business Transactions")).toString())
						.IIntegerCounterDataAccumulator_setValue(sExternalIgnoredBizRequestCounter);
				}
			},
			"ExternalBizDefBT",
			true,
			metricPollingDelay,
			false);
	}
	
	/**
	 * Publishes the current values once more before removing the behavior; does nothing if
	 * reporting was never started.
	 */
	public void stopMetricsReporting()
	{
		if (fEBTSupportMetricBehavior != null) {
			DataAccumulatorFactory daf = fAgent.IAgent_getDataAccumulatorFactory();
			daf.safeGetIntegerFluctuatingCounterDataAccumulator((new StringBuilder(sSustainabilityBaseMetricName).append(":Number of External Business Transactions")).toString())
				.IIntegerCounterDataAccumulator_setValue(fEbtsMap.size());
			DataAccumulatorFactory daf2 = fAgent.IAgent_getDataAccumulatorFactory();
			daf2.safeGetIntegerFluctuatingCounterDataAccumulator((new StringBuilder(sSustainabilityBaseMetricName).append(":Number of Ignored External Business Transactions")).toString())
				.IIntegerCounterDataAccumulator_setValue(sExternalIgnoredBizRequestCounter);
			fAgent.IAgent_getCommonHeartbeat().removeBehavior(fEBTSupportMetricBehavior);
		}
	}
	
	/**
	 * The period converts seconds to milliseconds, so the default 3600 gives 3,600,000 ms between
	 * resets of the warning window.
	 */
	public void startResetErrorMessageCounter()
	{	
		fEBTResetErrorMessageCounterBehavior = fAgent.IAgent_getCommonHeartbeat().addBehavior(
			new ITimestampedRunnable() {
				public void ITimestampedRunnable_execute(long nowInMillis) {
					sErrorMessageCounter = 0;
				}
			},
			"ExternalBizErrorMessageReset",
			true,
			(fErrorMessageResetTimeInSeconds * 1000) , //convert from seconds to milliseconds
			false);
	}
	
	public void stopResetErrorMessageCounter()
	{		
		if (fEBTResetErrorMessageCounterBehavior != null) {
			fAgent.IAgent_getCommonHeartbeat().removeBehavior(fEBTResetErrorMessageCounterBehavior);
		}
	}
	
	
	/**
	 * Reads parameters "b0" up to "b(bCount-1)", takes the text after each value's first "$" and
	 * splits it on ";" into key=value pairs. For example "x$bs=Shop;bt=Pay" gives bs=Shop and
	 * bt=Pay. Later duplicate keys overwrite earlier ones.
	 */
	public static Map<String,String> metricsExtractor(Map postParamMap) {
		
		Map<String,String> valueMap = new HashMap<String,String>();
		String postParam;
		String metricString = null;
		int index;
		
		if (postParamMap == null) {
			return valueMap;
		}
		
		// "bCount" must be present and numeric, otherwise Integer.parseInt throws
		// NumberFormatException. The map size caps the loop.
		int count = Math.min(Integer.parseInt((String) postParamMap.get("bCount")), postParamMap.size());
	
		for (int i=0 ; i < count ; i++)
		{
		 postParam = (String) postParamMap.get("b" + String.valueOf(i)); 			
		 if (postParam == null)
		 {
			continue;
		 }
		 index = postParam.indexOf("$");	
		 if (index >= 0)
		 {
			metricString = postParam.substring(index +1); 
			StringTokenizer stringTokenizer = new StringTokenizer(metricString, ";");
			String metric;
			int positionEqual;
			while (stringTokenizer.hasMoreElements()) {
				metric = (String) stringTokenizer.nextElement();
				// Pairs without "=" or starting with "=" are dropped. Only the first "=" splits,
				// so "a=b=c" maps a to "b=c".
				positionEqual = metric.indexOf("=");
				if (positionEqual > 0)
					valueMap.put(metric.substring(0, positionEqual), metric.substring(positionEqual+1));
			}
		 }				
		}
		return valueMap;
	}
}
