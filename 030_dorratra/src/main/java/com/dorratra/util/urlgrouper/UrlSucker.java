package com.dorratra.util.urlgrouper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a log and keeps the paths of the URLs in it: those of http and https URLs, those of HTTP
 * request lines ("GET /path HTTP/1.1") and lines that hold only a path. Query strings and
 * fragments are dropped; other lines are passed over. The whole log is read by the constructor.
 */
public class UrlSucker
{
	/** the characters a path is made of here */
	private static final String kPath = "/[A-Za-z0-9\\-._~%!$&()+,;=@/]*";

	private static final Pattern kAbsoluteUrl = Pattern.compile("\\bhttps?://[^/\\s\"'<>?#]+(" + kPath + ")?", Pattern.CASE_INSENSITIVE);

	private static final Pattern kRequestLine = Pattern.compile("\\b(?:GET|POST|PUT|DELETE|HEAD|OPTIONS|PATCH|TRACE)\\s+(" + kPath + ")");

	private static final Pattern kPathLine = Pattern.compile("\\s*(" + kPath + ")(?:[?#]\\S*)?\\s*");

	private final Set<String> fPaths = new LinkedHashSet<String>();

	public UrlSucker(Reader reader) throws IOException
	{
		BufferedReader in = new BufferedReader(reader);
		String line;
		while ((line = in.readLine()) != null)
		{
			Matcher m = kPathLine.matcher(line);
			if (m.matches())
			{
				fPaths.add(m.group(1));
				continue;
			}
			m = kAbsoluteUrl.matcher(line);
			while (m.find())
			{
				fPaths.add(m.group(1) == null ? "/" : m.group(1));
			}
			m = kRequestLine.matcher(line);
			while (m.find())
			{
				fPaths.add(m.group(1));
			}
		}
	}

	/**
	 * @return each path found, once, in the order first found
	 */
	public String[] getAllUrlPaths()
	{
		return fPaths.toArray(new String[fPaths.size()]);
	}
}
