package com.dorratra.introscope.agent.service.json;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Writes a JSON text piece by piece, in the order of the calls: objects, arrays, field names and
 * values. {@link #toString()} gives the text written so far. A null string is written as null.
 */
public class JsonGenerator
{
	private final StringBuilder fText = new StringBuilder();

	/**
	 * One entry per open object or array: true while it has no member yet.
	 */
	private final Deque<Boolean> fEmpty = new ArrayDeque<Boolean>();

	/**
	 * True right after a field name, whose value needs no separator.
	 */
	private boolean fAfterFieldName;

	public void writeStartObject()
	{
		beginValue();
		fText.append('{');
		fEmpty.push(Boolean.TRUE);
	}

	public void writeEndObject()
	{
		fEmpty.pop();
		fText.append('}');
	}

	public void writeStartArray()
	{
		beginValue();
		fText.append('[');
		fEmpty.push(Boolean.TRUE);
	}

	public void writeEndArray()
	{
		fEmpty.pop();
		fText.append(']');
	}

	/**
	 * @param name the name of the field whose value is written next
	 */
	public void writeFieldName(String name)
	{
		beginValue();
		appendString(name);
		fText.append(':');
		fAfterFieldName = true;
	}

	/**
	 * @param value a string value, in an array or after a field name
	 */
	public void writeString(String value)
	{
		beginValue();
		appendString(value);
	}

	public void writeStringField(String name, String value)
	{
		writeFieldName(name);
		writeString(value);
	}

	public void writeLongField(String name, long value)
	{
		writeFieldName(name);
		beginValue();
		fText.append(value);
	}

	/**
	 * @return the JSON text written so far
	 */
	public String toString()
	{
		return fText.toString();
	}

	private void beginValue()
	{
		if (fAfterFieldName)
		{
			fAfterFieldName = false;
			return;
		}
		if (!fEmpty.isEmpty())
		{
			if (!fEmpty.pop().booleanValue())
			{
				fText.append(',');
			}
			fEmpty.push(Boolean.FALSE);
		}
	}

	private void appendString(String value)
	{
		if (value == null)
		{
			fText.append("null");
			return;
		}
		fText.append('"');
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			switch (c)
			{
				case '"':
					fText.append("\\\"");
					break;
				case '\\':
					fText.append("\\\\");
					break;
				case '\n':
					fText.append("\\n");
					break;
				case '\r':
					fText.append("\\r");
					break;
				case '\t':
					fText.append("\\t");
					break;
				default:
					if (c < 0x20)
					{
						fText.append(String.format("\\u%04x", (int) c));
					}
					else
					{
						fText.append(c);
					}
			}
		}
		fText.append('"');
	}
}
