package com.dorratra.introscope.agent.util;

/**
 * Enumeration for the common JRE versions that we know about.
 */
public enum JavaVersion
{
	
	/** Resolves to the actual JRE used during execution */
	CURRENT,
	
	/**
	 * Each literal becomes a float through parse, e.g. "1.8" gives 1.8f and "11.0" gives 11.0f.
	 */
	v6("1.6"),
	
	v7("1.7"),
	
	v8("1.8"),
	
	v9("9.0"),

	v10("10.0"),
	
	v11("11.0"),
	
	/**
	 * 0.0 equals VERSION_NOT_KNOWN, so every comparison on UNKNOWN returns false.
	 */
	UNKNOWN("0.0");
	
	// this version is the version information
	private final float version;

	private static final float VERSION_NOT_KNOWN = 0.0f;
	private static final String VERSION_PROPERTY = "java.version";

	private JavaVersion(float version)
	{
		this.version = version;
	}
	
	private JavaVersion(String version)
	{
		this(parse(version));
	}

	/**
	 * Used only by CURRENT. A missing java.version (null) or one that parse rejects leaves the
	 * version unknown rather than failing enum initialisation.
	 */
	private JavaVersion()
	{
		float v;
		try
		{
			v = parse(System.getProperty(VERSION_PROPERTY));
		}
		catch (Exception ignored)
		{
			v = VERSION_NOT_KNOWN;
		}
		this.version = v;
	}
	
	private boolean haveValidVersion()
	{
		return VERSION_NOT_KNOWN != version;
	}
	
	/**
	 * Compare with greater than. Always fails if we don't know the version.
	 */
	private boolean higher(String version)
	{
		return haveValidVersion() && (this.version > parse(version));
	}
	
	/**
	 * Compare with less than. Always fails if we don't know the version.
	 */
	private boolean lower(String version)
	{
		return haveValidVersion() && (this.version < parse(version));
	}

	/**
	 * Compare with greater than or equal. Always fails if we don't know the
	 * version.
	 */
	private boolean atLeast(String version)
	{
		return haveValidVersion() && (this.version >= parse(version));
	}
	
	/**
	 * Compare with less than or equal. Always fails if we don't know the
	 * version.
	 */
	private boolean atMost(String version)
	{
		return haveValidVersion() && (this.version <= parse(version));
	}

	/**
	 * Compare for an exact match. Always fails if we don't know the version.
	 */
	private boolean matches(String version)
	{
		return haveValidVersion() && (this.version == parse(version));
	}

	/**
	 * Evaluate an expression. If the expression is preceded with one of
	 * &gt;, &lt;, &gt;=, &lt;=, or ==, do that
	 * comparison. Otherwise, presume equality. Always fails if we don't
	 * know the Java version.
	 * <p>
	 * Usage:
	 * 
	 * <pre>
	 * JavaVersion.CURRENT.satisfies(&quot;&lt;=1.6&quot;)
	 * </pre>
	 */
	public boolean satisfies(String expression)
	{
		// Two-character operators are tested first. Otherwise ">" would match ">=1.6" and parse
		// "=1.6", which keeps no digits.
		if (expression.startsWith(">="))
			return atLeast(expression.substring(2).trim());
		else if (expression.startsWith("<="))
			return atMost(expression.substring(2).trim());
		else if (expression.startsWith(">"))
			return higher(expression.substring(1).trim());
		else if (expression.startsWith("<"))
			return lower(expression.substring(1).trim());
		else if (expression.startsWith("=="))
			return matches(expression.substring(2).trim());
		else
			return matches(expression.trim());
	}

	@Override
	public String toString()
	{
		// Example: v8 prints as "v8 [java.version = 1.8]".
		return String.format("%s [%s = %s]", name(), VERSION_PROPERTY, version);
	}

	public String getVersion()
	{
		return String.valueOf(version);
	}

	/**
	 * @return {@code true} if we don't know that Java version
	 */
	public boolean isUnknown()
	{
		return VERSION_NOT_KNOWN == version;
	}
	
	/**
	 * Form of number parsing for just extracting the version number:
	 * <ul>
	 * <li>Stop at the first character that is neither a digit nor a period</li>
	 * <li>If there's no period, assume version ".0"</li>
	 * <li>If there are multiple periods, assume a sub-version we don't care
	 * about</li>
	 * <li>Fail if only periods remain</li>
	 * </ul>
	 * 
	 * @param v
	 *          A string of form "x.y.misc" where the version is represented by
	 *          "x.y"
	 * @return The floating-point representation of the version
	 * @throws IllegalArgumentException
	 *           If the version part contains only periods
	 */
	static float parse(String v)
	{
		// Keep only the leading digits and periods
		int i = 0;
		while (i < v.length())
		{
			char c = v.charAt(i);
			if (Character.isDigit(c) || ('.' == c))
			{
				i++;
			}
			else
			{
				break;
			}
		}
		v = v.substring(0, i);

		// Split the digits/periods into components
		String[] tokens = v.split("\\.");
		if (tokens.length == 0)
		{
			throw new IllegalArgumentException(String.format(
					"Missing required version information : %s", v));
		}
		else if (tokens.length == 1)
			// No period--assume ".0"
			return Float.parseFloat(tokens[0] + ".0");
		else
			// First two elements of the version
			return Float.parseFloat(tokens[0] + '.' + tokens[1]);
	}
}
