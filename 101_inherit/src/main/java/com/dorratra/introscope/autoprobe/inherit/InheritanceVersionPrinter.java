/*
 * Prints the inheritance extension's version banner when run from the command line; the private
 * constructor hands the base printer the message bundle name, this class's loader and the
 * extension's name keys.
 */
package com.dorratra.introscope.autoprobe.inherit;

import com.dorratra.introscope.etc.AIntroscopeVersionPrinter;

public class InheritanceVersionPrinter extends AIntroscopeVersionPrinter
{
	public static void main(String[] args)
    {
        InheritanceVersionPrinter printer = new InheritanceVersionPrinter();
        printer.printBanner();
	}
	
	private InheritanceVersionPrinter()
    {           
        super(new String[]{"com.dorratra.introscope.autoprobe.inherit.properties.MultipleInheritanceStrings"}, InheritanceVersionPrinter.class.getClassLoader(), KMultipleInheritanceStringKeys.kExtensionName, KMultipleInheritanceStringKeys.kExtensionShortName);
    } 
}
