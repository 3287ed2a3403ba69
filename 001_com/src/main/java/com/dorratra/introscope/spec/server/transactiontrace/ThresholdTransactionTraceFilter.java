/*
 * Accepts transaction traces whose root duration reaches a millisecond threshold. The check can
 * run on a finished component tree or, in tail form, on a threshold value found in a parameter
 * map. The single long threshold is the whole state. It is written and read as one long for both
 * the DataOutput form and Externalizable, and it drives equality, hashing, toString and the
 * localized description and status texts. read builds an instance through the no-arg constructor
 * and then fills the threshold from the stream.
 */
package com.dorratra.introscope.spec.server.transactiontrace;

import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Locale;
import java.util.Map;

public final class ThresholdTransactionTraceFilter
	extends ATransactionTraceFilter
	implements ITailParameterTransactionTraceFilter, Externalizable
{
	private static final long serialVersionUID = -6710050481378412060L;
	private long fThresholdInMillis;

	public ThresholdTransactionTraceFilter()
	{
		// -1 marks a threshold not yet read from a stream; while it stays, any non-negative
		// duration would pass.
		fThresholdInMillis= -1;
	}

	public ThresholdTransactionTraceFilter(long thresholdInMillis)
	{
		// A threshold below zero is rejected by assertion, so a built filter always holds a value
		// of 0 or more.
		Assertion.wilyAssert(thresholdInMillis >= 0);
		fThresholdInMillis= thresholdInMillis;
	}

	public long getThresholdInMillis()
	{
		return fThresholdInMillis;
	}

	public boolean ITransactionTraceFilter_passesFilter(TransactionComponentData root)
	{
		Assertion.wilyAssert(root != null);
		String traceType= root.getParameterValue("Trace Type");
		// Only roots with no "Trace Type" or with type "Normal" are judged by duration; any other
		// type fails even if long. Example with threshold 500: duration 500 passes because the
		// test is >=, and 499 fails.
		if ((traceType != null) && (!traceType.equals("Normal")))
		{
			return false;
		}
		else if (root.getDuration() >= fThresholdInMillis)
		{
			return true;
		}
		return false;
	}
	public boolean shouldCollect(Map parameters)
	{
		return true;
	}

	public static int getFilterType()
	{
		return 1;
	}

	public int ITransactionTraceFilter_getFilterType()
	{
		return getFilterType();
	}

	public String ITransactionTraceFilter_getLocalizedDescription(IStringLocalizer localizer)
	{
		return localizer.IStringLocalizer_getFormattedLocalizedString("Transaction_Trace_Threshold_Filter_Description_Message", String.valueOf(getThresholdInMillis()));
	}

	public static ThresholdTransactionTraceFilter read(DataInput in) throws IOException
	{
		ThresholdTransactionTraceFilter filter= new ThresholdTransactionTraceFilter();
		filter.readInternal(in);
		return filter;
	}

	public int hashCode()
	{
		long threshold= getThresholdInMillis();
		// Folds the 64-bit threshold into an int by XORing its high and low halves, so equal
		// thresholds give equal hashes.
		return (int)(threshold^(threshold>>>32));
	}

	public boolean equals(Object obj)
	{
		// An exact class match is required, and then only the thresholds are compared.
		if ((obj != null) && (obj.getClass() == ThresholdTransactionTraceFilter.class))
		{
			ThresholdTransactionTraceFilter filter= (ThresholdTransactionTraceFilter)obj;
			if (getThresholdInMillis() == filter.getThresholdInMillis())
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		else
		{
			return false;
		}
	}

	public void ITransactionTraceFilter_write(DataOutput out) throws IOException
	{
		writeInternal(out);
	}

	public final void writeExternal(ObjectOutput out) throws IOException
	{
		writeInternal(out);
	}

	public final void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		readInternal(in);
	}

	/**
	 * Both write paths share this 8-byte long format, which readInternal mirrors.
	 */
	public void writeInternal(DataOutput out) throws IOException
	{
		out.writeLong(fThresholdInMillis);
	}

	private void readInternal(DataInput in) throws IOException
	{
		fThresholdInMillis= in.readLong();
	}

	public String toString()
	{
		return "[threshold = "+getThresholdInMillis()+"ms]";
	}


	public String ITransactionTraceFilter_getLocalizedStatusMessage(IStringLocalizer localizer)
	{
		long thresholdTimeMillis= getThresholdInMillis();
		return localizer.IStringLocalizer_getFormattedLocalizedString("Transaction_Trace_Threshold_Status_Bar_Text_Millis_Message", Long.toString(thresholdTimeMillis));
	}


	public String ITransactionTraceFilter_getLocalizedStatusMessage(IStringLocalizer localizer, Locale locale)
	{
		long thresholdTimeMillis= getThresholdInMillis();
		return localizer.IStringLocalizer_getFormattedLocalizedString(locale, "Transaction_Trace_Threshold_Status_Bar_Text_Millis_Message", Long.toString(thresholdTimeMillis));
	}


	public boolean isHeadFilter()
	{
		return false;
	}


	public boolean ITailParameterTransactionTraceFilter_passesFilter(Map parameters)
	{
		Assertion.wilyAssert(parameters != null);
		// The value under this key must be a Long or the cast throws ClassCastException, and a
		// missing key fails the filter. Example with threshold 1000: 1200 passes and 800 fails.
		Long thresholdValue= (Long)parameters.get("introscope.transactiontrace.threshold.key");
		if (thresholdValue != null)
		{
			if (thresholdValue >= fThresholdInMillis)
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		else
		{
			return false;
		}
	}
}
