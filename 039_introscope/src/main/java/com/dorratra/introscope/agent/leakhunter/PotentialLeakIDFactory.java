/*
 * Issues per-identifier sequential IDs: a HashMap counts calls for each identifier, and the
 * synchronized method makes each read-increment-store atomic.
 */
package com.dorratra.introscope.agent.leakhunter;

import com.dorratra.wilyassert.Assertion;

import java.util.HashMap;

class PotentialLeakIDFactory
{
	private static final Integer kZeroValue = new Integer(0);
	private static final String kSeparator = "#";

	private final HashMap fMap = new HashMap();

	public synchronized String generateUniqueID(String persistentIdentifier)
	{
		Assertion.wilyAssert(persistentIdentifier != null);
		Assertion.wilyAssert(fMap != null);

		Integer value = (Integer)fMap.get(persistentIdentifier);
		if(value == null)
		{
			value = kZeroValue;
		}

		// First call for "HashMap" stores 1 and returns "HashMap#1"; the next returns "HashMap#2".
		int newValue = value.intValue() + 1;
		fMap.put(persistentIdentifier, newValue);

		return persistentIdentifier + kSeparator + Integer.toString(newValue);
	}
}
