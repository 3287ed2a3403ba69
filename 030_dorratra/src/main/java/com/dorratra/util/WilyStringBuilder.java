package com.dorratra.util;

/**
 * A reusable, unsynchronized string builder: {@link #setString(String)} replaces the whole text,
 * so one builder per thread can format name after name, and the search methods take char arrays
 * as well as strings.
 */
public class WilyStringBuilder implements CharSequence
{
	private final StringBuilder fBuilder;

	public WilyStringBuilder()
	{
		fBuilder = new StringBuilder();
	}

	public WilyStringBuilder(int capacity)
	{
		fBuilder = new StringBuilder(capacity);
	}

	public WilyStringBuilder(String text)
	{
		fBuilder = new StringBuilder(text);
	}

	/**
	 * Replaces the text held with the given one.
	 */
	public WilyStringBuilder setString(String text)
	{
		fBuilder.setLength(0);
		fBuilder.append(text);
		return this;
	}

	public WilyStringBuilder append(String s)
	{
		fBuilder.append(s);
		return this;
	}

	public WilyStringBuilder append(Object o)
	{
		fBuilder.append(o);
		return this;
	}

	public WilyStringBuilder append(CharSequence s)
	{
		fBuilder.append(s);
		return this;
	}

	public WilyStringBuilder append(char c)
	{
		fBuilder.append(c);
		return this;
	}

	public WilyStringBuilder append(int i)
	{
		fBuilder.append(i);
		return this;
	}

	public WilyStringBuilder append(long l)
	{
		fBuilder.append(l);
		return this;
	}

	public WilyStringBuilder append(boolean b)
	{
		fBuilder.append(b);
		return this;
	}

	public WilyStringBuilder append(float f)
	{
		fBuilder.append(f);
		return this;
	}

	public WilyStringBuilder append(double d)
	{
		fBuilder.append(d);
		return this;
	}

	/**
	 * Replaces the characters from start up to end (exclusive) with the given text.
	 */
	public WilyStringBuilder replace(int start, int end, String s)
	{
		fBuilder.replace(start, end, s);
		return this;
	}

	public int indexOf(String s)
	{
		return fBuilder.indexOf(s);
	}

	public int indexOf(char[] chars)
	{
		return indexOf(chars, 0);
	}

	/**
	 * @return the index of the first occurrence of the characters at or after fromIndex, or -1
	 */
	public int indexOf(char[] chars, int fromIndex)
	{
		int last = fBuilder.length() - chars.length;
		for (int i = Math.max(fromIndex, 0); i <= last; i++)
		{
			int j = 0;
			while (j < chars.length && fBuilder.charAt(i + j) == chars[j])
			{
				j++;
			}
			if (j == chars.length)
			{
				return i;
			}
		}
		return -1;
	}

	public void setLength(int length)
	{
		fBuilder.setLength(length);
	}

	public int length()
	{
		return fBuilder.length();
	}

	public char charAt(int index)
	{
		return fBuilder.charAt(index);
	}

	public CharSequence subSequence(int start, int end)
	{
		return fBuilder.subSequence(start, end);
	}

	public String toString()
	{
		return fBuilder.toString();
	}
}
