/*
 * Finds the agent profile by building one compound finder in the constructor and sending each
 * search to it. Four finders are added in a fixed order: two file finders, a system resource
 * finder, and a directory finder that looks for "IntroscopeAgent.profile" under "wily". Each is
 * given the same "Agent_Profile_Generic_Name" key. The finder list is set only once, so every
 * later lookup searches the same places.
 */
package com.dorratra.introscope.agent.util;

import com.dorratra.util.finder.CompoundResourceFinder;
import com.dorratra.util.finder.FileResourceFinder;
import com.dorratra.util.finder.IResourceFinder;
import com.dorratra.util.finder.IResourceFinderFeedback;
import com.dorratra.util.finder.SystemResourceResourceFinder;
import com.dorratra.util.finder.WilyDirectoryResourceFinder;
import com.dorratra.util.resource.IResource;

/*
 * Depending on what arguments given to the agent, the Introscope profile
 *  can be in many different places. This class does a generic search looking
 *  for the profile in standard locations, and a system property configurable
 *  location, etc.
 */
public class DefaultIntroscopeFinder
    implements
        IResourceFinder
{
    /**
     * The compound finder built by the constructor; every lookup goes through it.
     */
    IResourceFinder  fFinder;
    
    public DefaultIntroscopeFinder()
    {
        // Finders are added to this compound one by one, so the order of the add calls below is
        // the order in which they are registered.
        CompoundResourceFinder compositeFinder = new CompoundResourceFinder();

        IResourceFinder profilesPackageFileFinder = new FileResourceFinder(
            "com.dorratra.introscope.agentProfile",
            "Agent_Profile_Generic_Name");

        compositeFinder.addResourceFinder(profilesPackageFileFinder);

        IResourceFinder profilesFileFinder = new FileResourceFinder(
            "agentProfile",
            "Agent_Profile_Generic_Name");

        compositeFinder.addResourceFinder(profilesFileFinder);

        

        IResourceFinder profilesSystemResourceFinder = 
            new SystemResourceResourceFinder(
                "com.dorratra.introscope.agentResource",
                "Agent_Profile_Generic_Name");

        compositeFinder.addResourceFinder(profilesSystemResourceFinder);

        // Needs both the directory name and the exact profile file name, unlike the other finders
        // above.
        WilyDirectoryResourceFinder wilyDirectoryFinder = 
            new WilyDirectoryResourceFinder("wily",
                                              "IntroscopeAgent.profile",
                                              "Agent_Profile_Generic_Name");
        compositeFinder.addResourceFinder(wilyDirectoryFinder);
        
        // Stored only after all four finders are added, so the finder is complete before any
        // lookup can run.
        fFinder = compositeFinder;
    }
        
    public IResource IResourceFinder_findResource(IResourceFinderFeedback inFeedback)
    {
        // Passes the caller's feedback on unchanged; a null feedback is not replaced here.
        return fFinder.IResourceFinder_findResource(inFeedback);
    }
}
