/*
 * Adds a calling class and a calling method to a dynamic method tracer builder, so the tracer it
 * produces also carries those two names as parameters. The constructor hands every shared argument
 * to the parent and keeps only the two calling names. When a tracer is generated, postValidate
 * lets the parent add its own parameters first and then appends the calling names. The parameter
 * list is serialized into the tracer only after that.
 */
package com.dorratra.diagnos.cmp.tracer.builder;

import com.dorratra.diagnos.cmp.classmatcher.IClassMatcher;
import com.dorratra.diagnos.cmp.directives.TracerName;
import com.dorratra.diagnos.cmp.directives.builder.TracerGroupBuilder;
import com.dorratra.diagnos.cmp.methodmatcher.IMethodMatcher;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IMethodName;

/**
 * The calling names are read only in postValidate, which runs after validation, so validator
 * checks never see them.
 */
public class DynamicConditionalMethodTracerBuilder extends DynamicMethodTracerBuilder {
	//	---------------------------------------------------------------------------------------
	//	Instance Fields
	//	---------------------------------------------------------------------------------------
	private final IClassName fCallingClassName;
	private final IMethodName fCallingMethodName;
	
	//	---------------------------------------------------------------------------------------
	//	Constructor
	//	---------------------------------------------------------------------------------------
	public DynamicConditionalMethodTracerBuilder(String sourceFile, int lineNumber, IClassMatcher classMatcher, IMethodMatcher methodMatcher, TracerName tracerName, String name,
			TracerGroupBuilder flag, String labelName, boolean isTemporary, boolean isPermanent, IClassName declaringName, IClassName callingClassName, IMethodName callingMethodName) {
		super(sourceFile, lineNumber, classMatcher, methodMatcher, tracerName, name, flag, labelName, isTemporary, isPermanent, declaringName);
		fCallingClassName = callingClassName;
		fCallingMethodName = callingMethodName;
	}
	
	//	---------------------------------------------------------------------------------------
	//	Overrides
	//	---------------------------------------------------------------------------------------
	@Override
	public void postValidate() {
		// The parent adds declaringClass, dynamic, label, groupName, tracerName and temporary
		// first. Both calling names are dereferenced here without a null check, so they must be
		// set for any builder that reaches tracer generation.
		super.postValidate();
		// The class goes in its reflection-friendly qualified form and the method as name plus
		// signature, so two overloads with the same name yield different values.
		addParameter("callingClass", getCallingClassName().getReflectionFriendlyQualifiedNameString());
		addParameter("callingMethod", getCallingMethodName().getNameAndSignatureString());
	}

	//	---------------------------------------------------------------------------------------
	//	Accessors
	//	---------------------------------------------------------------------------------------
	public IClassName getCallingClassName() {
		return fCallingClassName;
	}

	public IMethodName getCallingMethodName() {
		return fCallingMethodName;
	}
}
