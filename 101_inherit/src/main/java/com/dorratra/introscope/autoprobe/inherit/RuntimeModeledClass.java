/*
 * Adapts an already loaded Java class to the IModeledClass model, answering questions about names,
 * superclass, interfaces, annotations and class loader by reflection on the wrapped Class. Class
 * name parse failures are reported as debug messages on the feedback channel and yield null.
 */
package com.dorratra.introscope.autoprobe.inherit;

import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IModeledClass;
import com.dorratra.util.classfile.InvalidClassNameException;
import com.dorratra.util.classfile.java.ClassName;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.io.PrintWriter;
import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RuntimeModeledClass implements IModeledClass {
	/**
	 * Receives the InvalidClassNameException raised when a runtime name cannot be turned into an
	 * IClassName.
	 */
	private IModuleFeedbackChannel fFeedback;
	
	private final Class fRuntimeClass;
	
	public RuntimeModeledClass(Class runtimeClass, IModuleFeedbackChannel channel)
	{
		fRuntimeClass=runtimeClass;
		fFeedback = channel;
	}
	public Iterator getAllDeclaredMethods() {
		throw new UnsupportedOperationException();
	}

	public boolean inheritsDirectlyFromInterface(IClassName interfaceName) {
		Class[] intfs = fRuntimeClass.getInterfaces();
		for (int i=0;i<intfs.length;i++)
		{
			Class intf = intfs[i];
			// Only direct interfaces are checked, so superinterfaces and interfaces of
			// superclasses give false here.
			if (intf.getName().equals(interfaceName.getReflectionFriendlyQualifiedNameString()))
				return true;
		}
		return false;
	}

	public Iterator getAllMethods() {
		throw new UnsupportedOperationException();
	}
	public IClassName getClassName() {
		try {
			return ClassName.getClassName(fRuntimeClass.getName());
		} catch (InvalidClassNameException e) {
			fFeedback.debug(e);
			return null;
		}
	}
	public IClassName getSuperClassName() {
		// Null comes back for interfaces, primitives, Object itself and classes that extend Object
		// directly.
		if (!hasSuperClass())
			return null;
		
		try {
			return ClassName.getClassName(fRuntimeClass.getSuperclass().getName());
		} catch (InvalidClassNameException e) {
			fFeedback.debug(e);
			return null;
		}
	}
	public boolean hasSuperClass() {
		Class superClass = fRuntimeClass.getSuperclass();
		// getSuperclass returns null for Object, interfaces and primitives, and a direct Object
		// parent is also treated as no superclass.
		if (superClass == null || superClass.equals(Object.class))
			return false;
		else
			return true;
	}
	public boolean isInterface() {
		return fRuntimeClass.isInterface();
	}
	public boolean isValueType() {
		return false;
	}
	public boolean containsAnnotation(IClassName annotationName) {
		return false;
	}
	public void debugDump(PrintWriter log) {
		
	}
	public boolean referencesClass(IClassName referencedName) {
		throw new UnsupportedOperationException();
	}
	public boolean isInstanceOf(IClassName interfaceName) {

		try {
			// Passing false loads the class without running its static initializers, and a null
			// loader for bootstrap classes makes forName search the bootstrap loader.
			Class interfaceClass = Class.forName(interfaceName.getReflectionFriendlyQualifiedNameString(), false, fRuntimeClass.getClassLoader());
			// Unlike inheritsDirectlyFromInterface, this is true for the class itself, any
			// superclass and any inherited interface.
			return interfaceClass.isAssignableFrom(fRuntimeClass);
		} catch (NullPointerException e) {
			//could be thrown if fRuntimeClass was null
			return false;
		} catch (ClassNotFoundException e) {
			//could be thrown if the interface is not visible to fRuntimeClass's class loader
			return false;
		}
		
	}

	public List<String> getAllImplementedInterfaceNames() {
		List<String> names = new ArrayList<String>();
		// Only directly declared interfaces are listed, in declaration order.
		for (Class intf : fRuntimeClass.getInterfaces())
			names.add(intf.getName());
		return names;
	}

	public List<String> getAllDeclaredAnnotationNames() {
		List<String> names = new ArrayList<String>();
		// Inherited annotations are excluded, and only annotations retained at runtime are visible
		// through reflection.
		for (Annotation annotation : fRuntimeClass.getDeclaredAnnotations())
			names.add(annotation.annotationType().getName());
		return names;
	}

	public ClassLoader getClassLoader() {
		return fRuntimeClass.getClassLoader();
	}
}
