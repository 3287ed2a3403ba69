/*
 * Builds a TraceAllMethodsExactClassDirective from a TraceAllMethodsOfClass: line of three
 * arguments. The schema policy resolves the first argument to a class name; the second becomes a
 * tracer name and the third is kept as raw text. The keyword text differs from the class name, so
 * searches for this directive in input should use TraceAllMethodsOfClass:.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.cmp.directives.TraceAllMethodsExactClassDirective;
import com.dorratra.diagnos.cmp.directives.TracerName;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

public final class TraceAllMethodsExactClassDirectiveParser extends ASingleDirectiveParser {

  @Override
  public int getArgumentCount() {
    return 3;
  }

  @Override
  public String getDirectiveKeyword() {
    return "TraceAllMethodsOfClass:";
  }

  /**
   * The keyword parameter is not used. The nested message uses the class, tracer and name syntax
   * key with getDirectiveKeyword.
   */
  @Override
  public ILocalizableMessage getHelpMessage(final String keyword) {
    return new FormattedLocalizableMessage("Diagnos_Parsing_Expected_Syntax_Help_Message", new FormattedLocalizableMessage(
        "Diagnos_Parsing_Class_Tracer_Name_Arguments_Syntax_Key", getDirectiveKeyword()));
  }

  @Override
  public IDirective parseDirective(IClassSchemaPolicy schemaPolicy, String keyword, String[] arguments, String source,
      int lineNumber) throws ClassFileException, DGParserException, InvalidDirectiveException {
    // The class comes first here, at index 0, rather than a flag. Positions 0 to 2 follow the
    // class, tracer, name order of the help key.
    final IClassName className = schemaPolicy.getClassName(arguments[0]);
    final TracerName tracerName = TracerName.getTracerName(arguments[1]);
    final String nameParameter = arguments[2];
    return new TraceAllMethodsExactClassDirective(source, lineNumber, className, tracerName, nameParameter);
  }

}
