/*
 * Reads ARF messages, the brace-delimited "name":value text that ArfWriter produces, either into
 * an object through registered setters or into a Map. addParserEntry builds a trie of field names
 * under kRoot, with one branch per letter. parseFields walks a message one character at a time and
 * descends that trie as it reads each name. On a full match it slices out the value with
 * parseStringValue, parseObjectValue or parseIntValue and passes the text to the entry's
 * TypedSetter, while unknown or mismatched names are passed over with skipToNextField. parseMap
 * ignores the trie and stores every field it reads.
 */
package com.dorratra.introscope.agent.remote.arf;

import com.dorratra.util.WilyStringBuilder;

import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.Map;

/**
 * ArfParser implements a simple and stupid parser for ARF messages.
 * It will only execute setter methods for the fields specified in the parser entries.
 * Fields that have no attached setter will be skipped.
 * All field types are converted to primitives or String types by the parser.
 *
 */
public class ArfParser
{
    /**
     * Each trie node has one slot per lowercase letter, 26 in all. toIndex maps 'a' to 0 and 'z'
     * to 25, so every character used to descend must lie in 'a'..'z'.
     */
    static final int kTableSize = 'z' - 'a' + 1;
    static final int kFirstLetter = 'a';
    static final int kLastLetter = 'z';

    /**
     * A trie node. A non-null name holds the full field name and setter for the path to this node,
     * and the rest of that name is compared character by character during parsing. lookupTable,
     * once created, leads to longer names that share this prefix.
     */
    public class ArfParserEntry
    {
        String name;
        TypedSetter setter;
        ArfParserEntry lookupTable[];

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

        /**
         * level is the index in e.name of the character that picks the child. Example: after
         * adding "name" and then "node", root's 'n' slot becomes a nameless node whose 'a' child
         * holds "name" and whose 'o' child holds "node".
         */
        private void addParserEntry(int level, ArfParserEntry e)
        {
            if (lookupTable == null)
            {
                lookupTable = new ArfParserEntry[kTableSize];

                // The first time a leaf gains children, its own name and setter move one level
                // down into the slot for their next character. If its name ends at this level, as
                // when "abc" is added below a leaf "ab", the node keeps them and both matches and
                // branches. kRoot never moves its placeholder down.
                if (this != kRoot && level < name.length())
                {
                    int i = toIndex(name.charAt(level));
                    lookupTable[i] = new ArfParserEntry(name, setter);
                    name = null;
                    setter = null;
                }
            }

            // e's name ends at this node, so the node takes it over; adding the same name twice
            // leaves the last setter in place.
            if (level >= e.name.length())
            {
                name = e.name;
                setter = e.setter;
                return;
            }

            int index = toIndex(e.name.charAt(level));
            ArfParserEntry existing = lookupTable[index];
            if (existing == null)
                lookupTable[index] = e;
            else
                existing.addParserEntry(level + 1, e);
        }
    }

    private final ArfParserEntry kRoot = new ArfParserEntry("root", null);

    static private int toIndex(int c)
    {
        return c - 'a';
    }

    public interface ISetter
    {

    }

    public interface IStringSetter extends ISetter
    {
        public abstract void set(Object object, String value);
    }

    public interface IIntSetter extends ISetter
    {
        public abstract void set(Object object, int value);
    }

    public interface ILongSetter extends ISetter
    {
        public abstract void set(Object object, long value);
    }

    public interface IObjectSetter extends ISetter
    {
        public abstract void set(Object object, String value) throws ArfException;
    }

    /**
     * Converts the raw value text according to fType before calling fSetter, which must implement
     * the interface that matches that code. Any other code makes set do nothing.
     */
    public static class TypedSetter
    {
        // 0 - string
        // 1 - int
        // 2 - long
        // 3 - Object
        int fType;		// Type, see values above
        ISetter fSetter;	// Setter with object setter

        public TypedSetter(int t, ISetter s)
        {
            fType = t;
            fSetter = s;
        }

        void set(Object o, String valueAsString) throws ArfException
        {
            switch (fType)
            {
            case 0:
            {
                // Wraps the text in quotes and lets StreamTokenizer read it as one quoted token,
                // which decodes backslash escapes: the raw text a\\b becomes a\b, undoing
                // ArfWriter.writeStringParam.
                WilyStringBuilder sb = new WilyStringBuilder("\"");
                sb.append(valueAsString);
                sb.append('"');
                StreamTokenizer parser = new StreamTokenizer(new StringReader(sb.toString()));
                String unescapedString;
                try
                {
                    parser.nextToken();
                    if (parser.ttype == '"')
                        unescapedString = parser.sval;
                    else
                        unescapedString = "ERROR!";
                } catch (IOException e)
                {
                    unescapedString = e.toString();
                }
                ((IStringSetter)fSetter).set(o, unescapedString);
            }
            break;

            // Integer.valueOf throws on text such as "1.5" or an out-of-range number; parseFields
            // rewraps that as an ArfException.
            case 1:
                ((IIntSetter)fSetter).set(o, Integer.valueOf(valueAsString).intValue());
                break;

            case 2:
                ((ILongSetter)fSetter).set(o, Long.valueOf(valueAsString).longValue());
                break;

            case 3:
                ((IObjectSetter)fSetter).set(o, valueAsString);
            }
        }
    }

    public void addParserEntry(String name, TypedSetter setter)
    {
        kRoot.addParserEntry(new ArfParserEntry(name, setter));
    }

    void clearEntries()
    {
        kRoot.lookupTable = null;
    }

    /**
     * e is the current trie node and is reset to kRoot after each field. depth is the index, in
     * the node's name, of the last character consumed.
     */
    public void parseFields(Object obj, String msg) throws ArfException
    {
        try
        {
            int ptr = 0;
            if (msg.charAt(ptr++) != '{')
                throw new ArfException("Invalid message format. Message does not start with curly bracket.");
            int end = msg.length() - 1, beginValue, endValue;
            ArfParserEntry e = kRoot;
            char c;
            int i;
            int depth = 0;
            boolean nameInQuotes = false;
            while (ptr <= end && msg.charAt(ptr) != '}')
            {
                c = msg.charAt(ptr++); // Beginning of field
                // A comma between fields is consumed here. An opening quote marks the name as
                // quoted, so that its closing quote is stepped over before the colon.
                if (c == ',' && ptr <= end)
                    c = msg.charAt(ptr++);
                if (c == '"' && ptr <= end)
                {
                    nameInQuotes = true;
                    c = msg.charAt(ptr++);
                }
                if (c < 'a' || c > 'z')
                {
                    nameInQuotes = false;
                    throw new ArfException("Invalid field name in message at position " + ptr + ".");
                }
                i = toIndex(c);
                // With no entries registered, or after clearEntries, lookupTable is null here, and
                // the resulting exception surfaces as the wrapped parse error.
                e = e.lookupTable[i];
                if (e == null)
                {
                    ptr = skipToNextField(msg, ptr, end);
                    nameInQuotes = false;
                    e = kRoot;
                    depth = 0;
                    continue;
                }
                // The loop compares the message's remaining name characters with e.name from depth
                // + 1 on. Example: for "name", reached after 'n' and 'a' with depth 1, it matches
                // 'm' and 'e', stops at ':' and leaves depth at 3, which is name.length() - 1.
                if (e.name != null)
                {
                    //Move ptr to the end of the name
                    c = msg.charAt(ptr);
                    while (ptr <= end && c != ':')
                    {
                        if (c == '"' && nameInQuotes)
                        {
                            ptr++;

                            c = msg.charAt(ptr);
                        } else
                        {
                            depth++;
                            // The message name is longer than e.name. If longer names branch from
                            // here, depth becomes length + 1 and is decremented below to length,
                            // so the next character continues down the trie, as for "abc" past
                            // entry "ab". Otherwise -1 forces a skip.
                            if (depth >= e.name.length())
                            {
                                if (e.lookupTable != null)
                                    depth++;
                                else
                                    depth = -1;
                                break;
                            }
                            // A mismatch sets depth to 0, which is below name.length() - 1 for
                            // names of two or more letters, so the field is skipped.
                            if (c != e.name.charAt(depth))
                            {
                                depth = 0;
                                break;
                            }
                            if (++ptr > end)
                                break;
                            c = msg.charAt(ptr);
                        }
                    }

                    //Name runs past this entry; continue matching in its lookup table
                    if (depth > e.name.length() - 1)
                    {
                        depth--;
                        continue;
                    }

                    // Did not match name; skip current field and reset state
                    if (depth < e.name.length() - 1)
                    {
                        // ptr - 1 makes the skip begin at the character that failed to match,
                        // because skipToNextField starts after the index it is given.
                        ptr = skipToNextField(msg, ptr - 1, end);
                        nameInQuotes = false;
                    } else // Parse the value and call the setter method
                    {
                        //Move past colon
                        if (++ptr > end)
                            break;

                        beginValue = ptr;
                        endValue = ptr;
                        //In case the returned string is escaped, move past starting quote and
                        // adjust endValue accordingly
                        if (msg.charAt(beginValue) == '"')
                        {
                            beginValue = ptr + 1;
                            // The setter receives the text between the quotes, with its escapes
                            // still in place, and ptr moves past the closing quote.
                            ptr = parseStringValue(msg, ptr, end);
                            endValue = ptr;
                            ptr = ptr + 1;
                        } else if (msg.charAt(beginValue) == '{')
                        {
                            ptr = parseObjectValue(msg, ptr, end);
                            endValue = ptr;
                        } else
                        {
                            ptr = parseIntValue(msg, ptr, end);
                            endValue = ptr;
                        }

                        // For each value kind ptr now points at the ',' or '}' after the value,
                        // which the next iteration reads.
                        e.setter.set(obj, msg.substring(beginValue, endValue));
                    }
                    e = kRoot;
                    depth = 0;
                    continue;
                }
                if (e.lookupTable != null)
                {
                    depth++;
                    continue;
                }
                ptr = skipToNextField(msg, ptr, end);
                nameInQuotes = false;
                e = kRoot;
                depth = 0;
            }
            // The loop also stops when ptr passes end, so this rejects a message whose last field
            // runs to the end without a closing '}'.
            if (ptr > end || msg.charAt(ptr) != '}')
                throw new ArfException("Invalid message format. Message does not end with curly bracket.");
        }
        catch (Exception e)
        {
            // Every exception from the block, including the ArfExceptions thrown above, is
            // rewrapped with one general message and the original as cause.
            throw new ArfException("Invalid message format. Parse exception.", e);
        }
    }

    /**
     * Keys are taken between quotes, with no trie lookup or letter check. Quoted values are stored
     * undecoded, objects through ArfMap.parseObject and anything else as Long, so a value of 1.5
     * passes parseIntValue but fails in Long.valueOf.
     */
    public void parseMap(Map map, String msg) throws ArfException
    {
        try
        {
            int ptr = 0;
            if (msg.charAt(ptr++) != '{')
                throw new ArfException("Invalid message format. Message does not start with curly bracket.");
            int end = msg.length() - 1, beginValue, endValue;
            char c;
            int depth = 0;
            boolean nameInQuotes = false;
            int beginKey, endKey;
            while (ptr <= end && msg.charAt(ptr) != '}')
            {
                c = msg.charAt(ptr); // Beginning of field
                if (c == ',' && ptr <= end)
                    c = msg.charAt(ptr++);

                // ptr is at the key's opening quote. Example: in {"a":1,...} the key spans 2 to 3,
                // and the two increments step past the quote and colon to the value at 5.
                beginKey = ptr + 1;
                ptr = parseStringValue(msg, ptr, end);
                endKey = ptr;
                ptr++;
                //Move past colon
                if (++ptr > end)
                    break;

                beginValue = ptr;
                endValue = ptr;
                //In case the returned string is escaped, move past starting quote and
                // adjust endValue accordingly
                if (msg.charAt(beginValue) == '"')
                {
                    beginValue = ptr + 1;
                    ptr = parseStringValue(msg, ptr, end);
                    endValue = ptr;
                    map.put(msg.substring(beginKey, endKey), msg.substring(beginValue, endValue));
                    ptr++;
                } else if (msg.charAt(beginValue) == '{')
                {
                    ptr = parseObjectValue(msg, ptr, end);
                    endValue = ptr;
                    map.put(msg.substring(beginKey, endKey), ArfMap.parseObject(msg.substring(beginValue, endValue)));
                } else
                {
                    ptr = parseIntValue(msg, ptr, end);
                    endValue = ptr;
                    map.put(msg.substring(beginKey, endKey), Long.valueOf(msg.substring(beginValue, endValue)));
                }
            }
            if (ptr > end || msg.charAt(ptr) != '}')
                throw new ArfException("Invalid message format. Message does not end with curly bracket.");
        }
        catch (Exception e)
        {
            throw new ArfException("Invalid message format. Parse exception.", e);
        }
    }

    /**
     * ptr is at an opening quote, and the method returns the index of the closing quote. A
     * backslash makes it skip the next character, so \" does not end the string; running past end
     * throws.
     */
    private static int parseStringValue(String msg, int ptr, int end) throws ArfException
    {
        ptr++;
        while (ptr <= end && msg.charAt(ptr) != '"')
        {
            if (msg.charAt(ptr) == '\\')
                ++ptr;
            ++ptr;
        }
        if (ptr > end)
            throw new ArfException("String with no end.");
        return ptr;
    }
    /**
     * objects counts nested braces, so only the matching '}' ends the scan, and the returned index
     * is one past it. Example: for {a{}} starting at 0 it returns 5.
     */
    private static int parseObjectValue(String msg, int ptr, int end) throws ArfException
    {
        int objects = 0;
        ptr++;
        while (ptr <= end && (objects != 0 || msg.charAt(ptr) != '}'))
        {
            if (msg.charAt(ptr) == '{')
                objects++;
            if (msg.charAt(ptr) == '}')
                objects--;
            ptr++;
        }
        if (ptr > end)
            throw new ArfException("Object with no end.");
        ptr++;
        return ptr;
    }
    private static boolean isNumberChar(char c)
    {
        if (c >= '0' && c <= '9')
            return true;
        if (c == '-' || c == '+' || c == 'e' || c == 'E' || c == '.')
            return true;
        return false;
    }
    /**
     * Returns the index of the terminating ',' or '}', or end + 1. Signs, '.', 'e' and 'E' are
     * accepted here, so the later number conversion decides validity, and an empty value yields an
     * empty substring.
     */
    private static int parseIntValue(String msg, int ptr, int end) throws ArfException
    {
        while (ptr <= end && msg.charAt(ptr) != ',' && msg.charAt(ptr) != '}')
        {
            if (!isNumberChar(msg.charAt(ptr)))
                throw new ArfException("Invalid integer at position " + ptr + ".");
            ptr++;
        }
        return ptr;
    }
    /**
     * Starts at the character after ptr. Quotes are skipped as strings only after the colon, so a
     * ',' or brace inside a string value does not end the field. Returns the index after the ','
     * or of the '}' that closes the current level.
     */
    private static int skipToNextField(String msg, int ptr, int end) throws ArfException
    {
        int objects = 0;
        char c;
        boolean pastName = false;
        while (++ptr <= end)
        {
            c = msg.charAt(ptr);
            if (c == ':')
            {
                pastName = true;
            } else if (c == '"')
            {
                if (pastName)
                {
                    ptr = parseStringValue(msg, ptr, end);
                }
            } else if (c == ',' && objects == 0)
            {
                ptr = ptr + 1;
                break;
            } else if (c == '{')
            {
                objects++;
            } else if (c == '}')
            {
                // A '}' at nesting level 0 closes the current object, and ptr is returned pointing
                // at it so the caller's loop sees the '}' and stops.
                if (objects == 0)
                    break;
                objects--;
            }
        }
        return ptr;
    }
}
