package com.dorratra.introscope.agent.remote.arf;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/**
 *
 * ArfWriter is a pretty simple and tweaked-for-speed method of creating simple ARF messages.
 * ARF is similar to JSON (but not compatible  with the format)
 * An ARF message for example:
 *
 * {"fKey1":{"fKey2":value}}
 *
 * Each writer entry is mapped to a string that will be the field name.
 * Field writers need to implement the IWriter interface.
 * The order in which the entries are added is the order in which they will appear in the output string.
 *
 */
public class ArfWriter
{

    /**
     * Entries are written in the order they were added.
     */
    final ArrayList fWriters = new ArrayList(12);

    public interface IWriter
    {
        /**
         * Each writer appends its own complete field, usually through the write*Param helpers,
         * which insert the separating comma. write() adds only the outer braces.
         */
        public abstract void write(final Object obj, final StringBuffer strBuffer);
    }

    public static class ArfWriterEntry
    {

        String fName;
        IWriter fWriter;

        public ArfWriterEntry(String name, IWriter writer)
        {
            fName = name;
            fWriter = writer;
        }
    }

    public void addWriterEntry(String name, IWriter writer)
    {
        fWriters.add(new ArfWriterEntry(name, writer));
    }

    void clearEntries()
    {
        fWriters.clear();
    }

    public String write(Object o)
    {
        StringBuffer b = new StringBuffer();
        b.append('{');
        {

            java.util.Iterator i = fWriters.iterator();
            ArfWriterEntry e;
            while (i.hasNext())
            {
                e = (ArfWriterEntry) i.next();
                e.fWriter.write(o, b);
            }
        }
        b.append('}');
        return b.toString();
    }

    /**
     * Only String, Integer, Long and ArfMap values are written, and other values are left out.
     * Field order follows the map's iteration order.
     */
    public String writeMap(Map m)
    {
        StringBuffer b = new StringBuffer();

        b.append('{');

        Iterator i = m.entrySet().iterator();

        while (i.hasNext())
        {

            Map.Entry e = (Map.Entry) i.next();
            /**
             * Values currently supported
             */
            if (e.getValue() instanceof String)
            {
                writeStringParam(b, e.getKey().toString(), (String) e.getValue());
            } else if (e.getValue() instanceof Integer)
            {
                writeIntParam(b, e.getKey().toString(), ((Integer) e.getValue()).intValue());
            } else if (e.getValue() instanceof Long)
            {
                writeLongParam(b, e.getKey().toString(), ((Long) e.getValue()).longValue());
            } else if (e.getValue() instanceof ArfMap)
            {
                writeObjectParam(b, e.getKey().toString(), ((ArfMap) e.getValue()).toString());
            }
        }

        b.append('}');

        return b.toString();

    }

    /**
     * A comma goes before every field except the first of an object, which is detected by the
     * buffer ending in '{'. The buffer must not be empty.
     */
    private static StringBuffer handleFirstField(StringBuffer b)
    {
        if (b.charAt(b.length() - 1) != '{')
        {
            b.append(',');
        }
        return b;
    }

    /**
     * Backslashes are doubled and double quotes escaped: a\b is written as a\\b, which the
     * parser's string setter decodes back to a\b.
     */
    public static StringBuffer writeStringParam(StringBuffer b, String name, String value)
    {
        handleFirstField(b);
        b.append('"').append(name).append("\":\"");
        //Search and replace \ for \\ and " for \" in order to make this compatible.
        b.append(value.replaceAll("\\\\", "\\\\\\\\").replace("\"", "\\\""));
        b.append('"');
        return b;
    }

    /**
     * value is inserted as is, so it must already be ARF text such as {...}.
     */
    public static StringBuffer writeObjectParam(StringBuffer b, String name, String value)
    {
        handleFirstField(b);
        b.append('"').append(name).append("\":");
        b.append(value);
        return b;
    }

    /**
     * Numbers are written unquoted, so the parser takes its number path.
     */
    public static StringBuffer writeIntParam(StringBuffer b, String name, int value)
    {
        handleFirstField(b);
        b.append('"').append(name).append("\":").append(value);
        return b;
    }

    public static StringBuffer writeLongParam(StringBuffer b, String name, long value)
    {
        handleFirstField(b);
        b.append('"').append(name).append("\":").append(value);
        return b;
    }
}
