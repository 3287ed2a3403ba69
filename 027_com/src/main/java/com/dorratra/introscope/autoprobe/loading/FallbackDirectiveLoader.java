/*
 * Directive loader that adds one master-list entry per configured file name, each resolved to a
 * location by the resource reader, and reports the basic precedence.
 */
package com.dorratra.introscope.autoprobe.loading;

import com.dorratra.diagnos.cmp.directives.DirectivesException;
import com.dorratra.diagnos.cmp.directives.DirectivesFileList;
import com.dorratra.diagnos.cmp.directives.parser.DGParserException;
import com.dorratra.diagnos.personality.ICompilerPersonality;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.resource.IResourceReader;
import com.dorratra.util.resource.InvalidResourceException;
import com.dorratra.util.text.IStringLocalizer;

import java.io.IOException;

public class FallbackDirectiveLoader extends ADirectiveLoader implements
		IDirectiveLoader 
{
	public FallbackDirectiveLoader(IAgent agent, IStringLocalizer localizer,
			IResourceReader resourceReader, String path,
			String[] directivesFiles, ICompilerPersonality personality)
	{
		super(agent, localizer, resourceReader, path, directivesFiles, personality);
	}

	public void loadDirectives(final DirectivesFileList masterList) throws InvalidResourceException, DirectivesException,
			DGParserException, IOException
	{
		// Uses the getter, so the names set later through updateDirectiveFiles are the ones
		// loaded.
		final String files[] = getDirectiveFiles();
		
		// A null array adds nothing; otherwise entries are added in array order.
		if (files != null) 
		{
			for (int i = 0; i < files.length; i++)
			{
				// The master list receives the resolved location, not the bare name.
				String fullPath = getResourceReader().IResourceReader_getResourceLocation(files[i]);
				
				masterList.add(fullPath);
			}
		}
	}

	public int getPrecedence()
	{
		return kBasicPrecedence;
	}
}
