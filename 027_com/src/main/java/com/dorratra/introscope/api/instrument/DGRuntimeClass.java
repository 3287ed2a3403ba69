/*
 * Adapts a loaded java.lang.Class to the IModeledClass model, so runtime classes can be queried
 * the way parsed class files are. The class and superclass names are converted once in the
 * constructor. The method list is built on first request and then cached. Besides the declared
 * methods, that list gets synthetic Method entries named <clinit> and <init>, created through
 * sun.reflect.ReflectionFactory, so constructors look like bytecode-level methods. Interface,
 * annotation and assignability checks go straight to reflection and compare binary names with the
 * reflection-friendly form of the requested name.
 */
package com.dorratra.introscope.api.instrument;

import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IModeledClass;
import com.dorratra.util.classfile.IModeledMethod;
import com.dorratra.util.classfile.InvalidClassNameException;
import com.dorratra.util.classfile.InvalidMethodDescriptorException;
import com.dorratra.util.classfile.InvalidMethodNameException;
import com.dorratra.util.classfile.java.ClassName;

import java.io.PrintWriter;
import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import sun.reflect.ReflectionFactory;

public class DGRuntimeClass
	implements IModeledClass
{
	private final Class fRuntimeClass;
	private ClassName className;
	private ClassName superClassName;
	/**
	 * Stays null until the first getAllDeclaredMethods call fills it; later calls reuse the same
	 * list.
	 */
	private List<IModeledMethod> fModeledMethods;
	
	public DGRuntimeClass(Class cls)
		throws InvalidClassNameException
	{
		fRuntimeClass=cls;
		
		// A name that ClassName rejects throws InvalidClassNameException out of the constructor,
		// so no instance exists for such a class.
		className=ClassName.getClassName(fRuntimeClass.getName());
		// getSuperclass is null for Object, interfaces, primitives and void, so superClassName
		// stays null and hasSuperClass returns false.
		if(fRuntimeClass.getSuperclass()!=null)
			superClassName=ClassName.getClassName(fRuntimeClass.getSuperclass().getName());
			
		fModeledMethods=null;
	}

	public IClassName getClassName()
	{
		return className;
	}
	
	public boolean hasSuperClass()
	{
		if(superClassName!=null)
			return true;
		return false;
	}
	
	public IClassName getSuperClassName()
	{
		return superClassName;
	}
	
	public boolean isInterface()
	{
		return fRuntimeClass.isInterface();
	}
	
	public boolean isValueType()
	{
		return fRuntimeClass.isPrimitive();
	}

	public boolean inheritsDirectlyFromInterface(IClassName interfaceName)
	{
		// Only interfaces listed in this class's own declaration are checked; interfaces reached
		// through a superclass or superinterface do not count.
		Class[] interfaces=fRuntimeClass.getInterfaces();
		
		if(interfaces==null)
			return false;

		for(Class intf:interfaces)
			if(intf.getName().equals(interfaceName.getReflectionFriendlyQualifiedNameString()))
				return true;
		return false;
	}
	
	public boolean isInstanceOf(IClassName interfaceName)
	{
		try
		{
			// The class is looked up through the modeled class's own loader with initialize set to
			// false, so no static initializer runs; isAssignableFrom is also true when the name is
			// a superclass or this class itself.
			final Class interfaceClass=Class.forName(interfaceName.getReflectionFriendlyQualifiedNameString(),false,fRuntimeClass.getClassLoader());
			
			return (interfaceClass.isAssignableFrom(fRuntimeClass));
		}
		catch(NullPointerException e)
		{
			return false;
		}
		catch(ClassNotFoundException e)
		{
			return false;
		}
	}
	
	public Iterator getAllDeclaredMethods()
	{
		if(fModeledMethods==null)
		{
			fModeledMethods=new ArrayList<IModeledMethod>();
			
			// A method whose name or descriptor cannot be modeled is printed and left out, and the
			// loop goes on with the rest.
			Method[] methods=fRuntimeClass.getDeclaredMethods(); 
			
			for(Method m:methods)
			{
				try
				{
					fModeledMethods.add(new DGRuntimeMethod(this,m));
				}
				catch(InvalidMethodDescriptorException e)
				{
					e.printStackTrace();
				}
				catch(InvalidMethodNameException e)
				{
					e.printStackTrace();
				}
			}
			// constructors are modeled as mock Method objects named <clinit>/<init>
			// to fit the bytecode scanning model
			Constructor[] constructors=fRuntimeClass.getDeclaredConstructors();
			// Every class gets one static, parameterless, void <clinit> entry with slot -1,
			// whether or not it really has a static initializer.
			Method classConstructorMockedToFitBytecode=ReflectionFactory.getReflectionFactory().newMethod(
				fRuntimeClass,
				"<clinit>",
				new Class[]{},
				void.class,
				new Class[]{},
				Modifier.STATIC,
				-1,
				"<clinit>",
				null,
				null,
				null);
			
			try
			{
				fModeledMethods.add(new DGRuntimeMethod(this,classConstructorMockedToFitBytecode));
			}
			catch(InvalidMethodDescriptorException e)
			{
				e.printStackTrace();
			}
			catch(InvalidMethodNameException e)
			{
				e.printStackTrace();
			}
			
			// Interfaces, primitives and array classes declare no constructors, so a private
			// no-argument <init> entry stands in for them.
			if(constructors.length==0)
			{
				Method instanceConstructorMockedToFitBytecode=ReflectionFactory.getReflectionFactory().newMethod(
					fRuntimeClass,
					"<init>",
					new Class[]{},
					void.class,
					new Class[]{},
					Modifier.PRIVATE,
					-1,
					"<init>",
					null,
					null,
					null);
			
				try
				{
					fModeledMethods.add(new DGRuntimeMethod(this,instanceConstructorMockedToFitBytecode));
				}
				catch(InvalidMethodDescriptorException e)
				{
					e.printStackTrace();
				}
				catch(InvalidMethodNameException e)
				{
					e.printStackTrace();
					return fModeledMethods.iterator();
				}
			}
			
			// Each real constructor is copied into a Method named <init>, keeping its parameter
			// types, exception types, modifiers, slot, generic signature and raw annotation bytes;
			// the last four come from Constructor's non-public field and methods, read by
			// reflection. A failure drops only that constructor.
			for(Constructor c:constructors)
			{
				try
				{
					Field f=c.getClass().getDeclaredField("slot");
					
					f.setAccessible(true);
					
					Integer slot=(Integer)f.get(c);
					
					Method getSignature=c.getClass().getDeclaredMethod("getSignature");
					
					getSignature.setAccessible(true);
					
					Method getRawAnnotations=c.getClass().getDeclaredMethod("getRawAnnotations");
					
					getRawAnnotations.setAccessible(true);
					
					Method getRawParameterAnnotations=c.getClass().getDeclaredMethod("getRawParameterAnnotations");
					
					getRawParameterAnnotations.setAccessible(true);
					
					Method instanceConstructorMockedToFitBytecode=ReflectionFactory.getReflectionFactory().newMethod(
						fRuntimeClass,
						"<init>",
						c.getParameterTypes(),
						void.class,
						c.getExceptionTypes(),
						c.getModifiers(),
						slot,
						(String)getSignature.invoke(c),
						(byte[])getRawAnnotations.invoke(c),
						(byte[])getRawParameterAnnotations.invoke(c),
						null);
					
					fModeledMethods.add(new DGRuntimeMethod(this,instanceConstructorMockedToFitBytecode));
				}
				catch(IllegalAccessException iae)
				{
					iae.printStackTrace();
				}
				catch(NoSuchFieldException nsfe)
				{
					nsfe.printStackTrace();
				}
				catch(NoSuchMethodException nsme)
				{
					nsme.printStackTrace();
				}
				catch(InvocationTargetException ite)
				{
					ite.printStackTrace();
				}
				catch(InvalidMethodDescriptorException imde)
				{
					imde.printStackTrace();
				}
				catch(InvalidMethodNameException imne)
				{
					imne.printStackTrace();
				}
			}
		}
		return fModeledMethods.iterator();
	}
	
	public boolean containsAnnotation(IClassName annotationName)
	{
		// note: getAnnotations also includes inherited annotations
		HashSet<Annotation> annotations=new HashSet<Annotation>(Arrays.asList(fRuntimeClass.getAnnotations()));
		annotations.addAll(Arrays.asList(fRuntimeClass.getDeclaredAnnotations()));
			
		for(Annotation annotation:annotations)
		{
			if(annotation.annotationType().getName().equals(annotationName.getReflectionFriendlyQualifiedNameString()))
				return true;
		}
		return false;
	}
	
	// conservatively assume every class is referenced
	public boolean referencesClass(IClassName className)
	{
		return true;
	}

	public void debugDump(PrintWriter writer)
	{
		
	}
}
