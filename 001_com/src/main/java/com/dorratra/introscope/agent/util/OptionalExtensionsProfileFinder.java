/*
 * Looks for an extension's "bundle.properties" file in a single folder, using a compound finder
 * that holds one directory finder. One constructor builds the folder from a parent directory and
 * an extension name; the other uses a path it is given directly. Lookups pass the caller's
 * feedback to that finder without changing it.
 */
package com.dorratra.introscope.agent.util;

import com.dorratra.util.finder.CompoundResourceFinder;
import com.dorratra.util.finder.DirectoryResourceFinder;
import com.dorratra.util.finder.IResourceFinder;
import com.dorratra.util.finder.IResourceFinderFeedback;
import com.dorratra.util.resource.IResource;

import java.io.File;

/*
 * A profile finder that searches for an extension's bundle.properties in
 *  a given extension directory.
 */
public class OptionalExtensionsProfileFinder
    implements
        IResourceFinder
{
    /**
     * A compound finder holding just one directory finder, set by the constructor that was called.
     */
    IResourceFinder  fFinder;
    
    public OptionalExtensionsProfileFinder(
    	String	optionalExtensionsDirPath,
		String  extName)
    {
        CompoundResourceFinder compositeFinder = new CompoundResourceFinder();

        // For example, "/opt/wily/extensions" and "myext" become "/opt/wily/extensions/myext" when
        // the separator is "/".
        String optionalExtensionDirectoryDir = optionalExtensionsDirPath+File.separator+extName;
        
        IResourceFinder extensionsSystemPropertyLocationFinder = new DirectoryResourceFinder(optionalExtensionDirectoryDir,
                                                                                             "bundle.properties",
                                                            "Agent_Optional_Extensions_Profile_Generic_Name");
        compositeFinder.addResourceFinder(extensionsSystemPropertyLocationFinder);
        
        fFinder = compositeFinder;
    }
        
    /**
     * The path is used as given, with no extension name added.
     */
    public OptionalExtensionsProfileFinder(String extensionAbsolutePath)
    {
    	CompoundResourceFinder compositeFinder = new CompoundResourceFinder();
        
        IResourceFinder extensionsSystemPropertyLocationFinder = new DirectoryResourceFinder(extensionAbsolutePath,
                "bundle.properties",
                "Agent_Optional_Extensions_Profile_Generic_Name");
        compositeFinder.addResourceFinder(extensionsSystemPropertyLocationFinder);
		
		fFinder = compositeFinder;
    }

	public IResource IResourceFinder_findResource(IResourceFinderFeedback inFeedback)
	{
		// A null feedback is passed on without change; no default feedback is put in its place.
		return fFinder.IResourceFinder_findResource(inFeedback);
	}
}
