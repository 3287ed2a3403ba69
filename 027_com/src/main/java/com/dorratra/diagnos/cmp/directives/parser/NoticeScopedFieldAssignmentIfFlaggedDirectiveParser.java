/*
 * Parses a NoticeScopedFieldAssignmentIfFlagged: directive of three arguments into a
 * NoticeFieldAssignmentIfFlaggedDirective that also carries a scope flag. It differs from the
 * unscoped parser only in reading arguments[2] as a second FlagName and passing it last to the
 * constructor. No separate scoped directive class is involved.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.FlagName;
import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.cmp.directives.NoticeFieldAssignmentIfFlaggedDirective;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IClassSchemaPolicy;

public final class NoticeScopedFieldAssignmentIfFlaggedDirectiveParser
	extends AInternalDirectiveParser
{
	@Override
	public int getArgumentCount()
	{
		return 3;
	}

	@Override
	public String getDirectiveKeyword()
	{
		return "NoticeScopedFieldAssignmentIfFlagged:";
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
		// Argument order is fixed as flag, class, then scope flag: "F C S" yields flag F, noticing
		// class C and scope flag S.
		FlagName flagName = FlagName.getFlagName(arguments[0]);
		IClassName eventNoticingClass = schemaPolicy.getClassName(arguments[1]);
		FlagName scopeFlagName = FlagName.getFlagName(arguments[2]);
		
		return
			new NoticeFieldAssignmentIfFlaggedDirective(
				source,
				lineNumber,
				flagName,
				eventNoticingClass,
				scopeFlagName);
	}
}
