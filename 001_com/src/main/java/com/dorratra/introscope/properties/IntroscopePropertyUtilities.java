package com.dorratra.introscope.properties;

import java.util.HashSet;
import java.util.Set;

/**
 * Useful methods for dealing with properties in Introscope
 *
 */
public class IntroscopePropertyUtilities
{
  /**
   * Static and shared by all callers. It records names set by loadSystemProperties so
   * cleanSystemProperties removes only those.
   */
  private static Set<String> loadedProperties = new HashSet<String>();

  /**
   * Loads a string containing a comma-delimitted property=value set into the system properties.
   * @param args comma-delimitted property=value set
   */
  public static void loadSystemProperties (String args)
  {
    if (args != null)
    {
      String previousProperty = null;
      // A term without "=" continues the previous value. For example, "a=1,b=2,3" sets a=1 and
      // b="2,3".
      String[] propertySet = args.split(",");
      if (propertySet != null && propertySet.length > 0)
      {
        for (int i = 0; i < propertySet.length; i++)
        {
          // values may contain commas: in the case where no equal sign is found,
          // the term is appended to the previous value
          String[] property = propertySet[i].split("=", 2);
          if (property != null && property.length == 2)
          {
            System.setProperty(property[0], property[1]);
            previousProperty = property[0];
            loadedProperties.add(property[0]);
          }
          // Such a term is dropped when no property precedes it; empty terms are always dropped.
          if (property.length == 1 && property[0] != null && property[0].length() > 0 && previousProperty != null)
          {
            String previousValue = System.getProperty(previousProperty);
            if (previousValue != null)
            {
              previousValue += "," + property[0];
            }
            else
            {
              previousValue = property[0];
            }
            System.setProperty(previousProperty, previousValue);
          }
        }
      }
    }
  }

  public static void cleanSystemProperties()
  {
    // only unset properties that were loaded
    for (String property : loadedProperties)
    {
      // Removes the property even if its value was changed after loading.
      System.clearProperty(property);
    }
    loadedProperties.clear();
  }

  public static void clearStateOnSuccess()
  {
    // Forgets the names but keeps the loaded properties set.
    loadedProperties.clear();
  }
}
