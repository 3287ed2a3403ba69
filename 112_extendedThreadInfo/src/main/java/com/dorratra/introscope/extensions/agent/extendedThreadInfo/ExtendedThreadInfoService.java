/*
 * Starts the extended thread info poller once the running JVM's version is found to be supported.
 * doStartService reads the java.version system property and compares it with a comma separated
 * list taken from the agent's indexed properties, falling back to 1.5 and 1.6. It then either
 * reports an error and returns, or runs an ExtendedThreadInfoPollerWorker on a new named thread
 * and reports success through the agent's module feedback channel.
 */
package com.dorratra.introscope.extensions.agent.extendedThreadInfo;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.service.ASimpleService;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.wilyassert.Assertion;

import java.util.Map;
import java.util.Properties;

public class ExtendedThreadInfoService extends ASimpleService {
    /**
     * Property key whose comma separated value replaces supportedJavaVersionsDefaultValues when it
     * is set.
     */
    private static String  INTROSCOPE_AGENT_EXT_EXTENDED_THREAD_SUPPORTED_JVM_VERSIONS = "introscope.agent.ext.extendedmemory.supported.jvm.versions";
    
	public ExtendedThreadInfoService() {
		super("ExtendedThreadInfoService");
	}

	/**
	 * Used when the property is absent; each entry is tested as a substring of java.version.
	 */
	private String[]                supportedJavaVersionsDefaultValues                 = { "1.5", "1.6"};

	public void doStartService(IAgent agent,Map properties) throws Exception {
	    
	    Module module   = new Module(super.getClass().getSimpleName());
	    IModuleFeedbackChannel feedbackChannel   = agent.IAgent_getModuleFeedback();

	    Assertion.wilyAssert(Assertion.gEnabled && agent!= null);
        
	    
	    Properties localProperties = System.getProperties();
        
	    //extract current used java version
        String  value                            = (String) localProperties.get("java.version");
        
        //check if supported extended thread info can be used
        boolean testSupport                 = false;

        String[] supportedJavaVersions = agent.IAgent_getIndexedProperties().safeGetSeparatedProperty(INTROSCOPE_AGENT_EXT_EXTENDED_THREAD_SUPPORTED_JVM_VERSIONS,",",supportedJavaVersionsDefaultValues);
        
        //check the version supported for enabling support here
        for (int i = 0;i < supportedJavaVersions.length; i++) {
            // This is a substring test, not equality: java.version 1.6.0_45 contains 1.6 and
            // passes, and the loop stops at the first entry found.
            testSupport = (value.indexOf(supportedJavaVersions[i]) != -1);
            if (testSupport) break;
        }


        // When no entry matches, no thread is started and the method returns normally, so the
        // failure shows only as this error message.
        if (!testSupport) {
            feedbackChannel.error(module,new StringBuffer().append("ExtendedThreadInfo Service couldn't be started! JVM version '").append(value).append("' is NOT supported!").toString());
            return;
        }
        
        // launch the extended thread info poller
        
        Thread pollerWorkerThread = new Thread(new ExtendedThreadInfoPollerWorker(agent));
        
        pollerWorkerThread.setName("Extended Thread Info");
        // The poller runs on its own thread, so doStartService returns without waiting for it.
        pollerWorkerThread.start();
        
        feedbackChannel.info(module,"ExtendedThreadInfo Service has started.");
	    
	}

}
