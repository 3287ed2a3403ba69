/*
 * Class-modification exception that pairs an internal message with a localizable message key for a
 * skipped method, so it can be caught wherever those exceptions are handled.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.classfile.DGClassModificationException;
import com.dorratra.util.text.SimpleLocalizableMessage;

public class DGMethodSkippedException extends DGClassModificationException
{

	private static final long serialVersionUID = 4145157774589178747L;

	/**
	 * Internal constant exception message.
	 */
	private static final String kSkippedMethodMessage = "Skipped method";
	/**
	 * Constructs a new instance of DGMethodSkippedException.
	 */
	public DGMethodSkippedException()
	{
		super(kSkippedMethodMessage, new SimpleLocalizableMessage("Diagnos_Exception_Method_Skipped"));
	}

	/**
	 * The caller's text replaces the internal message, while the localizable key stays the same.
	 */
	public DGMethodSkippedException(String message)
	{
		super(message, new SimpleLocalizableMessage("Diagnos_Exception_Method_Skipped"));
	}
}
