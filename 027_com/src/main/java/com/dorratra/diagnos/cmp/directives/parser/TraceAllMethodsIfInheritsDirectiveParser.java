/*
 * Builds a TraceAllMethodsIfInheritsDirective from a TraceAllMethodsIfInherits: line of three
 * arguments. The schema policy resolves the first argument to a class name; the second becomes a
 * tracer name and the third stays raw text. The help message uses the class, tracer and name
 * syntax key, formatted with this parser's keyword.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.cmp.directives.TraceAllMethodsIfInheritsDirective;
import com.dorratra.diagnos.cmp.directives.TracerName;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

public final class TraceAllMethodsIfInheritsDirectiveParser extends ASingleDirectiveParser {

  @Override
  public int getArgumentCount() {
    return 3;
  }

  @Override
  public String getDirectiveKeyword() {
    return "TraceAllMethodsIfInherits:";
  }

  /**
   * The keyword parameter is not used; the nested message takes getDirectiveKeyword.
   */
  @Override
  public ILocalizableMessage getHelpMessage(final String keyword) {
    return new FormattedLocalizableMessage("Diagnos_Parsing_Expected_Syntax_Help_Message", new FormattedLocalizableMessage(
        "Diagnos_Parsing_Class_Tracer_Name_Arguments_Syntax_Key", getDirectiveKeyword()));
  }

  @Override
  public IDirective parseDirective(IClassSchemaPolicy schemaPolicy, String keyword, String[] arguments, String source,
      int lineNumber) throws ClassFileException, DGParserException, InvalidDirectiveException {
    // The class lookup runs first, so a failure there stops parsing before the tracer is
    // converted. Indices 0 to 2 line up with the count of 3.
    final IClassName className = schemaPolicy.getClassName(arguments[0]);
    final TracerName tracerName = TracerName.getTracerName(arguments[1]);
    final String nameParameter = arguments[2];
    return new TraceAllMethodsIfInheritsDirective(source, lineNumber, className, tracerName, nameParameter);
  }

}
