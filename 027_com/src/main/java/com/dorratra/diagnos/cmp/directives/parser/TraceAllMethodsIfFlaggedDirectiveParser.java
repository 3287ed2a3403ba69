/*
 * Builds a TraceAllMethodsIfFlaggedDirective from a TraceAllMethodsIfFlagged: line of three
 * arguments: a flag name, a tracer name and a name parameter kept as raw text. The help message
 * nests the flag, tracer and name syntax key inside the generic expected-syntax message. That
 * nested key is formatted with this parser's single keyword.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.FlagName;
import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.cmp.directives.TraceAllMethodsIfFlaggedDirective;
import com.dorratra.diagnos.cmp.directives.TracerName;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

public final class TraceAllMethodsIfFlaggedDirectiveParser extends ASingleDirectiveParser {

  @Override
  public int getArgumentCount() {
    return 3;
  }

  @Override
  public String getDirectiveKeyword() {
    return "TraceAllMethodsIfFlagged:";
  }

  /**
   * The keyword parameter is not used. The nested message always shows getDirectiveKeyword.
   */
  @Override
  public ILocalizableMessage getHelpMessage(final String keyword) {
    return new FormattedLocalizableMessage("Diagnos_Parsing_Expected_Syntax_Help_Message", new FormattedLocalizableMessage(
        "Diagnos_Parsing_Flag_Tracer_Name_Arguments_Syntax_Key", getDirectiveKeyword()));
  }

  @Override
  public IDirective parseDirective(IClassSchemaPolicy schemaPolicy, String keyword, String[] arguments, String source,
      int lineNumber) throws ClassFileException, DGParserException, InvalidDirectiveException {
    // The flag is converted before the tracer, so a failing flag stops parsing first. Indices 0 to
    // 2 must stay matched with the count of 3.
    final FlagName flagName = FlagName.getFlagName(arguments[0]);
    final TracerName tracerName = TracerName.getTracerName(arguments[1]);
    final String nameParameter = arguments[2];
    return new TraceAllMethodsIfFlaggedDirective(source, lineNumber, flagName, tracerName, nameParameter);
  }

}
