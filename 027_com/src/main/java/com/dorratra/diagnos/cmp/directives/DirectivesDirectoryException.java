/*
 * Concrete directives exception that passes its internal text and localizable user message
 * straight to DirectivesException.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.util.text.ILocalizableMessage;

public class DirectivesDirectoryException extends DirectivesException
{
	private static final long serialVersionUID = 8508451736957209639L;

	public DirectivesDirectoryException(String internalMessage, ILocalizableMessage userMessage)
	{
		super(internalMessage, userMessage);
	}
}
