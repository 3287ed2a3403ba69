package com.dorratra.introscope.agent.transformer.dynamic;

import java.util.Map;

/**
 * Tells which tracer groups of the static directives can be turned on and off at runtime.
 */
public interface IGroupInstrumentationService
{
	/**
	 * @return each tracer group of the static directives, mapped to whether it can be toggled
	 */
	public Map getStaticGroups();
}
