/*
 * Chooses the command-line implementation; it always builds the Java variant, so callers need only
 * the base type.
 */
package com.dorratra.introscope.probebuilder;

import com.dorratra.util.text.IStringLocalizer;

public abstract class NativeProbeBuilderCommandLineFactory
{
   public static AProbeBuilderCommandLine newNativeProbeBuilderCommandLine(final String[] commandLineStrings, final IStringLocalizer localizer)
   {
      return new JavaProbeBuilderCommandLine(commandLineStrings, localizer);
   }
}
