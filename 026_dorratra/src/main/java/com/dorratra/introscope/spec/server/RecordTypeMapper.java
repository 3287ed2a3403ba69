package com.dorratra.introscope.spec.server;

import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.util.adt.Cache;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A RecordTypeMapper contains a list of RecordTypeMappings and can be used
 * to perform a dynamic (configurable) mapping from full Metrics to record types.
 */
public class RecordTypeMapper
{
  /** Default record type in case no mapping can be found */
  public static final String kDefaultRecordType = "Unknown";
  
  private final List<RecordTypeMapping> fDynamicMappings = new ArrayList<RecordTypeMapping>();
  private final List<RecordTypeMapping> fFixedMappings = new ArrayList<RecordTypeMapping>();
  private final Cache fCache = new Cache();

  /**
   * Add a new RecordTypeMapping to the mapper.  This method is not thread safe.
   * @param mapping  new mapping to add to the list
   */
  public void addRecordTypeMapping(RecordTypeMapping mapping)
  {
    fDynamicMappings.add(mapping);
    fCache.clear();
  }
  
  /** 
   * Add a new RecordTypeMapping to the mapper as a fixed mapping.  Fixed mappings are checked
   * only if no dynamic mapping matches.  This method is not thread safe.
   * 
   * @param mapping  new mapping to add to the list
   */
  public void addFixedMapping(RecordTypeMapping mapping)
  {
    fFixedMappings.add(mapping);
    fCache.clear();
  }

  /**
   * Remove an existing record type mapping by specifying an exactly equal mapping to remove
   * This method is not thread safe.
   * @param mapping  the mapping to remove
   */
  public void removeRecordTypeMapping(RecordTypeMapping mapping)
  {
    fDynamicMappings.remove(mapping);
    fCache.clear();
  }

  /**
   * Returns the record type for a given metric.  Checks against each registered
   * RecordTypeMapping until a match is found.  If no match is found, the default
   * record type is used.
   * 
   * @param fullmetric the fully-specified metric to find a record type for
   * @return the mapped record type, or the default type if no mapping exists.
   */
  public String getRecordType(Metric fullmetric)
  {
    String result = (String)fCache.get(fullmetric);
    if (result != null)
      return result;
    
    Iterator iterator = getDynamicMappingIterator();
    while (iterator.hasNext())
    {
      RecordTypeMapping mapping = (RecordTypeMapping)iterator.next();
      if (mapping.matches(fullmetric))
      {
        result = mapping.getRecordType();
        break;
      }
    }
    if (result == null)
    {
      iterator = getFixedMappingIterator();
      while (iterator.hasNext())
      {
        RecordTypeMapping mapping = (RecordTypeMapping)iterator.next();
        if (mapping.matches(fullmetric))
        {
          result = mapping.getRecordType();
          break;
        }
      }
    }
    
    if (result == null)
      result = kDefaultRecordType;

    // add to cache
    fCache.put(fullmetric, result);

    return result;
  }
  
  /**
   * Returns iterator over registered fixed mappings.
   */
  public Iterator<RecordTypeMapping> getFixedMappingIterator()
  {
    return fFixedMappings.iterator();
  }
  
  /**
   * Returns iterator over registered dynamic mappings.
   */
  public Iterator getDynamicMappingIterator()
  {
    return fDynamicMappings.iterator();
  }

  /**
   * Clears the cache as needed for extending classes
   */
  public void clearCache()
  {
    fCache.clear();
  }
}
