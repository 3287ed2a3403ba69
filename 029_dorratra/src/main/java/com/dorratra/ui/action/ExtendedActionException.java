package com.dorratra.ui.action;

import com.dorratra.util.text.ILocalizableException;
import com.dorratra.util.text.ILocalizableMessage;
import com.dorratra.util.text.IStringLocalizer;

/**
 * Thrown when an extended action fails. It carries the action that failed, the exception at the
 * root of the failure (if any), a message for the log and a localizable message for the user.
 */
public class ExtendedActionException
	extends Exception
	implements ILocalizableException
{
	private static final long serialVersionUID = -2215717337301950471L;

	private final transient IExtendedAction fAction;

	private final Throwable fRootException;

	private final ILocalizableMessage fUserMessage;

	public ExtendedActionException(IExtendedAction action, String internalMessage, ILocalizableMessage userMessage)
	{
		this(action, null, internalMessage, userMessage);
	}

	public ExtendedActionException(IExtendedAction action, Throwable rootException, String internalMessage,
		ILocalizableMessage userMessage)
	{
		super(internalMessage, rootException);
		fAction = action;
		fRootException = rootException;
		fUserMessage = userMessage;
	}

	/**
	 * @return the action that failed
	 */
	public IExtendedAction getAction()
	{
		return fAction;
	}

	/**
	 * @return the exception that caused the failure; when it was itself an ExtendedActionException,
	 *         the root of that one
	 */
	public Throwable getRootException()
	{
		if (fRootException instanceof ExtendedActionException)
		{
			Throwable root = ((ExtendedActionException) fRootException).getRootException();
			return root != null ? root : fRootException;
		}
		return fRootException;
	}

	public ILocalizableMessage ILocalizableException_getLocalizableMessage()
	{
		return fUserMessage;
	}

	/**
	 * The message shown to the user: the user message, followed by the one of the root exception
	 * when that one has its own localizable message.
	 */
	public String getEntireUserMessage(IStringLocalizer localizer)
	{
		StringBuilder message = new StringBuilder();
		if (fUserMessage != null)
		{
			message.append(fUserMessage.ILocalizableMessage_getLocalizedMessage(localizer));
		}
		Throwable root = fRootException;
		if (root instanceof ExtendedActionException)
		{
			appendLine(message, ((ExtendedActionException) root).getEntireUserMessage(localizer));
		}
		else if (root instanceof ILocalizableException
			&& ((ILocalizableException) root).ILocalizableException_getLocalizableMessage() != null)
		{
			appendLine(message, ((ILocalizableException) root).ILocalizableException_getLocalizableMessage()
				.ILocalizableMessage_getLocalizedMessage(localizer));
		}
		if (message.length() == 0)
		{
			// nothing localizable: the internal message is the best there is
			appendLine(message, root != null && root.getLocalizedMessage() != null ? root.getLocalizedMessage() : getMessage());
		}
		return message.toString();
	}

	private static void appendLine(StringBuilder message, String line)
	{
		if (line == null || line.length() == 0 || message.indexOf(line) >= 0)
		{
			return;
		}
		if (message.length() > 0)
		{
			message.append('\n');
		}
		message.append(line);
	}
}
