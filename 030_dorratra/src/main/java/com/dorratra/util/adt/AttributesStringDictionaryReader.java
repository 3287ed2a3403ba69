package com.dorratra.util.adt;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.jar.Attributes;

/**
 * An IStringDictionaryReader over manifest Attributes. As in a manifest, keys match ignoring case.
 */
public class AttributesStringDictionaryReader implements IStringDictionaryReader
{
    private final Attributes fAttributes;

    public AttributesStringDictionaryReader(Attributes attributes)
    {
        fAttributes = attributes;
    }

    /**
     * @return the value, or null when key is absent or is no valid attribute name
     */
    public String getValue(String key)
    {
        try
        {
            return fAttributes.getValue(key);
        }
        catch (IllegalArgumentException invalidName)
        {
            return null;
        }
    }

    /**
     * @return a HashMap from each attribute name, as a String, to its value
     */
    public Map newMap()
    {
        Map<String, Object> result = new HashMap<String, Object>();
        for (Iterator<Map.Entry<Object, Object>> i = fAttributes.entrySet().iterator(); i.hasNext();)
        {
            Map.Entry<Object, Object> entry = i.next();
            result.put(entry.getKey().toString(), entry.getValue());
        }
        return result;
    }
}
