/*
 * Stand-in for the StandbySoft date components (com.standbysoft.component.date), which no registry
 * serves: the members the console calls, written from its callers.
 */
package com.standbysoft.component.date.swing;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JTextField;

/**
 * A field that shows the selected date in a date format and takes a typed one: the text is read when
 * the user presses Enter or leaves the field; text that does not parse is put back to the selected
 * date. Fields of the format not typed (e.g. the day, for a time format) keep their value.
 */
public class JDateField extends JDateComponent
{
	private static final long serialVersionUID = 1L;

	private final JTextField fTextField = new JTextField(8);

	private DateFormat fDateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

	public JDateField()
	{
		super.setLayout(new BorderLayout());
		add(fTextField, BorderLayout.CENTER);
		fTextField.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				commitText();
			}
		});
		fTextField.addFocusListener(new FocusAdapter()
		{
			public void focusGained(FocusEvent e)
			{
				// the field's own focus listeners are told, with the field as the source
				FocusEvent event = new FocusEvent(JDateField.this, FocusEvent.FOCUS_GAINED, e.isTemporary());
				FocusListener[] listeners = JDateField.this.getFocusListeners();
				for (int i = 0; i < listeners.length; i++)
				{
					listeners[i].focusGained(event);
				}
			}

			public void focusLost(FocusEvent e)
			{
				commitText();
				FocusEvent event = new FocusEvent(JDateField.this, FocusEvent.FOCUS_LOST, e.isTemporary());
				FocusListener[] listeners = JDateField.this.getFocusListeners();
				for (int i = 0; i < listeners.length; i++)
				{
					listeners[i].focusLost(event);
				}
			}
		});
		showSelectedDate();
	}

	public void setDateFormat(DateFormat dateFormat)
	{
		fDateFormat = (DateFormat) dateFormat.clone();
		showSelectedDate();
	}

	public DateFormat getDateFormat()
	{
		return (DateFormat) fDateFormat.clone();
	}

	/**
	 * @return the text shown
	 */
	public String getText()
	{
		return fTextField.getText();
	}

	public void setFocusable(boolean focusable)
	{
		super.setFocusable(false);
		fTextField.setFocusable(focusable);
	}

	public boolean requestFocusInWindow()
	{
		return fTextField.requestFocusInWindow();
	}

	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		fTextField.setEnabled(enabled);
	}

	protected void selectedDateChanged()
	{
		showSelectedDate();
	}

	private void showSelectedDate()
	{
		Date date = getSelectedDate();
		fTextField.setText(date == null ? "" : fDateFormat.format(date));
	}

	private void commitText()
	{
		try
		{
			Date typed = fDateFormat.parse(fTextField.getText().trim());
			Calendar typedCalendar = fDateFormat.getCalendar();
			typedCalendar.setTime(typed);
			Calendar result = Calendar.getInstance();
			result.setTime(getSelectedDate() == null ? new Date() : getSelectedDate());
			// a time format only gives the time of day; a date format only the day
			String pattern = fDateFormat instanceof java.text.SimpleDateFormat ? ((java.text.SimpleDateFormat) fDateFormat).toPattern() : "yMdHms";
			if (pattern.indexOf('y') >= 0 || pattern.indexOf('M') >= 0 || pattern.indexOf('d') >= 0)
			{
				result.set(typedCalendar.get(Calendar.YEAR), typedCalendar.get(Calendar.MONTH), typedCalendar.get(Calendar.DAY_OF_MONTH));
			}
			if (pattern.indexOf('H') >= 0 || pattern.indexOf('h') >= 0 || pattern.indexOf('k') >= 0 || pattern.indexOf('K') >= 0)
			{
				result.set(Calendar.HOUR_OF_DAY, typedCalendar.get(Calendar.HOUR_OF_DAY));
				result.set(Calendar.MINUTE, typedCalendar.get(Calendar.MINUTE));
				result.set(Calendar.SECOND, typedCalendar.get(Calendar.SECOND));
			}
			setSelectedDate(result.getTime());
		}
		catch (ParseException e)
		{
			// the field goes back to the date selected
		}
		showSelectedDate();
	}
}
