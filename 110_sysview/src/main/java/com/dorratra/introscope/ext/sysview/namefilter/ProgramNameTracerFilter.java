/*
 * Decides whether a transaction trace is collected by looking for a node in its tree whose
 * program-name parameter equals the name this filter holds, ignoring case. Both passesFilter
 * overloads test a node through shouldCollect. If that node does not match, they recurse into its
 * sub nodes from the last index down and stop at the first match. The single name field is the
 * whole state: it is written as one UTF string, read back by readExternal, shown in the status
 * message, and used by equals and hashCode.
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

/**
 * A transaction trace filter that only collects data for a particular program name. 
 */
public class ProgramNameTracerFilter extends ATransactionTraceFilter implements Externalizable, SysViewConstants
{

	/**
	 * Starts as "" from the no-argument constructor. It must be non-null before writing, equals or
	 * hashCode, since each of them calls a method on it.
	 */
	private String mName;
	
	public String getMName()
	{
		return mName;
	}
	
	/**
	 * Externalizable needs this public no-argument constructor; readExternal then replaces the
	 * empty name.
	 */
	public ProgramNameTracerFilter()
	{
		mName = "";
	}
		
	public ProgramNameTracerFilter(String name)
	{
		this.mName = name;
	}
	
	/**
	 * Reads the single UTF string that writeInternal produces, so the two must change together.
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException 
	{
		mName = in.readUTF();
	}

	public void writeExternal(ObjectOutput out) throws IOException 
	{
		writeInternal(out);
	}
	
	/**
	 * Both write paths go through here, so the Externalizable stream and the DataOutput form stay
	 * identical.
	 */
	private void writeInternal(DataOutput out) throws IOException
	{
		out.writeUTF(mName);
	}

    public int ITransactionTraceFilter_getFilterType()
    {
        return 184;
    }

    public String ITransactionTraceFilter_getLocalizedDescription(IStringLocalizer localizer)
    {
        return localizer.IStringLocalizer_getFormattedLocalizedString("Transaction_Trace_Generic_Filter_Description_Message", ITransactionTraceFilter_getLocalizedStatusMessage(localizer));
    }

    /**
     * A null or empty name gives "", and the description then wraps that empty text.
     */
    public String ITransactionTraceFilter_getLocalizedStatusMessage(IStringLocalizer localizer)
    {
        String statusMessage = "";

        if (mName != null && !( mName.equalsIgnoreCase("")))
        {
            statusMessage = Messages.getString("SysviewFilter.ProgramNameFilterStatusMessage" , mName);
        }

        return statusMessage;
    }

    public String ITransactionTraceFilter_getLocalizedStatusMessage(IStringLocalizer localizer, Locale locale)
    {
        String statusMessage = "";

        if (mName != null && !( mName.equalsIgnoreCase("")))
        {
            statusMessage = Messages.getString(locale, "SysviewFilter.ProgramNameFilterStatusMessage" , mName);
        }

        return statusMessage;
	}

    public void ITransactionTraceFilter_write(DataOutput out) throws IOException
    {
        writeInternal(out);
    }

	public boolean isHeadFilter()
	{
		return true;
	}
	
	/**
	 * A missing or empty parameter never matches, even when this filter's name is empty. Otherwise
	 * "PAYROL1" matches a filter built with "payrol1". The value is cast to String, so a parameter
	 * of another type throws ClassCastException.
	 */
	public boolean shouldCollect(Map params)
	{
		String SysviewProgramNameValue = (String) params.get(Messages.getString("TT_SysViewProgramNameFilter_Key"));
		
		if (SysviewProgramNameValue == null || SysviewProgramNameValue.length() == 0)
		{
			return false;
		}

		if ( SysviewProgramNameValue.equalsIgnoreCase(mName) )
		{
			return true;
		}
		
		return false;
	}

	/**
	 * Example: if the root fails and has three sub nodes, sub node 2 and its whole subtree are
	 * searched before sub node 1. A match inside sub node 2 ends the search without visiting 1 or
	 * 0. A null root gives false, and a node with no sub nodes gives only its own result.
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
	 * Runs the same last-first, depth-first search as the IEventDataNode overload, here over
	 * TransactionComponentData nodes.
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
	 * equals and hashCode compare the name exactly, so filters for "abc" and "ABC" are unequal
	 * even though shouldCollect treats them alike.
	 */
	public int hashCode()
	{
		return mName.hashCode();
	}

	public boolean equals(Object obj)
	{
		if (obj instanceof ProgramNameTracerFilter)
		{
			ProgramNameTracerFilter filter = (ProgramNameTracerFilter)obj;
			return mName.equals(filter.mName);
		}
		return false;
	}
}
