/*
 * Builds a TraceAnnotatedMethodsIfFlaggedDirective from a four-argument line: a flag name, a class
 * name resolved through the schema policy, a tracer name and a raw name parameter. Two keywords
 * are accepted, and both produce the same directive type. The help message is formatted with the
 * keyword passed in, so it names the alias given.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.FlagName;
import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.cmp.directives.TraceAnnotatedMethodsIfFlaggedDirective;
import com.dorratra.diagnos.cmp.directives.TracerName;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

public final class TraceAnnotatedMethodsIfFlaggedDirectiveParser extends AAliasedDirectiveParser {

  @Override
  public int getArgumentCount() {
    return 4;
  }

  /**
   * A new two-element array is returned on each call. Because parseDirective ignores its keyword
   * parameter, the alias chosen changes only the help text.
   */
  @Override
  public String[] getDirectiveKeywords() {
    return new String[] {
        "TraceAnnotatedMethodsIfFlagged:",
        "TraceAttributeMarkedMethodsIfFlagged:"
    };
  }

  /**
   * Uses the keyword passed in for the nested message. For example, if
   * TraceAttributeMarkedMethodsIfFlagged: is passed, the help shows that alias rather than the
   * first listed keyword.
   */
  @Override
  public ILocalizableMessage getHelpMessage(final String keyword) {
    return new FormattedLocalizableMessage("Diagnos_Parsing_Expected_Syntax_Help_Message", new FormattedLocalizableMessage(
        "Diagnos_Parsing_Flag_Class_Tracer_Name_Arguments_Syntax_Key", keyword));
  }

  @Override
  public IDirective parseDirective(IClassSchemaPolicy schemaPolicy, String keyword, String[] arguments, String source,
      int lineNumber) throws ClassFileException, DGParserException, InvalidDirectiveException {
    // Conversion runs in order: flag, class, tracer, then raw name. The first step that throws
    // stops the rest. Indices 0 to 3 match the count of 4.
    final FlagName flagName = FlagName.getFlagName(arguments[0]);
    final IClassName className = schemaPolicy.getClassName(arguments[1]);
    final TracerName tracerName = TracerName.getTracerName(arguments[2]);
    final String nameParameter = arguments[3];
    return new TraceAnnotatedMethodsIfFlaggedDirective(source, lineNumber, flagName, className, tracerName, nameParameter);
  }

}
