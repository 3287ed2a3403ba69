package com.dorratra.introscope.agent.transactiontrace;

import com.dorratra.introscope.agent.trace.InvocationData;

import java.math.BigInteger;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Service that allows the injection of {@link ICorrelationIdProvider}s to create new {@link CorrelationId}
 * objects for use in correlating transactions.<p>
 * 
 * The correlation id provider added by default looks for a CorID value, then for a x-wily-guid value,
 * in the correlation parameter provider. If one is present, it is used as the correlation id directly.
 * Otherwise, the provider returns null and the next provider is asked.
 *  
 */
public class CorrelationService
{
	private static class WilyCorrelationIdProvider implements ICorrelationIdProvider
	{
		/*
		 * (non-Javadoc)
		 * @see com.dorratra.introscope.agent.transactiontrace.ICorrelationIdProvider#getCorrelationId(com.dorratra.introscope.agent.transactiontrace.ICorrelationParameterProvider, boolean)
		 */
		@Override
		public ABaseCorrelationId getCorrelationId(ICorrelationParameterProvider provider, boolean override)
		{
			String corIdString = provider.getCorrelationParameter("CorID");

			if (corIdString == null)
			{
				//if no corId header, look for the guid header
				corIdString = provider.getCorrelationParameter("x-wily-guid");
			}

			if (corIdString != null)
			{
				return new CorrelationId(corIdString, override);
			}

			return null;
		}

		/*
		 * (non-Javadoc)
		 * @see com.dorratra.introscope.agent.transactiontrace.ICorrelationIdProvider#putCorrelationId(com.dorratra.introscope.agent.transactiontrace.ICorrelationParameterConsumer)
		 */
		@Override
		public void putCorrelationId(ICorrelationParameterConsumer consumer)
		{
			if (consumer.isCorrelationParamterSet("CorID"))
			{
				//don't override an already set header
				return;
			}


			CorrelationId result = new CorrelationId();
			// A fresh id is generated for each outgoing call that has no CorID yet.
			String correlationString = result.getOutgoingCorrelationIdStrippedForHeader();

			consumer.putCorrelationParameter("CorID", correlationString);
		}
	}

	/**
	 * Copy-on-write, so the loops below run over a snapshot and never fail while providers are
	 * added or removed concurrently.
	 */
	private List<ICorrelationIdProvider> idProviders = new CopyOnWriteArrayList<ICorrelationIdProvider>();

	private static final CorrelationService instance = new CorrelationService();

	private CorrelationService()
	{
		// The built-in provider is registered first. Providers added later are appended and are
		// asked only after it.
		addCorrelationIdProvider(new WilyCorrelationIdProvider());
	}

	/**
	 * Singleton accessor
	 * 
	 * @return CorrelationService singleton 
	 */
	public static CorrelationService getInstance()
	{
		return instance;
	}

	/**
	 * Add a correlation id provider
	 * 
	 * 
	 * @param p The provider to inject
	 */
	public void addCorrelationIdProvider(ICorrelationIdProvider p)
	{
		idProviders.add(p);
	}

	/**
	 * Remove a correlation id provider
	 * 
	 * 
	 * @param p The provider to remove
	 */
	public void removeCorrelationIdProvider(ICorrelationIdProvider p)
	{
		idProviders.remove(p);
	}



	/**
	 * Put correlation ids using the supplied parameter consumer. This allows all correlation ids to be
	 * included in outgoing requests/headers/rmi calls, etc.
	 * 
	 * @param paramConsumer
	 */
	public void putCorrelationId(ICorrelationParameterConsumer paramConsumer)
	{
		// Every provider writes its headers; this is not first-match.
		for (ICorrelationIdProvider provider : idProviders)
		{
			provider.putCorrelationId(paramConsumer);

		}
	}

	/**
	 * Get a correlation id from the current invocationdata
	 * 
	 * @param data The invocation data for the current call
	 * @param paramProvider The parameter provider that may provide a correlation id for the current transaction
	 * @param override Whether the correlation id should override any existing correlation id
	 * @return An {@link ABaseCorrelationId}
	 */
	public ABaseCorrelationId getCorrelationId(InvocationData data, ICorrelationParameterProvider paramProvider, boolean override)
	{


		data.ensureCrossProcessCache();
		SharedCrossProcessData cache = data.getSharedCrossProcessData();

		if (cache.hasRemotelyGeneratedCorrelationId())
		{
			//a remotely generated correlation id takes precedence over all providers
			return new CorrelationId(cache);
		}

		// The first non-null id wins, in registration order.
		for (ICorrelationIdProvider provider : idProviders)
		{
			ABaseCorrelationId result = provider.getCorrelationId(paramProvider, override);
			if (result != null)
			{
				return result;
			}
		}

		//no correlation id could be discerned
		return null;
	}

	/**
	 * Creates a 32 characters String representing a the GUID for
	 * correlation headers, from the two long portions that come as inputs.
	 * @param corIdHigh The first 16 characters (leading) of the GUID
	 * @param corIdLow The last 16 characters of the 32 characters GUID
	 * @return Joins the two strings and creates a valid 32 char GUID. 
	 */
	public static String makeCorGuid(long corIdHigh, long corIdLow)
	{
		// Long.toHexString drops leading zeros and writes negative values as 16 two's-complement
		// digits. makeCorGuid(1L, 255L) gives "0000000000000001" followed by "00000000000000FF".
		return makeCorGuid(Long.toHexString(corIdHigh), Long.toHexString(corIdLow));
	}

	/**
	 * Creates a String representing a the GUID for
	 * correlation headers, from the two portions that come as inputs.
	 * @param corIdHigh The first 16 characters (leading) of the GUID. May be null.
	 * @param corIdLow The last 16 characters of the GUID. Cannot be null.
	 * If null, an NullPointerException will be thrown
	 * @return Joins the two strings in upper case, high part first.
	 * Each part shorter than 16 chars is left padded with 0s to 16 chars;
	 * longer parts are kept whole. A null high part is left out.
	 */
	public static String makeCorGuid(String corIdHigh, String corIdLow)
	{
		StringBuilder result = new StringBuilder(32);
		if (corIdHigh != null)
		{
			// Negative when the part is longer than 16, so the loop adds no zeros and the part is
			// kept whole.
			int padding1 = 16 - corIdHigh.length();
			for (int i = 0; i < padding1; i++)
			{
				result.append('0');
			}
			result.append(corIdHigh);
		}
		int padding2 = 16 - corIdLow.length();
		for (int i = 0; i < padding2; i++)
		{
			result.append('0');
		}
		result.append(corIdLow);
		return result.toString().toUpperCase();
	}

	/**
	 * Helper for generating Component Ids, when one String only is required in
	 * correlation headers(CorID, WorkerId).
	 * 
	 * @param id
	 * @return hex representation of id long
	 */
	public static String makeComponentId(long id)
	{
		return makeComponentId(Long.toHexString(id));
	}

	/**
	 * Helper for generating Component Ids, when one String only is required in
	 * correlation headers(CorID, WorkerId).
	 * 
	 * @param id
	 * @return id left padded with 0s to 16 chars, in upper case
	 */
	public static String makeComponentId(String id)
	{
		StringBuilder result = new StringBuilder(16);
		int padding1 = 16 - id.length();
		for (int i = 0; i < padding1; i++)
		{
			result.append('0');
		}
		result.append(id);
		return result.toString().toUpperCase();
	}



	/**
	 * Gets the leading bytes of the correlation id GUID. Pairs with
	 * {@link #getCorIdLow(String)}
	 * @param corGuid the GUID in hex chars; only the last 32 chars are considered
	 * @return the leading bytes of the corIdGuid or 0 if the GUID has 16 chars or less
	 */
	public static long getCorIdHigh(String corGuid)
	{
		int len = corGuid.length();
		// Sixteen chars or fewer means there is no high part: under 16 returns 0 here, and exactly
		// 16 leaves an empty prefix, caught below.
		if (len < 16)
		{
			return 0L;
		}
		if (len > 32)
		{
			corGuid = corGuid.substring(len - 32);
			len = 32;
		}
		
		// Everything before the last 16 chars is the high part. For
		// "0123456789ABCDEF0000000000000001" that is "0123456789ABCDEF".
		String hexString = corGuid.substring(0,len - 16);
		
		if (hexString.isEmpty())
		{
			return 0L;
		}
		// Sixteen hex digits can exceed Long.MAX_VALUE, so BigInteger parses them as positive and
		// longValue keeps the low 64 bits. "FFFFFFFFFFFFFFFF" gives -1, the inverse of
		// Long.toHexString(-1).
		return new BigInteger(hexString, 16).longValue();
	}
	
	/**
	 * Gets the trailing bytes of the correlation id GUID. Pairs with
	 * {@link #getCorIdHigh(String)}
	 * @param corGuid the GUID in hex chars; only the last 16 chars are considered
	 * @return the lowest 64 bit or less bytes of the corIdGuid
	 */
	public static long getCorIdLow(String corGuid)
	{
		String hexString = corGuid;
		int len = corGuid.length();
		// Strings of 16 chars or fewer are parsed whole. An empty or non-hex string makes
		// BigInteger throw NumberFormatException.
		int start = len - 16;
		if (start > 0)
		{
			hexString = corGuid.substring(start);
		}
		return new BigInteger(hexString, 16).longValue();
	}
}
