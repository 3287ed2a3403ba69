package com.dorratra.introscope.autoprobe.loading.basic;

import com.dorratra.diagnos.cmp.directives.DirectivesException;
import com.dorratra.diagnos.cmp.directives.DirectivesFileList;
import com.dorratra.diagnos.cmp.directives.parser.DGParserException;
import com.dorratra.diagnos.personality.ICompilerPersonality;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.autoprobe.loading.ADirectiveLoader;
import com.dorratra.util.resource.IResourceReader;
import com.dorratra.util.resource.InvalidResourceException;
import com.dorratra.util.text.IStringLocalizer;

import java.io.IOException;

/**
 * The <code>BasicDirectiveLoader</code> class is a directive loader that adds the
 * resource locations of its configured directive files.
 */
public class BasicDirectiveLoader extends ADirectiveLoader
{
	/** Blank constructor. */
	public BasicDirectiveLoader()
	{
		super();
	}
	
	/**
	 * Creates a new <code>BasicDirectiveLoader</code>.
	 * 
	 * @param 	agent				the agent to use.
	 * @param 	localizer			the localizer to use.
	 * @param 	resourceReader		the resource reader to use.
	 * @param 	extensionPath		the extension path.
	 * @param	directiveFiles		the names of the directive files. May be <code>null</code>.
	 * @param 	personality			the compiler personality to use.
	 */
	public BasicDirectiveLoader(IAgent agent, IStringLocalizer localizer, IResourceReader resourceReader,
		String extensionPath, String[] directiveFiles, ICompilerPersonality personality)
	{
		super(agent, localizer, resourceReader, extensionPath, directiveFiles, personality);
	}
	
	/**
	 * Adds the resource location of each directive file to the given list.
	 *
	 * @param 	masterList					the {@link DirectivesFileList} to add results to.
	 * 
	 * @throws 	InvalidResourceException
	 * @throws 	DirectivesException
	 * @throws	DGParserException
	 * @throws	IOException
	 */
	public void loadDirectives(DirectivesFileList masterList) 
		throws InvalidResourceException, DirectivesException, DGParserException, IOException
	{
		String[] ext = getDirectiveFiles();
		
		// A null file list, which the constructor allows, adds nothing and leaves the master list
		// unchanged.
		if (ext != null)
		{
			// Locations are appended in the order the files were configured. If a lookup throws,
			// entries already added stay in the master list.
			for (int i = 0; i < ext.length; ++i)
			{
				// The configured name is resolved through the resource reader, so the list
				// receives the resolved location rather than the name.
				String inputFile = getResourceReader().IResourceReader_getResourceLocation(ext[i]);
					
				masterList.add(inputFile);
			}
		}
	}
	
	/**
	 * Returns the precedence of this loader.
	 * 
	 * @return	the precedence of this loader.
	 */
	public int getPrecedence()
	{
		// Fixed value, the same for every instance whatever files are configured.
		return 3;
	}
}
