/*
 * Prints a version banner for the basic directive loader. main builds one printer and calls
 * printBanner on it. The constructor gives the superclass the directive loading strings bundle
 * name, this class's class loader, and the keys for the basic extension's long and short names.
 */
package com.dorratra.introscope.autoprobe.loading.basic;

import com.dorratra.introscope.autoprobe.loading.properties.KDirectiveLoadingStringsKeys;
import com.dorratra.introscope.etc.AIntroscopeVersionPrinter;

/**
 * Prints version information for the basic directive loader extension.
 */
public class BasicDirectiveLoaderVersionPrinter extends AIntroscopeVersionPrinter
{

    public static void main (String[] args) throws ClassNotFoundException
    {
        BasicDirectiveLoaderVersionPrinter vp = new BasicDirectiveLoaderVersionPrinter();
        vp.printBanner();
    }

    /**
     * ClassNotFoundException can come only from the superclass constructor, since the other
     * arguments are constants and a class loader lookup.
     */
    public BasicDirectiveLoaderVersionPrinter() throws ClassNotFoundException {
        super(new String[] { "com.dorratra.introscope.autoprobe.loading.properties.DirectiveLoadingStrings" },
              BasicDirectiveLoaderVersionPrinter.class.getClassLoader(),
              KDirectiveLoadingStringsKeys.kBasicExtensionName,
              KDirectiveLoadingStringsKeys.kBasicExtensionShortName);
    }

}
