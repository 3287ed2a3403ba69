/*
 * Wraps a compound finder holding a single directory finder that looks for bundle.properties in
 * one extension directory, and delegates every lookup to it.
 */
package com.dorratra.introscope.agent.util;

import com.dorratra.util.finder.CompoundResourceFinder;
import com.dorratra.util.finder.DirectoryResourceFinder;
import com.dorratra.util.finder.IResourceFinder;
import com.dorratra.util.finder.IResourceFinderFeedback;
import com.dorratra.util.resource.IResource;

import java.io.File;

public class OptionalExtensionsProfileFinder implements IResourceFinder {
	IResourceFinder fFinder;

	public OptionalExtensionsProfileFinder (String optionalExtensionsDirPath, String extName) {
		CompoundResourceFinder resourceFinder = new CompoundResourceFinder ();

		// Joins the parent path and the extension name with the platform separator, e.g. /opt/ext
		// and myExt give /opt/ext/myExt on Unix.
		String optionalExtensionDirectoryDir = optionalExtensionsDirPath + File.separator + extName;
		
		resourceFinder.addResourceFinder (
				new DirectoryResourceFinder (
					optionalExtensionDirectoryDir,
					"bundle.properties",
					"Agent_Optional_Extensions_Profile_Generic_Name"
					)
				);
		
		fFinder = resourceFinder;
	}

	/**
	 * Uses the given directory as it stands, with no joining.
	 */
	public OptionalExtensionsProfileFinder (String extensionAbsolutePath) {
		CompoundResourceFinder resourceFinder = new CompoundResourceFinder ();

		resourceFinder.addResourceFinder (
				new DirectoryResourceFinder (
						extensionAbsolutePath,
					"bundle.properties",
					"Agent_Optional_Extensions_Profile_Generic_Name"
					)
				);
		
		fFinder = resourceFinder;
	}

	@Override
	public IResource IResourceFinder_findResource (IResourceFinderFeedback feedback) {
		return fFinder.IResourceFinder_findResource (feedback);
	}
}
