/*
 * Turns a directive whose keyword is ConditionallyTraceOneMethodWithLabelOfClass: into a
 * ConditionallyTraceOneMethodExactClassLabeledDirective. The inherited
 * ISingleDirectiveParser_parseDirective first checks that there are exactly eight arguments, then
 * calls parseDirective. That method maps each positional argument to a class name, method name,
 * flag, tracer or plain string, and builds the directive with the source file and line.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.ConditionallyTraceOneMethodExactClassLabeledDirective;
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

public final class ConditionallyTraceOneMethodExactClassLabeledDirectiveParser extends ASingleDirectiveParser
{
    @Override
	public int getArgumentCount()
	{
		// ADirectiveParser.doSimpleValidation checks this count before parseDirective runs,
		// because hasFixedSyntax is not overridden, so arguments[0] through arguments[7] are
		// always present below.
		return 8;
	}


	@Override
	public String getDirectiveKeyword()
	{
		return "ConditionallyTraceOneMethodWithLabelOfClass:";
	}

	/**
	 * Report some really minimal help message for this directive parser
	 */
    @Override
    public ILocalizableMessage getHelpMessage(String directiveName) {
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
	
		// Positions are 0 target class, 1 target method, 2 matching class, 3 flag, 4 tracer, 5
		// configuration name, 6 calling class and 7 calling method; the reads below are not in
		// position order.
		IClassName className = schemaPolicy.getClassName(arguments[0]);
		IMethodName methodName = schemaPolicy.getMethodName(arguments[1]);
		TracerName tracerName = TracerName.getTracerName(arguments[4]);
		String instrumentationConfigurationName = arguments[5];
		// Kept as raw text, unlike the class names at positions 0 and 6, which are resolved
		// through schemaPolicy.
		String matchingClass = arguments[2];
		FlagName flagName = FlagName.getFlagName(arguments[3]); 
		IClassName callingClassName = schemaPolicy.getClassName(arguments[6]);
		IMethodName callingMethodName = schemaPolicy.getMethodName(arguments[7]);
	
		IDirective directive = new ConditionallyTraceOneMethodExactClassLabeledDirective(filename, lineNum, className, methodName, 
																			    		 tracerName, instrumentationConfigurationName,
																			    		 matchingClass, flagName, 
																			    		 callingClassName, callingMethodName);
        return directive;
	}
	
}
