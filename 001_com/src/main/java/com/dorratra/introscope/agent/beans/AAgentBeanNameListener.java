/*
 * Base for listeners that move a remote bean's message service to a new qualified name. Subclasses
 * implement nameChanged and call executeOnNameChanged. That method destroys the old service,
 * stores "host|process|newName" on the bean, logs it and creates the service again. Failures are
 * logged and never rethrown.
 */
package com.dorratra.introscope.agent.beans;

import com.dorratra.isengard.util.tree.EntryAlreadyExistsException;
import com.dorratra.util.INameChangeListener;

public abstract class AAgentBeanNameListener implements INameChangeListener
{
    AAgentRemoteBean fBean;
    Class fServiceClass;
    
	public AAgentBeanNameListener(AAgentRemoteBean bean, Class serviceClass) {
		fBean = bean;
        fServiceClass = serviceClass; 
	}
	
	protected void executeOnNameChanged(String newName) {
		try
		{
			// On the first notice no name is stored yet, so there is nothing to destroy.
			if(fBean.getQualifiedAgentName() != null)
				fBean.destroyMessageServiceFromListener(fServiceClass);
			
			// The new name is kept even if the creation below fails.
			fBean.setQualifiedAgentName(fBean.getAgentHost() + "|" + fBean.getAgentProcess() + "|" + newName);
            
            fBean.getAgent().IAgent_getModuleFeedback().verbose("Registering " + fBean + " for new agent name : " 
            		+ fBean.getQualifiedAgentName());
            
			fBean.createMessageServiceFromListener(fServiceClass, fBean.getQualifiedAgentName(),
    			new String[] {"Workstation", "Server"});
		}
		catch (EntryAlreadyExistsException ex)
		{
            // An entry that already exists is logged only at verbose level and treated as
            // harmless.
            fBean.getAgent().IAgent_getModuleFeedback().verbose("Failed to re-register " + fBean + " on Agent name change event.");
			//Quietly fail, this is a "not an error"
		}
        catch (Exception e)
        {
            // Other failures log a warning, and the stack trace is logged at debug level.
            fBean.getAgent().IAgent_getModuleFeedback().warn("Failed to re-register " + fBean + " on Agent name change event.");
            fBean.getAgent().IAgent_getModuleFeedback().debug("Failed to re-register " + fBean + " on Agent name change event.", e);
        }	
	}
}
