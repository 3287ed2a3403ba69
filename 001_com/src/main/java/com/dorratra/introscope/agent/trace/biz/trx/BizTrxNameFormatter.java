/*
 * Expands up to four business placeholders in a metric name using the IBizTrx stored under
 * "BusinessTrxData" in the invocation data. INameFormatter_format loads the name into a per-thread
 * builder. It finds each placeholder and splices in the matching name from an IBizTrx getter. Any
 * failure other than ThreadDeath is reported through the agent's feedback channel, and the name
 * comes back unchanged.
 */
package com.dorratra.introscope.agent.trace.biz.trx;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.spec.agent.bizdef.IBizTrx;
import com.dorratra.util.WilyStringBuilder;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.wilyassert.Assertion;

public class BizTrxNameFormatter implements INameFormatter
{
	private IModuleFeedbackChannel   fFeedback;

	/**
	 * Held as char arrays because the builder's indexOf and the replace end offsets work with
	 * these arrays and their lengths.
	 */
	private static final char[] kBusinessDefinitionPlaceHolder           = (new String("{Business Definition}")).toCharArray();
	private static final char[] kBusinessProcessPlaceHolder              = (new String("{Business Process}")).toCharArray();
	private static final char[] kBusinessTransactionPlaceHolder          = (new String("{Business Transaction}")).toCharArray();
	private static final char[] kBusinessTransactionComponentPlaceHolder = (new String("{Business Transaction Component}")).toCharArray();
	
	/**
	 * Each thread gets its own builder, so concurrent formatting never shares buffer state;
	 * setString resets it on every call.
	 */
	private static ThreadLocal NameFormatterBuilder = new ThreadLocal()
		{
			protected Object initialValue()
			{
				return new WilyStringBuilder();
			}
		};
	
	public BizTrxNameFormatter(IAgent agent)
	{
		fFeedback = agent.IAgent_getModuleFeedback();
	}

	/**
	 * INameFormatter_format - replaces the business definition, process, transaction and
	 * transaction component placeholders in the name.
	 *
	 */
	public String INameFormatter_format(String name, InvocationData data)
	{
		Assertion.wilyAssert((name != null));
		// Starts as the input, so any failure below returns the unformatted name.
		String result = name;
		
		try
		{
			WilyStringBuilder bldr = (WilyStringBuilder)NameFormatterBuilder.get();
			bldr.setString(name);
			
			// Only the first occurrence of each placeholder is replaced. The steps run in order on
			// the same builder, so for "{Business Definition}/{Business Transaction}" with names
			// Shop and Checkout the result is "Shop/Checkout".
			int bizDefinitionIndex = bldr.indexOf(kBusinessDefinitionPlaceHolder);
			if (bizDefinitionIndex >= 0)
				bldr = bldr.replace(bizDefinitionIndex, bizDefinitionIndex + kBusinessDefinitionPlaceHolder.length, getBusinessDefinitionName(data));

			int bizProcessIndex = bldr.indexOf(kBusinessProcessPlaceHolder);			
			if (bizProcessIndex >= 0)
				bldr = bldr.replace(bizProcessIndex, bizProcessIndex + kBusinessProcessPlaceHolder.length, getBusinessProcessName(data));

			int bizTrxIndex = bldr.indexOf(kBusinessTransactionPlaceHolder);
			if (bizTrxIndex >= 0)
				bldr = bldr.replace(bizTrxIndex, bizTrxIndex + kBusinessTransactionPlaceHolder.length, getBusinessTransactionName(data));

			int bizTrxComponentIndex = bldr.indexOf(kBusinessTransactionComponentPlaceHolder);
			if (bizTrxComponentIndex >= 0)
				bldr = bldr.replace(bizTrxComponentIndex, bizTrxComponentIndex + kBusinessTransactionComponentPlaceHolder.length, getBusinessTransactionComponentName(data));
			
			result = bldr.toString();
		}
		catch (ThreadDeath td)
		{
			// ThreadDeath is rethrown so a thread being stopped is not swallowed here.
			throw td;
		}
		catch (Throwable t)
		{
			// Covers failures such as a null IBizTrx, which the getters below dereference without
			// a check.
			try
			{
				fFeedback.error("An error occurred formatting business definition name.");
				fFeedback.verbose(t);
			}
			catch (ThreadDeath td2)
			{
				throw td2;
			}
			catch (Throwable e)
			{
				
			}
		}
	
		return result;
	}
	
	protected IBizTrx getBizTrx(InvocationData data)
	{
		Assertion.wilyAssert(data != null);
		// Returns whatever is stored under this key, which may be null; the name getters rely on
		// format's catch for that case.
		return (IBizTrx)data.get("BusinessTrxData");
	}
	
	protected String getBusinessDefinitionName(InvocationData data)
	{
		IBizTrx bizTrx = getBizTrx(data);
		return bizTrx.getBizFullName();
	}
	
	protected String getBusinessProcessName(InvocationData data)
	{
		IBizTrx bizTrx = getBizTrx(data);
		return bizTrx.getBizProcessName();
	}
	
	protected String getBusinessTransactionName(InvocationData data)
	{
		IBizTrx bizTrx = getBizTrx(data);
		return bizTrx.getBizTrxName();
	}
	
	protected String getBusinessTransactionComponentName(InvocationData data)
	{
		IBizTrx bizTrx = getBizTrx(data);
		return bizTrx.getBizTrxComponentName();
	}
}
