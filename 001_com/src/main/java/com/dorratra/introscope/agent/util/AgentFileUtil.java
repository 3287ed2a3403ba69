package com.dorratra.introscope.agent.util;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.resource.IResource;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.GroupPrincipal;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Set;

/**
 * AgentFileUtil fixes file permissions and owner before they are read/written.
 */
public class AgentFileUtil {

	//Instance of AgentFileUtil
	public static AgentFileUtil instance;

	private IAgent agent = null;
	
	// The agent's feedback channel.
	private IModuleFeedbackChannel feedback;
	
	// The agent's configuration resource
	private IResource agentResource;

	// Agents shared group owner
	private GroupPrincipal agentGroup;
	
	// Is file system POSIX compliant?
	private boolean isPosix;
	
	// Is agent set to be group writable
	// false is default
	private boolean isAgentSharedByGroup = false;
	
	// Key that controls granting group restrict access to files.
	private final String agentSharedByGroupKey = "introscope.agent.shared.posix.group";
	
	/**
	 * Initializes the AgentFileUtil
	 * @param agent
	 */
	public static void initialize(IAgent agent) {
		// Each call replaces the singleton. Until the first call, fixGroupPermissionsAndOwner does
		// nothing.
		instance = new AgentFileUtil();
		instance.initializeAgent(agent);
	}

	/**
	 * Make sure groups have same permissions and owner as owner.
	 * 
	 * IAgent must be loaded prior to any call of this method.
	 * 
	 * @param file
	 */
	public static void fixGroupPermissionsAndOwner(File file) {

		if (instance != null) {
			instance._fixGroupPermissions(file);
		}

	}

	private void initializeAgent(IAgent agent) {

		// quick return if an agent can't be retrieved
		if (agent == null) return;
		
		this.agent = agent;
		this.feedback = agent.IAgent_getModuleFeedback();
		IndexedProperties props = agent.IAgent_getIndexedProperties();
		try{

			FileSystem fs = FileSystems.getDefault();
			// The group-sharing property is read only on POSIX file systems. Elsewhere files are
			// never changed.
			this.isPosix = fs.supportedFileAttributeViews().contains("posix");

			//read property that says group gets restricted access. Only care if Posix compliant.
			if (this.isPosix) {
				// Let's determine if we are enabled
				this.isAgentSharedByGroup = props.getBooleanProperty(agentSharedByGroupKey, isAgentSharedByGroup);

				// Let's find the current Agents group. Unitl we are enabled we don't care.
				if(this.isAgentSharedByGroup){
					this.agentResource = agent.IAgent_getConfigurationResource();
					File profileFile = new File (agentResource.IResource_getLocation());

					Path profilePath = profileFile.toPath();
					// The group comes from the profile file itself, not from a link target. If
					// this read fails, sharing stays enabled with a null group, so later files get
					// permission changes only.
					this.agentGroup = Files.readAttributes(profilePath, PosixFileAttributes.class, LinkOption.NOFOLLOW_LINKS).group();

				}
			}
			
		}
		catch (IOException ioe) {
			// feedback is assigned before the try, so it is available to both handlers.
			this.feedback.error(ioe);
		}
		catch (Exception e) {
			this.feedback.error(e);
		}
	}
	
	private void _fixGroupPermissions(File file) {
		
		// quick return if an agent can't be retrieved
		if (this.agent == null) return;
		
		// if POSIX compliant and the agent has been configured to allow for group access 
		if(this.isPosix && this.isAgentSharedByGroup){
				
			try {
		
				Path path = file.toPath();
				// File system supports POSIX permissions
				Set<PosixFilePermission> perms = Files.getPosixFilePermissions(path);

				if (perms != null) {
					if (perms.contains(PosixFilePermission.OWNER_READ)) {
						perms.add(PosixFilePermission.GROUP_READ);
					}
					if (perms.contains(PosixFilePermission.OWNER_WRITE)) {
						perms.add(PosixFilePermission.GROUP_WRITE);
					}
					if (perms.contains(PosixFilePermission.OWNER_EXECUTE)) {
						perms.add(PosixFilePermission.GROUP_EXECUTE);
					}

					Files.setPosixFilePermissions(path, perms);
				} // else don't do anything.

				// lets do the group now, if there is anything to do

				if(this.agentGroup != null) {
					// NOFOLLOW_LINKS means that for a symbolic link the group of the link itself
					// is changed.
					PosixFileAttributeView fileAttributeView = Files.getFileAttributeView(path, PosixFileAttributeView.class, LinkOption.NOFOLLOW_LINKS);
					fileAttributeView.setGroup(this.agentGroup);
				}
				
			}
			catch (IOException ioe) {
				// An IOException is logged, not thrown. A failure while setting permissions also
				// skips the group change.
				this.feedback.error(ioe);
			} 	

		}
		// else nothing to do
	}
	
}
