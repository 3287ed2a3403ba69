/*
 * Turns a SubstituteStaticMethodIfFlagged: line, already split into three arguments, into a
 * SubstituteStaticMethodIfFlaggedDirective. The first argument becomes a flag name. The schema
 * policy resolves the other two into fully qualified methods with descriptors: first the source
 * method, then its replacement. The directive also carries the source text and line number it came
 * from.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.FlagName;
import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.cmp.directives.SubstituteStaticMethodIfFlaggedDirective;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.FullyQualifiedMethodName;
import com.dorratra.util.classfile.IClassSchemaPolicy;

public final class SubstituteStaticMethodIfFlaggedDirectiveParser extends AInternalDirectiveParser {

  @Override
  public int getArgumentCount() {
    return 3;
  }

  @Override
  public String getDirectiveKeyword() {
    return "SubstituteStaticMethodIfFlagged:";
  }

  @Override
  public IDirective parseDirective(IClassSchemaPolicy schemaPolicy, String keyword, String[] arguments, String source,
      int lineNumber) throws ClassFileException, DGParserException, InvalidDirectiveException {
    // Arguments are read by fixed position, so indices 0 to 2 must stay in step with the count of
    // 3 returned above. Any resolution step that throws stops parsing before the directive is
    // built.
    final FlagName flagName = FlagName.getFlagName(arguments[0]);
    final FullyQualifiedMethodName sourceMethod = schemaPolicy.getFullyQualifiedMethodNameWithDescriptor(arguments[1]);
    final FullyQualifiedMethodName replacementMethod = schemaPolicy.getFullyQualifiedMethodNameWithDescriptor(arguments[2]);
    return new SubstituteStaticMethodIfFlaggedDirective(source, lineNumber, flagName, sourceMethod, replacementMethod);
  }

}
