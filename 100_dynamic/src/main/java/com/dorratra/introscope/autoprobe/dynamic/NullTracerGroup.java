/*
 * Keeps one process-wide compound class matcher for the NULLTracerGroup flag. clear empties that
 * shared matcher for every user of it.
 */
package com.dorratra.introscope.autoprobe.dynamic;

public class NullTracerGroup
{
  public static final String kFlagName = "NULLTracerGroup";
  private static NullCompoundClassMatcher fClassMatcher = new NullCompoundClassMatcher();

  public static void clear()
  {
    fClassMatcher.clear();
  }

  public String getFlagName() {
    return "NULLTracerGroup";
  }

  public static NullCompoundClassMatcher getClassMatcher() {
    return fClassMatcher;
  }
}
