/*
 * Keeps a bounded, timestamped log of localized messages in a read-only text area, with a status
 * line that shows the count and an overflow note. addMessage does all the work and must run on the
 * Swing thread; addMessageAsync queues it there from other threads. Each call rebuilds the whole
 * text from fMessages, scrolls to the end, shows the window and optionally raises it.
 */
package com.dorratra.ui;

import com.dorratra.ui.swing.ExtendedJFrame;
import com.dorratra.util.text.ILocalizableMessage;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * A window that collects messages (e.g. alert notifications) as they come, newest last, keeping at
 * most a given number: when more come, the oldest are dropped and the overflow message says so. A
 * new message shows the window and, if so set, brings it to the front.
 */
public class MultiMessageFrame extends ExtendedJFrame
{
	private static final long serialVersionUID = 1L;

	private final ILocalizableMessage fSingularMessageTypeName;

	private final ILocalizableMessage fPluralMessageTypeName;

	private final int fMaxNumberOfMessages;

	private final ILocalizableMessage fOverflowMessage;

	/**
	 * Formatted lines, oldest first; never more than fMaxNumberOfMessages after addMessage
	 * returns.
	 */
	private final List<String> fMessages = new ArrayList<String>();

	/**
	 * Set the first time a message is dropped and never cleared, so the overflow note stays in the
	 * status line from then on.
	 */
	private boolean fOverflowed = false;

	private boolean fBringToFrontOnNewMessage = true;

	private final JTextArea fMessageArea = new JTextArea();

	private final JLabel fStatusLabel = new JLabel(" ");

	public MultiMessageFrame(IGenericServices genericServices, ILocalizableMessage singularMessageTypeName,
		ILocalizableMessage pluralMessageTypeName, int maxNumberOfMessages, ILocalizableMessage overflowMessage,
		String title, String iconKey)
	{
		super(genericServices, title, iconKey);
		fSingularMessageTypeName = singularMessageTypeName;
		fPluralMessageTypeName = pluralMessageTypeName;
		// Clamped to at least 1, so a zero or negative limit still keeps the newest message.
		fMaxNumberOfMessages = Math.max(maxNumberOfMessages, 1);
		fOverflowMessage = overflowMessage;
		fMessageArea.setEditable(false);
		fMessageArea.setLineWrap(true);
		fMessageArea.setWrapStyleWord(true);
		fStatusLabel.setBorder(new EmptyBorder(2, 4, 2, 4));
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(new JScrollPane(fMessageArea), BorderLayout.CENTER);
		getContentPane().add(fStatusLabel, BorderLayout.SOUTH);
		setSize(new Dimension(450, 300));
	}

	public boolean getBringToFrontOnNewMessage()
	{
		return fBringToFrontOnNewMessage;
	}

	public void setBringToFrontOnNewMessage(boolean bringToFront)
	{
		fBringToFrontOnNewMessage = bringToFront;
	}

	/**
	 * Adds the message from any thread; the window is updated in the Swing thread.
	 *
	 * @param messageType a JOptionPane message type (information, warning ...)
	 */
	public void addMessageAsync(final ILocalizableMessage message, final int messageType)
	{
		// Defers the update to the Swing event thread, where the frame's components may be
		// touched.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				addMessage(message, messageType);
			}
		});
	}

	public void addMessage(ILocalizableMessage message, int messageType)
	{
		String text = message.ILocalizableMessage_getLocalizedMessage(getStringLocalizer());
		// Warnings get "! " and errors "!! "; every other message type gets no prefix.
		String prefix = (messageType == JOptionPane.WARNING_MESSAGE) ? "! " : (messageType == JOptionPane.ERROR_MESSAGE) ? "!! " : "";
		fMessages.add(DateFormat.getDateTimeInstance().format(new Date()) + "  " + prefix + text);
		// Drops the oldest lines until the limit holds. With a limit of 3, adding a fourth message
		// removes the first one and sets fOverflowed.
		while (fMessages.size() > fMaxNumberOfMessages)
		{
			fMessages.remove(0);
			fOverflowed = true;
		}
		StringBuilder all = new StringBuilder();
		for (String line : fMessages)
		{
			all.append(line).append('\n');
		}
		fMessageArea.setText(all.toString());
		// Moves the caret to the end so the scroll pane shows the newest message.
		fMessageArea.setCaretPosition(fMessageArea.getDocument().getLength());
		// The singular type name is used only when exactly one message is held.
		ILocalizableMessage typeName = (fMessages.size() == 1) ? fSingularMessageTypeName : fPluralMessageTypeName;
		String status = fMessages.size() + " " + typeName.ILocalizableMessage_getLocalizedMessage(getStringLocalizer());
		if (fOverflowed && (fOverflowMessage != null))
		{
			status += " - " + fOverflowMessage.ILocalizableMessage_getLocalizedMessage(getStringLocalizer());
		}
		fStatusLabel.setText(status);
		if (!isVisible())
		{
			setVisible(true);
		}
		if (fBringToFrontOnNewMessage)
		{
			toFront();
		}
	}
}
