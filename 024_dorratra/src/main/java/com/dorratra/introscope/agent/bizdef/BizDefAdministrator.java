/*
 * Matches incoming HTTP requests to business transaction components that a server connection
 * delivers as rule pattern sets. A heartbeat task waits for a connected server, fetches the
 * components filtered for this agent, turns each into a BizTrxDef plus a BizRulePatternSet, and
 * subscribes a callback that later adds, updates, removes or resets them. Definitions live in
 * static structures split into identifying and non-identifying halves: two array sets of pattern
 * sets used for matching, and striped two-way hash maps between pattern sets and definitions. Per
 * request, getBusinessTransactionComponent gathers request parameters, tries an x-apm-bt header
 * first when that feature is on, then matches the pattern sets and caches the outcome in the
 * InvocationData. Hot configuration properties decide when POST parameters take part and which
 * URIs are kept out of POST matching.
 */
package com.dorratra.introscope.agent.bizdef;

import com.dorratra.apm.spec.tess.beans.bizdefinition.BizObjectIDParam;
import com.dorratra.apm.spec.tess.beans.bizdefinition.IBizDefinitionLibrary;
import com.dorratra.apm.spec.tess.beans.bizdefinition.IBizDefinitionUpdatesRegistrationService;
import com.dorratra.apm.spec.tess.beans.bizdefinition.ITransactionComponentUpdatesCallback;
import com.dorratra.apm.spec.tess.beans.bizdefinition.SearchFilter;
import com.dorratra.apm.spec.tess.beans.bizdefinition.TransactionComponent;
import com.dorratra.apm.spec.tess.beans.bizdefinition.TransactionComponentUpdatesCallbackWrapper;
import com.dorratra.introscope.agent.CEMFilterHelper;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.bizdef.adt.CaseSensitiveMap;
import com.dorratra.introscope.agent.bizdef.constants.KBizConstants;
import com.dorratra.introscope.agent.bizdef.definition.BizTrxDef;
import com.dorratra.introscope.agent.bizdef.parameters.BizParameter;
import com.dorratra.introscope.agent.bizdef.patternDef.BizHttpRulePattern;
import com.dorratra.introscope.agent.bizdef.patternDef.BizRulePatternArraySet;
import com.dorratra.introscope.agent.bizdef.patternDef.BizRulePatternSet;
import com.dorratra.introscope.agent.bizdef.types.BizDefType;
import com.dorratra.introscope.agent.connection.IServerConnectionNotification;
import com.dorratra.introscope.agent.connection.IsengardServerConnectionManager;
import com.dorratra.introscope.agent.external.biz.def.ExternalBizDefAdministrator;
import com.dorratra.introscope.agent.external.biz.util.HeaderExtractor;
import com.dorratra.introscope.agent.stat.IStringEveryEventDataAccumulator;
import com.dorratra.introscope.agent.trace.BTThreadLocalAdministrator;
import com.dorratra.introscope.agent.trace.ITraceSupport;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionStructure;
import com.dorratra.introscope.agent.trace.servlet.ServletParameterLoader;
import com.dorratra.introscope.agent.urlgroup.TomcatUtil;
import com.dorratra.introscope.spec.agent.beans.bizdef.IBizDefSupportBean;
import com.dorratra.introscope.spec.agent.bizdef.IBizTrx;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.MessageServiceFactory;
import com.dorratra.isengard.messageprimitives.service.ServiceException;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.util.INameChangeListener;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.heartbeat.IRegisteredBehavior;
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.util.properties.hot.BooleanConfigurationProperty;
import com.dorratra.util.properties.hot.EnumConfigurationProperty;
import com.dorratra.util.properties.hot.IntegerConfigurationProperty;
import com.dorratra.util.properties.hot.StringSetConfigurationProperty;
import com.dorratra.util.text.IStringLocalizer;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

public class BizDefAdministrator implements IBizDefSupportBean, ITraceSupport {
  /**
   * Comma-separated parameter types passed as the value of the IDParamType search filter in every
   * lookup, registration and filter update; computeBizRulePatternSet maps these same type names to
   * BizDefType instances.
   */
  private static final String kValidParameterTypes = "QUERY,COOKIE,POST,HTTP,X_WTG_INFO,URL";
  /**
   * The 'BizDef' module for feedback
   */
  private static final Module kModule = new Module("BizDef");
  /**
   * Timeout for business definition service lookups
   */
  private static final long kBizDefServiceTimeout = 15000L;

  /**
   * Duration between tries to register for business definitions
   */
  private static final long kBizDefRegistrationRetryPeriod = 5 * 60 * 1000;
  /**
   * registerServices hands these two values to the heartbeat: the first run comes 5000 ms after
   * registration, and runs then repeat every 1000 ms until a failed registration inside
   * connectionUp stretches the period to kBizDefRegistrationRetryPeriod.
   */
  private static final long kBizDefRegistrationInitialRetry = 1000;
  private static final long kBizDefRegistrationInitialDelay = 5000;

  /**
   * Read by isFeatureOn on each call with a default of true, so business definition matching is
   * active unless this property is explicitly false.
   */
  public static final String kBizDefListeningEnabled = "introscope.biz.def.listening.enabled";
  
  /**
   * The two choice arrays list "never", "before" and "after" in the order of the kBizDefMatchPost*
   * codes 0, 1 and 2; the properties pass one of these codes to set as an Integer, as their
   * defaults Integer.valueOf(kBizDefMatchPostBefore) and Integer.valueOf(kBizDefMatchPostAfter)
   * show.
   */
  private static final String kBizDefMatchPostParams = "introscope.agent.bizdef.matchPost";
  /**
   * A set of servlet URIs kept out of POST matching; entries ending in "*" become prefixes in
   * fVetoedURIPrefixes, the rest go into the fVetoedURI set.
   */
  private static final String kBizDefVetoedURIPostParams = "introscope.agent.bizdef.matchPost.vetoedURI";
  private static final String kGenerateDebugMetricsEnablingProperty = "introscope.agent.bizdef.matchPost.vetoedURI.generatemetrics";
  private static final String kBizDefVetoedURIPostParamsMaxNum = "introscope.agent.bizdef.matchPost.vetoedURI.max";  
  
  /**
   * Only registered in new mode, where its property default is true; the backing field starts
   * false, so in old mode non-identifying components are always considered during matching.
   */
  private static final String kForceTurnOffNonIdentifyingTxnProperty = "introscope.agent.bizdef.turnOff.nonIdentifying.txn";
  private static final String kBizDefMatchPostNeverString = "never";
  private static final String kBizDefMatchPostBeforeString = "before";
  private static final String kBizDefMatchPostAfterString = "after";
  private static final String[] kBizDefMatchPostChoice = { kBizDefMatchPostNeverString, kBizDefMatchPostBeforeString, kBizDefMatchPostAfterString };
  
  private static final String SEGMENTSEPARATOR_REPLACEMENT_ENABLED_KEY = "introscope.biz.def.segmentseparator.replacement.enabled";
  /**
   * Defaults to TRUE and is overwritten once in setAgent from the indexed agent properties;
   * isSegmentSeparatorReplacementEnabled returns it.
   */
  private static Boolean segmentSeparatorReplacementEnabled = Boolean.TRUE;
  
  private static final String[] kBizDefMatchPostChoiceNewConfig = { kBizDefMatchPostNeverString, kBizDefMatchPostBeforeString, kBizDefMatchPostAfterString };
  /**
   * The numeric match-post policies stored in fBizDefMatchPostValue: 0 never uses POST parameters,
   * 1 matches them at trace start, 2 defers them until after the start.
   */
  private static final int kBizDefMatchPostNever = 0;
  private static final int kBizDefMatchPostBefore = 1;
  private static final int kBizDefMatchPostAfter = 2;


  /**
   * Created only in old mode by setAgent; in new mode this stays null and the new-config property
   * writes fBizDefMatchPostValue directly.
   */
  private BizDefMatchPostConfigurationProperty fBizDefMatchPostProperty = null;



  /**
   * Written by the match-post properties' set methods and read per request and by
   * checkForPostParameters; it is "never" until a property first applies its value.
   */
  private volatile int fBizDefMatchPostValue = kBizDefMatchPostNever;

  /**
   * Localizer key of the last POST-policy message logged, so checkForPostParameters logs each
   * policy message only when it differs from the previous one.
   */
  private String fLastPostParameterMessage = "";

  /**
   * Static and volatile because the heartbeat task, the connection observer and the name change
   * listener all read and write it; false triggers a new registration attempt on the next
   * heartbeat tick.
   */
  private static volatile boolean fRegisterSuccess = false;

  /**
   * Taken from the component tracer in setAgent; it selects the set of configuration properties,
   * how request parameters are loaded and whether an eager or lazy parameter set is built.
   */
  private volatile boolean isUsingOldConfig = false;

  /**
   * True while any loaded pattern set, identifying or not, contains a POST pattern; while false,
   * the vetoed-URI checks and additions always answer false.
   */
  private volatile boolean fIsUsingPostParams = false;

  /**
   * Static flag set on the first heartbeat tick that finds a connected server, so the connection
   * observer and name change listener are added only once.
   */
  protected static boolean fHasInitialized = false;


  /**
   * The Mapping for Identifying Business Transactions. 
   * <ul>
   * <li>Key is BizRulesPatternSet
   * <li>Value is IBizTrx
   * </ul>
   * <br><br>
   * Also see sIdentifyingBizTrxsToRulePatternMap which contains the opposite map.
   */
  private static final int kMapCount = 32;
  /**
   * kMapCount is a power of two, so hashCode() & kMapBitField always yields an index from 0 to 31,
   * even for negative hash codes; for example 70 & 31 = 6 and -1 & 31 = 31.
   */
  private static final int kMapBitField = kMapCount - 1;
  /**
   * Each of the four arrays holds 32 separate HashMaps; every access in this class synchronizes on
   * the single map chosen by getIndex, so lookups for keys in different stripes do not contend for
   * one lock.
   */
  private static final Map[] sIdentifyingBizTrxsToRulePatternMap = new Map[kMapCount];
  private static final Map[] sRulePatternSetToIdentifyingBizTrxsMap = new Map[kMapCount];
  private static final Map[] sNonIdentifyingBizTrxsToRulePatternMap = new Map[kMapCount];
  private static final Map[] sRulePatternSetToNonIdentifyingBizTrxsMap = new Map[kMapCount];
  
  /**
   * Fills both definition-to-pattern arrays with fresh HashMaps; run from the static initializer
   * so the stripes exist before any getIndex lookup.
   */
  private static void initializeBizTrxsToRulePattern() {
    initializeBizTrxsToRulePattern(sIdentifyingBizTrxsToRulePatternMap);
    initializeBizTrxsToRulePattern(sNonIdentifyingBizTrxsToRulePatternMap);
  }


  private static void initializeBizTrxsToRulePattern(Map[] sBizTrxsToRulePatternMap) {
    for (int i = 0; i < kMapCount; i++) {
      sBizTrxsToRulePatternMap[i] = new HashMap();
    }
  }
  /**
   * Fills both pattern-to-definition arrays with fresh HashMaps, again only from the static
   * initializer.
   */
  private static void initializeRulePatternSetToBizTrxs() {
    initializeRulePatternSetToBizTrxs(sRulePatternSetToIdentifyingBizTrxsMap);
    initializeRulePatternSetToBizTrxs(sRulePatternSetToNonIdentifyingBizTrxsMap);
  }
  private static void initializeRulePatternSetToBizTrxs(Map[] sRulePatternSetToBizTrxsMap) {
    for (int i = 0; i < kMapCount; i++) {
      sRulePatternSetToBizTrxsMap[i] = new HashMap();
    }
  }
  /**
   * Decided once in the static initializer; when true, request parameters are always loaded
   * through ServletParameterLoader and the external business transaction path is skipped.
   */
  private static final boolean isDotNet;

  private static final String kJavaOnlyClassName = "java.lang.ref.Reference";
  static {
    initializeBizTrxsToRulePattern();
    initializeRulePatternSetToBizTrxs();
    initializeRulePatternArraySet();
    // Class.forName either returns the class or throws, so the comparison with null is false
    // whenever the class loads; computeDotNet ends true only when the lookup throws
    // ClassNotFoundException.
    boolean computeDotNet = true;
    try {
      computeDotNet = Class.forName(kJavaOnlyClassName) == null;
    } catch (ClassNotFoundException cnfe) {
      computeDotNet = true;
    }
    isDotNet = computeDotNet;
  }
  /**
   * The Array Set of {@link IBizRulePattern}(s)
   * <br>To store Business definitions
   */
  private static BizRulePatternArraySet sRulePatternArraySetForIdentifyingComponents = new BizRulePatternArraySet();
  /**
   * Matching first runs against the identifying array set and then, unless
   * fForceTurnOffNonIdentifyingTxn is set, against this one.
   */
  private static BizRulePatternArraySet sRulePatternArraySetForNonIdentifyingComponents = new BizRulePatternArraySet();
  /**
   * Replaces both static array sets with empty ones; besides the static initializer,
   * loadBusinessDefinitions calls this, so a full load or reset drops every previously held
   * pattern set.
   */
  private static void initializeRulePatternArraySet() {
    sRulePatternArraySetForIdentifyingComponents = new BizRulePatternArraySet();
    sRulePatternArraySetForNonIdentifyingComponents = new BizRulePatternArraySet();
  }
  private IAgent fAgent = null;
  
  private IModuleFeedbackChannel fFeedback;

  private IStringLocalizer fLocalizer;

  private IBizDefinitionUpdatesRegistrationService fBizDefUpdatesRegService;
  private TransactionComponentUpdatesCallbackWrapper fTxCompUpdatesCallbackWrapper;
  private ITransactionComponentUpdatesCallback fTrxComponentCallbackHandler = new TransactionComponentUpdatesCallBackHandler();
  private String fBizDefinitionRegistrationID = null;
  /**
   * The agent name the update callbacks were registered with; null until registerCallbacks runs.
   */
  private volatile String fAgentName = null;
  /**
   * Copy-on-write set of exact vetoed URIs: writers build a new HashSet and swap it in with
   * compareAndSet, so readers can use whatever set they get without locking.
   */
  private static final AtomicReference fVetoedURI = new AtomicReference(new HashSet());

  /**
   * List of vetoed URI prefixes, replaced as a whole by the vetoed-URI property and only read
   * elsewhere.
   */
  private static final AtomicReference fVetoedURIPrefixes = new AtomicReference(new LinkedList());
  
  private static volatile boolean fGenerateDebugMetrics = false;

  /**
   * Size limit for fVetoedURI when URIs are added at runtime; changed by
   * BizDefVetoedURIMaxCountProperty.
   */
  private static volatile int fMaxVetoedURI = 1000;

  /**
   * Makes the "too many URLs" warning appear once; reset whenever the maximum count property
   * changes.
   */
  private static volatile boolean fMaxVetoedURIWarningGiven = false;

  private static volatile boolean fForceTurnOffNonIdentifyingTxn = false;

  // log limiter for warnings when we fail to obtain business definition from EM
  private final int bizDefLogLimit = 3;

  /**
   * Counts failed registerAgentToEM calls up to bizDefLogLimit; warnings are written only while it
   * is below the limit and it is never reset.
   */
  private int bizDefLogAttempt = 0;

  /**
   * Created in setAgent; getBusinessTransactionComponent dereferences it, so setAgent must run
   * with a non-null agent before requests are matched.
   */
  private ExternalBizDefAdministrator fExternalBizDefAdm ;

  /**
   * Private constructor.
   */
  private BizDefAdministrator() {
  }


  /**
   * Holder class: the JVM initializes it on the first getInstance call, which creates exactly one
   * BizDefAdministrator without explicit locking.
   */
  private static final class BizDefAdministratorInstancer {
    public static final BizDefAdministrator kInstance = new BizDefAdministrator();
  }

  /**
   * Returns an instance of BizDefAdministrator.
   * @return BizDefAdministrator.
   */
  static BizDefAdministrator getInstance() {
    return BizDefAdministratorInstancer.kInstance;
  }

  /**
   * Sets the {@link IAgent} for BizDefAdministrator.
   * @param agent The {@link IAgent} for BizDefAdministrator.
   */
  boolean setAgent(IAgent agent) {
    // Locks on the singleton so concurrent callers cannot both install an agent; only the first
    // non-null agent is accepted and later calls change nothing.
    synchronized (BizDefAdministratorInstancer.kInstance) {
      if ((fAgent == null) && (agent != null)) {
        fAgent = agent;
        fFeedback = fAgent.IAgent_getModuleFeedback();
        fLocalizer = fAgent.IAgent_getStringLocalizer();
        // Needs fAgent already assigned, since the heartbeat behavior and its task both read the
        // agent; it only schedules work, so the config mode set below is in place before the task
        // runs.
        registerServices();
        isUsingOldConfig = agent.IAgent_getComponentTracer().isAgentOldMode();
        fExternalBizDefAdm = new  ExternalBizDefAdministrator(fAgent);
        // Old mode registers the old match-post property (default "after") plus the vetoed URI
        // properties; new mode registers the new match-post property (default "before"), the
        // vetoed URI properties, the debug metric switch and the force-off switch.
        if (isUsingOldConfig) {
          fBizDefMatchPostProperty = new BizDefMatchPostConfigurationProperty(agent);
          agent.IAgent_getConfigurationManager().add(fBizDefMatchPostProperty, true);
          agent.IAgent_getConfigurationManager().add(new BizDefVetoedURIMaxCountProperty(agent), true);
          agent.IAgent_getConfigurationManager().add(new BizDefVetoedURIConfigurationProperty(agent), true);
        } else {
          agent.IAgent_getConfigurationManager().add(new BizDefMatchPostConfigurationNewConfigProperty(agent), true);
          agent.IAgent_getConfigurationManager().add(new BizDefVetoedURIConfigurationProperty(agent), true);   
          agent.IAgent_getConfigurationManager().add(new DoGeneratePostVetoedMetricsProperty(agent), true);
          agent.IAgent_getConfigurationManager().add(new ForceTurnOffNonIdentifyingTxnProperty(agent), true);
          agent.IAgent_getConfigurationManager().add(new BizDefVetoedURIMaxCountProperty(agent), true);
        }
        // Read once here from the indexed properties, with TRUE as the default when the key is
        // absent.
        segmentSeparatorReplacementEnabled = fAgent.IAgent_getIndexedProperties().getBooleanProperty(SEGMENTSEPARATOR_REPLACEMENT_ENABLED_KEY, Boolean.TRUE.booleanValue());

      }
    }
    // Returns true in every case, including when an agent was already set or the argument was
    // null.
    return true;
  }


  /**
   * Carries the heartbeat handle into the anonymous task so that its connectionUp observer can
   * change the task's own period.
   */
  abstract static class WaitForConnectionRunnable implements ITimestampedRunnable {
    IRegisteredBehavior behaviorHandle;
  }

  /**
   * Registers a heartbeat behavior that waits for the server connection
   * and then registers for business definition updates.
   */
  public void registerServices() {
    WaitForConnectionRunnable target = new WaitForConnectionRunnable() {
      // Each tick does nothing until a connection manager with a connected server exists; the
      // first such tick installs listeners, and each later tick retries registration while
      // fRegisterSuccess is false.
      public void ITimestampedRunnable_execute(long nowInMillis) {
        IsengardServerConnectionManager manager = fAgent.IAgent_getIsengardServerConnection();
        if ((manager != null) && (manager.getConnectedServer() != null) && manager.getConnectedServer().isConnected()) {
          if (!fHasInitialized) {
            // connectionUp registers only when not already registered; a failure there moves the
            // heartbeat to the five-minute retry period, and connectionDown clears the flag so the
            // next tick or connectionUp registers again.
            manager.addConnectionObserver(
                new IServerConnectionNotification() {
                  public void connectionUp() {
                    if (!fRegisterSuccess) {
                      // registerCallbacks runs only after registerAgentToEM has loaded the
                      // definitions, and its result becomes the final flag, so a failed callback
                      // registration causes both steps to be repeated.
                      fRegisterSuccess = registerAgentToEM();
                      if (fRegisterSuccess) {
                        fRegisterSuccess = registerCallbacks();
                      }
                    }
                    if (!fRegisterSuccess) {
                      behaviorHandle.IRegisteredBehavior_setPeriod(kBizDefRegistrationRetryPeriod);
                    }
                  }
                  public void connectionDown() {
                    fRegisterSuccess = false;
                  }
                }
            );
            
            manager.addNegotiatedNameChangeListener(
                new INameChangeListener() {
                  // Rebuilds the agent name with the negotiated name as third part, e.g.
                  // "a|b|new"; only when registered and the name differs from fAgentName are the
                  // server filters updated, and a failed update clears fRegisterSuccess so the
                  // next tick registers from scratch.
                  public void INameChangeListener_nameChanged(String newName) {
                    String[] tripletId = fAgent.IAgent_getHostProcessAgentTriplet();
                    String agentName = (tripletId[0] + "|") + tripletId[1] + "|" + newName;
                    if (fRegisterSuccess && (fAgentName != null)) {                  
                      if (!fAgentName.equals(agentName)) {
                        fRegisterSuccess = updateCallbacks(agentName);                  
                      }
                    }
                  }
                }
            );

            // No registration happens on this first connected tick; it follows on a later tick
            // through the branch below or through connectionUp.
            fHasInitialized = true;
          } else if (!fRegisterSuccess) {
            fRegisterSuccess = registerAgentToEM();
            if (fRegisterSuccess) {
              fRegisterSuccess = registerCallbacks();
            }
          }
        }
      }
    };
    // The behavior is added with an initial period of kBizDefRegistrationInitialRetry and a first
    // run kBizDefRegistrationInitialDelay ms from now.
    IRegisteredBehavior behavior = fAgent.IAgent_getCommonHeartbeat().addBehavior(target, "Waiting for Business Defintion Updates", true, kBizDefRegistrationInitialRetry, System.currentTimeMillis() + kBizDefRegistrationInitialDelay);
    // Assigned right after registration so connectionUp can reach the handle to change the retry
    // period.
    target.behaviorHandle = behavior;
  }
  /**
   * Fetches all components matching this agent's name and the valid parameter types, replaces the
   * loaded definitions with them and refreshes the POST state; returns true on success and false
   * after any exception.
   */
  public boolean registerAgentToEM() {
    try {
      String[] tripletId = fAgent.IAgent_getHostProcessAgentTriplet();
      // The agent name is the three triplet entries joined with "|", e.g. "a|b|c"; the same format
      // is used in registerCallbacks and the name change listener.
      String agentName = tripletId[0] + "|" + tripletId[1] + "|" + tripletId[2];
      SearchFilter agentFilter = getAgentFilter(agentName);
      SearchFilter paramTypeFilter = getParamTypeFilter();
      SearchFilter[] filters = { agentFilter, paramTypeFilter };
      IBizDefinitionLibrary library = loadLibrary();
      TransactionComponent[] trxComponents = library.findComprehensiveTransactionComponents(filters);
      // A full load: existing pattern sets and maps are cleared before the fetched components are
      // added.
      loadBusinessDefinitions(trxComponents);
      checkForPostParameters();
      // CEMFilterHelper is added as a connection observer on each successful call.
      fAgent.IAgent_getIsengardServerConnection().addConnectionObserver(CEMFilterHelper.getInstance());
      return true;

    } catch (ServiceException se) {
      // All three exception branches log the same way; the warning and debug detail appear only
      // for the first bizDefLogLimit failures.
      if (bizDefLogAttempt < bizDefLogLimit) {
        fFeedback.warn(KBizConstants.kBizDefModule, "Error occurred and could not register Business Definitions");
        fFeedback.debug(KBizConstants.kBizDefModule, "Unable to register Business Definitions: " + se.getMessage(), se);
      }
    } catch (ConnectionException ce) {
      if (bizDefLogAttempt < bizDefLogLimit) {
        fFeedback.warn(KBizConstants.kBizDefModule, "Error occurred and could not register Business Definitions");
        fFeedback.debug(KBizConstants.kBizDefModule, "Unable to register Business Definitions: " + ce.getMessage(), ce);
      }
    } catch (Exception e) {
      if (bizDefLogAttempt < bizDefLogLimit) {
        fFeedback.warn(KBizConstants.kBizDefModule, "Error occurred and could not register Business Definitions");
        fFeedback.debug(KBizConstants.kBizDefModule, "Unable to register Business Definitions: " + e.getMessage(), e);
      }
    }

    // With a limit of 3, the first three failures log and raise the counter to 3, and from the
    // fourth failure on nothing is logged.
    if (bizDefLogAttempt < bizDefLogLimit) {
      bizDefLogAttempt++;
    }
    return false;

  }
  /**
   * Subscribes a fresh callback handler for component updates with the same agent and
   * parameter-type filters, keeping the returned registration ID; returns false and logs an error
   * on any exception.
   */
  public boolean registerCallbacks() {
    try {
      IsengardServerConnectionManager connectionManager = fAgent.IAgent_getIsengardServerConnection();
      PostOffice po = connectionManager.getPostOffice();

      Class clazz = IBizDefinitionUpdatesRegistrationService.class;
      IBizDefinitionUpdatesRegistrationService fBizDefUpdatesRegService = (IBizDefinitionUpdatesRegistrationService)MessageServiceFactory.getService(po, clazz, kBizDefServiceTimeout);

      String[] tripletId = fAgent.IAgent_getHostProcessAgentTriplet();
      String agentName = tripletId[0] + "|" + tripletId[1] + "|" + tripletId[2];
      // Recorded before registration so that the name change listener and updateCallbacks can
      // compare against and report it as the previous name.
      fAgentName = agentName;
              
      SearchFilter agentFilter = getAgentFilter(agentName);
      SearchFilter paramTypeFilter = getParamTypeFilter();
      SearchFilter[] filters = { agentFilter, paramTypeFilter };

      fTrxComponentCallbackHandler = new TransactionComponentUpdatesCallBackHandler();
      TransactionComponentUpdatesCallbackWrapper fTxCompUpdatesCallbackWrapper = new TransactionComponentUpdatesCallbackWrapper(po, fTrxComponentCallbackHandler);
      // The returned ID is what updateCallbacks later passes to identify this subscription.
      fBizDefinitionRegistrationID = fBizDefUpdatesRegService.registerForComprehensiveTCUpdates(fTxCompUpdatesCallbackWrapper, filters);

      return true;
    } catch (ServiceException se) {
      fFeedback.error(KBizConstants.kBizDefModule, "Error occurred while registering Business Definition Updates Callback");
      fFeedback.debug(KBizConstants.kBizDefModule, "Unable to register Business Definitions: " + se.getMessage(), se);
    } catch (ConnectionException ce) {
      fFeedback.error(KBizConstants.kBizDefModule, "Error occurred while registering Business Definition Updates Callback");
      fFeedback.debug(KBizConstants.kBizDefModule, "Unable to register Business Definitions: " + ce.getMessage(), ce);
    } catch (Exception e) {
      fFeedback.error(KBizConstants.kBizDefModule, "Error occurred while registering Business Definition Updates Callback");
      fFeedback.debug(KBizConstants.kBizDefModule, "Unable to register Business Definitions: " + e.getMessage(), e);
    }
    return false;
  }
  /**
   * Filter on the IDParamType field with kValidParameterTypes as its value.
   */
  private SearchFilter getParamTypeFilter() {
    return new SearchFilter("IDParamType", 0, 1, kValidParameterTypes);
  }
  /**
   * Filter on the agentName field; getPrevAgentFilter builds the same kind of filter on
   * prevAgentName.
   */
  private SearchFilter getAgentFilter(String agentName) {
    return new SearchFilter("agentName", 0, 1, agentName);

  }
  private SearchFilter getPrevAgentFilter(String agentName) {
    return new SearchFilter("prevAgentName", 0, 1, agentName);
  }
  
  /**
   * Sends the previous name, the new name and the parameter types as new filters for the existing
   * subscription; fAgentName changes only after the service call returns, so a failed call keeps
   * the old name for the next attempt.
   */
  public boolean updateCallbacks(String newAgentName) { 
    try {
      IsengardServerConnectionManager connectionManager = fAgent.IAgent_getIsengardServerConnection();
      PostOffice po = connectionManager.getPostOffice();
      Class clazz = IBizDefinitionUpdatesRegistrationService.class;
      IBizDefinitionUpdatesRegistrationService fBizDefUpdatesRegService = (IBizDefinitionUpdatesRegistrationService)MessageServiceFactory.getService(po, clazz, kBizDefServiceTimeout);
      
      SearchFilter prevAgentFilter = getPrevAgentFilter(fAgentName);
      SearchFilter newAgentFilter = getAgentFilter(newAgentName);
      SearchFilter paramTypeFilter = getParamTypeFilter();
      SearchFilter[] filters = {prevAgentFilter, newAgentFilter, paramTypeFilter};
      fBizDefUpdatesRegService.updateTCSearchFilters(fBizDefinitionRegistrationID, filters);
      fAgentName = newAgentName;
      return true;
    } catch (ServiceException se) {
      fFeedback.error(KBizConstants.kBizDefModule, "Error occurred while registering Business Definition Updates Callback");
      fFeedback.debug(KBizConstants.kBizDefModule, "Unable to register Business Definitions: " + se.getMessage(), se);
    } catch (ConnectionException ce) {
      fFeedback.error(KBizConstants.kBizDefModule, "Error occurred while registering Business Definition Updates Callback");
      fFeedback.debug(KBizConstants.kBizDefModule, "Unable to register Business Definitions: " + ce.getMessage(), ce);
    } catch (Exception e) {
      fFeedback.error(KBizConstants.kBizDefModule, "Error occurred while registering Business Definition Updates Callback");
      fFeedback.debug(KBizConstants.kBizDefModule, "Unable to register Business Definitions: " + e.getMessage(), e);
    }

    return false;
  }


  /**
   * To check if the pattern set has been set yet.
   */
  public boolean isPatternSetInitialized() {
    // True as soon as either array set holds at least one pattern set;
    // getBusinessTransactionComponent uses this to decide whether pattern matching can run at all.
    if ((sRulePatternArraySetForIdentifyingComponents.size() > 0) || (sRulePatternArraySetForNonIdentifyingComponents.size() > 0)) {
      return true;
    } else {
      return false;
    }
    }

  /**
   * Adds a {@link BizRulePatternSet} with {@link IBizTrx}. The BizRulePatternSet is mapped OneToOne to IBizTrx
   * @param bizRulePatternSet
   * @param bizTrx
   */
  public void addBizTrxDef(BizRulePatternSet bizRulePatternSet, IBizTrx bizTrx) {
    // The stripe comes from the pattern set's hash code; identifying response-based definitions
    // are never stored, and a put for an equal pattern set replaces its earlier definition.
    int index = getIndex(bizRulePatternSet);
    Map[] mapToUse = null;
    if (bizTrx.isIdentifying()) {
      if (bizTrx.isResponseBased()) {
        return; 
      }   
      mapToUse = sRulePatternSetToIdentifyingBizTrxsMap;
    } else {
      mapToUse = sRulePatternSetToNonIdentifyingBizTrxsMap;
    }
    Map map = mapToUse[index];
    synchronized (map) {
      map.put(bizRulePatternSet, bizTrx);
    }
    }

  /**
   * Removes the {@link IBizTrx} mapped with the BizRulePatternSet
   * @param bizRulePatternSet
   */
  public IBizTrx removeBizTrx(BizRulePatternSet bizRulePatternSet) {
    int index = getIndex(bizRulePatternSet);
    // The map half is chosen by the pattern set's own isIdentifying flag, while the add methods
    // choose by the definition's flag.
    Map mapToUse = bizRulePatternSet.isIdentifying() ?  sRulePatternSetToIdentifyingBizTrxsMap[index] : sRulePatternSetToNonIdentifyingBizTrxsMap[index];
    return removeBizTrx(bizRulePatternSet, mapToUse);
    }

  /**
   * Removal happens under the stripe's lock; it returns null when no entry existed.
   */
  private IBizTrx removeBizTrx(BizRulePatternSet bizRulePatternSet, Map map) {
    IBizTrx value = null;
    synchronized (map) {
      value = (IBizTrx) map.remove(bizRulePatternSet);
    }
    return value;
  }
  /**
   * Empties every stripe of both pattern-to-definition arrays, taking each stripe's lock in turn.
   */
  private void clearBizTrxDef() {
    clearBizTrxDef(sRulePatternSetToIdentifyingBizTrxsMap);
    clearBizTrxDef(sRulePatternSetToNonIdentifyingBizTrxsMap);
  }
  private void clearBizTrxDef(Map[] sRulePatternSetToBizTrxsMap) {
    for (int i = 0; i < sRulePatternSetToBizTrxsMap.length; i++) {
      synchronized (sRulePatternSetToBizTrxsMap[i]) {
        sRulePatternSetToBizTrxsMap[i].clear();
      }
    }
  }
  /**
   * Adds a BizTrxDef to the {@link BizRulePatternSet}
   * @param bizTrx
   * @param bizRulePatternSet
   */
  public void addBizTrxDefToRulePatternSet(IBizTrx bizTrx, BizRulePatternSet bizRulePatternSet) {
    // Stripe chosen by the definition's hash code; response-based identifying definitions are
    // skipped, matching addBizTrxDef so both directions stay in step.
    int index = getIndex(bizTrx);
    Map[] mapToUse = null;
    if (bizTrx.isIdentifying()) {
      if (bizTrx.isResponseBased()) {
        return; 
      }
      mapToUse = sIdentifyingBizTrxsToRulePatternMap;
    } else {
      mapToUse = sNonIdentifyingBizTrxsToRulePatternMap;
    }
    Map map = mapToUse[index];
    synchronized (map) {
      map.put(bizTrx, bizRulePatternSet);
    }

    }

  /**
   * Clear  Business Transaction definition to RulePattern Set mapping
   */
  public void clearBizTrxDefToRulePatternSet() { 
    clearBizTrxDefToRulePatternSet(sIdentifyingBizTrxsToRulePatternMap);
    clearBizTrxDefToRulePatternSet(sNonIdentifyingBizTrxsToRulePatternMap);
    }

  /**
   * Clears whichever stripe array is passed, one locked stripe at a time.
   */
  public void clearBizTrxDefToRulePatternSet(Map[] sBizTrxsToRulePatternMap) {
    for (int i = 0; i < sBizTrxsToRulePatternMap.length; i++) {
      synchronized (sBizTrxsToRulePatternMap[i]) {
        sBizTrxsToRulePatternMap[i].clear();
      }
    }
  }
  /**
   * Retrieves the BizRulePatternSet for the given business transaction
   * @param bizTrx
   * @return BizRulePatternSet
   */
  public BizRulePatternSet getBizRulePatternSet(IBizTrx bizTrx) {
    // Returns null both for response-based identifying definitions and when the definition has no
    // stored pattern set; the lookup uses the definition's equals and hashCode.
    int index = getIndex(bizTrx);
    Map[] mapToUse = null;
    if (bizTrx.isIdentifying()) {
      if (bizTrx.isResponseBased()) {
        return null; 
      }
      mapToUse = sIdentifyingBizTrxsToRulePatternMap;
    } else {
      mapToUse = sNonIdentifyingBizTrxsToRulePatternMap;
    }
    Map map = mapToUse[index];
    BizRulePatternSet value = null;
    synchronized (map) {
      value = (BizRulePatternSet) map.get(bizTrx);
    }
    return value;
  }
  /**
   * Removes the BizRulePatternSet for the given business transaction
   * @param bizTrx
   */
  public BizRulePatternSet removeBizRulePatternSet(IBizTrx bizTrx) {
    // Mirrors getBizRulePatternSet but removes the entry, returning the removed pattern set or
    // null.
    int index = getIndex(bizTrx);
    Map[] mapToUse = null;
    if (bizTrx.isIdentifying()) {
      if (bizTrx.isResponseBased()) {
        return null; 
      }
      mapToUse = sIdentifyingBizTrxsToRulePatternMap;
    } else {
      mapToUse = sNonIdentifyingBizTrxsToRulePatternMap;
    }
    Map map = mapToUse[index];
    BizRulePatternSet value = null;
    synchronized (map) {
      value = (BizRulePatternSet) map.remove(bizTrx);
    }
    return value;
    }
  /**
   * Adds a RulePatternSet to the ArraySet
   * @param bizRulePatternSet
   */
  public void addRulePatternSet(BizRulePatternArraySet sRulePatternArraySet, BizRulePatternSet bizRulePatternSet) {
    // Appends at the end, so the array set keeps pattern sets in the order they arrived.
    sRulePatternArraySet.addPatternAtEnd(bizRulePatternSet);
    }
  /**
   * Removes the RulePatternSet from the ArraySet
   * @param bizRulePatternSet
   */
  public void removeRulePatternSet(BizRulePatternArraySet sRulePatternArraySet, BizRulePatternSet bizRulePatternSet) {
    sRulePatternArraySet.removePattern(bizRulePatternSet);
    }
  /**
   * Builds a BizTrxDef from the component's id, names and flags, or returns null for a null
   * component; the Long and Boolean getters are unboxed, so a null id or flag throws.
   */
  private IBizTrx computeBizTrx(TransactionComponent trxComponent) {
    BizTrxDef bizTrxDef = null;
    if (trxComponent != null) {
      bizTrxDef = new BizTrxDef(trxComponent.getId().longValue(), trxComponent.getBusinessProcessName(), trxComponent.getBusinessTransactionName(), trxComponent.getTransactionComponentName(), trxComponent.getIsIdentifying().booleanValue(), trxComponent.getIsResponseBased().booleanValue());
      if (fFeedback.isVerboseEnabled(KBizConstants.kBizDefModule)) {
        fFeedback.verbose(KBizConstants.kBizDefModule, "Registered Business Transaction Component...");
        fFeedback.verbose(KBizConstants.kBizDefModule, "Business Transaction Definition consists of Business Transaction Component = " + bizTrxDef.getBizFullDescriptionName());
      }
    } else if (fFeedback.isVerboseEnabled(KBizConstants.kBizDefModule)) {
      fFeedback.verbose(KBizConstants.kBizDefModule, "Unable to Register Business Transaction Component not defined...");
    }
    return bizTrxDef;
  }


  /**
   * Converts each ID parameter of the component into a BizHttpRulePattern appended in order; the
   * component must not be null, and a component without parameters yields an empty set that the
   * callers skip because its length is 0.
   */
  private BizRulePatternSet computeBizRulePatternSet(TransactionComponent trxComponent) {
    BizObjectIDParam[] params = trxComponent.getIdParams();
    BizRulePatternSet rulePatternSet = new BizRulePatternSet(trxComponent);
    BizObjectIDParam param = null;
    if (params != null) {
      for (int j = 0; j < params.length; j++) {
        param = params[j];
        String patternName = param.getName();
        String patternValue = param.getPattern();
        String patternType = param.getType();
        boolean caseSensitiveName = param.isNameCaseSensitive();
        boolean caseSensitiveValue = param.isValueCaseSensitive();
        IBizParameterType type = null;
        // For URL parameters the parameter name picks the type: "Path" gives PATH, "Host" gives
        // HOST and any other name gives PORT; X_WTG_INFO becomes XWTG, and unknown types are
        // passed to BizDefType.getInstance unchanged.
        if (patternType.equals("URL")) {
          if (patternName.equals("Path")) {
            type = BizDefType.getInstance("PATH");

          } else if (patternName.equals("Host")) {
            type = BizDefType.getInstance("HOST");

          } else {
            type = BizDefType.getInstance("PORT");

          }
        } else if (patternType.equals("COOKIE")) {
          type = BizDefType.getInstance("COOKIE");

        } else if (patternType.equals("POST")) {
          type = BizDefType.getInstance("POST");

        } else if (patternType.equals("QUERY")) {
          type = BizDefType.getInstance("QUERY");

        } else if (patternType.equals("HTTP")) {
          type = BizDefType.getInstance("HTTP");

        } else if (patternType.equals("X_WTG_INFO")) {
          type = BizDefType.getInstance("XWTG");

        } else {
          type = BizDefType.getInstance(patternType);

        }
        int actionType = param.getAction();
        int nameType = param.getNameType();
        IBizOperationType op = null;
        // Action codes: 1 simple match, 2 name-not-exists, 3 regex on the value; any other code
        // gives the undefined operation type.
        if (actionType == 1) {
          op = KBizConstants.kBizSimpleMatchOperationType;

        } else if (actionType == 2) {
          op = KBizConstants.kBizNameNotExistsOperationType;

        } else if (actionType == 3) {
          op = KBizConstants.kBizRegexValueOperationType;

        } else {
          op = KBizConstants.kBizUndefinedOperationType;

        }
        IBizOperationType nameTypeOp = null;
        // Name types 0 gives a literal name match, 1 and 3 both give a regex name match, and any
        // other value, including 2, gives the undefined operation type.
        if (nameType == 0) {
          nameTypeOp = KBizConstants.kBizLiteralNameOperationType;

        } else if (nameType == 1) {
          nameTypeOp = KBizConstants.kBizRegexNameOperationType;

        } else if (nameType == 3) {
          nameTypeOp = KBizConstants.kBizRegexNameOperationType;

        } else {
          nameTypeOp = KBizConstants.kBizUndefinedOperationType;

        }
        // The verbose log below calls toString on type, nameTypeOp and op, so those must not be
        // null when verbose logging is on.
        IBizRulePattern rulePattern = new BizHttpRulePattern(patternName, type, patternValue, op, nameTypeOp, caseSensitiveName, caseSensitiveValue);
        if (fFeedback.isVerboseEnabled(KBizConstants.kBizDefModule)) {
          fFeedback.verbose(KBizConstants.kBizDefModule, "Found the following parameter rules...");
          fFeedback.verbose(KBizConstants.kBizDefModule, "Pattern Name = " + patternName + ", Pattern Value = " + patternValue + ", Type value = " + type.toString() + ", NameType Operation value = " + nameTypeOp.toString() + ", Action Operation value = " + op.toString() + ", Case Sensitivity for Pattern Name = " + caseSensitiveName + ", Case Sensitivity for Pattern Value = " + caseSensitiveValue);
        }
        rulePatternSet.addPatternAtEnd(rulePattern);
      }
      return rulePatternSet;
    } else {
      return rulePatternSet;
    }
  }

  /**
   * Loads the Business Patterns into the Array Set
   */
  private void loadBusinessDefinitions(TransactionComponent[] trxComponents) throws ConnectionException {

    // Clears both map directions and replaces both array sets before loading, so this call
    // replaces the whole definition state.
    clearBizTrxDef();
    clearBizTrxDefToRulePatternSet();
    initializeRulePatternArraySet();
    if (trxComponents != null) {
      for (int i = 0; i < trxComponents.length; i++) {
        TransactionComponent trxComponent = trxComponents[i];
        IBizTrx bizTrxDef = computeBizTrx(trxComponent);
        BizRulePatternSet rulePatternSet = computeBizRulePatternSet(trxComponent);
        // Components whose definition is null or whose rule set is empty are only logged and
        // skipped.
        if ((bizTrxDef != null) && (rulePatternSet.getLength() > 0)) {
          if (fFeedback.isVerboseEnabled(KBizConstants.kBizDefModule)) {
            fFeedback.verbose(KBizConstants.kBizDefModule, "Adding Business Rule Set and Business Transaction to matching set #" + bizTrxDef.getBizFullName() + " isIdentifying  is## "
                + bizTrxDef.isIdentifying() + " isResponseBased is## "+ bizTrxDef.isResponseBased());
          }
          boolean isIdentifying = trxComponent.getIsIdentifying();
          BizRulePatternArraySet rulePatternSetArrayToUse = null;
          if (isIdentifying) {
            // Identifying response-based components are left out of matching entirely.
            if (trxComponent.getIsResponseBased()) {
              continue; 
            }
            rulePatternSetArrayToUse = sRulePatternArraySetForIdentifyingComponents;
          } else {
             rulePatternSetArrayToUse = sRulePatternArraySetForNonIdentifyingComponents;
          }
          // The contains check keeps an equal pattern set from being added to the array set twice.
          if (!rulePatternSetArrayToUse.contains(rulePatternSet)) {
            addRulePatternSet(rulePatternSetArrayToUse, rulePatternSet);
          }
          // Marks the definition so getBusinessTransactionComponent can tell that it relies on
          // POST parameters when the match-post policy is "after".
          if (rulePatternSet.containsPostParameters()) {
            // Inform the TxBizDef object that the pattern contain POST.
            ((BizTrxDef) bizTrxDef).setPostParams();
          }
          // Both directions are stored so that updates and removals can find the old pattern set
          // from a definition and the definition from a pattern set.
          addBizTrxDef(rulePatternSet, bizTrxDef);
          addBizTrxDefToRulePatternSet(bizTrxDef, rulePatternSet);
        } else {
          if (fFeedback.isVerboseEnabled(KBizConstants.kBizDefModule)) {
            fFeedback.verbose(KBizConstants.kBizDefModule, "Failed to add Business Rule Set and Business Transaction to matching set");
          }
        }

      }
    }
  }


  @SuppressWarnings("null")
  private void updateBusinessDefinitions(TransactionComponent[] trxComponents) throws ConnectionException {
    if (trxComponents != null) {
      for (int i = 0; i < trxComponents.length; i++) {
        TransactionComponent trxComponent = trxComponents[i];
        IBizTrx bizTrxDef = computeBizTrx(trxComponent);
        BizRulePatternSet rulePatternSet = computeBizRulePatternSet(trxComponent);
        if ((bizTrxDef != null) && (rulePatternSet.getLength() > 0)) {
          if (fFeedback.isVerboseEnabled(KBizConstants.kBizDefModule)) {
            fFeedback.verbose(KBizConstants.kBizDefModule, "Updating Business Rule Set and Business Transaction to matching set");
          }
          // The old set is found with the freshly built definition as key, so it is found only
          // when that definition equals the one stored earlier; otherwise oldRulePatternSet is
          // null and only the new data is added.
          BizRulePatternSet oldRulePatternSet = getBizRulePatternSet(bizTrxDef);
          boolean isIdentifying = trxComponent.getIsIdentifying();
          BizRulePatternArraySet rulePatternArraySetToUse = null;
          if (isIdentifying) {
            if (trxComponent.getIsResponseBased()) {
              continue; 
            }
            rulePatternArraySetToUse = sRulePatternArraySetForIdentifyingComponents;
          } else {
            rulePatternArraySetToUse = sRulePatternArraySetForNonIdentifyingComponents;
          }
           if (rulePatternArraySetToUse.contains(oldRulePatternSet)) {
             removeRulePatternSet(rulePatternArraySetToUse, oldRulePatternSet);
           }
          // Removes the definition-to-set entry, then the set-to-definition entry for the old set
          // when one existed, before the new pair is stored.
          removeBizRulePatternSet(bizTrxDef);
          if (oldRulePatternSet != null) {
            removeBizTrx(oldRulePatternSet);
          }
          if (!rulePatternArraySetToUse.contains(rulePatternSet)) {
            addRulePatternSet(rulePatternArraySetToUse, rulePatternSet);
          }
          if (rulePatternSet.containsPostParameters()) {
            // Inform the TxBizDef object that the pattern contain POST.
              ((BizTrxDef) bizTrxDef).setPostParams();
          }
          addBizTrxDef(rulePatternSet, bizTrxDef);
          addBizTrxDefToRulePatternSet(bizTrxDef, rulePatternSet);
          // In new mode, the data collected under this definition's id is aged at once so stale
          // values from the old rules are not kept.
          if (!fAgent.IAgent_getComponentTracer().isAgentOldMode()) {
            WilyTransactionStructure.getInstance().ageBizTrxDataImmediately(bizTrxDef.getId());
          }
        } else {
          if (fFeedback.isVerboseEnabled(KBizConstants.kBizDefModule)) {
            fFeedback.verbose(KBizConstants.kBizDefModule, "Failed to update Business Rule Set and Business Transaction to matching set");
          }
        }

      }
    }
  }


  /**
   * For each component, finds the stored pattern set from a definition built from it and removes
   * that set from the array set and from both maps; a component with no stored set is logged as an
   * error and skipped.
   */
  private void removeBusinessDefinitions(TransactionComponent[] trxComponents) throws ConnectionException {
    if (trxComponents != null) {
      for (int i = 0; i < trxComponents.length; i++) {
        TransactionComponent trxComponent = trxComponents[i];
        IBizTrx bizTrxDef = computeBizTrx(trxComponent);
        BizRulePatternSet rulePatternSet = null;
        boolean isIdentifying = trxComponent.getIsIdentifying();
        BizRulePatternArraySet rulePatternSetArrayToUse = null;
        if (isIdentifying) {
          if (trxComponent.getIsResponseBased()) {
            continue; 
          }
          rulePatternSetArrayToUse = sRulePatternArraySetForIdentifyingComponents;
        } else {
          rulePatternSetArrayToUse = sRulePatternArraySetForNonIdentifyingComponents;
        }
        if (bizTrxDef != null) {
          if (fFeedback.isVerboseEnabled(KBizConstants.kBizDefModule)) {
            fFeedback.verbose(KBizConstants.kBizDefModule, "Removing Business Rule Set and Business Transaction to matching set");
          }
          // The lookup relies on the rebuilt definition equalling the stored one, as in
          // updateBusinessDefinitions.
          rulePatternSet = getBizRulePatternSet(bizTrxDef);
          if (rulePatternSet == null) {
            fFeedback.error(KBizConstants.kBizDefModule, "Cannot remove Business rule Set, because it does not exist. Component = " + bizTrxDef.getBizFullName());
            continue;
          }

          if (rulePatternSetArrayToUse.contains(rulePatternSet)) {
            removeRulePatternSet(rulePatternSetArrayToUse, rulePatternSet);
          }

          removeBizTrx(rulePatternSet);
          removeBizRulePatternSet(bizTrxDef);
          if (!fAgent.IAgent_getComponentTracer().isAgentOldMode()) {
            WilyTransactionStructure.getInstance().ageBizTrxDataImmediately(bizTrxDef.getId());
          }
        } else {
          if (fFeedback.isVerboseEnabled(KBizConstants.kBizDefModule)) {
            fFeedback.verbose(KBizConstants.kBizDefModule, "Failed to remove Business Rule Set and Business Transaction to matching set");
          }
        }

      }
    }
  }

  /**
   * Looks up the library service through the server connection's post office, waiting up to
   * kBizDefServiceTimeout (15 seconds) for it.
   */
  private IBizDefinitionLibrary loadLibrary() throws ServiceException, ConnectionException {

    IsengardServerConnectionManager connectionManager = fAgent.IAgent_getIsengardServerConnection();

    PostOffice po = connectionManager.getPostOffice();

    Class clazz = IBizDefinitionLibrary.class;
    IBizDefinitionLibrary bizDefLib = (IBizDefinitionLibrary) MessageServiceFactory.getService(po, clazz, kBizDefServiceTimeout);

    return bizDefLib;
  }

  /**
   * Throws when both array sets are empty; callers check isPatternSetInitialized first, and
   * getBusinessTransactionComponent would catch such an exception.
   */
  private IBizTrx getBizTrxDef(IBizParameterSet bizParameterSet, int postFlag, boolean isVerbose, InvocationData invocationData) throws Exception {
    if ((sRulePatternArraySetForIdentifyingComponents.size() == 0) && (sRulePatternArraySetForNonIdentifyingComponents.size() == 0)) {
      throw new Exception("Parameter Array Set needs to be initialized with Rule Sets");
    }
    // The identifying array set is matched first; its result, possibly null, decides whether the
    // non-identifying set is tried in the overload below.
    BizRulePatternSet patternSet = sRulePatternArraySetForIdentifyingComponents.matches(bizParameterSet, fFeedback, postFlag, isVerbose,
        fForceTurnOffNonIdentifyingTxn);
    return getBizTrxDef(bizParameterSet, patternSet, invocationData, postFlag, isVerbose);
  }
  
  /**
   * Resolves a matched identifying pattern set to its definition, then, unless non-identifying
   * matching is forced off, also matches the non-identifying array set when no identifying
   * definition was found or no trace is requested for it.
   */
  private IBizTrx getBizTrxDef(IBizParameterSet bizParameterSet, BizRulePatternSet bizRulePatternSet, InvocationData invocationData, int postFlag, boolean isVerbose)
      throws Exception {
    boolean isTraceRequestedForIdentifying = false;

    boolean bizTxnDataForTraceAlreadySet = false;
    IBizTrx bizTrxInIdentifyingStructure = null;
    IBizTrx bizNonIdentifyingTrxDef = null;
    int index = -1;
    if (bizRulePatternSet != null) {
      index = getIndex(bizRulePatternSet);
      bizTrxInIdentifyingStructure = getBizTrxDef(bizRulePatternSet, sRulePatternSetToIdentifyingBizTrxsMap, index);
      // A trace request is checked through CEMFilterHelper by the identifying definition's
      // transaction name.
      if (!fForceTurnOffNonIdentifyingTxn) {
        isTraceRequestedForIdentifying =
          (bizTrxInIdentifyingStructure == null) ? false : CEMFilterHelper.getInstance().isTraceRequestedFor(bizTrxInIdentifyingStructure.getBizTrxName());
      }

    }
    if (!fForceTurnOffNonIdentifyingTxn) {
      // Example: an identifying match exists but CEMFilterHelper has no trace request for it, so
      // the non-identifying set is matched too; the identifying definition is still preferred as
      // the return value.
      if ((bizTrxInIdentifyingStructure == null) || (!isTraceRequestedForIdentifying)) {
        bizRulePatternSet = sRulePatternArraySetForNonIdentifyingComponents.matches(bizParameterSet, fFeedback, postFlag, isVerbose,
            fForceTurnOffNonIdentifyingTxn);
        if (bizRulePatternSet != null) {
          index = getIndex(bizRulePatternSet);
          bizNonIdentifyingTrxDef = getBizTrxDef(bizRulePatternSet, sRulePatternSetToNonIdentifyingBizTrxsMap, index);
          if (bizNonIdentifyingTrxDef != null) {
            if (!isTraceRequestedForIdentifying) {
              if (CEMFilterHelper.getInstance().isTraceRequestedFor(bizNonIdentifyingTrxDef.getBizTrxName())) {
                if (bizTrxInIdentifyingStructure != null) {
                  fFeedback.debug("Matched identifying txn business definition " + bizTrxInIdentifyingStructure.getBizFullName()
                      + " As transaction trace filter is not set for identifying component, sending trace by matching with non-identifying transaction #" + bizNonIdentifyingTrxDef.getBizFullName());
                }
                bizTxnDataForTraceAlreadySet = true;
              }
            }
          }
        }
      }
    }
    // An identifying definition always wins; the non-identifying one is returned only when no
    // identifying definition was found.
    IBizTrx returnValue = (bizTrxInIdentifyingStructure != null) ? bizTrxInIdentifyingStructure : bizNonIdentifyingTrxDef;
    if ((returnValue != null ) && (returnValue.isIdentifying())) {
   
    }
    if (returnValue != null) {
      fFeedback.debug("Found business transaction definition as " + returnValue.getBizFullName() + " isIdentifying  is## "
          + returnValue.isIdentifying() + " isResponseBased is## "+ returnValue.isResponseBased());
    }
    return returnValue;
    }
  /**
   * Reads one entry from the given map stripe under that stripe's lock; returns null when the
   * pattern set is not stored.
   */
  private IBizTrx getBizTrxDef(BizRulePatternSet bizRulePatternSet, Map[] sRulePatternSetBizTrxsMap, int index) {

    Map map = sRulePatternSetBizTrxsMap[index];
    IBizTrx bizTrx = null;
    synchronized (map) {
      bizTrx = (IBizTrx) map.get(bizRulePatternSet);
    }
    return bizTrx;
    }
  /**
   * Maps a key to its stripe; see kMapBitField for the range and an example.
   */
  private int getIndex(Object key) {
    return key.hashCode() & kMapBitField;
  }

  /**
   * Converts the flat request parameter map into a BizParameterSetMap with one parameter per type;
   * returns null for a null or empty input and when no recognized key was present.
   */
  protected BizParameterSetMap buildBizHttpParameterSet(Map params, boolean isVerboseEnabled) throws UnsupportedEncodingException {

    if ((params != null) && (params.size() > 0)) {
      if (isVerboseEnabled) {
        fFeedback.verbose(KBizConstants.kBizDefModule, fLocalizer.IStringLocalizer_getLocalizedString("BizDef_Building_BizCentricMetrics"));
      }
      BizParameterSetMap bizParameterSet = new BizParameterSetMap();
      Iterator iterator = params.entrySet().iterator();
      Map.Entry entry = null;
      while (iterator.hasNext()) {
        entry = (Map.Entry) iterator.next();
        IBizParameterType type = null;
        IBizParameter parameter = null;
        if (entry.getKey() instanceof String) {
          // "URL", "Server Name" and "Server Port" become PATH, HOST and PORT parameters with the
          // fixed names "Path", "Host" and "Port", matching the names that
          // computeBizRulePatternSet maps for URL rules; null values are skipped.
          if (entry.getKey().equals("URL")) {
            if (entry.getValue() != null) {
              type = BizDefType.getInstance("PATH");
              parameter = new BizParameter("Path", (String) entry.getValue(), type);
              bizParameterSet.put(type, parameter);
              if (isVerboseEnabled) {
                fFeedback.verbose(KBizConstants.kBizDefModule, fLocalizer.IStringLocalizer_getLocalizedString("BizDef_Added_BizParameterSet"));
                fFeedback.verbose(KBizConstants.kBizDefModule, parameter.toString());
              }
            }
          } else if (entry.getKey().equals("Server Name")) {
            if (entry.getValue() != null) {
              type = BizDefType.getInstance("HOST");
              parameter = new BizParameter("Host", (String) entry.getValue(), type);
              bizParameterSet.put(type, parameter);
              if (isVerboseEnabled) {
                fFeedback.verbose(KBizConstants.kBizDefModule, fLocalizer.IStringLocalizer_getLocalizedString("BizDef_Added_BizParameterSet"));
                fFeedback.verbose(KBizConstants.kBizDefModule, parameter.toString());
              }
            }
          } else if (entry.getKey().equals("Server Port")) {
            if (entry.getValue() != null) {
              type = BizDefType.getInstance("PORT");
              parameter = new BizParameter("Port", (String) entry.getValue(), type);
              bizParameterSet.put(type, parameter);
              if (isVerboseEnabled) {
                fFeedback.verbose(KBizConstants.kBizDefModule, fLocalizer.IStringLocalizer_getLocalizedString("BizDef_Added_BizParameterSet"));
                fFeedback.verbose(KBizConstants.kBizDefModule, parameter.toString());
              }
            }
          } else if (entry.getKey().equals("URL Query")) {
            if (entry.getValue() != null) {
              Map queryMap = new HashMap();
              // The raw query string is split into a name-to-value map using US-ASCII, then
              // wrapped as a CaseSensitiveMap under the QUERY type.
              TomcatUtil.parseParameters(queryMap, (String) entry.getValue(), "US-ASCII");
              type = BizDefType.getInstance("QUERY");
              parameter = new BizParameter(null, CaseSensitiveMap.getInstance(queryMap), type);
              bizParameterSet.put(type, parameter);
              if (isVerboseEnabled) {
                fFeedback.verbose(KBizConstants.kBizDefModule, fLocalizer.IStringLocalizer_getLocalizedString("BizDef_Added_BizParameterSet"));
                fFeedback.verbose(KBizConstants.kBizDefModule, parameter.toString());
              }
            }
          } else if (entry.getKey().equals("introscope.agent.HttpServletTracer.postParameters")) {
            if (entry.getValue() != null) {
              type = BizDefType.getInstance("POST");
              parameter = new BizParameter(null, CaseSensitiveMap.getInstance((Map) entry.getValue()), type);
              bizParameterSet.put(type, parameter);
              if (isVerboseEnabled) {
                fFeedback.verbose(KBizConstants.kBizDefModule, fLocalizer.IStringLocalizer_getLocalizedString("BizDef_Added_BizParameterSet"));
                fFeedback.verbose(KBizConstants.kBizDefModule, parameter.toString());
              }
            }
          } else if (entry.getKey().equals("introscope.agent.HttpServletTracer.cookieParameters")) {
            type = BizDefType.getInstance("COOKIE");
            parameter = new BizParameter(null, CaseSensitiveMap.getInstance((Map) entry.getValue()), type);
            bizParameterSet.put(type, parameter);
            if (isVerboseEnabled) {
              fFeedback.verbose(KBizConstants.kBizDefModule, fLocalizer.IStringLocalizer_getLocalizedString("BizDef_Added_BizParameterSet"));
              fFeedback.verbose(KBizConstants.kBizDefModule, parameter.toString());
            }
          }
          // Header and XWTG keys are tested with separate if statements rather than the else-if
          // chain, which gives the same outcome because each entry has only one key.
          if (entry.getKey().equals("introscope.agent.HttpServletTracer.headerParameters")) {
            type = BizDefType.getInstance("HTTP");
            parameter = new BizParameter(null, CaseSensitiveMap.getInstance((Map) entry.getValue()), type);
            bizParameterSet.put(type, parameter);
            if (isVerboseEnabled) {
              fFeedback.verbose(KBizConstants.kBizDefModule, fLocalizer.IStringLocalizer_getLocalizedString("BizDef_Added_BizParameterSet"));
              fFeedback.verbose(KBizConstants.kBizDefModule, parameter.toString());
            }
          }
          if (entry.getKey().equals("XWTG")) {
            type = BizDefType.getInstance("XWTG");
            parameter = new BizParameter(null, CaseSensitiveMap.getInstance((Map) entry.getValue()), type);
            bizParameterSet.put(type, parameter);
            if (isVerboseEnabled) {
              fFeedback.verbose(KBizConstants.kBizDefModule, fLocalizer.IStringLocalizer_getLocalizedString("BizDef_Added_BizParameterSet"));
              fFeedback.verbose(KBizConstants.kBizDefModule, parameter.toString());
            }
          }
        }
      }
      // An input containing only unrecognized keys ends here with an empty set and yields null.
      if (bizParameterSet.isEmpty()) {
        return null;
      } else {
        return bizParameterSet;
      }
    } else {
      return null;
    }
  }

  /**
   * Gives the same result as buildBizHttpParameterSet for the same input, key by key.
   */
  protected BizParameterSetMap buildLazyBizHttpParameterSet(Map params, boolean isVerboseEnabled) throws UnsupportedEncodingException {

    if ((params != null) && (params.size() > 0)) {
      if (isVerboseEnabled) {
        fFeedback.verbose(KBizConstants.kBizDefModule, fLocalizer.IStringLocalizer_getLocalizedString("BizDef_Building_BizCentricMetrics"));
      }
      BizParameterSetMap bizParameterSet = new BizParameterSetMap();
      Iterator iterator = params.entrySet().iterator();
      Map.Entry entry = null;
      while (iterator.hasNext()) {
        entry = (Map.Entry) iterator.next();
        IBizParameterType type = null;
        IBizParameter parameter = null;
        if (entry.getKey() instanceof String) {
          if (entry.getKey().equals("URL")) {
            if (entry.getValue() != null) {
              type = BizDefType.getInstance("PATH");
              parameter = new BizParameter("Path", (String) entry.getValue(), type);
              bizParameterSet.put(type, parameter);
              if (isVerboseEnabled) {
                fFeedback.verbose(KBizConstants.kBizDefModule, fLocalizer.IStringLocalizer_getLocalizedString("BizDef_Added_BizParameterSet"));
                fFeedback.verbose(KBizConstants.kBizDefModule, parameter.toString());
              }
            }
          } else if (entry.getKey().equals("Server Name")) {
            if (entry.getValue() != null) {
              type = BizDefType.getInstance("HOST");
              parameter = new BizParameter("Host", (String) entry.getValue(), type);
              bizParameterSet.put(type, parameter);
              if (isVerboseEnabled) {
                fFeedback.verbose(KBizConstants.kBizDefModule, fLocalizer.IStringLocalizer_getLocalizedString("BizDef_Added_BizParameterSet"));
                fFeedback.verbose(KBizConstants.kBizDefModule, parameter.toString());
              }
            }
          } else if (entry.getKey().equals("Server Port")) {
            if (entry.getValue() != null) {
              type = BizDefType.getInstance("PORT");
              parameter = new BizParameter("Port", (String) entry.getValue(), type);
              bizParameterSet.put(type, parameter);
              if (isVerboseEnabled) {
                fFeedback.verbose(KBizConstants.kBizDefModule, fLocalizer.IStringLocalizer_getLocalizedString("BizDef_Added_BizParameterSet"));
                fFeedback.verbose(KBizConstants.kBizDefModule, parameter.toString());
              }
            }
          } else if (entry.getKey().equals("URL Query")) {
            if (entry.getValue() != null) {
              Map queryMap = new HashMap();
              TomcatUtil.parseParameters(queryMap, (String) entry.getValue(), "US-ASCII");
              type = BizDefType.getInstance("QUERY");
              parameter = new BizParameter(null, CaseSensitiveMap.getInstance(queryMap), type);
              bizParameterSet.put(type, parameter);
              if (isVerboseEnabled) {
                fFeedback.verbose(KBizConstants.kBizDefModule, fLocalizer.IStringLocalizer_getLocalizedString("BizDef_Added_BizParameterSet"));
                fFeedback.verbose(KBizConstants.kBizDefModule, parameter.toString());
              }
            }
          } else if (entry.getKey().equals("introscope.agent.HttpServletTracer.postParameters")) {
            if (entry.getValue() != null) {
              type = BizDefType.getInstance("POST");
              parameter = new BizParameter(null, CaseSensitiveMap.getInstance((Map) entry.getValue()), type);
              bizParameterSet.put(type, parameter);
              if (isVerboseEnabled) {
                fFeedback.verbose(KBizConstants.kBizDefModule, fLocalizer.IStringLocalizer_getLocalizedString("BizDef_Added_BizParameterSet"));
                fFeedback.verbose(KBizConstants.kBizDefModule, parameter.toString());
              }
            }
          } else if (entry.getKey().equals("introscope.agent.HttpServletTracer.cookieParameters")) {
            type = BizDefType.getInstance("COOKIE");
            parameter = new BizParameter(null, CaseSensitiveMap.getInstance((Map) entry.getValue()), type);
            bizParameterSet.put(type, parameter);
            if (isVerboseEnabled) {
              fFeedback.verbose(KBizConstants.kBizDefModule, fLocalizer.IStringLocalizer_getLocalizedString("BizDef_Added_BizParameterSet"));
              fFeedback.verbose(KBizConstants.kBizDefModule, parameter.toString());
            }
          }
          if (entry.getKey().equals("introscope.agent.HttpServletTracer.headerParameters")) {
            type = BizDefType.getInstance("HTTP");
            parameter = new BizParameter(null, CaseSensitiveMap.getInstance((Map) entry.getValue()), type);
            bizParameterSet.put(type, parameter);
            if (isVerboseEnabled) {
              fFeedback.verbose(KBizConstants.kBizDefModule, fLocalizer.IStringLocalizer_getLocalizedString("BizDef_Added_BizParameterSet"));
              fFeedback.verbose(KBizConstants.kBizDefModule, parameter.toString());
            }
          }
          if (entry.getKey().equals("XWTG")) {
            type = BizDefType.getInstance("XWTG");
            parameter = new BizParameter(null, CaseSensitiveMap.getInstance((Map) entry.getValue()), type);
            bizParameterSet.put(type, parameter);
            if (isVerboseEnabled) {
              fFeedback.verbose(KBizConstants.kBizDefModule, fLocalizer.IStringLocalizer_getLocalizedString("BizDef_Added_BizParameterSet"));
              fFeedback.verbose(KBizConstants.kBizDefModule, parameter.toString());
            }
          }
        }
      }
      if (bizParameterSet.isEmpty()) {
        return null;
      } else {
        return bizParameterSet;
      }
    } else {
      return null;
    }

  }


  /**
   * Receives component changes pushed by the server after registerCallbacks; each change is
   * applied to the shared definition state and then the POST-parameter state is refreshed.
   */
  private class TransactionComponentUpdatesCallBackHandler implements ITransactionComponentUpdatesCallback
 {

    public TransactionComponentUpdatesCallBackHandler() {
    }

    /*
     * (non-Javadoc)
     * @see
     * com.dorratra.apm.spec.tess.beans.bizdefinition.ITransactionComponentUpdatesCallback#transactionComponentAdd(com.dorratra
     * .apm.spec.tess.beans.bizdefinition.TransactionComponent[])
     */
    public void transactionComponentAdd(TransactionComponent[] tc) throws ConnectionException {
      if (fFeedback.isDebugEnabled()) {
        fFeedback.debug("*****************transactionComponentAdd***********************");
      }
      // Additions go through the update path, so a component that is already present has its old
      // pattern set replaced rather than duplicated.
      updateBusinessDefinitions(tc);
      checkForPostParameters();
    }

    /*
     * (non-Javadoc)
     * @see
     * com.dorratra.apm.spec.tess.beans.bizdefinition.ITransactionComponentUpdatesCallback#transactionComponentRemove(com
     * .wily.apm.spec.tess.beans.bizdefinition.TransactionComponent[])
     */
    public void transactionComponentRemove(TransactionComponent[] tc) throws ConnectionException {
      if (fFeedback.isDebugEnabled()) {
        fFeedback.debug("*****************transactionComponentRemove***********************");
      }
      removeBusinessDefinitions(tc);
      checkForPostParameters();
    }

    /*
     * (non-Javadoc)
     * @see
     * com.dorratra.apm.spec.tess.beans.bizdefinition.ITransactionComponentUpdatesCallback#transactionComponentResetAll(com
     * .wily.apm.spec.tess.beans.bizdefinition.TransactionComponent[])
     */
    public void transactionComponentResetAll(TransactionComponent[] tcs) throws ConnectionException {
      if (fFeedback.isDebugEnabled()) {
        fFeedback.debug("*****************transactionComponentResetAll***********************");
      }
      // A reset is handled as a full load, clearing every earlier definition first.
      loadBusinessDefinitions(tcs);
      checkForPostParameters();
    }

    /*
     * (non-Javadoc)
     * @see
     * com.dorratra.apm.spec.tess.beans.bizdefinition.ITransactionComponentUpdatesCallback#transactionComponentUpdate(com
     * .wily.apm.spec.tess.beans.bizdefinition.TransactionComponent[])
     */
    public void transactionComponentUpdate(TransactionComponent[] tc) throws ConnectionException {
      if (fFeedback.isDebugEnabled()) {
        fFeedback.debug("*****************transactionComponentUpdate***********************");
      }
      updateBusinessDefinitions(tc);
      checkForPostParameters();

    }

    /*
     * (non-Javadoc)
     * @see com.dorratra.apm.spec.tess.beans.bizdefinition.ITransactionComponentUpdatesCallback#closing()
     */
    public void closing() throws ConnectionException {

    }

  }

  /**
   * New-mode match-post property with default "before"; "after" is not accepted here and is turned
   * into "before".
   */
  private final class BizDefMatchPostConfigurationNewConfigProperty extends EnumConfigurationProperty {
    int value;
    private BizDefMatchPostConfigurationNewConfigProperty(IAgent agent) {
      super(kBizDefMatchPostParams, Integer.valueOf(kBizDefMatchPostBefore), kBizDefMatchPostChoiceNewConfig, agent.IAgent_getModuleFeedback(), kModule, agent.IAgent_getStringLocalizer());
    }

    public void set(Object newValue) {
      int value = ((Integer) newValue).intValue();
      // Example: an incoming value of 2 is logged and stored as 1, so new mode only ever holds
      // "never" or "before".
      if (value == kBizDefMatchPostAfter) {
        fAgent.IAgent_getModuleFeedback().info(
            "The parameter after is not allowed for the match post configuration in new mode. It is" + 
            " going to be modified to the value 'before'");
        value = kBizDefMatchPostBefore;
      }
      fBizDefMatchPostValue = value;
      checkForPostParameters();
    }
  }
  
  /**
   * Old-mode match-post property with default "after"; any of the three codes is stored as given.
   */
  private final class BizDefMatchPostConfigurationProperty extends EnumConfigurationProperty {
    private BizDefMatchPostConfigurationProperty(IAgent agent) {
      super(kBizDefMatchPostParams, Integer.valueOf(kBizDefMatchPostAfter), kBizDefMatchPostChoice, agent.IAgent_getModuleFeedback(), kModule,
          agent.IAgent_getStringLocalizer());
    }

    public int getPostMatchPolicy() {
      return fBizDefMatchPostValue;
    }

    public void set(Object newValue) {
      fBizDefMatchPostValue = ((Integer) newValue).intValue();
      checkForPostParameters();
    }
  }

  /**
   * Hot property holding the vetoed URI strings; null is a valid value.
   */
  private final static class BizDefVetoedURIConfigurationProperty extends StringSetConfigurationProperty {
    public BizDefVetoedURIConfigurationProperty(IAgent agent) { 
      this( kBizDefVetoedURIPostParams
          , new HashSet(), "Hot_Property_Configuration_Property"
          , null
          , true // hot
          , true // isNullValid
          , agent.IAgent_getModuleFeedback(), kModule, agent.IAgent_getStringLocalizer());
    }
    
    private BizDefVetoedURIConfigurationProperty
    (String name, Set defaultValue, String descriptionKey, String unitsKey, boolean isHot, boolean isNullValid, IModuleFeedbackChannel feedback, Module module, IStringLocalizer localizer) { 
      super(name, defaultValue, descriptionKey, unitsKey, isHot, isNullValid, feedback, module, localizer);
    }
    
    /**
     * A null value changes nothing; otherwise the strings are split into prefixes and exact URIs.
     */
    public final void set(Object value) {
      if (value != null) { 
        String[] values = (String[])(((Set)value).toArray(new String[0]));
        LinkedList prefixList = new LinkedList();
        HashSet fixedSet = new HashSet();
        for (int i=0;i<values.length;i++) { 
          if (values[i].endsWith("*")) { 
            String prefix = values[i].substring(0,values[i].length()-1);
            prefixList.add(prefix);
          } else { 
            fixedSet.add(values[i]);
          }
        }
        // The prefix list is replaced outright, so prefixes from an earlier value are dropped.
        fVetoedURIPrefixes.set(prefixList); // no cas loop
        boolean done = false;
        // Exact URIs are merged into the current set with a compare-and-set loop, keeping URIs
        // already present, including those added at runtime; a lost race re-reads the set and
        // retries.
        while (!done) {
          HashSet oldSet = (HashSet)fVetoedURI.get();
          HashSet newSet = new HashSet(oldSet);
          newSet.addAll(fixedSet);
          done = fVetoedURI.compareAndSet(oldSet,newSet);
        }
      }
    }
  }

  /**
   * Switches on the debug metric that records the vetoed URI set each time a URI is added at
   * runtime.
   */
  static final class DoGeneratePostVetoedMetricsProperty extends BooleanConfigurationProperty { 
    private DoGeneratePostVetoedMetricsProperty(IAgent agent) { 
      super(kGenerateDebugMetricsEnablingProperty, Boolean.FALSE, agent.IAgent_getModuleFeedback(), kModule, agent.IAgent_getStringLocalizer());
    }
    public void set(Object newValue) { 
      fGenerateDebugMetrics = ((Boolean)newValue).booleanValue();
    }
  }

  /**
   * Changing the limit also re-enables the one-time "too many URLs" warning.
   */
  static final class BizDefVetoedURIMaxCountProperty extends IntegerConfigurationProperty { 
    private BizDefVetoedURIMaxCountProperty(IAgent agent) { 
      super(kBizDefVetoedURIPostParamsMaxNum, Integer.valueOf(1000),agent.IAgent_getModuleFeedback(), kModule, agent.IAgent_getStringLocalizer());
    }
    public void set(Object newValue) { 
      fMaxVetoedURI = ((Integer)newValue).intValue();
      fMaxVetoedURIWarningGiven = false;
    }
  }

  /**
   * When true, getBizTrxDef matches only identifying components and skips the CEM trace checks.
   */
  static final class ForceTurnOffNonIdentifyingTxnProperty extends BooleanConfigurationProperty { 
    private ForceTurnOffNonIdentifyingTxnProperty(IAgent agent) { 
      super(kForceTurnOffNonIdentifyingTxnProperty, Boolean.TRUE, agent.IAgent_getModuleFeedback(), kModule, agent.IAgent_getStringLocalizer());
    }
    public void set(Object newValue) { 
      fForceTurnOffNonIdentifyingTxn = ((Boolean)newValue).booleanValue();
    }
  }

  /**
   * Linear scan over the current prefix list; the list reference is read once, so a concurrent
   * replacement does not affect this scan.
   */
  private boolean isVetoedPostURIByPrefix(String uriString) { 
    List list = (List)fVetoedURIPrefixes.get();
    ListIterator it = list.listIterator();
    while (it.hasNext()) { 
      String prefix = (String)it.next();
      if (uriString.startsWith(prefix)) { 
        return true;
      }
    }
    return false;
  }

  /**
   * Answers true only while POST parameters are in use and the policy is "before"; a URI matches
   * by prefix first, then by exact membership in the current set.
   */
  public boolean isVetoedPostURI(Object servletURI) {
    if (fIsUsingPostParams && (fBizDefMatchPostValue == kBizDefMatchPostBefore)) {
      String uriString = servletURI.toString();
      if (isVetoedPostURIByPrefix(uriString)) { 
        return true;
      } else { 
        Set localHandle = (Set)fVetoedURI.get();
        return localHandle.contains(uriString);
      }
    }
    return false;
  }

  /**
   * Returns true only when the URI was newly added; a URI covered by a prefix, an inactive policy
   * or an unused POST state gives false.
   */
  public boolean addVetoedPostURI(Object Uri) {
    if (fIsUsingPostParams && (fBizDefMatchPostValue == kBizDefMatchPostBefore)) {
      String uriString = Uri.toString();
      if (isVetoedPostURIByPrefix(uriString)) { 
        return false;
      } else { 
        return addVetoedPostURIOnRecursion(uriString);
      }
    }
    return false;
  }

  private boolean addVetoedPostURIOnRecursion(String servletURI) { 
    Set localHandle = (Set)fVetoedURI.get();
    // A URI already in the set is not added again.
    if (localHandle.contains(servletURI)) { 
      return false;
    } else { 
      // Example with the limit at 1000: a set of 1000 entries still accepts one more and grows to
      // 1001, after which every new URI is refused.
      if (localHandle.size() > fMaxVetoedURI) { 
        if (!fMaxVetoedURIWarningGiven) { 
          fMaxVetoedURIWarningGiven = true;
          fFeedback.warn(KBizConstants.kBizDefModule, "Agent has noticed too many URLs that cannot be processed for POST parameters. Please review your configuration.");
        }
        return false;
      }
      Set newSet = new HashSet();
      newSet.addAll(localHandle);
      newSet.add(servletURI);
      // When another thread swapped the set in between, the call goes through addVetoedPostURI
      // again, which re-checks the policy and prefixes and re-reads the current set.
      if (!fVetoedURI.compareAndSet(localHandle, newSet)) { 
        return addVetoedPostURI(servletURI); // more recursion!
      }
      if (fGenerateDebugMetrics) {
          IStringEveryEventDataAccumulator acc = 
            fAgent.IAgent_getDataAccumulatorFactory().
            safeGetStringEveryEventDataAccumulator("Agent Stats|Sustainability|Post Safeguards:Vetoed URI for Post");
          // The metric receives the string form of the whole current set, not only the new URI.
          acc.IStringEveryEventDataAccumulator_addString(fVetoedURI.get().toString());
        }    
      return true;
    }
  }
  
  /**
   * Recomputes fIsUsingPostParams from both array sets and, while POST patterns exist, logs the
   * message for the current policy once per change of policy.
   */
  private void checkForPostParameters() {
    // The policy is read once so that all three checks below see the same value even if a property
    // changes it meanwhile.
    int policy = fBizDefMatchPostValue;
    if (!sRulePatternArraySetForIdentifyingComponents.containsPostPattern() 
        && 
        !sRulePatternArraySetForNonIdentifyingComponents.containsPostPattern() ) {
      fIsUsingPostParams = false;
    } else {
      fIsUsingPostParams = true;
      if (policy == kBizDefMatchPostBefore) {
        if (!fLastPostParameterMessage.equals("BizDef_Info_PostMatchBefore")) {
          fFeedback.info(KBizConstants.kBizDefModule,
              fLocalizer.IStringLocalizer_getLocalizedString("BizDef_Info_PostMatchBefore"));
        }
        // The key is stored without reset when POST patterns disappear, so a later return of the
        // same policy does not log again.
        fLastPostParameterMessage = "BizDef_Info_PostMatchBefore";
      }
      if (policy == kBizDefMatchPostAfter) {
        if (!fLastPostParameterMessage.equals("BizDef_Info_PostMatchAfter")) {
          fFeedback.info(KBizConstants.kBizDefModule,
              fLocalizer.IStringLocalizer_getLocalizedString("BizDef_Info_PostMatchAfter"));
        }
        fLastPostParameterMessage = "BizDef_Info_PostMatchAfter";
      }
      if (policy == kBizDefMatchPostNever) {
        if (!fLastPostParameterMessage.equals("BizDef_Warn_PostMatchNever")) {
          fFeedback.warn(KBizConstants.kBizDefModule,
              fLocalizer.IStringLocalizer_getLocalizedString("BizDef_Warn_PostMatchNever"));
        }
        fLastPostParameterMessage = "BizDef_Warn_PostMatchNever";
      }
    }
  }

  /**
   * Matches one request to a business transaction and caches the result in the InvocationData
   * under "BusinessTrxData" with the flag "introscope.agent.bizDefIdentified"; returns null when
   * the data is not an InvocationData, nothing can be matched or matching fails.
   */
  public IBizTrx getBusinessTransactionComponent(Object invocationData, boolean isStartTrace) {
    InvocationData data = null;
    if (invocationData instanceof InvocationData) {
      data = (InvocationData) invocationData;
    } else {
      return null;
    }
    // With no pattern sets loaded, the call proceeds only when the external business transaction
    // feature is on, in new mode and not on .NET, since only the x-apm-bt header can then give a
    // result.
    if (!isPatternSetInitialized() && !(fExternalBizDefAdm.isExternalbtFeatureOn() && !isUsingOldConfig && !isDotNet)) {
      return null;
    }
    IBizTrx result = null;
    try {
      // Cached outcome: any stored flag is reused at trace start, and a TRUE flag is reused
      // always; for example, a FALSE flag left by deferred POST matching makes a later non-start
      // call match again.
      Boolean bizDefIdentified = (Boolean) data.get("introscope.agent.bizDefIdentified");
      if (bizDefIdentified != null && (isStartTrace 
                                     ||  bizDefIdentified.booleanValue())) {
        result = (IBizTrx) data.get("BusinessTrxData");
        return result;
      }
      boolean isVerboseEnabled = fFeedback.isVerboseEnabled(KBizConstants.kBizDefModule);
      int postPolicy = fBizDefMatchPostValue;
      Map httpParams = null;
      // New mode on Java takes the map already held by the InvocationData; otherwise parameters
      // are loaded here.
      if (!isUsingOldConfig && !isDotNet) {
        httpParams = data.getServletParameterMap();
      } else {
        httpParams = new HashMap();
        ServletParameterLoader loader = new ServletParameterLoader(fAgent, fFeedback, "BizTrxTracer", httpParams);
        loader.setLoadExtraParams(true);
        // POST parameters are loaded at trace start only under "before", and after the start under
        // either "before" or "after".
        if (((isStartTrace) && (postPolicy == kBizDefMatchPostBefore)) || (!isStartTrace && (postPolicy != kBizDefMatchPostNever))) {
          loader.setLoadPostParams(true);
        }
        loader.executeSafe(data);
      }
      String method = (String) httpParams.get("HTTP Method");
      // For POST requests at trace start, "after" gives 2, "before" gives 0 and "never" gives 1;
      // after the start, "never" gives 1 and the others 0; every other method gives 1.
      int postFlag = 1;
      if ((method != null) && (method.equals("POST"))) {
        if (isStartTrace) {
          if (postPolicy == kBizDefMatchPostAfter) {
            postFlag = 2;
          } else if (postPolicy == kBizDefMatchPostBefore) {
            postFlag = 0;
          } else {
            postFlag = 1;
          }
        } else {
          if (postPolicy == kBizDefMatchPostNever) {
            postFlag = 1;
          } else {
            postFlag = 0;
          }
        }
      }
      IBizParameterSet bizParams = null;
      // Old mode builds the parameter set eagerly, new mode wraps the raw map in a
      // LazyBizParameterSetMap.
      if (isUsingOldConfig) {
        bizParams = buildBizHttpParameterSet(httpParams, isVerboseEnabled);
      } else {
        bizParams = new LazyBizParameterSetMap(this, httpParams, fAgent);
      }
      // Stored even when null, so later code can reach the same parameter set through the
      // invocation data.
      data.put("introscope.agent.bizHttpParamSet", bizParams);
      Boolean isEbtRun=false;
      Map valueMap = new HashMap();
      if (fExternalBizDefAdm.isExternalbtFeatureOn() && !isUsingOldConfig && !isDotNet) {
        //Get the parameters and extract x-apm-bt value
        String header = null;
        header = (String) httpParams.get("x-apm-bt");
        // An empty header counts as absent; once a header is present its result, even null, is
        // final and pattern matching is skipped.
        if ((header != null) && (!"".equals(header))) {
          isEbtRun=true;
          valueMap = HeaderExtractor.extractHeaderFields(header);
          if (fFeedback.isDebugEnabled(KBizConstants.kBizDefModule)) {
            fFeedback.debug(new StringBuilder("Invoking External Business Transaction Match of ")
                      .append(data.getInvocationObject().getClass().getName()).toString());
          }
          result = fExternalBizDefAdm.getEbtTrxDef(valueMap);
          if (result != null) {
            data.put("introscope.agent.bizDefIdentified", Boolean.TRUE);
            data.put("BusinessTrxData", result);
            BTThreadLocalAdministrator.getInstance().insert("BusinessTrxData", result);
            data.put("BusinessTrxDataUsedForSendingTrace", result);
            data.put("x-apm-bt", valueMap);
            fExternalBizDefAdm.addEbtProperties(valueMap, data);
          } else {
            // A header without a matching definition is still cached as identified with null data,
            // so later calls return null without matching again.
            data.put("introscope.agent.bizDefIdentified", Boolean.TRUE);
            data.put("BusinessTrxData", null);
          }
        } 
      }
      if (isEbtRun) {
         return result;
      }
      if (isPatternSetInitialized()) {
        // A null parameter set, for example from a request without recognized keys in old mode,
        // gives no match.
        result = (bizParams == null) ? null : getBizTrxDef(bizParams, postFlag, isVerboseEnabled, data);
        if (result != null) {
          // With postFlag 2 a definition that needs POST parameters cannot be trusted at trace
          // start, so the flag is stored as FALSE and null returned, letting a later non-start
          // call redo the match.
          if (postFlag == 2 && result.containsPostParams()) {
            data.put("introscope.agent.bizDefIdentified", Boolean.FALSE);
            result = null;
            return result;
          }
          if (fExternalBizDefAdm.isBRTMFeatureOn()) {
            String browserType = null;
            String browserVersion = null;
            Map cookieMap = (Map) httpParams.get("introscope.agent.HttpServletTracer.cookieParameters");
            // Both cookie values must be present; they are URL-decoded as UTF-8, and otherwise the
            // values are taken from the thread-local store.
            if (cookieMap != null && cookieMap.get("x-apm-brtm-bt-p") != null && cookieMap.get("x-apm-brtm-bt-pv") != null) {
              browserType = URLDecoder.decode(cookieMap.get("x-apm-brtm-bt-p").toString(),"UTF-8");
              browserVersion = URLDecoder.decode(cookieMap.get("x-apm-brtm-bt-pv").toString(),"UTF-8");
              if (fFeedback.isTraceEnabled()) { 
                fFeedback.trace("Browser agent cookie is found.");
              }
            } else {
              browserType = BTThreadLocalAdministrator.getInstance().getString("p");
              browserVersion = BTThreadLocalAdministrator.getInstance().getString("pv");
              if (fFeedback.isTraceEnabled()) { 
                fFeedback.trace("Browser agent cookie is not found.");
              }
            }
            if (browserType != null && browserVersion != null) {
              valueMap.put("p", browserType);
              valueMap.put("pv", browserVersion);
            }
            // The original match's id and names are captured before getBRTMTrxDef, which may
            // return a different definition; the value map keeps these original values.
            long cemID = result.getId();
            String bs = result.getBizProcessName();
            String bt = result.getBizTrxName();
            String btc = result.getBizTrxComponentName();
            result = fExternalBizDefAdm.getBRTMTrxDef(result,valueMap);
            valueMap.put("CEM_ID", String.valueOf(cemID));
            valueMap.put("bs", bs);
            valueMap.put("bt", bt);
            valueMap.put("btc", btc);
            data.put("x-apm-bt", valueMap);
          }
          // The final result, possibly the one from getBRTMTrxDef, is cached both as the business
          // transaction data and as the data used for sending traces.
          data.put("introscope.agent.bizDefIdentified", Boolean.TRUE);
          data.put("BusinessTrxData", result);
          data.put("BusinessTrxDataUsedForSendingTrace", result);
          if (fExternalBizDefAdm.isBRTMFeatureOn()) {
            BTThreadLocalAdministrator.getInstance().insert("BusinessTrxData", result);
          }
          return result;
        } else {
          // No definition matched: the request is still marked as identified with null data, so
          // later calls reuse the negative result.
          data.put("introscope.agent.bizDefIdentified", Boolean.TRUE);
          data.put("BusinessTrxData", null);
          return result;
        }
      } else {
        // Reached when no pattern sets are loaded and the external business transaction path found
        // no header.
        return null;
      }
    } catch (Throwable t) {
      // Any failure is logged and the method returns whatever result held at that moment, which is
      // null unless a definition had already been assigned.
      fFeedback.error(KBizConstants.kBizDefModule, "Error occured while matching Business Definitions");
      fFeedback.debug(KBizConstants.kBizDefModule, "Unable to match Business Definitions: ", t);
    }
    
    return result;
  }
  
  /**
   * Business definitions are in use unless introscope.biz.def.listening.enabled is false.
   */
  public boolean isFeatureOn() {
    // Before setAgent, fAgent is null and the feature reads as off; the property is read again on
    // every call.
    return fAgent != null && fAgent.IAgent_getIndexedProperties().getBooleanProperty(kBizDefListeningEnabled, true);
  }

  /**
   * Backend calls of a business transaction get its metrics whenever business definitions are in
   * use.
   */
  public boolean isBackendMetricsOn() {
    return isFeatureOn();
  }

  /**
   * A frontend's request is matched against the business definitions when the frontend starts;
   * the match is kept in the invocation data, so later calls for the same request reuse it.
   */
  public void setFirstFrontendBusinessTransaction(String txName, Object invocationData) {
    // The result is discarded; only the caching in the invocation data matters here.
    if (isFeatureOn()) {
      getBusinessTransactionComponent(invocationData, true);
    }
  }

  /**
   * @return the business transaction the frontend's request matches, or null
   */
  public IBizTrx createFirstFrontendBusinessTransaction(String txName, Object invocationData) {
    if (!isFeatureOn()) {
      return null;
    }
    return getBusinessTransactionComponent(invocationData, true);
  }

  /**
   * The start of the metric names of the business transaction the invocation belongs to, e.g.
   * "Business Segment|BP|BT|BTC:", to which a tracer appends its own metric name; null when the
   * invocation belongs to none.
   */
  public static StringBuilder createBtMetricBuilder(InvocationData data) {
    IBizTrx bizTrx = (IBizTrx) data.get("BusinessTrxData");
    if (bizTrx == null) {
      return null;
    }
    // Downstream definitions use their downstream metric name instead of the full name.
    String name = bizTrx.isDownstream() ? bizTrx.getBizDownStreamMetricName() : bizTrx.getBizFullName();
    return new StringBuilder(name).append(':');
  }

  /**
   * Returns TRUE until setAgent has read the property, and the value read there afterwards.
   */
  public static Boolean isSegmentSeparatorReplacementEnabled() {
    return segmentSeparatorReplacementEnabled;
  }
}
