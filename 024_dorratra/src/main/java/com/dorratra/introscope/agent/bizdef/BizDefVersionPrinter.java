/*
 * Prints the BizDef version banner from the command line. It takes its long and short names from a
 * localized strings bundle, which it loads through this class's own class loader.
 */
package com.dorratra.introscope.agent.bizdef;

import com.dorratra.introscope.etc.AIntroscopeVersionPrinter;

public final class BizDefVersionPrinter extends AIntroscopeVersionPrinter
{
  public static void main(String[] args)
  {
    BizDefVersionPrinter printer = new BizDefVersionPrinter();
    printer.printBanner();
  }

  private BizDefVersionPrinter()
  {
    super(new String[] { "com.dorratra.introscope.agent.bizdef.properties.BizDefStrings" }, BizDefVersionPrinter.class.getClassLoader(), "BizDef_Long_Name", "BizDef_Short_Name");
  }
}
