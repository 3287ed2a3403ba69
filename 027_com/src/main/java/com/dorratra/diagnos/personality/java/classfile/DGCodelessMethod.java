/*
 * Wraps one reflected Method as an IModeledMethod for a DGCodelessClass, with no bytecode behind
 * it. The name and signature are computed once in the constructor. isStatic comes from the
 * reflected modifiers, the constructor tests compare the method name with the owning class's name
 * string, and the other queries return false.
 */
package com.dorratra.diagnos.personality.java.classfile;

import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IMethodName;
import com.dorratra.util.classfile.IMethodSignature;
import com.dorratra.util.classfile.IModeledClass;
import com.dorratra.util.classfile.IModeledMethod;
import com.dorratra.util.classfile.InvalidMethodDescriptorException;
import com.dorratra.util.classfile.InvalidMethodNameException;
import com.dorratra.util.classfile.java.MethodName;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class
	DGCodelessMethod
	implements
		IModeledMethod {

	Method mSeed;
	IMethodName mName;
	IModeledClass mClass;

	public
		DGCodelessMethod(
				IModeledClass clazz,
				Method m)
			throws
				InvalidMethodDescriptorException,
				InvalidMethodNameException {

		mSeed = m;
		// Throws the declared exceptions if the method cannot be turned into a name with a
		// signature; DGCodelessClass catches these and drops the method.
		mName = MethodName.getMethodName(mSeed, true);

		mClass = clazz;
	}

	public
		boolean
		containsAnnotation(
				IClassName annotationName) {
		return false;
	}

	public
		IMethodName
		getMethodName() {

		return mName;
	}

	public
		IModeledClass
		getModeledClass() {

		return mClass;
	}

	public
		IMethodSignature
		getSignature() {

		return mName.getSignature();
	}

	public
		boolean
		hasBytecode() {
		return false;
	}

	public
		boolean
		isClassConstructor() {

		// True only when the reflected method name equals the owning class's getNameString value.
		return mSeed.getName().equals(mClass.getClassName().getNameString());
	}

	public
		boolean
		isComplex() {
		// Delegates with restricted methods excluded; both forms return false.
		return isComplex(false);
	}

	public
		boolean
		isComplex(
				boolean includeRestricted) {
		return false;
	}

	public
		boolean
		isEntryPoint() {
		return false;
	}

	public
		boolean
		isInstanceConstructor() {

		return mSeed.getName().equals(mClass.getClassName().getNameString());
	}

	public
		boolean
		isRemote() {
		return false;
	}

	public
		boolean
		isStatic() {

		int modifier = mSeed.getModifiers();

		return Modifier.isStatic(modifier);
	}
}
