package com.dorratra.util;

/**
 * Time spans in milliseconds.
 */
public class DateUtil
{
	public static final long kOneMinuteInMillis = 60 * 1000L;

	private DateUtil()
	{
	}
}
