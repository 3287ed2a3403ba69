/*
 * Loads one directives source and keeps both its raw lines and the directives parsed from them.
 * load hands the stream, with this object as handler, to DirectivesFileParser. Text lines go into
 * fText, and directive lines are parsed by DirectiveParser and appended to fDirectives. Handler
 * methods do not throw, so a parse or IO error is saved, later directives are ignored, and load
 * rethrows the error after parsing. For two persistence file names, load takes a shared lock with
 * retries before parsing and releases it afterwards. applyDirectivesToSettings then replays the
 * directives in order onto a settings builder.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.directives.apply.ParentPersistenceFileLockHelper;
import com.dorratra.diagnos.cmp.directives.apply.PersistenceFileLockHelper;
import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.directives.parser.DGParserException;
import com.dorratra.diagnos.cmp.directives.parser.DirectiveParser;
import com.dorratra.diagnos.personality.ICompilerPersonality;
import com.dorratra.util.io.ExtendedFile;
import com.dorratra.util.resource.IResourceReader;
import com.dorratra.util.resource.InvalidResourceException;
import com.dorratra.util.validate.ValidationException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public final class DirectivesFile implements IDirectiveHandler, IDirectiveCollection
{
	// hold a reference to our personality, so
	// directives can construct preprocessors, etc...
	private final ICompilerPersonality fPersonality;
	private List fDirectives;
	private Vector fText;
	private String fName;

	/**
	 * These hold the first error raised inside IDirectiveHandler_handleDirective until load can
	 * rethrow it.
	 */
	private DGParserException fSavedParserException;
	private IOException fSavedIOException;

	public DirectivesFile(ICompilerPersonality personality)
	{
		fPersonality = personality;
		fDirectives = Collections.synchronizedList(new ArrayList());
		fText = new Vector();
		fName = null;

		fSavedParserException = null;
		fSavedIOException = null;
	}

	public DirectivesFile(ICompilerPersonality personality, String name) throws DGParserException, IOException
	{
		this(personality, new File(name));
	}

	public DirectivesFile(ICompilerPersonality personality, File source) throws DGParserException, IOException
	{
		this(personality);
		// The recorded name is the canonical absolute path, which getName, compareTo and
		// DirectiveParser then receive.
		File file = new File(ExtendedFile.safeGetCanonicalPath(source));
		load(file.getAbsolutePath(), false, new FileInputStream(file));
	}

	/**
	 * Constructs a new DirectivesFile from the named resource of the given resource reader.
	 * 
	 * @param name the name of the resource to parse.
	 */
	public DirectivesFile(ICompilerPersonality personality, IResourceReader resourceReader, String name) throws DGParserException,
			InvalidResourceException, IOException
	{
		// UTF-8 is forced only for resources the reader reports as not platform-specific.
		this(personality, resourceReader.IResourceReader_getResourceLocation(name), !resourceReader.IResourceReader_isPlatformSpecific(name), resourceReader.IResourceReader_getResource(name));
	}

	/**
	 * Constructs a new DirectivesFile from the given stream as a source.
	 * 
	 * @param personality
	 * @param name name to associate with these directives
	 * @param input directives
	 * @throws DGParserException if the directives are malformed
	 * @throws IOException
	 */
	public DirectivesFile(ICompilerPersonality personality, String name, InputStream input) throws DGParserException, IOException
	{
		this(personality);
		load(name, false, input);
	}

	public DirectivesFile(ICompilerPersonality personality, String name, boolean forceUtf8, InputStream input) throws DGParserException, IOException
	{
		this(personality);
		load(name, forceUtf8, input);
	}

	/**
	 * Read once when the class loads; if set to a non-numeric value, load throws
	 * NumberFormatException.
	 */
	private static String retryTimeoutString = System.getProperty("introscope.agent.deep.persistence.retry.timeout");
	private static String retryAttemptsString = System.getProperty("introscope.agent.deep.persistence.retry.attempts.reader");
	
	private void load(String name, boolean forceUtf8, InputStream input) throws DGParserException, IOException
	{
		int count = 0;
		fName = name;

		boolean lockAcquired = false;
		boolean parentPersist = false;

		try
		{
			// Any name containing this text takes the persistence-lock path, while the second
			// branch requires an exact name match.
			if (name.contains("AutoPersist.pbd") && PersistenceFileLockHelper.initializeSuccessful)
			{
				int retryTimeout;
				if (retryTimeoutString == null) {
					retryTimeout = 500;
				} else {
					retryTimeout = Integer.parseInt(retryTimeoutString);
				}
				
				int retryAttempts;
				if (retryAttemptsString == null) {
					retryAttempts = 3;
				} else {
					retryAttempts = Integer.parseInt(retryAttemptsString);
				}

				// Waits while the helper reports a held, still-valid lock or trySharedLock returns
				// null. With the defaults of 3 attempts and 500 ms, this waits up to about 1.5 s.
				while ((count < retryAttempts) && ((PersistenceFileLockHelper.hasLock() && PersistenceFileLockHelper.isLockValid()) ||
						(PersistenceFileLockHelper.trySharedLock() == null))) {

					Thread.sleep(retryTimeout);
					count++;
				}	

				//exit directives parsing and return, if we failed to get the lock after the set retries
				if (count == retryAttempts) {
					// Returning here leaves the object with a name but no text or directives, and
					// no exception reaches the caller.
					return;
				}
				lockAcquired = true;
			}
			else if (name.length() == "JMSParentMethodPersist.pbd".length() && name.equals("JMSParentMethodPersist.pbd") && ParentPersistenceFileLockHelper.initializeSuccessful) {

				parentPersist = true;

				int retryTimeout = 500;
				int retryAttempts = 3;

				// Same wait as above, but the 500 ms and 3 attempts are fixed and not read from
				// system properties.
				while (count < retryAttempts && (ParentPersistenceFileLockHelper.hasLock() && ParentPersistenceFileLockHelper.isLockValid()
						|| ParentPersistenceFileLockHelper.trySharedLock() == null)) {
					Thread.sleep(retryTimeout);
					count++;
				}
				if (count == retryAttempts) {
					return;
				}
				lockAcquired = true;
			}

			DirectivesFileParser.parse(input, forceUtf8, this);

			// special case - re-throws the saved parser exception
			// from the handleDirective(...) method.
			throwSavedException();
		}
		catch (InterruptedException e)
		{

		}
		catch (IOException ioe)
		{
			// special case - re-throws the saved parser exception
			// from the handleDirective(...) method.
			throwSavedException();

			// Reached only when nothing was saved, so the parser's own IOException propagates.
			throw ioe;
		}
		finally
		{
			// Runs on every exit, including the early returns; the lock is released only when
			// acquired, and only to the helper that granted it.
			fSavedParserException = null;
			fSavedIOException = null;
			if(lockAcquired) {
				if (parentPersist)
					ParentPersistenceFileLockHelper.releaseLock();
				else 
					PersistenceFileLockHelper.releaseLock();
			}
				
		}

	}

	private void throwSavedException() throws DGParserException, IOException
	{

		// The parser error is checked first, though the handler saves at most one of the two
		// because it stops after the first error.
		if (fSavedParserException != null)
		{
			throw fSavedParserException;
		}
		else if (fSavedIOException != null)
		{
			throw fSavedIOException;
		}
	}

	public void IDirectiveHandler_handleTextLine(String line)
	{
		fText.addElement(line);
	}

	public void IDirectiveHandler_handleDirective(String line)
	{
		// By ignoring incoming directives that follow
		// (a) parser exception(s), we prevent directives
		// that follow a malformed directive from incorrectly
		// nullifying directives that are *not* malformed.
		if ((fSavedParserException == null) && (fSavedIOException == null))
		{
			try
			{
				// Passes the source name and the number of text lines recorded so far; a null
				// result adds nothing.
				IDirective directive = DirectiveParser.parse(fPersonality, line, fName, fText.size());
				if (directive != null)
				{
					addDirective(directive);
				}
			}
			catch (DGParserException dgpe)
			{
				fSavedParserException = dgpe;
			}
			catch (IOException ioe)
			{
				fSavedIOException = ioe;
			}
		}
	}

	public void addDirective(IDirective directive)
	{
		fDirectives.add(directive);
	}

	public String getName()
	{
		return fName;
	}

	public String getSimpleName()
	{
		// Only the last path component is kept, so files in different directories can share a
		// simple name.
		return new File(fName).getName();
	}

	public String toString()
	{
		return getSimpleName();
	}

	public List getText()
	{
		// Returns the live Vector, not a copy.
		return fText;
	}

	public int compareTo(Object o)
	{
		if (o instanceof DirectivesFile)
		{
			// Orders by full name; any other type throws ClassCastException.
			return (getName().compareTo(((DirectivesFile) o).getName()));
		}
		else
		{
			throw new ClassCastException("Invalid object compared to DirectivesFile");
		}
	}

	public Iterator getDirectives()
	{
		return fDirectives.iterator();
	}

	public void applyDirectivesToSettings(CompilerSettingsBuilder builder) throws ValidationException
	{
		Iterator iter = getDirectives();
		while (iter.hasNext())
		{
			IDirective directive = (IDirective) iter.next();
			// Directives are applied in parse order, and a ValidationException stops at the
			// failing directive, leaving the earlier ones applied to the builder.
			directive.IDirective_applyToSettings(builder);
		}
	}
}
