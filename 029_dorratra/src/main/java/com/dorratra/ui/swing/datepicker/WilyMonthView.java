/*
 * Shows a month as a grid of day buttons and keeps an fShownMonth calendar that the arrow buttons
 * move without changing the selected date. rebuild redraws the whole grid from fShownMonth, the
 * selected date and now(). Choosing a day keeps the time of day of the current selection and
 * passes the new date to the time field as well. A change to the selected date moves the shown
 * month to that date.
 */
package com.dorratra.ui.swing.datepicker;

import com.dorratra.util.clock.IClockManager;
import com.standbysoft.component.date.swing.JDateComponent;
import com.standbysoft.component.date.swing.JDateField;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * A month calendar to pick a day: the month with buttons to the previous and next month, and a grid
 * of the days, the selected day and today (by the workstation's clock) marked. Choosing a day keeps
 * the time of day of the selected date, and the time field beside it shows the new date.
 */
public class WilyMonthView extends JDateComponent
{
	private static final long serialVersionUID = 1L;

	private final IClockManager fClock;

	private final JDateField fTimeField;

	/**
	 * Only its year and month are read, by rebuild and selectDay; its other fields hold whatever
	 * date last set it.
	 */
	private final Calendar fShownMonth = Calendar.getInstance();

	private final JLabel fMonthLabel = new JLabel("", SwingConstants.CENTER);

	/**
	 * Zero rows with seven columns lets the weekday labels, blank cells and day buttons wrap into
	 * as many week rows as the month needs.
	 */
	private final JPanel fDayGrid = new JPanel(new GridLayout(0, 7));

	public WilyMonthView(IClockManager clock, JDateField timeField)
	{
		fClock = clock;
		fTimeField = timeField;
		setLayout(new BorderLayout());
		JButton previous = new JButton("<");
		JButton next = new JButton(">");
		previous.setMargin(new Insets(0, 4, 0, 4));
		next.setMargin(new Insets(0, 4, 0, 4));
		previous.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				fShownMonth.add(Calendar.MONTH, -1);
				rebuild();
			}
		});
		next.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				fShownMonth.add(Calendar.MONTH, 1);
				rebuild();
			}
		});
		JPanel header = new JPanel(new BorderLayout());
		header.add(previous, BorderLayout.WEST);
		header.add(fMonthLabel, BorderLayout.CENTER);
		header.add(next, BorderLayout.EAST);
		add(header, BorderLayout.NORTH);
		add(fDayGrid, BorderLayout.CENTER);
		Date selected = getSelectedDate();
		// With no selected date, the grid opens on the month of now().
		fShownMonth.setTime((selected != null) ? selected : new Date(now()));
		rebuild();
	}

	private long now()
	{
		// Falls back to the system clock when no clock manager was given.
		return (fClock != null) ? fClock.getCurrentTimeMillis() : System.currentTimeMillis();
	}

	protected void selectedDateChanged()
	{
		// When the new selected date is null, the shown month stays where it is and the grid is
		// only redrawn.
		Date selected = getSelectedDate();
		if (selected != null)
		{
			fShownMonth.setTime(selected);
		}
		rebuild();
	}

	private void rebuild()
	{
		fMonthLabel.setText(new SimpleDateFormat("MMMM yyyy").format(fShownMonth.getTime()));
		fDayGrid.removeAll();
		String[] weekdays = new DateFormatSymbols().getShortWeekdays();
		Calendar day = (Calendar)fShownMonth.clone();
		int firstDay = day.getFirstDayOfWeek();
		for (int i = 0; i < 7; i++)
		{
			// getShortWeekdays is indexed by the Calendar constants 1 to 7, and its element 0 is
			// unused. With firstDay MONDAY (2), i=0 gives index 2 (Monday) and i=6 gives (1+6)%7+1
			// = 1 (Sunday).
			fDayGrid.add(new JLabel(weekdays[((firstDay - 1 + i) % 7) + 1], SwingConstants.CENTER));
		}
		day.set(Calendar.DAY_OF_MONTH, 1);
		// Empty cells before the 1st: with a Monday week start (2) and a month beginning on Sunday
		// (1), (1-2+7)%7 = 6 blanks. The +7 keeps the result from going negative.
		int blanks = (day.get(Calendar.DAY_OF_WEEK) - firstDay + 7) % 7;
		for (int i = 0; i < blanks; i++)
		{
			fDayGrid.add(new JLabel());
		}
		Calendar selected = Calendar.getInstance();
		Date selectedDate = getSelectedDate();
		if (selectedDate != null)
		{
			selected.setTime(selectedDate);
		}
		Calendar today = Calendar.getInstance();
		today.setTimeInMillis(now());
		// The calendar is on day 1 of the shown month here, so this gives that month's length, 28
		// to 31.
		int days = day.getActualMaximum(Calendar.DAY_OF_MONTH);
		for (int d = 1; d <= days; d++)
		{
			final int dayOfMonth = d;
			JButton button = new JButton(Integer.toString(d));
			button.setMargin(new Insets(0, 0, 0, 0));
			// The same calendar is moved to each day in turn so that sameDay can compare it with
			// the selection and with today.
			day.set(Calendar.DAY_OF_MONTH, d);
			if ((selectedDate != null) && sameDay(day, selected))
			{
				button.setBackground(new Color(0x99BBEE));
			}
			if (sameDay(day, today))
			{
				button.setForeground(Color.red);
			}
			button.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					selectDay(dayOfMonth);
				}
			});
			fDayGrid.add(button);
		}
		fDayGrid.revalidate();
		fDayGrid.repaint();
	}

	private void selectDay(int dayOfMonth)
	{
		Calendar chosen = Calendar.getInstance();
		Date selected = getSelectedDate();
		chosen.setTime((selected != null) ? selected : new Date(now()));
		// set(year, month, date) replaces only those three fields, which keeps the time of day.
		// For example, a selection of 3 May 14:30, with June shown and 20 clicked, becomes 20 June
		// 14:30.
		chosen.set(fShownMonth.get(Calendar.YEAR), fShownMonth.get(Calendar.MONTH), dayOfMonth);
		setSelectedDate(chosen.getTime());
		if (fTimeField != null)
		{
			fTimeField.setSelectedDate(chosen.getTime());
		}
	}

	private static boolean sameDay(Calendar a, Calendar b)
	{
		// Comparing year and day of year together tells apart the same date in different years.
		return (a.get(Calendar.YEAR) == b.get(Calendar.YEAR)) && (a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR));
	}
}
