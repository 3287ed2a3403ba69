/*
 * Parses a NoticeFieldAssignmentIfFlagged: directive, a flag name and then a class name, into a
 * NoticeFieldAssignmentIfFlaggedDirective. It uses the constructor form without a scope flag. The
 * scoped parser fills the same directive class with an extra third argument.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.FlagName;
import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.cmp.directives.NoticeFieldAssignmentIfFlaggedDirective;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IClassSchemaPolicy;

public final class NoticeFieldAssignmentIfFlaggedDirectiveParser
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
		return "NoticeFieldAssignmentIfFlagged:";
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
		// The class argument is resolved through the schema policy after the flag. Any
		// ClassFileException it raises leaves parseDirective unchanged.
		IClassName eventNoticingClass = schemaPolicy.getClassName(arguments[1]);
		
		return
			new NoticeFieldAssignmentIfFlaggedDirective(
				source,
				lineNumber,
				flagName,
				eventNoticingClass);
	}
}
