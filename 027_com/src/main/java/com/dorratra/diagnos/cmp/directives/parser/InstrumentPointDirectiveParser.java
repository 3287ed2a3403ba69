/*
 * Turns the one argument of an InstrumentPoint: directive into one of three directive objects by
 * matching it, without regard to case, against ThrowException, CatchException and
 * AgentInitialization. getArgumentCount and getDirectiveKeyword describe the expected form, and
 * getHelpMessage builds the matching syntax hint. parseDirective reads only arguments[0] and tags
 * each result with the source text and line number it came from. Any other word ends parsing with
 * a DGParserException that carries both a plain-text message and a localizable one.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.AgentInitializationDirective;
import com.dorratra.diagnos.cmp.directives.CatchExceptionDirective;
import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.cmp.directives.ThrowExceptionDirective;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

public final class InstrumentPointDirectiveParser extends ASingleDirectiveParser
{
	// - Message constants.	
	private final static String 
    kExceptionParsingInvalidInstrumentationPointMessage
        = "Syntax Error - Invalid instrumentation point: ";

	@Override
	public int getArgumentCount()
	{
		return 1;
	}

	@Override
	public String getDirectiveKeyword()
	{
		return "InstrumentPoint:";
	}

	/**
	 * Nests the argument-syntax text for instrumentation points inside the generic expected-syntax
	 * message. The keyword parameter is not used; getDirectiveKeyword() fills the slot instead, so
	 * the hint always names InstrumentPoint: whatever keyword the caller passes.
	 */
	@Override
	public ILocalizableMessage getHelpMessage(final String keyword)
	{
		return new FormattedLocalizableMessage(
			"Diagnos_Parsing_Expected_Syntax_Help_Message",
			new FormattedLocalizableMessage(
				"Diagnos_Parsing_InstrumentPoint_Argument_Syntax_Key",
				getDirectiveKeyword()));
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
        // Both the argument and each literal are lowered, so the match ignores case:
        // "throwexception", "THROWEXCEPTION" and "ThrowException" all select
        // ThrowExceptionDirective.
        String instrumentPoint = arguments[0].toLowerCase();
        if (instrumentPoint.equals(
                "ThrowException".
                    toLowerCase()))
        {
            return 
                new ThrowExceptionDirective(
                    source,
                    lineNumber);
        }
        else if (
            instrumentPoint.equals(
                "CatchException".
                    toLowerCase()))
        {
            return 
                new CatchExceptionDirective(
                    source,
                    lineNumber);
        }
        else if (
            instrumentPoint.equals(
                "AgentInitialization".
                    toLowerCase()))
        {
            return 
                new AgentInitializationDirective(
                    source,
                    lineNumber);
        }
        else
        {        
        	// Reached for any word outside the three names. Both messages use the original,
        	// unlowered argument, so "Foo" gives "Syntax Error - Invalid instrumentation point:
        	// Foo".
        	throw
                new DGParserException(
                    kExceptionParsingInvalidInstrumentationPointMessage
                        + arguments[0],
        			new FormattedLocalizableMessage(
                        "Diagnos_Exception_Parsing_Invalid_Instrumentation_Point",
                        arguments[0]));
        }
	}
}
