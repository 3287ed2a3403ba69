/*
 * Builds a compound resource finder for the optional extensions profile and answers every lookup
 * by delegating to it. The constructor adds candidates in a set order: two file finders and a
 * system-resource finder keyed by fixed names, an Extensions.profile finder under the directory
 * named by the agent property, one based on the agent jar's extensions directory, and one under an
 * extensions directory three levels above the agent profile.
 */
package com.dorratra.introscope.agent.util;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.finder.AgentJarDirectoryBasedResourceFinder;
import com.dorratra.util.finder.CompoundResourceFinder;
import com.dorratra.util.finder.DirectoryResourceFinder;
import com.dorratra.util.finder.FileResourceFinder;
import com.dorratra.util.finder.IResourceFinder;
import com.dorratra.util.finder.IResourceFinderFeedback;
import com.dorratra.util.finder.SystemResourceResourceFinder;
import com.dorratra.util.io.ExtendedFile;
import com.dorratra.util.resource.IResource;

import java.io.File;

public class DefaultOptionalExtensionsProfileFinder implements IResourceFinder {
	IResourceFinder fFinder;

	public DefaultOptionalExtensionsProfileFinder (IAgent agent, IResource introscopeAgentProfileResource) {
		CompoundResourceFinder resourceFinder = new CompoundResourceFinder ();
		resourceFinder.addResourceFinder (
			new FileResourceFinder ("com.dorratra.introscope.extensionsProfile", "Agent_Optional_Extensions_Profile_Generic_Name")
		);
		resourceFinder.addResourceFinder (
			new FileResourceFinder ("extensionsProfile", "Agent_Optional_Extensions_Profile_Generic_Name")
		);
		resourceFinder.addResourceFinder (
				new SystemResourceResourceFinder ("com.dorratra.introscope.extensionsResource", "Agent_Optional_Extensions_Profile_Generic_Name")
			);
		
		// The property value is cast to String. Its directory finder is added only when the value
		// is set and the agent profile is a real file, because a relative value is resolved
		// against that file's directory.
		String optionalExtensionsDirectoryValue = (String) agent.IAgent_getIndexedProperties().get ("introscope.agent.extensions.bundles.directory");
		
		if( optionalExtensionsDirectoryValue != null && introscopeAgentProfileResource != null &&
				introscopeAgentProfileResource.IResource_isFileResource() ) {
			
			if ( !ExtendedFile.isAbsolutePath (optionalExtensionsDirectoryValue) && introscopeAgentProfileResource != null &&
				introscopeAgentProfileResource.IResource_isFileResource ()
			) {
				// E.g. profile /opt/agent/core/config/agent.profile with the value ext/bundles
				// gives /opt/agent/core/config/ext/bundles on Unix.
				String introscopeAgentProfileDir = new File (introscopeAgentProfileResource.IResource_getLocation ()).getParent ();
				optionalExtensionsDirectoryValue = introscopeAgentProfileDir + File.separator + optionalExtensionsDirectoryValue;
			}
			
			resourceFinder.addResourceFinder (
					new DirectoryResourceFinder (
						optionalExtensionsDirectoryValue,
						"Extensions.profile",
						"Agent_Optional_Extensions_Profile_Generic_Name"
						)
					);
		}

		/*
		 *  the extensions directory may also be found relative to the directory of the agent jar
		 */		
		
		resourceFinder.addResourceFinder (
			new AgentJarDirectoryBasedResourceFinder ("extensions","Extensions.profile",
			    "Agent_Optional_Extensions_Profile_Generic_Name")
				);
		
		// Walks up three parents: /a/b/c/agent.profile gives /a/b/c, then /a/b, then /a, so
		// /a/extensions is searched. A profile fewer than three levels deep gets a null parent,
		// and this finder is skipped.
		if( introscopeAgentProfileResource != null && introscopeAgentProfileResource.IResource_isFileResource() ) {
			String wilyCoreConfig = new File(introscopeAgentProfileResource.IResource_getLocation()).getParent();
			String wilyCore = wilyCoreConfig == null ? null : new File(wilyCoreConfig).getParent();
			String wily = wilyCore == null ? null : new File(wilyCore).getParent();
			if (wily != null) {
			
			// extensions directory three levels above the agent profile
			String wilyExtensions = wily + File.separator + "extensions";
			
			resourceFinder.addResourceFinder (
					new DirectoryResourceFinder (
							wilyExtensions,
						"Extensions.profile",
						"Agent_Optional_Extensions_Profile_Generic_Name"
						)
					);
			}
		}
		
		fFinder = resourceFinder;
	}
	
	/**
	 * Passes the caller's feedback unchanged to the compound finder built in the constructor.
	 */
	@Override
	public IResource IResourceFinder_findResource (IResourceFinderFeedback feedback) {
		return fFinder.IResourceFinder_findResource (feedback);
	}
}
