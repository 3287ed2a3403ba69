/*
 * The server's stand-in: the server's (not in this repo) repository of data-driven type viewer definitions, which the
 * console's data-driven type viewers (111) load when a session starts. It is no part of the product.
 */
package com.dorratra.standin.server;

import com.dorratra.introscope.ext.common.typeviews.datadriven.IDataDrivenRepositoryService;
import com.dorratra.introscope.ext.common.typeviews.datadriven.XMLCarrier;
import com.dorratra.isengard.messageprimitives.ConnectionException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves the view definitions its setting <code>standin.typeviews</code> names (comma separated: files, or resources of
 * the class path), by default the example shop's (example/typeviews/ExampleShop.xml), each read when it is asked for.
 */
final class DataDrivenRepositoryService implements IDataDrivenRepositoryService {

	static final String kTypeViewsProperty = "standin.typeviews";

	public XMLCarrier[] getTypeViewerXML() throws ConnectionException {
		List<XMLCarrier> definitions = new ArrayList<XMLCarrier>();
		for (String name : System.getProperty(kTypeViewsProperty, "example/typeviews/ExampleShop.xml").split(",")) {
			name = name.trim();
			try {
				if (new File(name).isFile()) {
					definitions.add(new XMLCarrier(new File(name).getName(), Files.readAllBytes(new File(name).toPath())));
				} else {
					try (InputStream in = DataDrivenRepositoryService.class.getClassLoader().getResourceAsStream(name)) {
						if (in == null) {
							throw new IOException("no file or resource " + name);
						}
						definitions.add(new XMLCarrier(name.substring(name.lastIndexOf('/') + 1), in.readAllBytes()));
					}
				}
			} catch (IOException e) {
				throw new ConnectionException("The type viewer definition " + name + " could not be read: " + e.getMessage(), e);
			}
		}
		return definitions.toArray(new XMLCarrier[0]);
	}
}
