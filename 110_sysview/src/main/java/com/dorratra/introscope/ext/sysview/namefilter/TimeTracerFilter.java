/*
 * Decides whether a transaction trace is collected by finding a node whose time parameter is at or
 * after a stored start time, held in a field named as microseconds. shouldCollect turns the
 * parameter into a long from a String, Long or Integer, and treats anything else as no match. The
 * passesFilter overloads test the root and then each sub node's subtree, last index first,
 * stopping at the first match. The long start time is the only state: it is written and read as
 * one long, and it drives the status text, equals and hashCode. Unlike the name filters in this
 * package, isHeadFilter returns false.
 */
package com.dorratra.introscope.ext.sysview.namefilter;

import com.dorratra.introscope.ext.sysview.common.Messages;
import com.dorratra.introscope.ext.sysview.common.SysViewConstants;
import com.dorratra.introscope.spec.server.beans.event.IEventDataNode;
import com.dorratra.introscope.spec.server.transactiontrace.ATransactionTraceFilter;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.util.text.IStringLocalizer;

import java.io.DataOutput;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Locale;
import java.util.Map;

public class TimeTracerFilter extends ATransactionTraceFilter implements Externalizable, SysViewConstants
{
    /**
     * -1 from the no-argument constructor, so any time of -1 or more passes. The status message is
     * empty while the value is negative.
     */
    private long mStartTimeInMicroseconds;

    public long getMStartTime()
    {
        return mStartTimeInMicroseconds;
    }

    /**
     * Externalizable needs this no-argument constructor; readExternal then overwrites the -1.
     */
    public TimeTracerFilter()
    {
        mStartTimeInMicroseconds = -1;
    }

    public TimeTracerFilter(long startTime)
    {
        mStartTimeInMicroseconds = startTime;
    }

    /**
     * Reads the eight-byte long written by writeInternal; the two must stay in step.
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
        mStartTimeInMicroseconds = in.readLong();
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        writeInternal(out);
    }

    public int ITransactionTraceFilter_getFilterType()
    {
        return 180;
    }

    public String ITransactionTraceFilter_getLocalizedDescription(IStringLocalizer localizer)
    {
        return localizer.IStringLocalizer_getFormattedLocalizedString("Transaction_Trace_Generic_Filter_Description_Message", ITransactionTraceFilter_getLocalizedStatusMessage(localizer));
    }

    public String ITransactionTraceFilter_getLocalizedStatusMessage(IStringLocalizer localizer)
    {
        String statusMessage = "";

        // A negative start time, including the default -1, produces an empty status message even
        // though shouldCollect still compares against it.
        if (mStartTimeInMicroseconds >= 0)
        {
            statusMessage = Messages.getString("SysviewFilter.TimeFilterStatusMessage" , Long.toString(mStartTimeInMicroseconds));
        }

        return statusMessage;
    }

    public String ITransactionTraceFilter_getLocalizedStatusMessage(IStringLocalizer localizer, Locale locale)
    {
        String statusMessage = "";

        if (mStartTimeInMicroseconds >= 0)
        {
            statusMessage = Messages.getString(locale, "SysviewFilter.TimeFilterStatusMessage" , Long.toString(mStartTimeInMicroseconds));
        }

        return statusMessage;
    }

    public void ITransactionTraceFilter_write(DataOutput out) throws IOException
    {
        writeInternal(out);
    }

    public boolean isHeadFilter()
    {
        return false;
    }

    public boolean shouldCollect(Map params)
    {
        Object sysviewTimeParamValue;
        Long   longSysviewTimeParamValue = null;
        long   sysviewTime;

        // the time parameter may arrive as a String, Long or Integer
        sysviewTimeParamValue = params.get(Messages.getString("TT_SysViewTimeFilter_Key"));
        if (sysviewTimeParamValue == null)
        {
            return false;
        }
        else if (sysviewTimeParamValue instanceof String)
        {
            try
            {
                // parseLong accepts an optional sign, so "+1500" and "-3" parse. Whitespace,
                // decimals or values beyond the long range throw NumberFormatException, and the
                // method returns false.
                longSysviewTimeParamValue = new Long(Long.parseLong((String)sysviewTimeParamValue));
            } catch (NumberFormatException e)
            {
                return false;
            }
        }
        else if (sysviewTimeParamValue instanceof Long)
        {
          longSysviewTimeParamValue = (Long)sysviewTimeParamValue;
        }
        else if (sysviewTimeParamValue instanceof Integer)
        {
          // An Integer is widened to long, so Integer 1000 compares the same as Long 1000.
          longSysviewTimeParamValue = new Long(((Integer)sysviewTimeParamValue).longValue());
        }

        // Also reached for values of any other type, such as a Double, since no branch above
        // assigns one.
        if (longSysviewTimeParamValue == null)
        {
            return false;
        }
        else
        {
            sysviewTime = longSysviewTimeParamValue.longValue();
            // The bound is inclusive. With a start of 1000, a parameter of "999" fails, while
            // "1000" and Long 2000 pass.
            if (sysviewTime >= mStartTimeInMicroseconds)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Example: if the root's time is too early and it has sub nodes 0 to 2, the subtree of sub
     * node 2 is searched first. The first node at or after the start time ends the search. A null
     * root returns false.
     */
    public boolean ITransactionTraceFilter_passesFilter(IEventDataNode root)
    {
        boolean passes = false;

        if (root != null)
        {
            Map params = root.getParameters();
            passes = shouldCollect(params);

            if ( ! passes )
            {
                // search the sub nodes, last one first, until one matches
                int indexc = root.getSubNodeCount() - 1;

                while (!passes && indexc >= 0)
                {
                    passes = ITransactionTraceFilter_passesFilter(root.getSubNode(indexc));
                    indexc--;
                }
            }
        }
        return passes;
    }

    /**
     * Applies the same recursive, last-first search to TransactionComponentData trees.
     */
    public boolean ITransactionTraceFilter_passesFilter(TransactionComponentData root)
    {
        boolean passes = false;

        if (root != null)
        {
            Map params = root.getParameters();
            passes = shouldCollect(params);

            if ( ! passes )
            {
                int indexc = root.getSubNodeCount() - 1;

                while (!passes && indexc >= 0)
                {
                    passes = ITransactionTraceFilter_passesFilter(root.getSubNode(indexc));
                    indexc--;
                }
            }
        }
        return passes;
    }

    /**
     * Shared by writeExternal and ITransactionTraceFilter_write, so both emit the same single
     * long.
     */
    private void writeInternal(DataOutput out) throws IOException
    {
        out.writeLong(mStartTimeInMicroseconds);
    }

    public int hashCode()
    {
        // Uses Long's hash, which folds the high and low 32 bits together, consistent with equals
        // comparing the exact long.
        return new Long(mStartTimeInMicroseconds).hashCode();
    }

    public boolean equals(Object obj)
    {
        if (obj instanceof TimeTracerFilter)
        {
            TimeTracerFilter filter = (TimeTracerFilter) obj;
            if (  filter.getMStartTime() == mStartTimeInMicroseconds)
            {
                return true;
            }
        }
        return false;
    }
}
