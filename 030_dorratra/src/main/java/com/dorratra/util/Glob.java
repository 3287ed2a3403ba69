package com.dorratra.util;

/**
 * A wildcard pattern: '*' stands for any run of characters (none included) and '?' for any one
 * character; every other character stands for itself. Matching is case sensitive and covers the
 * whole text. Globs of the same pattern are equal.
 */
public final class Glob
{
	private final String fPattern;

	public Glob(String pattern)
	{
		if (pattern == null)
		{
			throw new NullPointerException("Glob pattern is null");
		}
		fPattern = pattern;
	}

	public String getPattern()
	{
		return fPattern;
	}

	/**
	 * @return true if the whole text matches the pattern; null text matches nothing
	 */
	public boolean matches(String text)
	{
		if (text == null)
		{
			return false;
		}
		int p = 0;
		int t = 0;
		// where the last '*' was, and the text position it stands for so far
		int starP = -1;
		int starT = 0;
		while (t < text.length())
		{
			if (p < fPattern.length() && (fPattern.charAt(p) == '?' || fPattern.charAt(p) == text.charAt(t)))
			{
				p++;
				t++;
			}
			else if (p < fPattern.length() && fPattern.charAt(p) == '*')
			{
				starP = p++;
				starT = t;
			}
			else if (starP >= 0)
			{
				// let the last '*' take one more character
				p = starP + 1;
				t = ++starT;
			}
			else
			{
				return false;
			}
		}
		while (p < fPattern.length() && fPattern.charAt(p) == '*')
		{
			p++;
		}
		return p == fPattern.length();
	}

	public boolean equals(Object o)
	{
		return o instanceof Glob && ((Glob) o).fPattern.equals(fPattern);
	}

	public int hashCode()
	{
		return fPattern.hashCode();
	}

	public String toString()
	{
		return fPattern;
	}
}
