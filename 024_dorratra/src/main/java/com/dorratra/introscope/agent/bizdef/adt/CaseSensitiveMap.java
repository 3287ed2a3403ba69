/*
 * Wraps a caller's map and answers lookups under four case rules: keys and values as stored,
 * lowercased keys, lowercased values, or both lowercased. The three lowercased views are built
 * lazily by the initialize methods on first need and then kept for the life of the wrapper, so
 * each reflects the base map as it stood at that first use. Exact lookups use get(String) or the
 * three-argument get, pattern lookups the Pattern overload, and the two-argument get rescans the
 * base map on every call.
 */
package com.dorratra.introscope.agent.bizdef.adt;

import com.dorratra.introscope.agent.bizdef.BizDefEncapsulatedPattern;
import com.dorratra.util.WilyStringBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CaseSensitiveMap
{
    private CaseSensitiveMap()
    {
    }

    private CaseSensitiveMap(Map baseMap)
    {
        // Kept by reference, so later changes to the map show in base-map lookups but not in any
        // view already built.
        fBaseMap = baseMap;
    }

    public static final CaseSensitiveMap getInstance(Map baseMap)
    {
        return new CaseSensitiveMap(baseMap);
    }

    public final Object get(String key)
    {
        return fBaseMap.get(key);
    }

    /**
     * Picks the view from the flags, then collects, in the view's iteration order, the value of
     * every key that patternMatcher matches as a whole string. caseSensitivity false with
     * lowercaseValue true uses the lowercased-key view, true with false the lowercased-value view,
     * both false the view with both lowercased, and both true the base map. Returns null, not an
     * empty list, when no key matches.
     */
    public final List get(BizDefEncapsulatedPattern name, boolean caseSensitivity, boolean lowercaseValue, Pattern patternMatcher)
    {
        Map dealMap = fBaseMap;
        ArrayList matchedKeys = null;
        if(!caseSensitivity && lowercaseValue)
        {
            if(fLowercaseKeysMap == null)
                initializeLowercaseKeyMap();
            dealMap = fLowercaseKeysMap;
        } else
        if(!lowercaseValue && caseSensitivity)
        {
            if(fLowercaseValuesMap == null)
                initializeLowercaseValuesMap();
            dealMap = fLowercaseValuesMap;
        } else
        if(!lowercaseValue && !caseSensitivity)
        {
            if(fLowercaseKeysValuesMap == null)
                initializeLowercaseKeyValuesMap();
            dealMap = fLowercaseKeysValuesMap;
        }
        // In the lowercased-key views a pattern containing an uppercase literal letter can never
        // match.
        Iterator iterator = dealMap.entrySet().iterator();
        do
        {
            if(!iterator.hasNext())
                break;
            java.util.Map.Entry entry = (java.util.Map.Entry)iterator.next();
            String key = entry.getKey().toString();
            Matcher matcher = patternMatcher.matcher(key);
            if(matcher.matches())
            {
                if(matchedKeys == null)
                    matchedKeys = new ArrayList(3);
                matchedKeys.add(entry.getValue());
            }
        } while(true);
        return matchedKeys;
    }

    /**
     * Prints base-map entries as "{k=v, k=v}". A String[] value shows only its first element, and
     * a null key or value is left out, so {a="x", b=["y","z"]} prints "{a=x, b=y}".
     */
    public final String toString()
    {
        WilyStringBuilder buffer = new WilyStringBuilder();
        Iterator iter = fBaseMap.entrySet().iterator();
        boolean isFirst = true;
        buffer.append("{");
        do
        {
            if(!iter.hasNext())
                break;
            if(isFirst)
                isFirst = false;
            else
                buffer.append(", ");
            java.util.Map.Entry entry = (java.util.Map.Entry)iter.next();
            if(entry.getKey() != null)
                buffer.append(entry.getKey() + "=");
            if(entry.getValue() != null)
                if(entry.getValue() instanceof String)
                    buffer.append((String)entry.getValue());
                else
                if(entry.getValue() instanceof String[])
                    buffer.append(((String[])entry.getValue())[0]);
                else
                    buffer.append(entry.getValue().toString());
        } while(true);
        buffer.append("}");
        return buffer.toString();
    }

    /**
     * Case-insensitive lookup lowercases each base-map key and returns the first one equal to the
     * lowercase pattern in iteration order, so with keys "Host" and "HOST" the result follows the
     * map's order. Returns null when nothing matches.
     */
    public final Object get(BizDefEncapsulatedPattern name, boolean caseSensitiveName)
    {
        if(caseSensitiveName)
            return fBaseMap.get(name.getPattern());
        String nameValue = name.getLowercaseOnlyPattern();
        Iterator iterator = fBaseMap.entrySet().iterator();
        String key;
        do
        {
            if(!iterator.hasNext())
                break;
            java.util.Map.Entry entry = (java.util.Map.Entry)iterator.next();
            key = entry.getKey().toString().toLowerCase();
            if(key.equals(nameValue))
                return entry.getValue();
        } while(true);
        return null;
    }

    /**
     * Both flags mean "case sensitive". Name false selects the lowercased-key view, or the view
     * with both lowercased when values are insensitive too. Name true with value false selects the
     * lowercased-value view, and both true select the base map. The lookup key is lowercased
     * exactly when the view's keys are.
     */
    public final Object get(BizDefEncapsulatedPattern name, boolean caseSensitiveName, boolean caseSensitiveValue)
    {
        Map dealMap = fBaseMap;
        if(!caseSensitiveName)
        {
            if(caseSensitiveValue)
            {
                if(fLowercaseKeysMap == null)
                    initializeLowercaseKeyMap();
                dealMap = fLowercaseKeysMap;
            } else
            {
                if(fLowercaseKeysValuesMap == null)
                    initializeLowercaseKeyValuesMap();
                dealMap = fLowercaseKeysValuesMap;
            }
        } else
        if(!caseSensitiveValue)
        {
            if(fLowercaseValuesMap == null)
                initializeLowercaseValuesMap();
            dealMap = fLowercaseValuesMap;
        }
        String pattern = caseSensitiveName ? name.getPattern() : name.getLowercaseOnlyPattern();
        return dealMap.get(pattern);
    }

    /**
     * A String value is lowercased, a String[] contributes its lowercased first element, and any
     * other type or null maps to null. Keys are cast to String, so the base map must hold String
     * keys.
     */
    private final void initializeLowercaseValuesMap()
    {
        fLowercaseValuesMap = new HashMap();
        Iterator iterator = fBaseMap.entrySet().iterator();
        do
        {
            if(!iterator.hasNext())
                break;
            java.util.Map.Entry entry = (java.util.Map.Entry)iterator.next();
            String key = (String)entry.getKey();
            Object value = entry.getValue();
            String lowercaseValue = null;
            if(value != null)
                if(value instanceof String[])
                {
                    lowercaseValue = ((String[])value)[0];
                    if(lowercaseValue != null)
                        lowercaseValue = lowercaseValue.toLowerCase();
                } else
                if(value instanceof String)
                    lowercaseValue = ((String)value).toLowerCase();
            fLowercaseValuesMap.put(key, lowercaseValue);
        } while(true);
    }

    /**
     * Uses the same value rule as the lowercased-value view. Keys that differ only in case
     * collapse to one entry, and the last one iterated wins.
     */
    private final void initializeLowercaseKeyValuesMap()
    {
        fLowercaseKeysValuesMap = new HashMap();
        Iterator iterator = fBaseMap.entrySet().iterator();
        do
        {
            if(!iterator.hasNext())
                break;
            java.util.Map.Entry entry = (java.util.Map.Entry)iterator.next();
            String key = (String)entry.getKey();
            Object value = entry.getValue();
            String lowercaseValue = null;
            if(value != null)
                if(value instanceof String[])
                {
                    lowercaseValue = ((String[])value)[0];
                    if(lowercaseValue != null)
                        lowercaseValue = lowercaseValue.toLowerCase();
                } else
                if(value instanceof String)
                    lowercaseValue = ((String)value).toLowerCase();
            fLowercaseKeysValuesMap.put(key.toLowerCase(), lowercaseValue);
        } while(true);
    }

    /**
     * Values stay unchanged, and keys that differ only in case collapse with the last one winning.
     */
    private final void initializeLowercaseKeyMap()
    {
        fLowercaseKeysMap = new HashMap();
        Iterator iterator = fBaseMap.entrySet().iterator();
        do
        {
            if(!iterator.hasNext())
                break;
            java.util.Map.Entry entry = (java.util.Map.Entry)iterator.next();
            String key = (String)entry.getKey();
            Object value = entry.getValue();
            fLowercaseKeysMap.put(key.toLowerCase(), value);
        } while(true);
    }

    private Map fBaseMap;
    private Map fLowercaseKeysMap;
    private Map fLowercaseKeysValuesMap;
    private Map fLowercaseValuesMap;
}
