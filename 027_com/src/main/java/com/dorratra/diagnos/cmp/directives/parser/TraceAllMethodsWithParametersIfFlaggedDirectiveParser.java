/*
 * Builds a TraceAllMethodsWithParametersIfFlaggedDirective from a three-argument line: a flag
 * name, a tracer name and a name parameter kept as raw text. It accepts its keyword through a
 * keyword list rather than a single keyword, and that list holds one entry. The help message is
 * formatted with whichever keyword the caller passes in.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.FlagName;
import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.cmp.directives.TraceAllMethodsWithParametersIfFlaggedDirective;
import com.dorratra.diagnos.cmp.directives.TracerName;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

public class TraceAllMethodsWithParametersIfFlaggedDirectiveParser extends AAliasedDirectiveParser {

  @Override
  public int getArgumentCount() {
    return 3;
  }

  /**
   * Returns a new one-element array on each call. The trailing comma is legal Java and adds no
   * second entry.
   */
  @Override
  public String[] getDirectiveKeywords() {
    return new String[] {
        "TraceAllMethodsWithParametersIfFlagged:",
    };
  }

  /**
   * This formats the nested message with the keyword actually passed in, not with a fixed value,
   * so the help names whichever listed keyword the caller supplies.
   */
  @Override
  public ILocalizableMessage getHelpMessage(final String keyword) {
    return new FormattedLocalizableMessage("Diagnos_Parsing_Expected_Syntax_Help_Message", new FormattedLocalizableMessage(
        "Diagnos_Parsing_Flag_Class_Tracer_Name_Arguments_Syntax_Key", keyword));
  }

  @Override
  public IDirective parseDirective(IClassSchemaPolicy schemaPolicy, String keyword, String[] arguments, String source,
      int lineNumber) throws ClassFileException, DGParserException, InvalidDirectiveException {
    // The flag is converted before the tracer. Indices 0 to 2 match the count of 3, and the
    // keyword parameter plays no part in the directive built.
    final FlagName flagName = FlagName.getFlagName(arguments[0]);
    final TracerName tracerName = TracerName.getTracerName(arguments[1]);
    final String nameParameter = arguments[2];
    return new TraceAllMethodsWithParametersIfFlaggedDirective(source, lineNumber, flagName, tracerName, nameParameter);
  }

}
