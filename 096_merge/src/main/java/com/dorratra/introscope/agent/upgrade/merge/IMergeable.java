package com.dorratra.introscope.agent.upgrade.merge;

import java.io.IOException;
import java.io.Writer;

/**
 * A configuration file model (profile, PBL or PBD) that can be merged with another file of the same
 * kind and written back.
 *
 * @param <T> the concrete file model
 */
public interface IMergeable<T extends IMergeable<T>>
{
	/**
	 * Writes the file content. The writer is flushed but not closed.
	 */
	public void write(Writer writer) throws IOException;

	/**
	 * Merges this file with the other one, this file's entries taking precedence.
	 * @param other
	 * @return a new merged file
	 */
	public T merge(T other);

	/**
	 * Merges this file (the existing one) with the other one (the upgrade) as the rules say.
	 * @param other
	 * @param rulesEngine
	 * @return a new merged file
	 */
	public T merge(T other, IRulesEngine rulesEngine);
}
