/*
 * Turns any ObjectName into a pipe-separated metric path, "JMX|domain|key=value|...", that lists
 * every key property sorted by key. The domain, keys and values each pass through strip, with
 * values passing through unquote first. Trailing whitespace of the whole path is replaced at the
 * end.
 */
package com.dorratra.introscope.agent.jmx;

import com.dorratra.wilyassert.Assertion;

import java.util.Arrays;
import java.util.Hashtable;

import javax.management.ObjectName;

/**
* Converts JMX names so that all properties are displayed, with the properties arranged alphabetically.
*/
public final class AllSortedKeysNameConverter extends ANameConverter {

    public String IMBeanNameConverter_convert(ObjectName name) {
        StringBuffer result = new StringBuffer();
        result.append("JMX|");

        result.append(strip(name.getDomain()));

        Hashtable h = name.getKeyPropertyList();
        Assertion.wilyAssert(h != null);
        Object[] keys = h.keySet().toArray();
        // Sorting makes the path independent of the key order in the ObjectName. For example, keys
        // type=Foo,name=bar give "|name=bar|type=Foo".
        Arrays.sort(keys);

        for (int i = 0; i < keys.length; i++) {
            result.append('|');
            result.append(strip(keys[i].toString()));

            // Value
            result.append('=');
            String value = h.get(keys[i]).toString();
            value = ANameConverter.unquote(value);
            value = strip(value);
            result.append(value);
        }

        replaceTrailingWhitespace(result);

        return result.toString();
    }

    public boolean IMBeanNameConverter_canConvert(ObjectName name) {
        return true;
    }

    public boolean IMBeanNameConverter_canConvertAll() {
        return true;
    }
}
