package com.dorratra.introscope.util;

import java.text.ParseException;
import java.util.Locale;

/**
 * Checks the fields of a cron expression (seconds minutes hours day-of-month month day-of-week
 * [year]) as a schedule takes them: each field is *, ?, a value, a range a-b, an increment a/b
 * (every b from a; a may be *), or a list of these; months and days of the week may be named (JAN,
 * MON); day-of-month takes L and nW, day-of-week nL and n#k.
 */
public class CronExpressionHelper
{
	/**
	 * The fields of a cron expression, with the values each allows.
	 */
	public enum CronFieldType
	{
		SECONDS(0, 59, null), MINUTES(0, 59, null), HOURS(0, 23, null), DAY_OF_MONTH(1, 31, null),
		MONTH(1, 12, new String[] { "JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL", "AUG", "SEP", "OCT", "NOV", "DEC" }),
		DAY_OF_WEEK(1, 7, new String[] { "SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT" }), YEAR(1970, 2099, null);

		private final int fMin;

		private final int fMax;

		private final String[] fNames;

		private CronFieldType(int min, int max, String[] names)
		{
			fMin = min;
			fMax = max;
			fNames = names;
		}

		public int getMinimum()
		{
			return fMin;
		}

		public int getMaximum()
		{
			return fMax;
		}
	}

	private CronExpressionHelper()
	{
	}

	/**
	 * @throws ParseException if the text is not a valid field of the type; the message says why
	 */
	public static void validateField(String text, CronFieldType type) throws ParseException
	{
		String field = text == null ? "" : text.trim().toUpperCase(Locale.ENGLISH);
		if (field.length() == 0 && type == CronFieldType.YEAR)
		{
			return;
		}
		if (field.length() == 0)
		{
			throw new ParseException("The " + name(type) + " field is empty", 0);
		}
		if (field.equals("?"))
		{
			if (type != CronFieldType.DAY_OF_MONTH && type != CronFieldType.DAY_OF_WEEK)
			{
				throw new ParseException("'?' is allowed only for the day of the month or of the week", 0);
			}
			return;
		}
		int offset = 0;
		for (String part : field.split(",", -1))
		{
			validatePart(part, type, offset);
			offset += part.length() + 1;
		}
	}

	private static void validatePart(String part, CronFieldType type, int offset) throws ParseException
	{
		if (part.length() == 0)
		{
			throw new ParseException("An entry of the " + name(type) + " field is empty", offset);
		}
		if (type == CronFieldType.DAY_OF_MONTH && (part.equals("L") || part.equals("LW")))
		{
			return;
		}
		if (type == CronFieldType.DAY_OF_MONTH && part.endsWith("W"))
		{
			value(part.substring(0, part.length() - 1), type, offset);
			return;
		}
		if (type == CronFieldType.DAY_OF_WEEK && part.endsWith("L"))
		{
			if (part.length() > 1)
			{
				value(part.substring(0, part.length() - 1), type, offset);
			}
			return;
		}
		if (type == CronFieldType.DAY_OF_WEEK && part.indexOf('#') > 0)
		{
			int hash = part.indexOf('#');
			value(part.substring(0, hash), type, offset);
			int nth = number(part.substring(hash + 1), offset + hash + 1);
			if (nth < 1 || nth > 5)
			{
				throw new ParseException("The week after '#' must be 1 to 5: " + part, offset + hash + 1);
			}
			return;
		}
		String range = part;
		int slash = part.indexOf('/');
		if (slash >= 0)
		{
			range = part.substring(0, slash);
			int increment = number(part.substring(slash + 1), offset + slash + 1);
			if (increment < 1 || increment > type.getMaximum())
			{
				throw new ParseException("The increment is out of range in " + part, offset + slash + 1);
			}
		}
		if (range.equals("*"))
		{
			return;
		}
		int dash = range.indexOf('-');
		if (dash > 0)
		{
			value(range.substring(0, dash), type, offset);
			value(range.substring(dash + 1), type, offset + dash + 1);
		}
		else
		{
			value(range, type, offset);
		}
	}

	private static int value(String text, CronFieldType type, int offset) throws ParseException
	{
		if (type.fNames != null)
		{
			for (int i = 0; i < type.fNames.length; i++)
			{
				if (type.fNames[i].equals(text))
				{
					return type.getMinimum() + i;
				}
			}
		}
		int value = number(text, offset);
		if (value < type.getMinimum() || value > type.getMaximum())
		{
			throw new ParseException("The " + name(type) + " must be " + type.getMinimum() + " to " + type.getMaximum() + ": " + text, offset);
		}
		return value;
	}

	private static int number(String text, int offset) throws ParseException
	{
		try
		{
			return Integer.parseInt(text);
		}
		catch (NumberFormatException e)
		{
			throw new ParseException("Not a number: " + text, offset);
		}
	}

	private static String name(CronFieldType type)
	{
		return type.name().toLowerCase(Locale.ENGLISH).replace('_', ' ');
	}
}
