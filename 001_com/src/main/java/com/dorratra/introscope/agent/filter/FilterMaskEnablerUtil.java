package com.dorratra.introscope.agent.filter;

/**
 * Tests a filter's encoding (FilterEncodeHelper) against the filter-enabler bits of the tracer that
 * asks.
 */
public final class FilterMaskEnablerUtil
{
	private FilterMaskEnablerUtil()
	{
	}

	/**
	 * @return whether any bit of the filter's encoding is among the tracer's enabler bits
	 */
	public static boolean checkIfFilterBitEnabledInField(long filterEncoding, long filterEnablerField)
	{
		return (filterEncoding & filterEnablerField) != 0;
	}
}
