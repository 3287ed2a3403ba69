/*
 * Fills placeholders in a trace name with Azure storage details that a tracer stored in the
 * invocation data. INameFormatter_format substitutes {storage} with the value under
 * kAzureStorageName and then {type} with the value under kAzureStorageType. A placeholder stays as
 * it is when its value is absent.
 */
package com.dorratra.introscope.agent.trace.azure.nameformatter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.azure.AzureTracingConstants;
import com.dorratra.util.StringUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.wilyassert.Assertion;

public class AzureNameFormatter implements INameFormatter
{
	/**
	 * Pattern to replace with Azure storage.
	 */
	private static final String kStorageNamePattern = "{storage}";

	/**
	 * Pattern to replace with Azure storage type.
	 */
	private static final String kStorageTypePattern = "{type}";

	/**
	 * Module configuration for logging.
	 */
	private static final Module kModule = AzureTracingConstants.kModule;
	
	/**
	 * Feedback channel
	 */
	private final IModuleFeedbackChannel fFeedback;

	/**
	 * Create a new Azure name formatter.
	 * @param agent the agent to create the formatter in.
	 */
	public AzureNameFormatter(IAgent agent)
	{
		// The channel is fetched once here and reused by every format call.
		fFeedback = agent.IAgent_getModuleFeedback();
		
		fFeedback.debug(kModule, "AzureNameFormatter created.");
	}
	
	@Override
	public String INameFormatter_format(String name, InvocationData data)
	{
		// Both arguments must be non-null.
		Assertion.wilyAssert(name != null);
		Assertion.wilyAssert(data != null);
		
		fFeedback.debug(kModule, "AzureNameFormatter formatting name");
		
		// Each substitution works on the previous result, so "Azure|{storage}|{type}" with name
		// "acct" and type "blob" becomes "Azure|acct|blob".
		String formatted = name;
		
		String storageName =(String)data.get(AzureTracingConstants.kAzureStorageName);
		// The replace call is skipped when the value is null or the pattern does not occur.
		if (storageName != null && formatted.indexOf(kStorageNamePattern, 0) >= 0)
		{
			formatted = StringUtils.replace(formatted, kStorageNamePattern, storageName);
		}

		String storageType = (String)data.get(AzureTracingConstants.kAzureStorageType);
		if (storageType != null && formatted.indexOf(kStorageTypePattern, 0) >= 0)
		{
			formatted = StringUtils.replace(formatted, kStorageTypePattern, storageType);
		}
		
		// Returns the input unchanged when neither placeholder was substituted.
		return formatted;
	}
}
