/*
 * Agent service that, on start, wires up the agent, its feedback channel, the extension directory,
 * a ProfileWriter and a ProfileLock, then registers itself with SafetyNetServiceBroker. Writes to
 * bundle.properties arrive through writeToBundlePropertiesFile and go to the writer, which uses
 * this service's lock on the same file.
 */
package com.dorratra.introscope.agent.safetynet.properties;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.service.IDynamicService;
import com.dorratra.util.extension.ISafetyNetServiceCallback;
import com.dorratra.util.extension.SafetyNetServiceBroker;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.io.ExtendedFile;

import java.util.Map;

public class SafetyNetService implements IDynamicService, ISafetyNetServiceCallback {

	
	private IAgent fAgent;
	
	private IModuleFeedbackChannel fFeedback;
	
	private ProfileWriter fProfileWriter;
	
	private ProfileLock fProfileLock;
	
	private static final String kServiceName = "WebServicesCorrelation";
	
	private static final String kPropFileName = "bundle.properties";
	
	private static final Module kModule = new Module(kServiceName);
	
	/**
	 * Static and set on each start; getExtensionAbsolutePath reads it, so it must be set before
	 * the ProfileWriter is built.
	 */
	private static ExtendedFile extensionDir;
	
	public int IAgentService_getServiceVersion() {
		return 2;
	}

	public void IAgentService_startService(IAgent agent, Map parameters) throws Exception {
		
		fAgent = agent;
		fFeedback = fAgent.IAgent_getModuleFeedback();
		extensionDir = fAgent.IAgent_getExtensionAdministrator().
                                          getExtensionDirectoryFromServiceParameters(parameters);
		// The writer must exist before the lock, because ProfileLock's constructor asks the writer
		// for the properties file.
		fProfileWriter = new ProfileWriter(this);
		fProfileLock = new ProfileLock(this);
		// The callback is registered last, so calls only arrive once the writer and lock are in
		// place.
		SafetyNetServiceBroker.setCallback(this);
	}

	public IAgent getAgent() {
		return fAgent;
	}
	
	public IModuleFeedbackChannel getFeedback() {
		return fFeedback;
	}
	
	public static Module getModule() {
		return kModule;
	}
	
	public ProfileWriter getWriter() {
		return fProfileWriter;
	}
	
	public ProfileLock getProfileLock() {
		return fProfileLock;
	}
	
	public static String getServiceName() {
		return kServiceName;
	}
	
	public static String gePropFileName() {
		return kPropFileName;
	}
	

	public void IAgentService_stopService(IAgent agent) throws Exception {
		//NOP
	}


	public void writeToBundlePropertiesFile(String property, String value) {
		fProfileWriter.write ( property, value );
	}
	
	public static String getExtensionAbsolutePath() {
		return extensionDir.getAbsolutePath();
	}
	
}
