/*
 * Signals directive arguments that fail validation; it only passes an internal text and a
 * localizable user message to its parent.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.util.text.ILocalizableMessage;

public class InvalidDirectiveException extends DirectivesException {
	
	private static final long serialVersionUID = 4925550517634300463L;
	
	public InvalidDirectiveException(String internalMessage, ILocalizableMessage userMessage) {
		super(internalMessage, userMessage);
	}
	
}
