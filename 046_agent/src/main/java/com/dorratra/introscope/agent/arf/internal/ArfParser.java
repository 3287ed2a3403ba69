package com.dorratra.introscope.agent.arf.internal;

import com.dorratra.introscope.agent.arf.ArfException;
import com.dorratra.introscope.agent.arf.ArfMap;
import com.dorratra.util.WilyStringBuilder;

import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.Map;

/**

A simple Arf Parser to parse Arf objects. When the parser encounters a field in the message it looks for a Setter to
invoke to populate the object. Setters set object values.

*/

public class ArfParser
{

    

    public interface ISetter{}
    
    public interface IStringSetter extends ISetter
    {
        public void set(Object o, String value);
    }
    
    public interface IIntSetter extends ISetter
    {
        public void set(Object o, int value);
    }

    public interface ILongSetter extends ISetter
    {
        public void set(Object o, long value);
    }

    /**
     * Sets a value in an object that is an aggregate. For example:
     * <code>{"id": 1, "cars": {"make": "Ford", "model":"Edge", "year": 2010} } </code>
     * setObject could receive the substring <code>{"make": "Ford", "model":"Edge", "year": 2010}</code>
     * and be required to parse that and store it in the object.
     *
     */
    public interface IObjectSetter extends ISetter
    {
        public void set(Object o, String value) throws ArfException;
    }


    public static class TypedSetter
    {
        // fType: 0 = string, 1 = int, 2 = long, 3 = object
        int fType;
        ISetter fSetter;

        public TypedSetter(int t, ISetter s)
        {
            fType = t;
            fSetter = s;
        }

        /**
         * fType selects which interface fSetter is cast to. A mismatched pair throws
         * ClassCastException, and an unknown code does nothing. Numeric conversion errors
         * propagate to the caller.
         */
        void set(Object o, String valueAsString) throws ArfException
        {
            switch (fType)
            {
            case 0:
                ((IStringSetter)fSetter).set(o,valueAsString);
                break;
            case 1:
                ((IIntSetter)fSetter).set(o,Integer.valueOf(valueAsString));
                break;
            case 2:
                ((ILongSetter)fSetter).set(o,Long.valueOf(valueAsString));
                break;
            case 3:
                ((IObjectSetter)fSetter).set(o,valueAsString);
            }
        }
    }

    /**
     * Unescapes a string with Java escape sequences. 
     * 
     * 
     * 
     * @param str string to unescape. Does not include leading quotes.
     * 
     * @return unescaped string
     */
     static String unEscape(String str)
     {
        // Wrapping the text in quotes lets StreamTokenizer decode its escape sequences; for
        // example, the input a\"b yields a"b.
        String unescapedString;
        WilyStringBuilder  s = new WilyStringBuilder("\"");
        s.append(str);
        s.append('"');
        StreamTokenizer parser = 
                      new StreamTokenizer(new StringReader(s.toString()));
        try
        {
            parser.nextToken();
            if (parser.ttype == '\"')
            {
                unescapedString = parser.sval;
            }
            else
            {
                unescapedString = "ERROR!";
            }
        }
        catch (IOException e)
        {
            unescapedString = e.toString();
        }
        return unescapedString;
    }

    //-------------------------------------------------------------------------------------------------------------------------------

    static final int kFirstLetter = (int)'a';
    static final int kLastLetter = (int)'z';

    /**
     * Field names may use only the 26 lowercase letters a to z. toIndex maps 'a' to 0 and 'z' to
     * 25, and any other character gives an index outside the table.
     */
    static final int kTableSize = kLastLetter-kFirstLetter+1; // size of lookup table stored in each entry

    static private int toIndex(int c)  // converts a character to an index into lookupTable stored in each entry
    {
        return c-kFirstLetter;
    }

    /**
     * A node of the name trie. It is either a leaf holding a full name and setter, or a branch
     * whose lookupTable is indexed by the next letter. A branch may also keep a name that ends
     * exactly at its depth.
     */
    public class ArfParserEntry
    {
        String name;
        TypedSetter setter;
        ArfParserEntry[] lookupTable;

        public ArfParserEntry()
        {
        }

        public ArfParserEntry(String n, TypedSetter s)
        {
            name = n;
            setter = s;
        }

        public void addParserEntry(ArfParserEntry e)
        {
            addParserEntry(0, e);
        }

        private void addParserEntry(int level, ArfParserEntry e) // adds an entry for a named field to an object Setter
        {
            if (lookupTable == null)
            {
                lookupTable = new ArfParserEntry[kTableSize];
                // When a leaf first needs children, its own name is pushed one level down under
                // its next letter and cleared here. The root is exempt because its name is only a
                // label. Example: with msg under m, adding mod moves msg to m→s and puts mod at
                // m→o.
                if (this != kRoot)
                {
                    if (level < name.length())
                    {
                        int i = toIndex((int)name.charAt(level));
                        lookupTable[i] = new ArfParserEntry(name, setter);
                        name = null;
                        setter = null;
                    }
                }
            }
            // A name that ends at this depth is stored on the node itself, so registering the same
            // name twice keeps the later setter.
            if (level >= e.name.length())
            {
                name = e.name;
                setter = e.setter;
            }
            else
            {
                int index = toIndex((int)e.name.charAt(level));
                ArfParserEntry existing = lookupTable[index];
                if (existing == null)
                {
                    lookupTable[index] = e;
                }
                else
                {
                    existing.addParserEntry(level+1, e);
                }
            }
        }
    }

    private final ArfParserEntry kRoot = new ArfParserEntry("root", null); // table lookup table ... each entry contains subtable for the next letter

    
    
    public void addParserEntry(String name, TypedSetter setter)
    {
    	kRoot.addParserEntry(new ArfParserEntry(name, setter));
    }
    
    public void clearEntries()
    {
    	kRoot.lookupTable = null;
    }

    // Field names are looked up letter by letter in the tree of lookup tables
    public void parseFields(Object obj, String msg) throws ArfException
    {
        // No whitespace is allowed outside string values. Names are lowercase a to z, quoted or
        // not. Values are quoted strings, nested objects or numbers, as in
        // {"fn":"main","line":12}.
        try
        {
            int ptr = 0; // ptr is position in the message
            if (msg.charAt(ptr++) != '{')
            {
                throw new ArfException("Invalid message format. Message does not start with curly bracket.");
            }
            int end = msg.length()-1;  // index of the last character
            ArfParserEntry e = kRoot;
            int depth = 0; // index into the field name being compared
            // Remembers that the name opened with a quote, so its closing quote is skipped while
            // the name is compared.
            boolean nameInQuotes = false;
            while (ptr <= end && msg.charAt(ptr) != '}')
            {
                char c = msg.charAt(ptr++);
                if (c == ',' && ptr <= end)  c = msg.charAt(ptr++);
                if (c == '"' && ptr <= end)  
                {
                    nameInQuotes = true;
                    c = msg.charAt(ptr++);
                }

                if (!(c >= 'a' && c <= 'z'))
                {
                    throw (new ArfException("Invalid field name in message at position " + ptr + "."));
                }
                int i = toIndex((int)c);
                e = e.lookupTable[i]; // look up char in lookup table
                if (e == null)
                {
                    // char not found, skip the field
                    ptr = skipToNextField(msg, ptr, end);
                    nameInQuotes = false;
                    e = kRoot;
                    depth = 0;
                }
                else
                if (e.name != null)
                {
                    // char found, compare to rest of name
                    c = msg.charAt(ptr);
                    // Compares the rest of the message's name, up to the colon, against the leaf's
                    // full name. depth indexes the letter being compared.
                    while (ptr <= end && c != ':')
                    {
                        if (c == '"' && nameInQuotes) // accepts names with and without quotes; ignores the quotes
                        {
                            ptr++;
                            c = msg.charAt(ptr);
                            continue;
                        }
                        depth++; // first character was compared to root of tree
                        if (depth >= e.name.length())
                        {
                            // The message name runs past this stored name. If longer names share
                            // the prefix, depth is pushed past the end so the walk continues from
                            // this node's table instead of skipping the field.
                            if (e.lookupTable != null)
                            {
                                // longer names share this prefix
                                depth++;
                            }
                            else
                            {
                                depth = -1;
                            }
                            break;
                        }


                        if (c != e.name.charAt(depth))
                        {
                            depth = 0;
                            break;
                        }
                        
                        if (++ptr > end)  break;
                        c = msg.charAt(ptr);
                    }
                    if (depth > e.name.length()-1)
                    {
                        // field name in message is longer than the name we are looking for ... this is just a prefix
                        depth--;
                    }
                    else
                    {
                        // Reaching the colon with depth one short of the name length means every
                        // letter matched. Anything shorter is a different name, and its field is
                        // skipped.
                        if (depth < e.name.length()-1)
                        {
                            ptr = skipToNextField(msg, ptr - 1, end); // failed to match name of field
                            nameInQuotes = false;
                        }
                        else
                        {
                            // field matched, handle value
                            if (++ptr > end) break; // point to character after field delimiter (':')
                            int beginValue = ptr;
                            int endValue = ptr;
                            String valueString = null;

                            // String values lose their quotes and are unescaped only when they
                            // contain a backslash. Object values keep their braces. Numbers stop
                            // before the next comma or closing brace.
                            if (msg.charAt(beginValue) == '\"')
                            {
                                // value is a string
                                beginValue = ptr+1;
                                ptr = parseStringValue(msg, ptr, end);
                                endValue = ptr;
                                ptr++;
                                valueString = msg.substring(beginValue, endValue);
                                if(valueString.indexOf('\\') >= 0)
                                	valueString = unEscape(valueString);
                            }
                            else
                            if (msg.charAt(beginValue) == '{')
                            {
                                // value is an object
                                ptr = parseObjectValue(msg, ptr, end);
                                endValue = ptr;
                                valueString = msg.substring(beginValue, endValue);
                            }
                            else
                            {
                                // value is probably an int
                                ptr = parseIntValue(msg, ptr, end);
                                endValue = ptr;
                                valueString = msg.substring(beginValue, endValue);
                            }
                            // call the setter
                            e.setter.set(obj,valueString);
                        }

                        // setup for next field
                        e = kRoot;
                        depth = 0;
                    }
                }
                else if (e.lookupTable != null)
                {
                    // this is a prefix in the lookup table
                    depth++;
                }
                else
                {
                    // bad field name--not represented in the tree
                    ptr = skipToNextField(msg, ptr, end);
                    nameInQuotes = false;
                    e = kRoot;
                    depth = 0;
                }
            }
            if (ptr > end || msg.charAt(ptr) != '}')
            {
                throw (new ArfException("Invalid message format. Message does not end with curly bracket."));
            }
        }
        catch (java.lang.Exception e)
        {
            // Every failure, including the ArfExceptions thrown above, is rewrapped here, so the
            // specific reason is in the cause.
            throw (new ArfException("Invalid message format. Parse exception.", e));
        }
    }

    /**
     * Keys must be quoted. String values are stored without unescaping, nested objects become
     * ArfMap values, and anything else goes through Long.valueOf, so 1.5 fails.
     */
    public void parseMap(Map map, String msg) throws ArfException
    {
        try
        {
            int ptr = 0; // ptr is position in the message
            if (msg.charAt(ptr++) != '{')
            {
                throw new ArfException("Invalid message format. Message does not start with curly bracket.");
            }
            int end = msg.length()-1;  // index of the last character
            int depth = 0;
            boolean nameInQuotes = false;
            while (ptr <= end && msg.charAt(ptr) != '}')
            {
                char c = msg.charAt(ptr);
                if (c == ',' && ptr <= end)  c = msg.charAt(ptr++);
                // start of a key, after the opening quote
                int beginKey = ptr+1;
                // key is a string
                ptr = parseStringValue(msg, ptr, end);
                int endKey = ptr;
                ptr++;
                        //check for empty value
                if (++ptr > end)  break; // point to character after field delimiter (':')
                int beginValue = ptr;
                int endValue = ptr;
                if (msg.charAt(beginValue) == '\"')
                {
                    // value is a string
                    beginValue = ptr+1;
                    ptr = parseStringValue(msg, ptr, end);
                    endValue = ptr;
                    // put key->value to map
                    map.put(msg.substring(beginKey, endKey), msg.substring(beginValue, endValue));
                    ptr++;
                }
                else
                if (msg.charAt(beginValue) == '{')
                {
                    // Value is a nested Map
                    ptr = parseObjectValue(msg, ptr, end);
                    endValue = ptr;
                    // Make key-> ArfMap and put it to util nested map
                    map.put(msg.substring(beginKey, endKey), ArfMap.parseObject(msg.substring(beginValue, endValue)));
                }
                else
                {
                    // value is probably a long
                    ptr = parseIntValue(msg, ptr, end);
                    endValue = ptr;
                    map.put(msg.substring(beginKey, endKey), Long.valueOf(msg.substring(beginValue, endValue)));
                }
            }
            if (ptr > end || msg.charAt(ptr) != '}')
            {
                throw (new ArfException("Invalid message format. Message does not end with curly bracket."));
            }
        }
        catch (java.lang.Exception e)
        {
            throw (new ArfException("Invalid message format. Parse exception.", e));
        }
    }
    /**
     * ptr must point at the opening quote; returns the index of the closing quote. A backslash
     * skips the next character, so an escaped quote does not end the string.
     */
    static private int parseStringValue(String msg, int ptr, int end) throws ArfException
    {
        ptr++;
        while (ptr <= end && msg.charAt(ptr) != '\"')
        {
            if (msg.charAt(ptr) == '\\') ptr++; // skip the escaped character
            ptr++;
        }
        if (ptr > end)
        {
            throw new ArfException("String with no end.");
        }
        return ptr;
    }

    /**
     * ptr must point at the opening brace; returns the index just past its matching brace,
     * counting nested pairs. Example: {"a":{"b":1}} from 0 gives 13, its length.
     */
    static private int parseObjectValue(String msg, int ptr, int end) throws ArfException
    {
        int objects = 0;
        ptr++;
        while (ptr <= end && (objects != 0 || msg.charAt(ptr) != '}'))
        {
            if (msg.charAt(ptr) == '{') objects++;
            if (msg.charAt(ptr) == '}') objects--;
            ptr++;
        }
        if (ptr > end)
        {
            throw new ArfException("Object with no end.");
        }
        ptr++;
        return ptr;
    }

    static private boolean isNumberChar(char c)
    {
        if (c >= '0' && c <= '9') return true;
        if (c != '-' && c != '+' && c != 'e' && c != 'E' && c != '.') return false; // period allows float values
        return true;
    }

    /**
     * Stops at the comma or brace that ends the value without consuming it. Any other non-number
     * character, including a space, is rejected.
     */
    static private int parseIntValue(String msg, int ptr, int end) throws ArfException
    {
        while (ptr <= end && msg.charAt(ptr) != ',' && msg.charAt(ptr) != '}')
        {
            if (!isNumberChar(msg.charAt(ptr)))
            {
                throw new ArfException("Invalid integer at position " + ptr + ".");
            }
            ptr++;
        }
        return ptr;
    }

    /**
     * Scans past an unwanted field. Quoted strings after the colon are skipped whole so their
     * commas do not end the field. The result points just past the next top-level comma, or at
     * the '}' that closes the current level.
     */
    static private int skipToNextField(String msg, int ptr, int end) throws ArfException
    {
        int objects = 0;
        boolean pastName = false;
        while (++ptr <= end)
        {
            char c = msg.charAt(ptr);
            if (c == ':') pastName = true;
            else
            if (c == '\"')
            {
                if (pastName)
                {
                    ptr = parseStringValue(msg, ptr, end);
                }
            }
            else
            if (c == ',' && objects == 0)
            {
                ptr++;
                break;
            }
            else
            if (c == '{') objects++;
            else
            if (c == '}')
            {
                if (objects == 0) break;
                objects--;
            }
        }
        return ptr;
    }
}
