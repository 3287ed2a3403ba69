/*
 * Builds flat JSON-style object text in two ways: write(Object) runs the registered IWriter
 * callbacks in the order they were added, each appending fields for one event into a shared
 * buffer, while writeMap renders a Map's entries directly. Both wrap the output in braces. The
 * static writeXParam helpers add the separating comma themselves by looking at the buffer's last
 * character, so callers never track which field comes first.
 */
package com.dorratra.introscope.agent.arf.internal;

import com.dorratra.introscope.agent.arf.ArfMap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class ArfWriter
{
	public interface IWriter
	{
		public void write(Object event, StringBuffer strBuffer);
	}

	public static class ArfWriterEntry 
	{
		String fName;
		IWriter fWriter;
		
		public ArfWriterEntry(String namex, IWriter iwriter)
		{
			fName = namex;
			fWriter = iwriter;
		}
	}
	
	/**
	 * Holds ArfWriterEntry objects; write walks them in insertion order and never looks at their
	 * names.
	 */
	final ArrayList fWriters;
	
	public ArfWriter()
	{
		fWriters = new ArrayList(12);
	}
	
	/**
	 * Add a writer entry. The entry will be written in the order it was added.
	 * @param name
	 * @param iwriter
	 */
	public void addWriterEntry(String name, IWriter iwriter)
	{
		fWriters.add(new ArfWriterEntry(name, iwriter));
	}
	
	public void clearEntries()
	{
		fWriters.clear();
	}
	
	public String write(Object event)
	{
		StringBuffer b = new StringBuffer();
		b.append('{');
		// An empty writer list yields "{}".
		for (Iterator i = fWriters.iterator(); i.hasNext();)
		{
			ArfWriterEntry e = (ArfWriterEntry) i.next();
			e.fWriter.write(event, b);
		}
		b.append('}');
		return b.toString();
	}
	
	public String writeMap(Map m)
	{
		StringBuffer b = new StringBuffer();
		b.append('{');
	

		// Fields come out in the map's own iteration order; a null value, or a value of any type
		// other than String, Integer, Long, Boolean or ArfMap, adds nothing.
		for (Iterator i = m.entrySet().iterator(); i.hasNext();) {
			Map.Entry e = (Map.Entry) i.next();
			if (e.getValue() instanceof String) {
				writeStringParam(b, e.getKey().toString(), (String) e.getValue());
			}
			else if (e.getValue() instanceof Integer) {
				writeIntParam(b, e.getKey().toString(), (Integer) e.getValue());
			}
			else if (e.getValue() instanceof Long) {
				writeLongParam(b, e.getKey().toString(), (Long) e.getValue());
			}
			if (e.getValue() instanceof Boolean) {
				writeBooleanParam(b, e.getKey().toString(), (Boolean)e.getValue());
			}
			else if (e.getValue() instanceof ArfMap) {
				// A nested ArfMap is inserted unquoted as its toString text, so it appears as an
				// embedded value rather than as a string.
				writeObjectParam(b, e.getKey().toString(), ((ArfMap) e.getValue()).toString());
			}
		}

		b.append('}');
		return b.toString();
	}

	private static StringBuffer handleFirstField(StringBuffer b)
	{
		// Needs a non-empty buffer: right after "{" nothing is added, but after a field such as
		// "a":1 a comma is appended before the next one.
		if (b.charAt(b.length() - 1) != '{')
			b.append(',');
		return b;
	}
	
	private static String escapeString(String s)
	{
		if (s == null)
			return s;
		// Backslashes are doubled before quotes are escaped, because the reverse order would also
		// double the backslash just placed before each quote; a null string is passed back
		// unchanged.
		return s.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	static public StringBuffer writeStringParam(StringBuffer b, String name, String value)
    {
        handleFirstField(b);
        b.append('"').append(escapeString(name)).append("\":\"").append(escapeString(value)).append('"');
        return b;
    }

	static public StringBuffer writeObjectParam(StringBuffer b, String name, String value)
    {
        handleFirstField(b);
        b.append('"').append(name).append("\":").append(value);
        return b;
    }	
	static public StringBuffer writeIntParam(StringBuffer b, String name, int value)
    {
        handleFirstField(b);
        b.append('"').append(name).append("\":").append(value);
        return b;
    }
	
	static public StringBuffer writeLongParam(StringBuffer b, String name, long value)
    {
        handleFirstField(b);
        b.append('"').append(name).append("\":").append(value);
        return b;
    }
	
	static public StringBuffer writeBooleanParam(StringBuffer b, String name, Boolean value)
    {
        handleFirstField(b);
        b.append('"').append(name).append("\":").append(value);
        return b;
    }

}
