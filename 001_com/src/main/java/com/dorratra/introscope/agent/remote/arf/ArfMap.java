package com.dorratra.introscope.agent.remote.arf;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Class for wrapping a Java Map into ARF compatible form.
 * Values are stored as String, Integer, Long or nested ArfMap objects.
 */
public class ArfMap
{
  private static final long serialVersionUID = 2177971717756813484L;
  
  private Map fMap = new LinkedHashMap();

  // This is the parser and writer for this object
  static ArfParser sParser = new ArfParser();
  static ArfWriter sWriter = new ArfWriter();
  
  public ArfMap()
  {
  }
  
  /**
   * Generate an ArfMap from a string that represents an ArfMap encoded according to 
   * ARF standards. This method will throw an exception if it can't parse the string as
   * an ArfMap.
   * @param aObj a String that is an ARF string encoding of an ArfMap object.
   * @return the ArfMap object parsed from the given String.
   * @throws ArfException when the String appears not to be an ARF encoded ArfMap.
   */
  public static ArfMap parseObject(String aObj) throws ArfException
  {
    ArfMap obj = new ArfMap();
    sParser.parseMap(obj.fMap, aObj);
    return obj;
  }

  /**
   * returns an ARF encoded string that represents an ArfMap
   *
   * @return a String that represents an ArfMap
   */
  public String writeObject()
  {
    return sWriter.writeMap(fMap);
  }

  public String toString()
  {
    return writeObject();
  }

  /**
   * Convenience method for extracting a key from the map and ensuring it is a String.
   * 
   * @param aKey
   *          the key string for the value looked up in the ArfMap.
   * @return the String value associated with the given key and the given ArfMap.
   * @throws ClassCastException
   *           when the object associated with the key is not a String object.
   */
  public String getString(String aKey)
  {
    // Returns null for a missing key. Throws ClassCastException if the value is not a String.
    return (String) (fMap.get(aKey));
  }

  public Integer getInteger(String aKey)
  {
    // Accepts any Number and narrows it with intValue, e.g. a stored 4294967297L returns 1. A
    // missing key throws NullPointerException.
    return ((Number) (fMap.get(aKey))).intValue();
  }

  public Long getLong(String aKey)
  {
    // A value stored with putInteger is an Integer, so reading it here throws ClassCastException.
    return (Long) (fMap.get(aKey));
  }

  public ArfMap getObject(String aKey)
  {
    return (ArfMap) (fMap.get(aKey));
  }

  public void putString(String aKey, String aValue)
  {
    fMap.put(aKey, aValue);
  }

  public void putInteger(String aKey, int aValue)
  {
    fMap.put(aKey, aValue);
  }

  public void putLong(String aKey, long aValue)
  {
    fMap.put(aKey, aValue);
  }

  public void putObject(String aKey, ArfMap aValue)
  {
    fMap.put(aKey, aValue);
  }
}
