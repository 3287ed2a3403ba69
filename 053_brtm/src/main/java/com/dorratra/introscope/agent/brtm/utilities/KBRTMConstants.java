package com.dorratra.introscope.agent.brtm.utilities;

/**
 * The methods of the wrapper factory (BrtmWrapperFactory, loaded into each web application's class
 * loader) that the browser agent tracers call by reflection, by index: 0 readRequestURLCookieHeader,
 * 1 setJSExcludePatternList, 2 callSameMethodWithWrapperResponse, 3 decorateCookieAndHeader,
 * 4 getUserID. None has an override class: each is looked up on the factory's own class.
 */
public final class KBRTMConstants
{
	public static final String[] methodNames =
	{
		"readRequestURLCookieHeader",
		"setJSExcludePatternList",
		"callSameMethodWithWrapperResponse",
		"decorateCookieAndHeader",
		"getUserID",
	};

	public static final String[] overrideClassName =
	{
		null,
		null,
		null,
		null,
		null,
	};

	private KBRTMConstants()
	{
	}
}
