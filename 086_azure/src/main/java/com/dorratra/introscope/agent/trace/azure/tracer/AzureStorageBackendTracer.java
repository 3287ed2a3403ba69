package com.dorratra.introscope.agent.trace.azure.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IInvocationDataParameterCallback;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.azure.AzureTracingConstants;
import com.dorratra.introscope.agent.trace.hc2.BackendTracer;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * Tracer to attach to appropriate Azure storage calls.
 * It uses the credentials of the Azure client to determine the storage account.
 */
public class AzureStorageBackendTracer extends BackendTracer implements IInvocationDataParameterCallback
{
	/**
	 * Feedback channel
	 */
	private final IModuleFeedbackChannel fFeedback;

	/**
	 * Module configuration for logging.
	 */
	private static final Module kModule = AzureTracingConstants.kModule;
	
	/**
	 * Basic constructor.
	 * Most of the work gets done at base constructor.
	 * @param agent the agent this tracer is initialized in.
	 * @param configuration configuration for the tracer.
	 * @param id the identification of the traced method this tracer is triggered at.
	 * @param sampleTracedObject the instrumented class to trace for.
	 */
	public AzureStorageBackendTracer(IAgent agent, AttributeListing configuration, ProbeIdentification id,
			                         Object sampleTracedObject)
	{
		super(agent, configuration, id, sampleTracedObject);
		
		fFeedback = agent.IAgent_getModuleFeedback();
		
		fFeedback.debug(kModule, "Storage Backend Tracer created.");
	}

	/**
	 * The base trace starts only when an account name is found; otherwise this invocation is not
	 * traced at all.
	 */
	@Override
	public void ITracer_startTrace(int traceID, InvocationData data)
	{
		fFeedback.debug(kModule, "Storage Backend Start trace.");
		
		String name = findStorageAccountName(data);
		String type = findStorageAccountType(data);
		
		if (name != null)
		{
			data.put(AzureTracingConstants.kAzureStorageName, name);
			data.put(AzureTracingConstants.kAzureStorageType, type);
			fFeedback.debug(kModule, "Storage Account identified: " + name);
			// add parameter callback to add any parameters we might be interested in later.
			if (!data.isParameterCallbackInitialized())
			{
				data.setParameterCallback(this);
			}
			super.ITracer_startTrace(traceID, data);
		}
	}
	
	/**
	 * Mirrors startTrace: the base finish runs only when a name was stored, so base start and
	 * finish stay paired.
	 */
	@Override
	public void ITracer_finishTrace(int traceID, InvocationData data)
	{
		String name = (String)data.get(AzureTracingConstants.kAzureStorageName);
		if (name != null)
		{
			super.ITracer_finishTrace(traceID, data);
		}
	}
	
	@Override
	/**
	 * Add additional parameters to this traced invocation.
	 */
	public void IInvocationDataParameterCallback_addParameters(InvocationData data, Map paramMap)
	{
		String name = (String)data.get(AzureTracingConstants.kAzureStorageName);
		String type = (String)data.get(AzureTracingConstants.kAzureStorageType);
		
		// An empty name adds nothing. The type is put even when it is null.
		if (name != null && name.length() > 0)
		{
			paramMap.put("ATTR_" + AzureTracingConstants.kAzureStorageName, name);
			paramMap.put("ATTR_" + AzureTracingConstants.kAzureStorageType, type);
			
		}
	}

	/**
	 * A fetched invoked getCredentials() method.
	 */
	private static volatile Method getCredentials = null;
	/**
	 * A fetched invoked getAccountName() method.
	 */
	private static volatile Method getAccountName = null;
	/**
	 * Look up name of the account.
	 * @param context - entry point data
	 * @return the name of the storage account.
	 */
	private String findStorageAccountName(InvocationData context) {

		// Only reflection failures are caught and give a null name; a null client or credentials,
		// or a non-String name, throws out of this method.
		Object client = context.getInvocationObject();
		Class[] noArgs = new Class[]{};
		
		String accountName = null;
		
		try
		{
			// Both methods are looked up on every call from the runtime classes of the client and
			// its credentials, and the static fields are overwritten each time.
			getCredentials = client.getClass().getMethod("getCredentials", noArgs);

			Object credentials = getCredentials.invoke(client);
			
			getAccountName = credentials.getClass().getMethod("getAccountName", noArgs);
			
			accountName = (String) getAccountName.invoke(credentials);
		}
		catch (SecurityException ex)
		{
			fFeedback.warn(kModule, "Storage Backend Tracer failed to fetch account name.");
			fFeedback.debug(kModule, "security exception: ", ex);
		}
		catch (NoSuchMethodException ex)
		{
			fFeedback.warn(kModule, "Storage Backend Tracer failed to fetch account name.");
			fFeedback.debug(kModule, "exception: ", ex);
		}
		catch (IllegalAccessException e)
		{
			fFeedback.debug(kModule, "failed to call getRegionName(): ", e);
		}
		catch (InvocationTargetException e)
		{
			fFeedback.debug(kModule,"getRegionName() failed: ", e);
		}
		
		return accountName;
	}
	
	/**
	 * Look up type of the account.
	 * @param context - entry point data
	 * @return the name of the storage type.
	 */
	private String findStorageAccountType(InvocationData context) {

		String type = null;
		String className = context.getProbeInformation()
				                  .getProbeIdentification()
				                  .getProbeMethodDescriptor();
				
		// The type is the package below the storage prefix in the return type of the probed
		// method. For "()Lcom/microsoft/azure/storage/blob/Client;" it is "blob". For a class
		// directly in the prefix package it is "".
		if (className.startsWith("()Lcom/microsoft/azure/storage"))
		{
			type = className.substring("()Lcom/microsoft/azure/storage/".length(),
					Math.max("()Lcom/microsoft/azure/storage/".length(), className.lastIndexOf("/")));
		}
		return type;
	}	
}
