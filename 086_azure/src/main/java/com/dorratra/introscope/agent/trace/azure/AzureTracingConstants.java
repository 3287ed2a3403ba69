package com.dorratra.introscope.agent.trace.azure;

import com.dorratra.util.feedback.Module;

/**
 * Central point of collecting Azure specific constants together. 
 */
public final class AzureTracingConstants
{
	/**
	 * Shared feedback module, so the formatter and both storage tracers log under one module name.
	 */
	public static final Module kModule = new Module("AzureTracing");

	/**
	 * The name of the Azure Storage account if detected.
	 */
	public static final String kAzureStorageName = "azure_storageName";

	/**
	 * The type of the Azure Storage account if detected.
	 */
	public static final String kAzureStorageType = "azure_storageType";
}
