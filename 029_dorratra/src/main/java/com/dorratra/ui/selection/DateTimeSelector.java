package com.dorratra.ui.selection;

import com.dorratra.util.clock.IClockManager;
import com.dorratra.util.clock.MasterClock;
import com.dorratra.util.datetime.DateFormatException;

import java.awt.BorderLayout;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.DocumentListener;

/**
 * A field for a date and time, in the short date-time format of the locale. It starts at the
 * clock manager's current time (the local clock's when there is no clock manager).
 */
public class DateTimeSelector
	extends JPanel
{
	private static final long serialVersionUID = -1863519580826963893L;

	private final DateFormat fFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);

	private final JFormattedTextField fDateField;

	private DocumentListener fDocumentListener;

	private KeyListener fKeyListener;

	public DateTimeSelector(IClockManager clockManager)
	{
		super(new BorderLayout());
		fDateField = new JFormattedTextField(fFormat);
		fDateField.setColumns(16);
		// without a clock manager (no console running) the local master clock's time
		fDateField.setValue(new Date(clockManager != null ? clockManager.getCurrentTimeMillis() : MasterClock.currentTimeMillis()));
		add(fDateField, BorderLayout.CENTER);
	}

	/**
	 * @return the date in the field, null when the field is empty
	 * @throws DateFormatException when the text is not a date
	 */
	public Date getDate() throws DateFormatException
	{
		String text = fDateField.getText().trim();
		if (text.length() == 0)
		{
			return null;
		}
		try
		{
			return fFormat.parse(text);
		}
		catch (ParseException e)
		{
			throw new DateFormatException(text);
		}
	}

	public void setDate(Date date)
	{
		fDateField.setValue(date);
	}

	/**
	 * Told when the user presses Enter in the field.
	 */
	public void addActionListener(ActionListener listener)
	{
		fDateField.addActionListener(listener);
	}

	/**
	 * Told of each edit of the field's text; replaces the listener set before.
	 */
	public void setDateFieldDocumentListener(DocumentListener listener)
	{
		if (fDocumentListener != null)
		{
			fDateField.getDocument().removeDocumentListener(fDocumentListener);
		}
		fDocumentListener = listener;
		if (listener != null)
		{
			fDateField.getDocument().addDocumentListener(listener);
		}
	}

	/**
	 * Told of the keys typed in the field; replaces the listener set before.
	 */
	public void setDateFieldKeyListener(KeyListener listener)
	{
		if (fKeyListener != null)
		{
			fDateField.removeKeyListener(fKeyListener);
		}
		fKeyListener = listener;
		if (listener != null)
		{
			fDateField.addKeyListener(listener);
		}
	}

	/**
	 * Makes the label the field's accessible name.
	 */
	public void setAccessibleLabel(JLabel label)
	{
		label.setLabelFor(fDateField);
		fDateField.getAccessibleContext().setAccessibleName(label.getText());
	}

	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		fDateField.setEnabled(enabled);
	}

	public void setToolTipText(String text)
	{
		super.setToolTipText(text);
		fDateField.setToolTipText(text);
	}

	public boolean requestFocusInWindow()
	{
		return fDateField.requestFocusInWindow();
	}
}
