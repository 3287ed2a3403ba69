package com.dorratra.introscope.agent.pmi;

import com.ibm.ws.pmi.server.DataDescriptor;
import com.ibm.ws.pmi.server.PmiRegistry;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.service.IAgentService;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;

import java.util.Enumeration;
import java.util.Map;
import java.util.Vector;

/**
 * The delegate service that PMIDelegatingService registers by class name. It is loaded only after
 * that probe finds the WebSphere PMI classes.
 */
public final class PMIService implements IAgentService {
	private static final String kPMIDataPollerName = "PMI Data Poller"; //$NON-NLS-1$

	public final int IAgentService_getServiceVersion() {
		return 2;
	}

	public final void IAgentService_startService(IAgent agent, Map parameters) throws Exception {

	    String[] modules = parseModuleRequestsFromAgentConfig( 
	      agent.IAgent_getIndexedProperties(), 
	      agent.IAgent_getModuleFeedback(), 
	      agent.IAgent_getStringLocalizer() 
	    );
	    // create and register the callback 
	    PMIDataPoller poller =  new PMIDataPoller( agent, modules );
	    agent.IAgent_getCommonHeartbeat().addBehavior( poller, kPMIDataPollerName, 
	      true, 
	      7500L, 
	      false ); 
	    
	    agent.IAgent_getModuleFeedback().info(
	    	agent.IAgent_getStringLocalizer().IStringLocalizer_getLocalizedString("Agent_PMI_PMI_Activated_Message")); //$NON-NLS-1$
	}
	
    /**
     * Returns one entry per "introscope.agent.pmi.enable.<module>" property set to true. Each
     * suffix is replaced by the first registry descriptor name that starts with it. Example: "jvm"
     * becomes "jvmRuntime" when such a descriptor exists.
     */
    String[] parseModuleRequestsFromAgentConfig( 
    	IndexedProperties config, IModuleFeedbackChannel feedback, IStringLocalizer localizer
    ) 
     throws Exception
    { 
    	Vector requestedModules = new Vector();

    // to get started we need to find all of the enabled requested PMI modules
    //   first we'll get all of the enum properties that look like: "introscope.agent.pmi.enable.jvm"
        Enumeration enumeration = config.propertyNames();
    	String enableModuleKey = "introscope.agent.pmi.enable."; //$NON-NLS-1$
 	    try {
 	      // get all possible pmi modules from the registry
 	      DataDescriptor[] ddaPMIDataDescriptors = PmiRegistry.listMembers();
	      String requestedModule = null;
	      String fullModuleName = null;
	      while (enumeration.hasMoreElements()) { 
	        String key = (String) enumeration.nextElement();
	        // An empty suffix would match every descriptor name, so the bare prefix key is
	        // skipped.
	        if (key.startsWith(enableModuleKey) && 
	            key.length() > enableModuleKey.length())
	        { 
	          // if requested in agent.profile
	    	 if (config.safeGetBooleanProperty(key, false, feedback, localizer)) {   
	          requestedModule = key.substring( enableModuleKey.length() );
	    	    //requestedModule may name a specific submodule requested in the agent.profile (ex. introscope.agent.pmi.enable.threadpools.someServer.ThreadPool#3 )
	    	      boolean matchFound = false;
	    	      for (int iDDIterator = 0;iDDIterator < ddaPMIDataDescriptors.length;iDDIterator++) {
		  	        fullModuleName = ddaPMIDataDescriptors[iDDIterator].getName();
		  	        // This is a prefix match in registry order. Two requests can resolve to the
		  	        // same full name, and the duplicate is kept.
		  	        if (fullModuleName.startsWith(requestedModule)) {
		  	          matchFound = true;
        	            // then add it with the full name
		  	          requestedModules.addElement( fullModuleName );
	    	          break;
	    	    	}
		  	      }
		  	    // Unmatched suffixes are passed to the poller unchanged.
		  	    if (!matchFound) {//add with the only knowledge we have
		  	        requestedModules.addElement( requestedModule );
		  	    }
	    	}
		  }
		}
      }
      catch (Exception e) {
		throw e;
      }
      String[] modulesArray = new String[requestedModules.size()]; 
      requestedModules.copyInto(modulesArray);
      return modulesArray;
    }
}
