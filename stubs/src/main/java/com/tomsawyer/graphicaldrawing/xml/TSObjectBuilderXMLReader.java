/*
 * Stand-in for Tom Sawyer Visualization's TSObjectBuilderXMLReader (com.tomsawyer, not served by any registry): the reader of an object builder's definition. The definition format of the library is not known here: a definition that is not found fails with an IOException, one that is found gives its name only.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.graphicaldrawing.xml;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import com.tomsawyer.graphicaldrawing.builder.TSObjectBuilder;

public class TSObjectBuilderXMLReader
{
	private final URL url;
	private TSObjectBuilder builder;

	public TSObjectBuilderXMLReader(URL url, Class<?> resourceBase)
	{
		this.url = url;
	}

	public void setObjectBuilder(TSObjectBuilder builder)
	{
		this.builder = builder;
	}

	public void read() throws IOException
	{
		if (url == null)
		{
			throw new IOException("object builder definition not found");
		}
		try (InputStream in = url.openStream())
		{
			if (builder != null)
			{
				builder.setName(url.getPath().replaceAll(".*/", "").replaceAll("\\.xml$", ""));
			}
		}
	}
}
