/*
 * Base for directive loaders. It keeps the collaborators a loader needs, which are supplied once
 * at construction, plus a replaceable array of directive file names, and leaves loadDirectives and
 * getPrecedence to subclasses. Subclasses reach the collaborators through the protected getters.
 * containsFile reads the names through getDirectiveFiles, so a subclass that overrides that getter
 * changes what containsFile sees.
 */
package com.dorratra.introscope.autoprobe.loading;

import com.dorratra.diagnos.cmp.directives.DirectivesException;
import com.dorratra.diagnos.cmp.directives.DirectivesFileList;
import com.dorratra.diagnos.cmp.directives.parser.DGParserException;
import com.dorratra.diagnos.personality.ICompilerPersonality;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.resource.IResourceReader;
import com.dorratra.util.resource.InvalidResourceException;
import com.dorratra.util.text.IStringLocalizer;

import java.io.FileNotFoundException;
import java.io.IOException;

public abstract class ADirectiveLoader implements IDirectiveLoader 
{
	private IModuleFeedbackChannel feedback;
	private IStringLocalizer localizer;

	private IResourceReader resourceReader;
	/**
	 * Volatile, so an array swapped in by updateDirectiveFiles is seen by threads that read it
	 * afterwards. The array is stored and returned by reference, not copied.
	 */
	private volatile String[] directiveFiles;
	private ICompilerPersonality personality;
	private String path;
	
	/**
	 * Precedence values for getPrecedence implementations; the fallback and null loaders both
	 * return kBasicPrecedence.
	 */
	protected static final int kSignedJARPrecedence = 2;
	protected final static int kBasicPrecedence = 3;
	protected final static int kUnifiedPrecedence = 1;
	
	/**
	 * Leaves every field null, so hasDirectiveFiles is false and the getters return null.
	 */
	protected ADirectiveLoader() {};
	
	protected ADirectiveLoader(IAgent agent, IStringLocalizer localizer, IResourceReader resourceReader, String path, String[] directivesFiles, ICompilerPersonality personality)
	{
		// The agent must be non-null; only its feedback channel is kept.
		this.feedback = agent.IAgent_getModuleFeedback();
		this.localizer = localizer;
		this.resourceReader = resourceReader;
		this.path = path;
		this.directiveFiles = directivesFiles;
		this.personality = personality;
	}
	
	protected IModuleFeedbackChannel getFeedback()
	{
		return this.feedback;
	}
	
	protected IStringLocalizer getLocalizer()
	{
		return this.localizer;
	}
	
	protected IResourceReader getResourceReader()
	{
		return this.resourceReader;
	}
	
	protected String getPath()
	{
		return this.path;
	}
	
	protected ICompilerPersonality getPersonality()
	{
		return this.personality;
	}
	
	protected boolean hasDirectiveFiles()
	{
		// Reads the field directly, not getDirectiveFiles, so an override of that getter does not
		// change this answer. A null or empty array gives false.
		if(directiveFiles != null && directiveFiles.length > 0)
			return true;
		else
			return false;
	}
	
	
	// interface method
	
	public String[] getDirectiveFiles()
	{
		return this.directiveFiles;
	}
	
	public void updateDirectiveFiles(String[] newFiles)
	{
		this.directiveFiles = newFiles;
	}
	
	public abstract void loadDirectives(DirectivesFileList masterList) throws InvalidResourceException, DirectivesException,
			FileNotFoundException, IOException, DGParserException;
	
	public abstract int getPrecedence();
	
	/**
	 * Test whether this DirectiveLoader contains a given file
	 * @param name a name of a directive file
	 * @return <code>true</code> if this loader holds the given file
	 */
	public boolean containsFile(String name)
	{		
		boolean result = false;
		
		String files[] = getDirectiveFiles();
		if (files != null && name != null)
		{
			// Exact, case-sensitive match that stops at the first hit. For files {"a.pbd","b.pbd"}
			// and the name "b.pbd", the loop ends at i=1 with true.
			for(int i = 0; i < files.length && ! result; i++)
			{
				if ( name.equals(files[i]) )
				{
					result = true;
				}
			}
		}
				
		return result;
	}
}
