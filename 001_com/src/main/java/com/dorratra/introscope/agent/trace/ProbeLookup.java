package com.dorratra.introscope.agent.trace;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Caches the probe information of each traced method, per runtime class of the traced object, so
 * the tracer factories of a probe are built once and not on every invocation. Entries are built
 * by the creator on the first lookup.
 */
final class ProbeLookup
{
	private final IProbeInformationCreator fCreator;
	private final ConcurrentHashMap fTable;

	ProbeLookup(IProbeInformationCreator creator)
	{
		fCreator = creator;
		fTable = new ConcurrentHashMap();
	}

	/**
	 * Two threads missing the same entry may both build one; the first one stored is the one
	 * every caller gets.
	 */
	ProbeInformation getProbeInformation(int hashForProbe, String className, String methodName, String signature, String runtimeFullClassName, Object invocant, String encoding)
	{
		ProbeKey key = new ProbeKey(hashForProbe, className, methodName, signature, runtimeFullClassName, encoding);
		ProbeInformation result = (ProbeInformation) fTable.get(key);
		if (result == null)
		{
			result = fCreator.IProbeInformationCreator_createProbeInformation(className, methodName, signature, runtimeFullClassName, invocant, encoding);
			ProbeInformation previous = (ProbeInformation) fTable.putIfAbsent(key, result);
			if (previous != null)
			{
				result = previous;
			}
		}
		return result;
	}

	/**
	 * Drops every entry, so the next lookups build the probe information again.
	 */
	void clear()
	{
		fTable.clear();
	}

	/**
	 * The probe hash alone may collide, so every part of the probe takes part in equality.
	 */
	private static final class ProbeKey
	{
		private final int fHashForProbe;
		private final String[] fParts;
		private final int fHashCode;

		ProbeKey(int hashForProbe, String className, String methodName, String signature, String runtimeFullClassName, String encoding)
		{
			fHashForProbe = hashForProbe;
			fParts = new String[] { className, methodName, signature, runtimeFullClassName, encoding };
			int h = hashForProbe;
			for (int i = 0; i < fParts.length; i++)
			{
				h = 31 * h + (fParts[i] == null ? 0 : fParts[i].hashCode());
			}
			fHashCode = h;
		}

		public int hashCode()
		{
			return fHashCode;
		}

		public boolean equals(Object other)
		{
			if (!(other instanceof ProbeKey))
			{
				return false;
			}
			ProbeKey key = (ProbeKey) other;
			if (key.fHashForProbe != fHashForProbe)
			{
				return false;
			}
			for (int i = 0; i < fParts.length; i++)
			{
				String a = fParts[i];
				String b = key.fParts[i];
				if (a == null ? b != null : !a.equals(b))
				{
					return false;
				}
			}
			return true;
		}
	}
}
