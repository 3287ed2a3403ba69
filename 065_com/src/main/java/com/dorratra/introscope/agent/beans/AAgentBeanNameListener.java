/*
 * Re-registers a remote agent bean's message service when the agent name changes. Any earlier
 * registration is destroyed first, the qualified name is rebuilt as host|process|newName, and the
 * service is created again for the Workstation and Server targets. Subclasses implement the
 * INameChangeListener callback and call executeOnNameChanged.
 */
package com.dorratra.introscope.agent.beans;

import com.dorratra.isengard.util.tree.EntryAlreadyExistsException;
import com.dorratra.util.INameChangeListener;

public abstract class AAgentBeanNameListener implements INameChangeListener 
{
	AAgentRemoteBean fBean;
	Class fServiceClass;
	
	public AAgentBeanNameListener(AAgentRemoteBean bean, Class serviceClass) 
	{
		fBean = bean;
		fServiceClass = serviceClass;
	}
		
	protected void executeOnNameChanged(final String newName)
	{
		try
		{
			// A null qualified name means no service was registered yet, so there is nothing to
			// destroy on the first name event.
			if (fBean.getQualifiedAgentName() != null) 
			{
				fBean.destroyMessageServiceFromListener(fServiceClass);
			}
			fBean.setQualifiedAgentName(fBean.getAgentHost() + "|" + 
					fBean.getAgentProcess() + "|" + newName);
			fBean.getAgent().IAgent_getModuleFeedback().verbose(
				"Registering " + fBean.getClass() + " for new agent name : " + 
				fBean.getQualifiedAgentName());		
			fBean.createMessageServiceFromListener(fServiceClass, 
				fBean.getQualifiedAgentName(), new String[] {"Workstation", "Server"});
		}
		catch (EntryAlreadyExistsException e)
		{
			// An existing entry is only logged at verbose level, while other failures warn and log
			// the stack trace at debug.
			fBean.getAgent().IAgent_getModuleFeedback().verbose(
					"Failed to re-register " + fBean.getClass() + 
					" on Agent name change event.");
		}
		catch (Exception e)
		{
			fBean.getAgent().IAgent_getModuleFeedback().warn(
					"Failed to re-register " + fBean.getClass() + 
					" on Agent name change event.");
			fBean.getAgent().IAgent_getModuleFeedback().debug(
					"Failed to re-register " + fBean.getClass() + 
					" on Agent name change event.", e);
		}
	}
}
