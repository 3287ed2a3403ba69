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

import java.lang.reflect.Field;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

/**
 * Tracer to attach to appropriate Azure storage calls.
 * It uses the endpoint url of the Azure client to determine the storage account.
 */
public class AzureStorageBackendTracerV2 extends BackendTracer implements IInvocationDataParameterCallback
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
	public AzureStorageBackendTracerV2(IAgent agent, AttributeListing configuration, ProbeIdentification id,
			Object sampleTracedObject)
	{
		super(agent, configuration, id, sampleTracedObject);

		fFeedback = agent.IAgent_getModuleFeedback();

		fFeedback.info(kModule, "Storage Backend Tracer created.");
	}

	@Override
	public void ITracer_startTrace(int traceID, InvocationData data)
	{
		fFeedback.debug(kModule, "Storage Backend Start trace.");

		// The name comes from the client's endpoint field, and the type comes from the client's
		// class name.
		String name = findStorageAccountName(data);
		String type = findStorageAccountType(data);

		if (name != null)
		{
			data.put(AzureTracingConstants.kAzureStorageName, name);
			data.put(AzureTracingConstants.kAzureStorageType, type);
			fFeedback.debug(kModule, "Storage Account identified: " + name);
			fFeedback.debug(kModule, "Storage Account identified: " + type);
			// add parameter callback to add any parameters we might be interested in later.
			if (!data.isParameterCallbackInitialized())
			{
				data.setParameterCallback(this);
			}
			super.ITracer_startTrace(traceID, data);
		}
	}

	@Override
	public void ITracer_finishTrace(int traceID, InvocationData data)
	{
		String name = (String) data.get(AzureTracingConstants.kAzureStorageName);
		// Mirrors startTrace: the base finish runs only when a name was stored, keeping base start
		// and finish paired.
		if (name != null)
		{
			super.ITracer_finishTrace(traceID, data);
		}
	}

	@Override
	public void IInvocationDataParameterCallback_addParameters(InvocationData data, Map paramMap)
	{
		String name = (String) data.get(AzureTracingConstants.kAzureStorageName);
		String type = (String) data.get(AzureTracingConstants.kAzureStorageType);

		if (name != null && name.length() > 0)
		{
			paramMap.put("ATTR_" + AzureTracingConstants.kAzureStorageName, name);
			paramMap.put("ATTR_" + AzureTracingConstants.kAzureStorageType, type);
		}
	}

	/**
	 * Look up name of the account.
	 * @param context - entry point data
	 * @return the name of the storage account.
	 */
	private String findStorageAccountName(InvocationData context) {

		Object client = context.getInvocationObject();

		String accountName = null;

			try {
				// endpoint may be declared in a superclass. setAccessible allows a private field
				// to be read.
				Field endpoint = getField ( client.getClass(), "endpoint");
				endpoint.setAccessible(true);
				String endpointString = (String) endpoint.get(client);
				try {
					final URI uri = new URI(endpointString);
					// The account name is the first dot-separated label of the host; host a.b.c
					// gives "a". Only syntax errors are caught. A null endpoint or a URI without a
					// host throws out of this method.
					accountName = uri.getHost().split("\\.")[0];
				}
				catch (URISyntaxException ex) {
					fFeedback.warn(kModule, "Storage Backend Tracer failed to fetch account name.");
					fFeedback.debug(kModule, "exception: ", ex);
				}

			} catch (NoSuchFieldException ex) {
				fFeedback.warn(kModule, "Storage Backend Tracer failed to fetch account name.");
				fFeedback.debug(kModule, "exception: ", ex);

			} catch (IllegalAccessException e) {
				fFeedback.debug(kModule, "failed to call getRegionName(): ", e);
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
		final String classPrefix = "com.azure.storage.";
		final String className = context.getInvocationObject().getClass().getName();

		// The type is everything between the prefix and the simple class name.
		// "com.azure.storage.blob.X" gives "blob", and "com.azure.storage.blob.specialized.X"
		// gives "blob.specialized".
		if (className.startsWith(classPrefix))
			type = className.substring(classPrefix.length(), className.lastIndexOf("."));

		return type;
	}

	/**
	 * Find a declared field in the class or any of its superclasses.
	 */
	private static Field getField(final Class clazz, final String fieldName) throws NoSuchFieldException {
		try {
			return clazz.getDeclaredField(fieldName);
		} catch (NoSuchFieldException ex) {
			final Class superClazz = clazz.getSuperclass();
			if (superClazz == null)
				throw ex;
			return getField(superClazz, fieldName);
		}
	}

}
