package com.dorratra.introscope.agent.sqlagent;

import com.dorratra.introscope.etc.AIntroscopeVersionPrinter;

public final class SQLAgentVersionPrinter extends AIntroscopeVersionPrinter
{
  /**
   * Constructor.
   * <p/>
   * Does no actual work.
   */
  private SQLAgentVersionPrinter ()
  {
    // Arguments to main are ignored. The banner text comes from the release strings bundle, loaded
    // through this class's loader.
    super (new String []{"com.dorratra.introscope.agent.sqlagent.properties.SQLAgentReleaseStrings"},
            SQLAgentVersionPrinter.class.getClassLoader (),
            "Introscope_SQLAgent_Long_Name",
            "Introscope_SQLAgent_Short_Name");
  }

  /**
   * Entry point. Creates a printer (which does no work) then asks it to print
   * the banner. Parameters are ignored.
   */
  public static void main (String [] argv)
  {
    SQLAgentVersionPrinter printer = new SQLAgentVersionPrinter ();
    printer.printBanner ();
  }
}
