package com.dorratra.introscope.console.thornhill.ui.jhotdraw;

import com.dorratra.introscope.console.thornhill.properties.KThornhillConsoleStringsKeys;
import com.dorratra.util.text.ALocalizableException;
import com.dorratra.util.text.ILocalizableMessage;
import com.dorratra.util.text.SimpleLocalizableMessage;

/**
 * Carries a localized user message alongside an optional internal message and cause.
 */
public class WidgetTranslatorException extends ALocalizableException implements KThornhillConsoleStringsKeys {
	/**
	 * Keep this value unchanged so serialized instances stay compatible.
	 */
	private static final long serialVersionUID = 8391774656452677648L;

	/**
	 * Creates a new instance the WidgetTranslatorException class.
	 */
	public WidgetTranslatorException(){
		// With no specific user message, the generic "UnknownWidgetTranslatorError" key is used.
		super(new SimpleLocalizableMessage("UnknownWidgetTranslatorError"));
	}
	/**
	 * Creates a new instance the WidgetTranslatorException class.
	 */
	public WidgetTranslatorException(Exception cause){
		// Used when wrapping adaptor failures: the cause is kept and the generic message key is
		// used.
		super(cause, new SimpleLocalizableMessage("UnknownWidgetTranslatorError"));
	}
	/**
	 * Creates a new instance the WidgetTranslatorException class.
	 */
	public WidgetTranslatorException(ILocalizableMessage userMessage) {
		super(userMessage);
	}
	/**
	 * Creates a new instance the WidgetTranslatorException class.
	 */
	public WidgetTranslatorException(Throwable cause, ILocalizableMessage userMessage) {
		super(cause, userMessage);
	}
	/**
	 * Creates a new instance the WidgetTranslatorException class.
	 */
	public WidgetTranslatorException(String internalMessage, ILocalizableMessage userMessage) {
		super(internalMessage, userMessage);
	}
	/**
	 * Creates a new instance the WidgetTranslatorException class.
	 */
	public WidgetTranslatorException(String internalMessage, Throwable cause, ILocalizableMessage userMessage) {
		super(internalMessage, cause, userMessage);
	}

}
