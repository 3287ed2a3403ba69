package com.dorratra.introscope.agent.bizrecording;

import com.dorratra.introscope.agent.beans.AAgentBeanNameListener;
import com.dorratra.introscope.agent.beans.AAgentRemoteBean;
import com.dorratra.introscope.agent.enterprise.EnterpriseAgent;
import com.dorratra.introscope.spec.agent.beans.bizrecording.IAgentBizRecordingService;
import com.dorratra.introscope.spec.server.beans.bizrecording.EMBizRecordingCallbackWrapper;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.util.INameChangeListener;

/**
 * This is the remote bean that we expose up to the EM. The EM invokes this bean's remote
 * methods (startRecording and stopRecording). It is up to us to store the callback that
 * also gets passed in and use it operationally.
 */
public class BizRecordingServiceBean extends AAgentRemoteBean implements IAgentBizRecordingService
{
	public void startRecording(String sessionId, String ipFilter, String languageFilter, String timeout, EMBizRecordingCallbackWrapper callback)
		throws ConnectionException
	{
		BizRecordingAdministrator.getBizRecordingAdministrator(getAgent())
			.addBizRecordingSession(sessionId, ipFilter, languageFilter, timeout, callback);
	}


	public void stopRecording(String sessionId)
		throws ConnectionException
	{
		BizRecordingAdministrator.getBizRecordingAdministrator(getAgent())
			.removeBizRecordingSession(sessionId);
	}


	protected Class getServiceClass()
	{
		Class serviceClassRef = serviceClass;
		if(serviceClassRef == null)
		{
			try
			{
				serviceClassRef = Class.forName("com.dorratra.introscope.spec.agent.beans.bizrecording.IAgentBizRecordingService");
			}
			catch(ClassNotFoundException e)
			{
				throw new NoClassDefFoundError(e.getMessage());
			}

			serviceClass = serviceClassRef;
		}
		
		return serviceClassRef;
	}


	protected INameChangeListener createChangeListener()
	{
		Class serviceClass = getServiceClass();
		return new AAgentBeanNameListener(this, serviceClass)
		{
			public void INameChangeListener_nameChanged(String newName)
			{
				executeOnNameChanged(newName);
			}
		};
	}
	
	static  Class serviceClass;
}
