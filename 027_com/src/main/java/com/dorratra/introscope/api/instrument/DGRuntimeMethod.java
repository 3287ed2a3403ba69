/*
 * Wraps one reflected Method, real or synthetic, together with its owning modeled class, for the
 * IModeledMethod model. The name and signature are built once in the constructor. The predicates
 * read the reflected name and modifiers, so the <init> and <clinit> entries that DGRuntimeClass
 * creates count as constructors.
 */
package com.dorratra.introscope.api.instrument;

import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IMethodName;
import com.dorratra.util.classfile.IMethodSignature;
import com.dorratra.util.classfile.IModeledClass;
import com.dorratra.util.classfile.IModeledMethod;
import com.dorratra.util.classfile.InvalidClassNameException;
import com.dorratra.util.classfile.InvalidMethodDescriptorException;
import com.dorratra.util.classfile.InvalidMethodNameException;
import com.dorratra.util.classfile.java.ClassName;
import com.dorratra.util.classfile.java.MethodName;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class DGRuntimeMethod
	implements IModeledMethod
{
	private IModeledClass modeledClass;
	private IMethodName methodName; 
	private final Method fRuntimeMethod;
	
	private static final String kRemoteException="java/rmi/RemoteException";
	
	public DGRuntimeMethod(IModeledClass modeledClass,Method method)
		throws InvalidMethodDescriptorException,InvalidMethodNameException
	{
		this.modeledClass=modeledClass;
		fRuntimeMethod=method;
		
		// A name or descriptor that MethodName rejects fails construction; DGRuntimeClass then
		// prints the error and omits the method.
		methodName=MethodName.getMethodName(fRuntimeMethod,true);
	}

	public IModeledClass getModeledClass()
	{
		return modeledClass;
	}
	
	public IMethodName getMethodName()
	{
		return methodName;
	}
	
	public IMethodSignature getSignature()
	{
		return methodName.getSignature();
	}
	
	public boolean isInstanceConstructor()
	{
		// Ordinary reflected methods cannot carry this name, so only the synthetic constructor
		// entries from DGRuntimeClass match here.
		return fRuntimeMethod.getName().equals("<init>");
	}
	
	public boolean isClassConstructor()
	{
		return fRuntimeMethod.getName().equals("<clinit>");
	}
	
	public boolean isStatic()
	{
		return Modifier.isStatic(fRuntimeMethod.getModifiers());
	}
	
	public boolean isEntryPoint()
	{
		// A varargs main(String... a) compiles to a String[] parameter, so it has the same
		// descriptor and also qualifies when it is public and static.
		if(methodName.getNameString().equals("main") &&
			methodName.getSignature().getSignatureString().equals("([Ljava/lang/String;)V"))
		{
			if(
				Modifier.isPublic(fRuntimeMethod.getModifiers()) &&
				Modifier.isStatic(fRuntimeMethod.getModifiers()))
				return true;
		}
		return false;
	}
	
	public boolean hasBytecode()
	{
		return true;
	}
	
	public boolean isComplex()
	{
		return isComplex(false);
	}
	
	public boolean containsAnnotation(IClassName annotationName)
	{
		Annotation[] annotations=fRuntimeMethod.getAnnotations();
		
		if(annotations==null)
			return false;
		
		for(Annotation annotation:annotations)
		{
			if(annotation.annotationType().getName().equals(annotationName.getReflectionFriendlyQualifiedNameString()))
				return true;
		}
		return false;
	}
	
	public boolean isComplex(boolean considerRestrictedMethods)
	{
		int mod=fRuntimeMethod.getModifiers();
		
		// Without considerRestrictedMethods, protected and private methods are excluded, while
		// public and package-private ones pass. For example, protected void f() gives false and
		// void g() goes on to the next test.
		if(!considerRestrictedMethods &&
			!Modifier.isPublic(mod) &&
			(Modifier.isProtected(mod) || Modifier.isPrivate(mod)))
			{
				return false;
			}
		if(isInstanceConstructor() ||
			isClassConstructor() ||
			fRuntimeMethod.isSynthetic())
			{
				return false;
			}
		return true;
	}
	
	public boolean isRemote()
	{
		Class[] exceptions=fRuntimeMethod.getExceptionTypes();
		
		if(exceptions==null)
			return false;
		
		for(Class<?> exception:exceptions)
		{
			try
			{
				// Only the exact class name matches, so a subclass of RemoteException does not
				// make the method remote; names that fail to parse are skipped.
				if(ClassName.getClassName(exception.getName()).getContainerAndPackageAndNameString().equals(kRemoteException))
					return true;
			}
			catch(InvalidClassNameException e)
			{
			}
		}
		return false;
	}
}
