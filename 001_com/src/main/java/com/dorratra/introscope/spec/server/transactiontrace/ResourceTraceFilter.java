/*
 * Accepts a transaction trace when any component in its tree has a resource equal to the
 * configured one or nested under it. The given component is checked first, then its called
 * components depth-first, stopping at the first match. The resource string is the only state. It
 * is written and read as one UTF string for both the DataOutput form and Externalizable, and it
 * also drives equality and hashing.
 */
package com.dorratra.introscope.spec.server.transactiontrace;

import com.dorratra.util.text.IStringLocalizer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Locale;
import java.util.Map;

public class ResourceTraceFilter
		extends ATransactionTraceFilter
		implements Externalizable
{
	private static final long serialVersionUID= 7682589343997456909L;
	private String fResource;

	/**
	 * Externalizable needs a public no-arg constructor; fResource stays null until readExternal
	 * fills it.
	 */
	public ResourceTraceFilter()
	{
	}

	public ResourceTraceFilter(String resource)
	{
		fResource= resource;
	}


	public int ITransactionTraceFilter_getFilterType()
	{
		return 8;
	}

	public boolean ITransactionTraceFilter_passesFilter(TransactionComponentData root)
	{
		String lResource= root.getResource();
		// Example: filter "Frontends|Apps" matches "Frontends|Apps" and "Frontends|Apps|Foo" but
		// not "Frontends|AppsX", because the character after the prefix must be '|'.
		if (lResource.startsWith(fResource)
		    && ( (lResource.length() == fResource.length()) || (lResource.charAt(fResource.length()) == '|'))
		)
		{
			return true;
		}
		int count= root.getSubNodeCount();
		// Recurses into each called component in order, so one matching descendant anywhere makes
		// the whole tree pass.
		for (int i= 0; i < count; i++)
		{
			boolean result= ITransactionTraceFilter_passesFilter(root.getCalledComponent(i));
			if (result)
			{
				return result;
			}
		}
		return false;
	}
	public boolean shouldCollect(Map parameters)
	{
		return true;
	}


	public boolean isHeadFilter()
	{
		return false;
	}


	public String ITransactionTraceFilter_getLocalizedDescription(IStringLocalizer localizer)
	{
		return "Unimplemented";
	}


	public String ITransactionTraceFilter_getLocalizedStatusMessage(IStringLocalizer localizer)
	{
		return "Unimplemented";
	}


	public String ITransactionTraceFilter_getLocalizedStatusMessage(IStringLocalizer localizer, Locale locale)
	{
		return "Unimplemented";
	}


	public void ITransactionTraceFilter_write(DataOutput out) throws IOException
	{
		// One UTF string is the whole format; readInternal must read it back the same way.
		out.writeUTF(fResource);
	}

	private void readInternal(DataInput in) throws IOException
	{
		fResource= in.readUTF();
	}

	public void writeExternal(ObjectOutput out) throws IOException
	{
		ITransactionTraceFilter_write(out);
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		readInternal(in);
	}

	public int hashCode()
	{
		return fResource.hashCode();
	}

	public boolean equals(Object o)
	{
		if (o == this)
		{
			return true;
		}
		if ( (o == null) || !(o instanceof ResourceTraceFilter) )
		{
			return false;
		}
		ResourceTraceFilter f= (ResourceTraceFilter)o;
		return f.fResource.equals(fResource);
	}
}
