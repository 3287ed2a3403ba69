/*
 * Finds the optional extensions profile by building a compound finder from the agent's properties
 * and the location of the already found agent profile. It always registers three finders first:
 * two file finders and a system resource finder. If
 * "introscope.agent.extensions.bundles.directory" is set and the agent profile is a file, it adds
 * a directory finder for "Extensions.profile" there. A relative value is resolved against the
 * agent profile's folder. It then adds a finder based on the agent jar's directory. If the agent
 * profile is a file, it finally adds one more finder for an "extensions" folder three levels above
 * that profile. A lookup given a null feedback gets a built-in feedback that does nothing.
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
import com.dorratra.util.text.AStringLocalizer;
import com.dorratra.util.text.IStringLocalizer;

import java.io.File;
import java.util.Locale;

/*
 * Depending on what arguments given to the agent, the extensions profile
 *  can be in many different places. This class does a generic search looking
 *  for the profile in standard locations, and a system property configurable
 *  location, etc.
 */
public class DefaultOptionalExtensionsProfileFinder
    implements
        IResourceFinder
{
    /**
     * Holds the compound finder built in the constructor; lookups go through it.
     */
    IResourceFinder  fFinder;
    
    /**
     * The profile resource may be null; every step that uses it checks for null and for a file
     * resource first.
     */
    public DefaultOptionalExtensionsProfileFinder(
        IAgent inAgent,
        IResource introscopeAgentProfileResource)
    {
        CompoundResourceFinder compositeFinder = new CompoundResourceFinder();

        IResourceFinder extensionsProfilePackageFinder = new FileResourceFinder(
            "com.dorratra.introscope.extensionsProfile",
            "Agent_Optional_Extensions_Profile_Generic_Name");

        compositeFinder.addResourceFinder(extensionsProfilePackageFinder);
			
        IResourceFinder extensionsProfilesFileFinder = new FileResourceFinder(
            "extensionsProfile",
            "Agent_Optional_Extensions_Profile_Generic_Name");

        compositeFinder.addResourceFinder(extensionsProfilesFileFinder);
        
        IResourceFinder extensionsProfileSystemResourceFinder = 
        	new SystemResourceResourceFinder("com.dorratra.introscope.extensionsResource",
                                             "Agent_Optional_Extensions_Profile_Generic_Name");
        
        compositeFinder.addResourceFinder(extensionsProfileSystemResourceFinder);        

        // The value is cast to String, so the property has to hold a string or be missing.
        String optionalExtensionsDirectoryValue = (String)inAgent.IAgent_getIndexedProperties().get(
            "introscope.agent.extensions.bundles.directory");
        
        // The directory is used only with a file-based agent profile, because a relative path
        // needs a real folder to resolve against.
        if(optionalExtensionsDirectoryValue != null && introscopeAgentProfileResource != null && introscopeAgentProfileResource.IResource_isFileResource())
        {
            if(ExtendedFile.isAbsolutePath(optionalExtensionsDirectoryValue) == false  && introscopeAgentProfileResource != null && introscopeAgentProfileResource.IResource_isFileResource())
            {
                //if extensions relative path, interpret relative to the agent profile
                String introscopeAgentProfileDir = (new File(introscopeAgentProfileResource.IResource_getLocation())).getParent();
                // For example, the value "ext" with the profile
                // "/opt/wily/core/config/IntroscopeAgent.profile" becomes
                // "/opt/wily/core/config/ext".
                optionalExtensionsDirectoryValue =  introscopeAgentProfileDir+File.separator+optionalExtensionsDirectoryValue;
            }
        	
            IResourceFinder systemPropertyLocationFinder = new DirectoryResourceFinder(optionalExtensionsDirectoryValue,
                                                                                             "Extensions.profile",
                                                            "Agent_Optional_Extensions_Profile_Generic_Name");
        	compositeFinder.addResourceFinder(systemPropertyLocationFinder);
        }
        
        // Added whether or not the configured directory was used, so the agent jar's "extensions"
        // folder is always part of the search.
        IResourceFinder extensionsProfileWithJarDirFinder = new AgentJarDirectoryBasedResourceFinder(
                "extensions",
                "Extensions.profile",
                "Agent_Optional_Extensions_Profile_Generic_Name");
        
        compositeFinder.addResourceFinder(extensionsProfileWithJarDirFinder);        

        if(introscopeAgentProfileResource != null && introscopeAgentProfileResource.IResource_isFileResource())
        {
            // Walks up three levels from the profile. For example,
            // "/opt/wily/core/config/IntroscopeAgent.profile" gives "/opt/wily/core/config", then
            // "/opt/wily/core", then "/opt/wily", and the search folder becomes
            // "/opt/wily/extensions".
            String wilyCoreConfig = (new File(introscopeAgentProfileResource.IResource_getLocation())).getParent();
            // Each step stops at null once the path runs out of parents, so a shallow path adds no
            // finder.
            String wilyCore = wilyCoreConfig == null ? null : (new File(wilyCoreConfig)).getParent();
            String wily = wilyCore == null ? null : (new File(wilyCore)).getParent();
            if (wily != null)
            {
            String wilyExtensions = wily+File.separator+"extensions";
            
            
            IResourceFinder systemPropertyLocationFinder = new DirectoryResourceFinder(wilyExtensions,
                    "Extensions.profile",
                "Agent_Optional_Extensions_Profile_Generic_Name");
            compositeFinder.addResourceFinder(systemPropertyLocationFinder);       	
            }
        }
        // Stored only after all the conditional finders are added, so later lookups see the
        // complete list.
        fFinder = compositeFinder;
    }
        
    private static final IResourceFinderFeedback kNullFeedback =
    	new IResourceFinderFeedback()
                {
                    public IStringLocalizer IResourceFinderFeedback_getStringLocalizer()
                    {
                        return new AStringLocalizer()
                        {
                            protected String getLocalizedString(String inKey)
                            {
                                return inKey;
                            }
    
                            protected String getLocalizedString(
                                Locale         inLocale,
                                String         inKey)
                            {
                                return inKey;
                            }
    
                            public String getFormattedLocalizedString(
                                String inKey,
                                String[] inArgs)
                            {
								return inKey + inArgs;
                            }
    
                            public String getFormattedLocalizedString(
                                Locale locale,
                                String inKey,
                                String[] inArgs)
                            {
                                return getFormattedLocalizedString(inKey, inArgs);
                            }
                            
                        };
                    }
    
                    public void IResourceFinderFeedback_feedbackStatus(String inMessage)
                    {
                    }
    
                    public void IResourceFinderFeedback_feedbackFailure(String inMessage)
                    {
                    }
    
                    public void IResourceFinderFeedback_feedbackSuccess(String inMessage)
                    {
                    }
                    
                };

	/**
	 * Passes the caller's feedback on, or the do-nothing feedback when none is given, so the
	 * finders never receive null.
	 */
	public IResource IResourceFinder_findResource(IResourceFinderFeedback inFeedback)
	{
		if (inFeedback == null)
		{
			inFeedback = kNullFeedback;
		}
		return fFinder.IResourceFinder_findResource(inFeedback);
	}
}
