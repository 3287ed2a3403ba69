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
 * Head filter that passes a trace when any node's PSB name parameter equals mName, ignoring case.
 */
public class PSBNameTracerFilter extends ATransactionTraceFilter implements Externalizable,SysViewConstants
{   
	/**
	 * Starts empty so a no-arg instance can be written, hashed and compared before readExternal
	 * sets it.
	 */
	private String mName = "";
 
    public String getMName() {
        return mName;
    }

	/**
	 * For deserialization
	 */
	public PSBNameTracerFilter()
	{
		super();
	}    

    public PSBNameTracerFilter(String name)
	{
		super();
        mName = name;
	}

    /**
     * Reads the single UTF string that writeInternal writes. Both sides must change together.
     */
    public void readExternal(ObjectInput in) throws IOException,
	ClassNotFoundException
	{
		mName = in.readUTF();
	}

	public void writeExternal(ObjectOutput out) throws IOException
	{
		writeInternal(out);
	}
	
	/**
	 * Shared by writeExternal and ITransactionTraceFilter_write, so both paths produce the same
	 * one-string format.
	 */
	private void writeInternal(DataOutput out) throws IOException
	{
		out.writeUTF(mName);
	}
	
	public int ITransactionTraceFilter_getFilterType()
	{
		return PSBNameFilterType;
	}

    public String ITransactionTraceFilter_getLocalizedDescription(IStringLocalizer localizer)
	{
		return localizer.IStringLocalizer_getFormattedLocalizedString(
			kTransactionTraceGenericFilterDescriptionMessage,
			ITransactionTraceFilter_getLocalizedStatusMessage(localizer));
	}

    /**
     * An empty name gives an empty status, and the description then formats with an empty
     * argument.
     */
    public String ITransactionTraceFilter_getLocalizedStatusMessage(IStringLocalizer localizer)
	{
		String statusMessage = "";
	
	    if ((mName != null) && (!mName.equalsIgnoreCase("")))
	    {
	        statusMessage = Messages.getString(
					kTT_PSBNameFilterStatusMessage, mName);
	    }
	    
	    return statusMessage;
	}
    
    public String ITransactionTraceFilter_getLocalizedStatusMessage( IStringLocalizer localizer, Locale locale )
    {
        String statusMessage = "";
    
        if ((mName != null) && (!mName.equalsIgnoreCase("")))
        {
            statusMessage =  Messages.getString( locale, kTT_PSBNameFilterStatusMessage, mName);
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
	 * A missing or empty parameter never matches, even when mName is empty. The match ignores
	 * case, so "ABC" matches a filter named "abc".
	 */
	public boolean shouldCollect( Map params )
	{
		String SysviewPSBNameValue = 
            (String)params.get(
                Messages.getString(
                        kTT_SysViewPSBNameParamName));
		
		if((SysviewPSBNameValue == null) || (SysviewPSBNameValue.length() == 0))
		{
			return false;
		}
		if (SysviewPSBNameValue.equalsIgnoreCase(mName))
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	public boolean ITransactionTraceFilter_passesFilter(IEventDataNode root)
	{
		// look at a single node's parameters and return true if they pass the test,
		// and do the same for each of that node's child nodes, until one passes or
		// all have failed. Return true if the given node or any of its sub-nodes
		// pass, else return false. If the root node is null, return false.
		boolean passes = false;
		
		if (root != null)
		{
			Map params = root.getParameters();
			passes = shouldCollect(params);
			if (!passes)
			{
				// start with the last child
				for (int indexc = root.getSubNodeCount() - 1; !passes && indexc >= 0; --indexc)
				{
				    // A node with no children starts indexc at -1, so leaves skip this loop.
				    passes = ITransactionTraceFilter_passesFilter(root.getSubNode(indexc));
				}
			}
		}	
		
		return passes;
	}


	public boolean ITransactionTraceFilter_passesFilter(TransactionComponentData root)
	{
		// look at a single node's parameters and return true if they pass the test,
		// and do the same for each of that node's child nodes, until one passes or
		// all have failed. Return true if the given node or any of its sub-nodes
		// pass, else return false. If the root node is null, return false.
		boolean passes = false;
		
		if (root != null)
		{
			Map params = root.getParameters();
			passes = shouldCollect(params);
			if (!passes)
			{
				// start with the last child
				for (int indexc = root.getSubNodeCount() - 1; !passes && indexc >= 0; --indexc)
				{
				    passes = ITransactionTraceFilter_passesFilter(root.getSubNode(indexc));
				}
			}
		}	

		return passes;
	}

	/**
	 * equals compares case-sensitively while shouldCollect ignores case. Filters named "ABC" and
	 * "abc" are unequal yet select the same traces.
	 */
	public int hashCode()
	{
	    return mName.hashCode();
	}
	
	public boolean equals(Object obj)
	{
		if (obj instanceof PSBNameTracerFilter)
		{
			PSBNameTracerFilter filter = (PSBNameTracerFilter) obj;
			return mName.equals(filter.mName);
		}
		else
		{
			return false;
		}
	}	
}
