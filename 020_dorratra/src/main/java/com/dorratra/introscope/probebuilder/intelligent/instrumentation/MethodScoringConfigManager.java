package com.dorratra.introscope.probebuilder.intelligent.instrumentation;

import com.dorratra.introscope.probebuilder.intelligent.instrumentation.parser.ByteCodeParserConstants;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The value of each kind of bytecode token in method scoring: the score a call, switch, throw or
 * allocation adds, or the factor a loop or synchronized block multiplies its body's score by. Each
 * value can be set by a property of the agent profile.
 */
public class MethodScoringConfigManager implements ByteCodeParserConstants
{
	private static final String kPropertyPrefix = "introscope.agent.deep.methodscoring.";
	private static final int kMinValue = 0;
	private static final int kMaxValue = 1000;

	private static final int[] kDefaultValues = new int[tokenImage.length];
	private static final int[] sValues = new int[tokenImage.length];
	private static final Map<Integer, String> kTokenToPropertyKey = new LinkedHashMap<Integer, String>();

	static
	{
		setDefault(IF, "if", 1);
		setDefault(BACK_IF, "loop.factor", 5);
		setDefault(BACK_GOTO, "loop.factor.goto", 5);
		setDefault(MONITOREXIT, "synchronized.factor", 2);
		setDefault(SWITCH, "switch", 2);
		setDefault(THROW, "throw", 1);
		setDefault(UNINTERESTING_CALL, "call.uninteresting", 0);
		setDefault(SAME_CLASS_CALL, "call.sameclass", 2);
		setDefault(SAME_PACKAGE_CALL, "call.samepackage", 3);
		setDefault(OTHER_PACKAGE_CALL, "call.otherpackage", 4);
		setDefault(OTHER_VENDOR_CALL, "call.othervendor", 5);
		setDefault(RECURSIVE_CALL, "call.recursive", 2);
		setDefault(NEW, "new", 1);
	}

	private static void setDefault(int kind, String propertySuffix, int value)
	{
		kDefaultValues[kind] = value;
		sValues[kind] = value;
		kTokenToPropertyKey.put(Integer.valueOf(kind), kPropertyPrefix + propertySuffix);
	}

	/**
	 * @return the token kinds that a property sets, with the property's key
	 */
	public static Set<Map.Entry<Integer, String>> getTokenToPropertyKeyMappings()
	{
		return Collections.unmodifiableMap(kTokenToPropertyKey).entrySet();
	}

	/**
	 * @return false, leaving the value as it was, when the value is outside 0 to 1000 or the kind
	 *         has no value
	 */
	public static synchronized boolean setTokenValue(int kind, int value)
	{
		if (!kTokenToPropertyKey.containsKey(Integer.valueOf(kind)) || value < kMinValue || value > kMaxValue)
		{
			return false;
		}
		sValues[kind] = value;
		return true;
	}

	/**
	 * @return the score a token of the kind adds, 0 for a kind that has none
	 */
	public static int getScore(int kind)
	{
		return kind >= 0 && kind < sValues.length ? sValues[kind] : 0;
	}

	/**
	 * @return the factor of a loop or synchronized block token; the same table as getScore
	 */
	public static int getFactor(int kind)
	{
		return getScore(kind);
	}
}
