/*
 * Directive loader that contributes nothing: loadDirectives is empty, and the file list it reports
 * is always its own empty array.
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

import java.io.FileNotFoundException;
import java.io.IOException;

public class NullDirectiveLoader extends ADirectiveLoader implements
		IDirectiveLoader {

	/**
	 * Returned in place of the base array, so containsFile is false for any name and
	 * updateDirectiveFiles has no visible effect through getDirectiveFiles. hasDirectiveFiles
	 * still reads the array passed to the constructor.
	 */
	private String[] fFiles = new String[0]; 
	
	public NullDirectiveLoader(IAgent agent, IStringLocalizer localizer,
			IResourceReader resourceReader, String path,
			String[] directivesFiles, ICompilerPersonality personality) 
	{
		super(agent, localizer, resourceReader, path, directivesFiles, personality);
	}
	
	public String[] getDirectiveFiles() 
	{
		return fFiles;
	}

	public int getPrecedence() 
	{
		return kBasicPrecedence;
	}

	/**
	 * Leaves the master list unchanged.
	 */
	public void loadDirectives(DirectivesFileList masterList)
			throws InvalidResourceException, DirectivesException,
			FileNotFoundException, IOException, DGParserException {
		
	}
}
