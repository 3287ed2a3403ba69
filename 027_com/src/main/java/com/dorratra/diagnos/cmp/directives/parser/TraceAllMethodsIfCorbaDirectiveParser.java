/*
 * Builds a TraceAllMethodsIfCorbaDirective from a TraceAllMethodsIfCorba: line of two arguments: a
 * tracer name and a name parameter kept as raw text. No class or method names are resolved. The
 * help message nests the tracer and name syntax key, formatted with this parser's keyword.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.cmp.directives.TraceAllMethodsIfCorbaDirective;
import com.dorratra.diagnos.cmp.directives.TracerName;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

public final class TraceAllMethodsIfCorbaDirectiveParser extends ASingleDirectiveParser {

  @Override
  public int getArgumentCount() {
    return 2;
  }

  @Override
  public String getDirectiveKeyword() {
    return "TraceAllMethodsIfCorba:";
  }

  /**
   * The keyword parameter is not used; getDirectiveKeyword fills the nested message.
   */
  @Override
  public ILocalizableMessage getHelpMessage(final String keyword) {
    return new FormattedLocalizableMessage("Diagnos_Parsing_Expected_Syntax_Help_Message", new FormattedLocalizableMessage(
        "Diagnos_Parsing_Tracer_Name_Arguments_Syntax_Key", getDirectiveKeyword()));
  }

  @Override
  public IDirective parseDirective(IClassSchemaPolicy schemaPolicy, String keyword, String[] arguments, String source,
      int lineNumber) throws ClassFileException, DGParserException, InvalidDirectiveException {
    // Index 0 is the tracer here, not a flag. With a count of 2, only indices 0 and 1 are read.
    final TracerName tracerName = TracerName.getTracerName(arguments[0]);
    final String nameParameter = arguments[1];
    return new TraceAllMethodsIfCorbaDirective(source, lineNumber, tracerName, nameParameter);
  }

}
