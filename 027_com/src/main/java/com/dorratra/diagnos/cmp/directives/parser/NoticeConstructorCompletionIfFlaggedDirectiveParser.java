/*
 * Parses a NoticeConstructorCompletionIfFlagged: directive into a
 * NoticeConstructorCompletionIfFlaggedDirective. It takes two arguments: a flag name first, then a
 * method name with its descriptor. They are resolved in argument order, so if the flag conversion
 * throws, the method text is never examined.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.FlagName;
import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.cmp.directives.NoticeConstructorCompletionIfFlaggedDirective;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.FullyQualifiedMethodName;
import com.dorratra.util.classfile.IClassSchemaPolicy;

public final class NoticeConstructorCompletionIfFlaggedDirectiveParser
	extends AInternalDirectiveParser
{
	@Override
	public int getArgumentCount()
	{
		return 2;
	}

	@Override
	public String getDirectiveKeyword()
	{
		return "NoticeConstructorCompletionIfFlagged:";
	}

	@Override
	public IDirective parseDirective(
        final IClassSchemaPolicy schemaPolicy,
        final String keyword,
        final String[] arguments, 
        final String source, 
        final int lineNumber)
            throws ClassFileException,
                   DGParserException,
                   InvalidDirectiveException
	{
		FlagName flagName = FlagName.getFlagName(arguments[0]);
		// The second argument goes to the policy's method-with-descriptor lookup rather than
		// getClassName. Here it differs from the other two-argument Notice parsers, whose second
		// argument names a class.
		FullyQualifiedMethodName notificationMethod =
			schemaPolicy.getFullyQualifiedMethodNameWithDescriptor(arguments[1]);

		return
			new NoticeConstructorCompletionIfFlaggedDirective(
				source,
				lineNumber,
				flagName,
				notificationMethod);
	}
}
