/*
 * Turns a directive whose keyword is ConditionallyTraceOneMethodWithLabelIfInherits: into a
 * ConditionallyTraceOneMethodIfInheritsLabeledDirective. It uses the same eight-argument layout as
 * the exact-class parser and differs only in its keyword and in the directive it builds. The
 * argument count is validated by ADirectiveParser before parseDirective is called.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.ConditionallyTraceOneMethodIfInheritsLabeledDirective;
import com.dorratra.diagnos.cmp.directives.FlagName;
import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.cmp.directives.TracerName;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.classfile.IMethodName;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

public final class ConditionallyTraceOneMethodIfInheritsLabeledDirectiveParser extends ASingleDirectiveParser
{
    @Override
	public int getArgumentCount()
	{
		// A line with any other number of arguments is rejected by doSimpleValidation with a
		// DGParserException that reports both counts, for example "found 7, expected 8".
		return 8;
	}

	@Override
	public String getDirectiveKeyword()
	{
		return "ConditionallyTraceOneMethodWithLabelIfInherits:";
	}

	/**
	 * Report some really minimal help message for this directive parser
	 */
    @Override
    public ILocalizableMessage getHelpMessage(String directiveName) {
        // Uses the same syntax key as the exact-class parser; only the keyword passed into it
        // differs.
        return new FormattedLocalizableMessage("Diagnos_Parsing_Expected_Syntax_Help_Message",
                               				   new FormattedLocalizableMessage("Diagnos_Parsing_Class_Method_Tracer_Name_Arguments_Syntax_Key", 
                               				                                   this.getDirectiveKeyword()));	
    }

    @Override
	public IDirective parseDirective(IClassSchemaPolicy schemaPolicy, 
									 String           directiveName, 
									 String[]         arguments, 
									 String           filename, 
									 int              lineNum) throws ClassFileException, DGParserException, InvalidDirectiveException
	{
		// Layout is 0 target class, 1 target method, 2 matching class, 3 flag, 4 tracer, 5
		// configuration name, 6 calling class and 7 calling method.
		IClassName className = schemaPolicy.getClassName(arguments[0]);
		IMethodName methodName = schemaPolicy.getMethodName(arguments[1]);
		TracerName tracerName = TracerName.getTracerName(arguments[4]);
		String instrumentationConfigurationName = arguments[5];
		// Passed on as unparsed text; only positions 0 and 6 go through schemaPolicy.getClassName.
		String matchingClass = arguments[2];
		FlagName flagName = FlagName.getFlagName(arguments[3]);
		IClassName callingClassName = schemaPolicy.getClassName(arguments[6]);
		IMethodName callingMethodName = schemaPolicy.getMethodName(arguments[7]);
	
		// The file name and line number are stored so later errors can point back to the
		// directive's source.
		IDirective directive = new ConditionallyTraceOneMethodIfInheritsLabeledDirective(
		                                filename, lineNum, className, methodName,
			                            tracerName,instrumentationConfigurationName, 
			                            matchingClass, flagName, callingClassName, callingMethodName);
        return directive;
	}
	
}
