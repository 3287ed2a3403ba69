/*
 * Lets a remote client write named configuration files into the agent's configuration directory
 * tree. activate reads the enabled flag and the list of allowed file names from the agent's
 * properties. It also registers this bean as a message service under a host|process|agent name
 * that is rebuilt each time the agent's negotiated name changes. A shared configuration listener
 * later refreshes the allowed list and the enabled flag without reactivation.
 * sendConfigurationFile checks the enabled flag, then the allowed name, then that the target path
 * is inside the configuration root, before writing.
 */
package com.dorratra.introscope.agent.beans.remoteconfiguration;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.util.AgentFileUtil;
import com.dorratra.introscope.spec.agent.beans.remoteconfiguration.DisabledException;
import com.dorratra.introscope.spec.agent.beans.remoteconfiguration.DisallowedException;
import com.dorratra.introscope.spec.agent.beans.remoteconfiguration.IAgentRemoteConfigurationService;
import com.dorratra.isengard.IsengardException;
import com.dorratra.isengard.container.beans.AIsengardBean;
import com.dorratra.util.IConfigurationListener;
import com.dorratra.util.INameChangeListener;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.IndexedProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class AgentRemoteConfigurationBean extends AIsengardBean implements IAgentRemoteConfigurationService {
	
	private static final String kRemoteAgentConfigurationEnabledKey = "introscope.agent.remoteagentconfiguration.enabled"; 
	private static final boolean kDefaultRemoteAgentConfigurationEnabled = true; 

	private static final String kRemoteAgentConfigurationAllowedFilesKey = "introscope.agent.remoteagentconfiguration.allowedFiles";
	/**
	 * An empty default means that when the property is absent, no file name passes isAllowed.
	 */
	private static final String[] kDefaultRemoteAgentConfigurationAllowedFiles = {};
	
	private IAgent fAgent;
    private String fAgentHost;
    private String fAgentProcess;
	private String fQualifiedAgentName;
	private INameChangeListener fChangeListener;
    private String[] fAllowedFiles;
    /**
     * Volatile because the configuration listener changes it on a configuration-change call while
     * sendConfigurationFile reads it on a service call.
     */
    private volatile boolean fActive;
    /**
     * Static, so one listener is shared by every bean instance, paired with the static flag below.
     */
    private static AgentRemoteConfigurationListener sConfigListener;
    private static boolean sAgentRemoteConfigurationInitialized = false;

    public void activate() throws IsengardException {

        fAgent = (IAgent) getBeanDescriptor().getInstanceData();
        boolean enabled = fAgent.IAgent_getIndexedProperties().safeGetBooleanProperty(kRemoteAgentConfigurationEnabledKey, kDefaultRemoteAgentConfigurationEnabled, fAgent.IAgent_getModuleFeedback(),
                		 	fAgent.IAgent_getStringLocalizer());
        fAllowedFiles = 
        	fAgent.IAgent_getIndexedProperties().safeGetSeparatedProperty(kRemoteAgentConfigurationAllowedFilesKey, ",", kDefaultRemoteAgentConfigurationAllowedFiles);
        String[] hostProcessAgent = fAgent.IAgent_getHostProcessAgentTriplet();
        fAgentHost = hostProcessAgent[0];
        fAgentProcess = hostProcessAgent[1];
        // The change listener and configuration listener are registered even when disabled, so
        // turning the property on later can still set this to true.
        fActive = true;
        if (!enabled) {
        	fActive = false;        	
        }

        // Get notified of agent name changes so that we can register new names.
        fChangeListener = new INameChangeListener() {
            public void INameChangeListener_nameChanged(final String newName) {
                try {
                    // A null name means nothing is registered yet, or the last registration
                    // failed, so there is nothing to destroy.
                    if (fQualifiedAgentName != null) {
                        destroyMessageService(IAgentRemoteConfigurationService.class, fQualifiedAgentName);
                    }
                    // Joins host, process and the new agent name with "|", giving for example
                    // "hostA|proc1|agentX".
                    fQualifiedAgentName = fAgentHost + "|" + fAgentProcess + "|" + newName;
                    if (fAgent.IAgent_getModuleFeedback().isVerboseEnabled()) {
                        fAgent.IAgent_getModuleFeedback().verbose(
                                "Registering RemoteConfigurationService for new agent name : " + fQualifiedAgentName);
                    }
                    createMessageService(IAgentRemoteConfigurationService.class, fQualifiedAgentName, new String[]{"Workstation", "Server"});
                } catch (Exception ex) {
                    fAgent.IAgent_getModuleFeedback().error(fAgent.IAgent_getModule(),
                            "Failed to re-register IAgentRemoteConfigurationService on Agent name change event.");
                    fAgent.IAgent_getModuleFeedback().debug(fAgent.IAgent_getModule(),
                            "Failed to re-register IAgentRemoteConfigurationService on Agent name change event.", ex);
                    // Cleared so the next name change does not try to destroy a service that was
                    // never created.
                    fQualifiedAgentName = null;
                }
            }
        };
        fAgent.IAgent_addNegotiatedNameChangeListener(fChangeListener);
        addRemoteAgentListener();
	}
 
    public void passivate() {
        if (fChangeListener != null) {
            fAgent.IAgent_removeNegotiatedNameChangeListener(fChangeListener);
        }
        fActive = false;
        // Also resets the static flag, so a later activate registers a fresh listener.
        removeRemoteAgentListener(sConfigListener);
        super.passivate();
    }
    
   
    
    /**
     * Takes a snapshot of the list under the lock, then compares case-insensitively with
     * surrounding whitespace ignored, so " Foo.PBD " matches "foo.pbd".
     */
    private boolean isAllowed(String fileName) {
    	String[] allowedFiles;
    	synchronized(this) {
    		allowedFiles = fAllowedFiles.clone();
    	}
		for (int i = 0; i < allowedFiles.length; i++) {
			if (fileName.trim().equalsIgnoreCase(allowedFiles[i].trim()))
				return true;
		}
		return false;
	}
    
    /**
     * Builds the comma-separated list shown in the DisallowedException message, for example
     * "a.pbd, b.pbd".
     */
    private String getAllowedList() {
    	String retString = "";
    	String[] allowedFiles;
    	synchronized(this) {
    		allowedFiles = fAllowedFiles.clone();
    	}
     	for (int i = 0; i < allowedFiles.length; i++) {
    		if (i > 0)
    			retString += ", ";
    		retString += allowedFiles[i].trim();
    	}
		return retString;
	}
    
       
    /**
     * Both paths are made canonical first, so ".." segments and links are resolved before
     * comparing. The loop climbs from the destination's parent toward the filesystem root. It
     * succeeds if it reaches agentRootDir. For root /x/config, "../other/f" resolves to
     * /x/other/f; the loop visits /x/other, /x, / and then null, so the check fails.
     */
    private boolean checkForAllowedRelativeDestinationDir(String agentRootDirStr, String destinationFileStr) throws IOException {
   		File agentRootDir = new File(agentRootDirStr).getCanonicalFile();
   		File destinationFile = new File(destinationFileStr).getCanonicalFile();
   		
   		// only allows writing files at or below the agent's configuration root directory
   		
   		File parentDir = destinationFile.getParentFile();
    	while (parentDir != null) {
    		if (parentDir.equals(agentRootDir))
    			break;
    		parentDir = parentDir.getParentFile();
    	}
    	return (parentDir != null);  
    }
    
    private boolean isActive() 
    {
    	return fActive;
    }	
    
    /**
     * Never returns false: a disabled bean throws DisabledException and a name not in the list
     * throws DisallowedException.
     */
    private boolean isAllowedAndActive(String filename) throws IOException{
    	if (! isActive()) {
    		fAgent.IAgent_getModuleFeedback().info("Failed to write to configuration file " + "... property " + kRemoteAgentConfigurationEnabledKey + " not enabled");
    		throw new DisabledException("Failed to write to configuration file ... property "+ kRemoteAgentConfigurationEnabledKey + " not enabled");
    	}
		if (! isAllowed(filename)){
			throw new DisallowedException("This agent only allows remote transfer of following files: " + getAllowedList());
		}
    	return true;
    }
    

	public void sendConfigurationFile(String fileName, String relativeDestinationDir, byte[] fileData) throws IOException {
    	// The enabled and name checks run before any path is built, so a rejected request touches
    	// no files.
    	isAllowedAndActive(fileName);

    	// The root is the directory that holds the agent's configuration resource, not the
    	// resource itself.
    	String agentConfigRootDir = new File(fAgent.IAgent_getConfigurationResource().IResource_getLocation()).getParent();
     	
    	// A null relativeDestinationDir puts the file directly in the root, for example
    	// root/f.pbd; otherwise it becomes root/sub/f.pbd.
    	String destinationFileName =  agentConfigRootDir + (relativeDestinationDir != null ? java.io.File.separator + relativeDestinationDir : "") + java.io.File.separator + fileName;
    	if (! checkForAllowedRelativeDestinationDir(agentConfigRootDir, destinationFileName))
    		throw new java.io.IOException("You can write a file only to the Introscope Agent's root directory or its subdirectories.");
    	    	
    	
    	if (fileData != null) 
    	{
	    	try
	    	{
	        	fAgent.IAgent_getModuleFeedback().info("Writing configuration file " + destinationFileName + " ...");
	        	File file = new File(destinationFileName);
	 
	        	File parent = file.getParentFile();
	        	// Permissions and owner are adjusted only for directories and files created here;
	        	// existing ones are left as they are.
	        	if (parent!=null && !parent.exists())
        	    {
	        		parent.mkdirs();
        	    	AgentFileUtil.fixGroupPermissionsAndOwner(parent);
        	    }

	        	if (!file.exists())
        	    {
        	    	file.createNewFile();
        	    	AgentFileUtil.fixGroupPermissionsAndOwner(file);
        	    }
	        		        		
	    		// Opening the stream truncates an existing file, so the new bytes replace the old
	    		// content entirely.
	    		FileOutputStream fileOut = new FileOutputStream(destinationFileName);
	    		fileOut.write(fileData);
	    		fileOut.flush();
	    		fileOut.close();
	    		
	    	}
	    	catch (IOException ioe)
	    	{
	    		// The failure is logged and then rethrown so the remote caller still receives the
	    		// IOException.
	    		fAgent.IAgent_getModuleFeedback().error("Error while writing configuration file " + destinationFileName, ioe);
	    		throw ioe;
	    	}
	    	fAgent.IAgent_getModuleFeedback().info("Configuration file " + destinationFileName + " written successfully.");
	    	return;	    	
    	}
   		// Reached only when fileData is null; an empty array is still written and yields an empty
   		// file.
   		fAgent.IAgent_getModuleFeedback().info("Configuration file " + destinationFileName + " cannot be written. Data is corrupt or missing");
   		throw new java.io.IOException("Configuration file " + destinationFileName + " cannot be written. Data is corrupt or missing");
	}
    
    
    /**
     * Uses the same default of true as activate, so a missing key counts as enabled.
     */
    public boolean isRemoteAgentConfigurationEnabled(IndexedProperties newProps) 
    {
        return newProps.getBooleanProperty(kRemoteAgentConfigurationEnabledKey, kDefaultRemoteAgentConfigurationEnabled);    	
    }
    
    public void addRemoteAgentListener()
    {
        // The static flag lets only the first activated instance register the shared listener;
        // later instances skip registration.
        if (!sAgentRemoteConfigurationInitialized) {
            sAgentRemoteConfigurationInitialized = true;
            sConfigListener = new AgentRemoteConfigurationListener(fAgent.IAgent_getModuleFeedback(), this);
            fAgent.addConfigurationListener(sConfigListener);

        }    	
    }
    
    private void removeRemoteAgentListener(AgentRemoteConfigurationListener listener)
    {
        fAgent.removeConfigurationListener(listener);
        sAgentRemoteConfigurationInitialized = false;    	
    }
        
	private static class AgentRemoteConfigurationListener implements IConfigurationListener {

    	private IModuleFeedbackChannel feedback;
    	private AgentRemoteConfigurationBean parent;
  
        private AgentRemoteConfigurationListener(IModuleFeedbackChannel feedback, AgentRemoteConfigurationBean parent) {
        	this.feedback = feedback;
        	this.parent = parent;
        }

        /**
         * Called with the new property set on each configuration change. The allowed list is
         * replaced only when its contents differ, and the enabled flag is updated only when it
         * changes. Each actual change is logged once.
         */
        public void onChange(IndexedProperties newProps) {
        	String[] allowedFiles = 
            	newProps.safeGetSeparatedProperty(kRemoteAgentConfigurationAllowedFilesKey, ",", kDefaultRemoteAgentConfigurationAllowedFiles);
            if (!Arrays.equals(parent.fAllowedFiles, allowedFiles)) {
            	synchronized(this) {
            		parent.fAllowedFiles = allowedFiles;
            		parent.fAgent.IAgent_getModuleFeedback().info("AgentRemoteConfiguration: allowed files list has been updated");
                }
            }
            
            if (parent.fActive != parent.isRemoteAgentConfigurationEnabled(newProps)) {
            	parent.fActive = parent.isRemoteAgentConfigurationEnabled(newProps);
            	if (parent.fActive)
            		parent.fAgent.IAgent_getModuleFeedback().info("AgentRemoteConfiguration has been enabled");
            	else
            		parent.fAgent.IAgent_getModuleFeedback().info("AgentRemoteConfiguration has been disabled");
            }
        }
    }
}
