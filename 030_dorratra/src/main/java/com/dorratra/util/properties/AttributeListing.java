package com.dorratra.util.properties;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Named string attributes, such as the parameters of a tracer, that travel as one line of text:
 * <code>name1=value1&amp;name2=value2</code>. The line holds no comma, so it can be one field of a
 * comma separated tracer encoding.
 * <p>
 * {@link #save()} escapes the characters that would break the line ('%', '&amp;', '=', ',' and
 * line breaks) as %XX of their UTF-8 bytes and leaves all others as they are; {@link #load(String)}
 * turns %XX back and takes everything else literally, so hand-written lines such as
 * <code>name=Frontends|X&amp;reentrancy=instance</code> read as written. Attributes keep the order
 * in which they were added.
 */
public class AttributeListing extends LinkedHashMap<String, String>
{
	private static final long serialVersionUID = 4126359843172349856L;

	private static final char kPairSeparator = '&';
	private static final char kNameValueSeparator = '=';
	private static final char kEscape = '%';

	public AttributeListing()
	{
	}

	/**
	 * @param listing a line as {@link #save()} writes it; null or empty gives no attributes
	 */
	public AttributeListing(String listing)
	{
		load(listing);
	}

	/**
	 * Adds the attributes of the line to these; a name already here gets the new value. A pair
	 * without '=' is a name with an empty value, and empty pairs are skipped.
	 */
	public void load(String listing)
	{
		if (listing == null)
		{
			return;
		}
		int start = 0;
		while (start <= listing.length())
		{
			int end = listing.indexOf(kPairSeparator, start);
			if (end < 0)
			{
				end = listing.length();
			}
			String pair = listing.substring(start, end);
			if (pair.length() > 0)
			{
				int separator = pair.indexOf(kNameValueSeparator);
				if (separator < 0)
				{
					put(unescape(pair), "");
				}
				else
				{
					put(unescape(pair.substring(0, separator)), unescape(pair.substring(separator + 1)));
				}
			}
			start = end + 1;
		}
	}

	/**
	 * @return the attributes as one line that {@link #load(String)} reads back; a null value is
	 *         written as empty
	 */
	public String save()
	{
		StringBuilder b = new StringBuilder();
		for (Map.Entry<String, String> entry : entrySet())
		{
			if (b.length() > 0)
			{
				b.append(kPairSeparator);
			}
			escape(b, entry.getKey());
			b.append(kNameValueSeparator);
			escape(b, entry.getValue());
		}
		return b.toString();
	}

	/**
	 * @return the value of the attribute, or null if there is none
	 */
	public String getString(String name)
	{
		return get(name);
	}

	/**
	 * @return the attribute names, in the order they were added
	 */
	public Iterator<String> getKeys()
	{
		return keySet().iterator();
	}

	/**
	 * @return the attribute names, in the order they were added
	 */
	public Iterator<String> iterator_keys()
	{
		return getKeys();
	}

	private static void escape(StringBuilder b, String text)
	{
		if (text == null)
		{
			return;
		}
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			if (c == kEscape || c == kPairSeparator || c == kNameValueSeparator || c == ',' || c == '\n' || c == '\r')
			{
				b.append(kEscape).append(Character.toUpperCase(Character.forDigit(c >> 4, 16))).append(Character.toUpperCase(Character.forDigit(c & 0xf, 16)));
			}
			else
			{
				b.append(c);
			}
		}
	}

	/**
	 * Turns each run of %XX into the characters of its UTF-8 bytes; a '%' not followed by two hex
	 * digits is kept as it is.
	 */
	private static String unescape(String text)
	{
		if (text.indexOf(kEscape) < 0)
		{
			return text;
		}
		StringBuilder b = new StringBuilder(text.length());
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int i = 0;
		while (i < text.length())
		{
			while (i + 2 < text.length() && text.charAt(i) == kEscape && isHex(text.charAt(i + 1)) && isHex(text.charAt(i + 2)))
			{
				bytes.write(Character.digit(text.charAt(i + 1), 16) * 16 + Character.digit(text.charAt(i + 2), 16));
				i += 3;
			}
			if (bytes.size() > 0)
			{
				b.append(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
				bytes.reset();
			}
			if (i < text.length())
			{
				b.append(text.charAt(i));
				i++;
			}
		}
		return b.toString();
	}

	private static boolean isHex(char c)
	{
		return Character.digit(c, 16) >= 0;
	}
}
