/*
 * Builds a TraceAllMethodsWithThresholdExactClassDirective from a
 * TraceAllMethodsWithThresholdOfClass: line of four arguments. The schema policy resolves the
 * first to a class name. The next three are a tracer name, a raw name parameter and a threshold.
 * The help message uses the class, tracer, name and threshold syntax key with this parser's
 * keyword.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.cmp.directives.TraceAllMethodsWithThresholdExactClassDirective;
import com.dorratra.diagnos.cmp.directives.TracerName;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

public final class TraceAllMethodsWithThresholdExactClassDirectiveParser extends ASingleDirectiveParser {

  @Override
  public int getArgumentCount() {
    return 4;
  }

  @Override
  public String getDirectiveKeyword() {
    return "TraceAllMethodsWithThresholdOfClass:";
  }

  /**
   * The keyword parameter is not used. The nested message always shows getDirectiveKeyword.
   */
  @Override
  public ILocalizableMessage getHelpMessage(final String keyword) {
    return new FormattedLocalizableMessage("Diagnos_Parsing_Expected_Syntax_Help_Message", new FormattedLocalizableMessage(
        "Diagnos_Parsing_Class_Tracer_Name_Threshold_Arguments_Syntax_Key", getDirectiveKeyword()));
  }

  @Override
  public IDirective parseDirective(IClassSchemaPolicy schemaPolicy, String keyword, String[] arguments, String source,
      int lineNumber) throws ClassFileException, DGParserException, InvalidDirectiveException {
    final IClassName className = schemaPolicy.getClassName(arguments[0]);
    final TracerName tracerName = TracerName.getTracerName(arguments[1]);
    final String nameParameter = arguments[2];
    // The inherited nonNegativeIntegerArgument helper converts the fourth argument last. A failure
    // in the class or tracer lookups therefore stops parsing before the threshold text is
    // examined.
    final int threshold = nonNegativeIntegerArgument(arguments[3]);
    return new TraceAllMethodsWithThresholdExactClassDirective(source, lineNumber, className, tracerName, nameParameter,
        threshold);
  }

}
