/*
 * Builds a TraceAllComplexMethodsWithThresholdIfFlaggedDirective from a
 * TraceAllComplexMethodsWithThresholdIfFlagged: line of four arguments: a flag name, a tracer
 * name, a raw name parameter and a threshold. The help message nests the flag, tracer, name and
 * threshold syntax key inside the generic expected-syntax message, formatted with this parser's
 * keyword.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.FlagName;
import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.cmp.directives.TraceAllComplexMethodsWithThresholdIfFlaggedDirective;
import com.dorratra.diagnos.cmp.directives.TracerName;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

public final class TraceAllComplexMethodsWithThresholdIfFlaggedDirectiveParser extends ASingleDirectiveParser {

  @Override
  public int getArgumentCount() {
    return 4;
  }

  @Override
  public String getDirectiveKeyword() {
    return "TraceAllComplexMethodsWithThresholdIfFlagged:";
  }

  /**
   * The keyword parameter is not used. The nested message always shows getDirectiveKeyword.
   */
  @Override
  public ILocalizableMessage getHelpMessage(final String keyword) {
    return new FormattedLocalizableMessage("Diagnos_Parsing_Expected_Syntax_Help_Message", new FormattedLocalizableMessage(
        "Diagnos_Parsing_Flag_Tracer_Name_Threshold_Arguments_Syntax_Key", getDirectiveKeyword()));
  }

  /**
   * Returns the same message as the one-argument form, without needing a keyword.
   */
  public ILocalizableMessage getHelpMessage() {
    return new FormattedLocalizableMessage("Diagnos_Parsing_Expected_Syntax_Help_Message", new FormattedLocalizableMessage(
        "Diagnos_Parsing_Flag_Tracer_Name_Threshold_Arguments_Syntax_Key", getDirectiveKeyword()));
  }

  @Override
  public IDirective parseDirective(IClassSchemaPolicy schemaPolicy, String keyword, String[] arguments, String source,
      int lineNumber) throws ClassFileException, DGParserException, InvalidDirectiveException {
    final FlagName flagName = FlagName.getFlagName(arguments[0]);
    final TracerName tracerName = TracerName.getTracerName(arguments[1]);
    final String nameParameter = arguments[2];
    // The fourth argument is converted by the inherited nonNegativeIntegerArgument helper. It runs
    // after the flag and tracer conversions, so a bad flag or tracer name stops parsing before the
    // number is examined.
    final int threshold = nonNegativeIntegerArgument(arguments[3]);
    return new TraceAllComplexMethodsWithThresholdIfFlaggedDirective(source, lineNumber, flagName, tracerName, nameParameter,
        threshold);
  }

}
