/*
 * Java command-line variant for the probe builder: the base class does the parsing, and this class
 * only adds its runtime-specific argument parsers.
 */
package com.dorratra.introscope.probebuilder;

import com.dorratra.util.text.IStringLocalizer;

import java.util.List;

public class JavaProbeBuilderCommandLine extends AProbeBuilderCommandLine
{
   public JavaProbeBuilderCommandLine(final String[] commandLineStrings, final IStringLocalizer localizer)
   {
      super(commandLineStrings, localizer);
   }
   
   /**
    * Registers six parsers in source-then-destination pairs for directories, jars and classes, in
    * that order.
    */
   protected void doAddRuntimeSpecificParsers(final List parserList)
   {
      parserList.add(new SourceDirectoryParser());
      parserList.add(new DestinationDirectoryParser());
      parserList.add(new SourceJarParser());
      parserList.add(new DestinationJarParser());
      parserList.add(new SourceClassParser());
      parserList.add(new DestinationClassParser());
   }
}
