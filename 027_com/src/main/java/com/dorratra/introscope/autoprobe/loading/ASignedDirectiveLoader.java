package com.dorratra.introscope.autoprobe.loading;

import com.dorratra.diagnos.personality.ICompilerPersonality;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.resource.IResourceReader;
import com.dorratra.util.text.IStringLocalizer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.CodeSigner;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Accepts a jar's entries only if each one's certificate checks out against a public key taken
 * from the jar at getPath().
 */
public abstract class ASignedDirectiveLoader extends ADirectiveLoader implements IDirectiveLoader 
{
	private Set publicKeys;
	private final static int kBufSize = 1024;
	
	// This buffer is not re-entrant!
	public static byte[] tempBuf = new byte[kBufSize] ;
	
	protected ASignedDirectiveLoader(IAgent agent, IStringLocalizer localizer, IResourceReader resourceReader, String path, String[] directivesFiles, ICompilerPersonality personality)
	{
		super(agent, localizer, resourceReader, path, directivesFiles, personality);
		// Keys are read once, here; a failure leaves the set empty or partial.
		this.publicKeys = getPublicKeys();
	}
	
	/**
	 * Extracts a specified JarFile and verifies the certificate of each entry. If
	 * verification is successful the List of JarEntries is returned, otherwise null.
	 * The order of JarEntries in the List is the same as from a traversal of the Jars entries.
	 */
	public List /*<JarEntry>*/ extractAndVerify(JarFile jarFile) 
	{
		List verifiedEntries = new ArrayList();
		boolean isJarValid = true;
		// Stops at the first entry that fails, so later entries are never read or warned about.
		for(Enumeration jarEntries = jarFile.entries(); jarEntries.hasMoreElements() && isJarValid;)
		{
			JarEntry entry = (JarEntry)jarEntries.nextElement();
			isJarValid &= verifySingleEntry(entry, jarFile, this.publicKeys, verifiedEntries);
		}
		
		if ( !isJarValid )
		{
			// Any failure discards the whole list; an empty jar gives an empty list, not null.
			verifiedEntries = null;
		}
		
		return verifiedEntries;
	}

	private boolean verifySingleEntry(final JarEntry entry, final JarFile file, final Set keys, final List verifiedList) 
	{
		boolean hasValidated = false;
		// Directories and any name starting with meta-inf, in any case, pass without a signature
		// check.
		if ( entry.isDirectory() || entry.getName().toLowerCase().startsWith("meta-inf"))
		{
			hasValidated = true;
		}
		else
		{
			// The entry must be read to the end before getCertificates() returns anything; a read
			// error rejects the entry.
			if ( verifyStream(entry, file) )
			{
				CodeSigner[] signers = entry.getCodeSigners();
				// An unsigned entry has no signers and fails.
				if (signers != null)
				{
					// One signer whose own certificate holds one of our keys is enough; the loop
					// stops there, so each entry is added once.
					for(int i=0; i<signers.length && !hasValidated; i++)
					{
						List path = signers[i].getSignerCertPath().getCertificates();
						if (!path.isEmpty() && keys.contains(((Certificate) path.get(0)).getPublicKey()))
						{
							hasValidated = true;
							verifiedList.add(entry);
						}
					}
				}
			}
		}
		
		if ( !hasValidated)
		{
			// Warns once for each rejected entry, including one that failed to read.
			getFeedback().warn(getLocalizer().IStringLocalizer_getFormattedLocalizedString("Directive_Loader_Validation_Failed_No_Key_Match", entry.getName()));
		}
		
		return hasValidated;
	}
	
	private boolean verifyStream(final JarEntry entry, final JarFile file) 
	{
		boolean result = false;
		InputStream stream = null;
		try
		{
			stream = file.getInputStream(entry);
			while (stream.read(tempBuf) > 0);
			// True only once the whole entry has been read.
			result = true;
		}
		catch (IOException ex)
		{
			getFeedback().error(getLocalizer().IStringLocalizer_getLocalizedString("Directive_Loader_Err_Verifying_Stream"));
		}
		finally
		{
			if ( stream != null )
			{
				try
				{
					// A close failure is ignored and leaves the result as it is.
					stream.close();
				}
				catch (IOException e)
				{	
				}
			}
		}
		return result;
	}
	

	/**
	 * Extracts public keys from ourself
	 */
	protected Set getPublicKeys()
	{
		// On any failure the keys gathered so far are returned, possibly none; with none, every
		// signed entry is rejected.
		final Set result = new HashSet();
		try
		{
			final File thisJarFile = new File(getPath());
			final JarFile jFile = new JarFile(thisJarFile);
			
			for(Enumeration entries = jFile.entries(); entries.hasMoreElements(); )
			{
				final JarEntry entry = (JarEntry)entries.nextElement();
				// The entry must be read fully before its certificates are available
				verifyStream(entry, jFile);
				
				CodeSigner[] signers = entry.getCodeSigners();
				if (signers != null)
				{
					for(int i=0; i<signers.length; i++)
					{
						// Only the signer's own certificate is used; issuer certificates in its chain are not.
						List path = signers[i].getSignerCertPath().getCertificates();
						if (!path.isEmpty())
						{
							// The set drops duplicate keys from certificates shared by many entries.
							result.add(((Certificate) path.get(0)).getPublicKey());
						}
					}
				}
			}
		}
		catch (ThreadDeath td)
		{
			// ThreadDeath is rethrown so the thread can still be stopped.
			throw td;
		}
		catch (Throwable t)
		{
			// Errors while reporting are swallowed so the method still returns its set.
			try
			{
				getFeedback().error("An exception occurred getting public keys.");
				getFeedback().verbose(t);
			}
			catch (ThreadDeath td2)
			{
				throw td2;
			}
			catch (Throwable ignored)
			{}
		}
		return result;
	}
}
