package com.dorratra.util.adt;

import java.util.Map;

/**
 * Read access to a dictionary of String keys and String values.
 */
public interface IStringDictionaryReader
{
    /**
     * @return the value for key, or null when there is none
     */
    String getValue(String key);

    /**
     * @return a new, changeable Map holding every key and value of the dictionary
     */
    Map newMap();
}
