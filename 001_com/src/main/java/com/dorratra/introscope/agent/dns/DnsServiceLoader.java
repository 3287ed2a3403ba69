package com.dorratra.introscope.agent.dns;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.properties.hot.EnumConfigurationProperty;
import com.dorratra.util.text.IStringLocalizer;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * 
 * This class represents a singleton for loading a DNS service class
 */
public class DnsServiceLoader {

  /**
   * This is passed to DnsServiceExecutor as its maximum pool size.
   */
  public static final int          kDnsServiceExecutor_threadPoolSize_Default = 3;

  public static final String       kDnsServiceConfigName_direct               = "direct";
  public static final String       kDnsServiceConfigName_separateThread       = "separateThread";
  public static final String       kDnsServiceConfigName_disabled             = "disabled";
  public static final String       kDnsServiceConfigName                      = "introscope.agent.dns.lookup.type";

  /**
   * These indices must match the positions in fValidDnsServiceTypes and fDnsServiceClassNames. The
   * configured enum value is an index into that order, so reordering either array changes which
   * service a name selects.
   */
  public static final int          kDnsServiceIndex_direct                    = 0;
  public static final int          kDnsServiceIndex_separateThread            = 1;
  public static final int          kDnsServiceIndex_disabled                  = 2;

  public static final String       kDnsServiceWaitInMillisecondsConfigName    = "introscope.agent.dns.lookup.max.wait.in.milliseconds";

  private static final Module      kModule                                    = new Module("DnsServiceLoader");
  private static final String      kDnsServiceClassName_direct                = "com.dorratra.introscope.agent.dns.DnsServiceDirect";
  private static final String      kDnsServiceClassName_separateThread        = "com.dorratra.introscope.agent.dns.DnsServiceExecutor";
  /**
   * The disabled entry is never read, because createDnsService returns null for the disabled
   * index.
   */
  private static final String      kDnsServiceClassName_disabled              = "";

  private static final String      kDnsServiceLoader_ErrorMsgPrefix           = "Error while loading ";
  private static final String      kDnsServiceLoader_DebugMsgPrefix           = "createDnsService ";
  private static final String[]    fValidDnsServiceTypes                      = {
      kDnsServiceConfigName_direct, kDnsServiceConfigName_separateThread, kDnsServiceConfigName_disabled        };
  private static final String[]    fDnsServiceClassNames                      = {
      kDnsServiceClassName_direct, kDnsServiceClassName_separateThread, kDnsServiceClassName_disabled            };

  /**
   * The single instance is created eagerly. Its agent fields stay null until the first setAgent
   * call with a non-null agent.
   */
  private static final DnsServiceLoader kInstance                             = new DnsServiceLoader();

  private IAgent                                                              fAgent                = null;
  private ConfigurationManager                                                fConfigurationManager = null;
  private IModuleFeedbackChannel                                              fFeedback             = null;
  private IStringLocalizer                                                    fLocalizer            = null;
  private IDnsService                                                         fDnsService           = null;
  /**
   * This is true only when separateThread was configured, the executor could not be created, and
   * the direct service was used instead.
   */
  private boolean                                                             fFallback             = false;

  private DnsServiceLoader() {
  }

  public boolean isFallback() {
    return fFallback;
  }
  
  /**
   * getInstance gets the single instance of DnsServiceLoader
   * 
   * @return DnsServiceLoader to represent an instance of this class
   */
  public static DnsServiceLoader getInstance() {
    return kInstance;
  }

  /**
   * getDnsService gets the DNS service created by this loader
   * 
   * @return IDnsService the DNS service, or null if none was created
   */
  public IDnsService getDnsService() {
    // This read is not synchronized. It returns null before setAgent, for the disabled type, or
    // when creation failed.
    return kInstance.fDnsService;
  }

  /**
   * setAgent stores the first non-null agent and creates the DNS service for it
   * 
   * @param agent - agent instance
   * @return IDnsService the DNS service, or null if none was created
   */
  public IDnsService setAgent(IAgent agent) {
    // The lock is the only instance, so the service is created at most once. A null agent or any
    // later agent leaves everything unchanged and gets the existing service, which may be null.
    synchronized (kInstance) {
      if (fAgent == null && agent != null) {
        fAgent = agent;
        fConfigurationManager = fAgent.IAgent_getConfigurationManager();
        fFeedback = fAgent.IAgent_getModuleFeedback();
        fLocalizer = fAgent.IAgent_getStringLocalizer();
        if (fDnsService == null) {
          fDnsService = createDnsService();
        }
        return fDnsService;
      }
      return fDnsService;
    }
  }

  /**
   * createDnsService to create the DNS service class according to the DNS service class specified at
   * agent profile and generate proper IDnsService to be used in the agent
   * 
   * @return IDnsService to represent a DNS Service instance
   */
  private IDnsService createDnsService() {
    // The default value 1 is the index of "separateThread", so an unconfigured agent uses the
    // executor service.
    EnumConfigurationProperty dnsServiceType = new EnumConfigurationProperty( kDnsServiceConfigName,
                                                                                Integer.valueOf(1),
                                                                                getValidDnsServiceTypes(),
                                                                                null, //constraints
                                                                                null, //server command
                                                                                false, 
                                                                                false, 
                                                                                fFeedback,
                                                                                kModule,
                                                                                fLocalizer ) {
    };


    // The value is read only once, right after registration. This class creates no new service
    // when the lookup type changes later.
    fConfigurationManager.add(dnsServiceType, true);
    int serviceIndex = ((Integer) dnsServiceType.getValue()).intValue();
    return createDnsService(serviceIndex, fFeedback, fAgent);

  }

  /**
   * getValidDnsServiceTypes to get the name of valid DNS service classes
   * 
   * @return String[] to represent the array of valid classes
   */
  private static String[] getValidDnsServiceTypes() {
    return fValidDnsServiceTypes;
  }

  /**
   * createDnsService to create the DNS service instance based on the index
   * 
   * @param serviceIndex - int to represent the index of the service
   * @return IDnsService an instance of IDnsService
   */
  private IDnsService createDnsService(int serviceIndex,
                                       IModuleFeedbackChannel feedback,
                                       IAgent agent) {

    IDnsService dnsService = null;
    // Index 0 gives the direct service. Index 1 gives the executor, falling back to direct. Any
    // other index, including disabled, gives null.
    if (serviceIndex == kDnsServiceIndex_direct) {
      //directly to loader
      return createDnsServiceDirect(feedback, kDnsServiceLoader_ErrorMsgPrefix,
          kDnsServiceLoader_DebugMsgPrefix);
    }
    else if (serviceIndex == kDnsServiceIndex_separateThread) {
      //load via reflection
      dnsService = createDnsServiceSeperateThread(agent, feedback,
      	  kDnsServiceLoader_ErrorMsgPrefix,
          kDnsServiceLoader_DebugMsgPrefix);
      if (dnsService==null) {
        //load direct as a backup
        dnsService = createDnsServiceDirect(feedback, kDnsServiceLoader_ErrorMsgPrefix,
            kDnsServiceLoader_DebugMsgPrefix);
        // The flag is set even if the direct fallback also failed and returned null.
        fFallback = true;
      }
      return dnsService;
    }
    return null;
  }

  /**
   * createDnsServiceDirect to create a non executable instance of IDnsService
   * 
   * @return IDnsService DNS service instance ro represent an IDnsService instance
   */
  final IDnsService createDnsServiceDirect(IModuleFeedbackChannel feedback,
 	        String errorString, String debugString) {
    String className = fDnsServiceClassNames[kDnsServiceIndex_direct];
    // The direct class must have a public constructor taking exactly IModuleFeedbackChannel, since
    // getConstructor finds only public constructors.
    return createDnsServiceGeneral( className,
        new Class[] { IModuleFeedbackChannel.class },
        new Object[] { feedback },
        feedback,
        errorString.concat(kDnsServiceConfigName_direct).concat(" "),
        debugString.concat(kDnsServiceConfigName_direct).concat(" ") );
  }

  /**
   * createDnsServiceSeperateThread to create an executable instance of IDnsService
   * 
   * @param agent - agent instance
   * @param feedback - IModuleFeedbackChannel instance
   * @param errorString - string output if an error happes during execution
   * @param debugString - string output for debugging
   * @return IDnsService DNS service instance ro represent an IDnsService instance
   */
  final IDnsService createDnsServiceSeperateThread(IAgent agent,
                                                   IModuleFeedbackChannel feedback,
                                                   String errorString,
 	                                               String debugString) {
    String className = fDnsServiceClassNames[kDnsServiceIndex_separateThread];
    // The constructor is matched on (IAgent, Integer), so the parameter must be the boxed Integer,
    // not int.
    return createDnsServiceGeneral( className,
        new Class[] { IAgent.class, Integer.class },
        new Object[] { agent, Integer.valueOf(kDnsServiceExecutor_threadPoolSize_Default) }, 
        feedback,
        errorString.concat("seperateThread "),
        debugString.concat("seperateThread ") );
  }

  /**
   * createDnsServiceGeneral creates DNS service instances based on input string by way of reflection
   * @param   className - String representation of the class name
   * @param   constructorClassInputs - constructor's function parameter
   * @return  IDnsService DNS service instance ro represent an IDnsService instance
   */
  private final IDnsService createDnsServiceGeneral( String className,
			                             Class[] constructorClassInputs,
                                         Object[] constructorObjInputs,
                                         IModuleFeedbackChannel feedback,
                                         String errorString,
                                         String debugString) {
	    // Every error message is localized through fLocalizer, so this method needs setAgent to
	    // have run first. Each caught failure is logged with a debug trace and returns null, which
	    // lets the caller fall back.
	    Class clazz;
	    Constructor ctor;

        try {
            clazz = Class.forName(className);
            ctor = null;
        } catch (ClassNotFoundException e) {
            feedback.error(kModule,
                fLocalizer.IStringLocalizer_getLocalizedString(errorString
                    + e.getMessage()));
            feedback.debug(kModule, debugString, e);
            return null;
        }
        try {
        	ctor = clazz.getConstructor(constructorClassInputs);
        }
        catch (SecurityException e) {
          feedback.error(kModule,
                         fLocalizer.IStringLocalizer_getLocalizedString(errorString + e.getMessage()));
          feedback.debug(kModule, debugString, e);
          return null;
        }
        catch (NoSuchMethodException e) {
          feedback.error(kModule,
              fLocalizer.IStringLocalizer_getLocalizedString(errorString + e.getMessage()));
          feedback.debug(kModule, debugString, e);
          return null;
        }

        if (ctor == null)
          return null;
        try {
          Object iDnsService = null;
          // Exceptions thrown by the target constructor arrive wrapped in
          // InvocationTargetException. A ClassCastException from the cast below is not caught and
          // reaches the caller.
          iDnsService = ctor.newInstance(constructorObjInputs);
          return (IDnsService)iDnsService;
        }
        catch (IllegalArgumentException e) {
          feedback.error(kModule,
              fLocalizer.IStringLocalizer_getLocalizedString(errorString + e.getMessage()));
          feedback.debug(kModule, debugString, e);
        }
        catch (InstantiationException e) {
          feedback.error(kModule,
              fLocalizer.IStringLocalizer_getLocalizedString(errorString + e.getMessage()));
          feedback.debug(kModule, debugString, e);
        }
        catch (IllegalAccessException e) {
          feedback.error(kModule,
              fLocalizer.IStringLocalizer_getLocalizedString(errorString + e.getMessage()));
          feedback.debug(kModule, debugString, e);
        }
        catch (InvocationTargetException e) {
          feedback.error(kModule,
              fLocalizer.IStringLocalizer_getLocalizedString(errorString + e.getMessage()));
          feedback.debug(kModule, debugString, e);
        }
        return null;
    }

}
