package com.dorratra.introscope.agent.transformer.dynamic;

import com.dorratra.util.text.ALocalizableException;

import java.io.IOException;
import java.util.Collection;

/**
 * Collects the dynamic directive files or folders that a directives service hands out.
 */
public interface IDynamicDirectivesServiceCallback
{
	/**
	 * @param directiveLocationOrFile a directive file or a folder of directive files
	 * @throws ALocalizableException if the location cannot be taken
	 * @throws IOException if the location cannot be read
	 */
	public void addToCollection(String directiveLocationOrFile) throws ALocalizableException, IOException;

	/**
	 * @return the locations collected so far
	 */
	public Collection getCollection();
}
