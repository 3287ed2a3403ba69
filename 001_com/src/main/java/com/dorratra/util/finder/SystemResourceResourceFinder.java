/*
 * Reads a resource name from a system property and asks the system class loader for it, reporting
 * each step to the optional feedback through localized messages. A file URL becomes a file-based
 * resource. Any other URL, or a file URL that is not a valid URI, is wrapped in a read-only URL
 * resource whose reader resolves names against the URL and whose writer refuses every write.
 */
package com.dorratra.util.finder;

import com.dorratra.util.resource.FileBasedResource;
import com.dorratra.util.resource.IResource;
import com.dorratra.util.resource.IResourceReader;
import com.dorratra.util.resource.IResourceWriter;
import com.dorratra.util.resource.InvalidResourceException;
import com.dorratra.util.text.IStringLocalizer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * Finds the resource on the system class path that a system property names.
 */
public class SystemResourceResourceFinder implements IResourceFinder
{
	private final String fSystemPropertyKey;
	private final String fGenericNameKey;

	/**
	 * @param systemPropertyKey the system property whose value is the resource's name
	 * @param genericNameKey the message key of the resource's name
	 */
	public SystemResourceResourceFinder(String systemPropertyKey, String genericNameKey)
	{
		fSystemPropertyKey = systemPropertyKey;
		fGenericNameKey = genericNameKey;
	}

	public IResource IResourceFinder_findResource(IResourceFinderFeedback feedback)
	{
		String name = System.getProperty(fSystemPropertyKey);
		// An unset or blank property ends the search with a status report and no resource.
		if (name == null || name.trim().length() == 0)
		{
			report(feedback, 0, "Resource_Finder_Property_Not_Set_Message", fSystemPropertyKey);
			return null;
		}
		name = name.trim();
		report(feedback, 0, "Resource_Finder_Looking_Message", name);
		// Class loader resource names carry no leading slash, so one is stripped:
		// "/conf/a.properties" is looked up as "conf/a.properties".
		URL url = ClassLoader.getSystemResource(name.startsWith("/") ? name.substring(1) : name);
		if (url == null)
		{
			report(feedback, 1, "Resource_Finder_Not_Found_Message", name);
			return null;
		}
		report(feedback, 2, "Resource_Finder_Found_Message", url.toString());
		if ("file".equals(url.getProtocol()))
		{
			try
			{
				// Going through the URI decodes escapes such as %20 in the path, giving a plain
				// file path.
				return new FileBasedResource(new File(url.toURI()).getPath());
			}
			catch (URISyntaxException e)
			{
				// not a plain file URL: read it as a URL
			}
		}
		return new UrlResource(url);
	}

	/**
	 * @param kind 0 status, 1 failure, 2 success
	 */
	private void report(IResourceFinderFeedback feedback, int kind, String messageKey, String where)
	{
		if (feedback == null)
		{
			return;
		}
		IStringLocalizer localizer = feedback.IResourceFinderFeedback_getStringLocalizer();
		// The message gets the localized resource name as its first argument and the place as its
		// second.
		String message = localizer.IStringLocalizer_getFormattedLocalizedString(messageKey,
			localizer.IStringLocalizer_getLocalizedString(fGenericNameKey), where);
		if (kind == 0)
		{
			feedback.IResourceFinderFeedback_feedbackStatus(message);
		}
		else if (kind == 1)
		{
			feedback.IResourceFinderFeedback_feedbackFailure(message);
		}
		else
		{
			feedback.IResourceFinderFeedback_feedbackSuccess(message);
		}
	}

	/**
	 * A read-only resource at a URL (such as an entry of a jar); names given to its reader are
	 * taken relative to the URL.
	 */
	private static final class UrlResource implements IResource, IResourceReader, IResourceWriter
	{
		private final URL fURL;

		UrlResource(URL url)
		{
			fURL = url;
		}

		public InputStream IResource_getContents() throws IOException
		{
			// Contents and source contents are the same stream, opened afresh on each call.
			return fURL.openStream();
		}

		public InputStream IResource_getSourceContents() throws IOException
		{
			return fURL.openStream();
		}

		public String IResource_getLocation()
		{
			return fURL.toString();
		}

		public URL IResource_getURL()
		{
			return fURL;
		}

		public boolean IResource_isFileResource()
		{
			return false;
		}

		public IResourceReader IResource_getResourceReader()
		{
			// The resource is its own reader and writer; as a writer it only refuses.
			return this;
		}

		public IResourceWriter IResource_getResourceWriter()
		{
			return this;
		}

		private URL resolve(String name) throws InvalidResourceException
		{
			try
			{
				// Relative names resolve by URL rules against the URL's directory: for a URL
				// ending in a/b.properties, the name c.properties gives a/c.properties.
				return new URL(fURL, name);
			}
			catch (MalformedURLException e)
			{
				throw new InvalidResourceException("Cannot resolve " + name + " against " + fURL, e);
			}
		}

		public InputStream IResourceReader_getResource(String name) throws InvalidResourceException
		{
			URL url = resolve(name);
			try
			{
				return url.openStream();
			}
			catch (IOException e)
			{
				throw new InvalidResourceException("Cannot read " + url + ": " + e.getMessage(), e);
			}
		}

		public String IResourceReader_getResourceLocation(String name) throws InvalidResourceException
		{
			return resolve(name).toString();
		}

		public boolean IResourceReader_isPlatformSpecific(String name)
		{
			return false;
		}

		public boolean IResourceReader_supportsResourceLists(String name)
		{
			// Listing is offered for no name, and getResourceList always throws.
			return false;
		}

		public String[] IResourceReader_getResourceList(String name) throws InvalidResourceException
		{
			throw new InvalidResourceException("Cannot list " + name + " at " + fURL);
		}

		public IResourceReader IResourceReader_getResourceReader(String name) throws InvalidResourceException
		{
			// The nested reader is rooted at the resolved URL, so further names resolve relative
			// to it.
			return new UrlResource(resolve(name));
		}

		public OutputStream IResourceWriter_getResource(String name) throws InvalidResourceException
		{
			throw new InvalidResourceException("Cannot write " + name + ": " + fURL + " is read-only");
		}

		public String IResourceWriter_getResourceLocation(String name) throws InvalidResourceException
		{
			// The location still resolves, though any write to it throws.
			return resolve(name).toString();
		}

		public String toString()
		{
			return fURL.toString();
		}
	}
}
