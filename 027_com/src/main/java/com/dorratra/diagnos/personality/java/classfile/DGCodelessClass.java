/*
 * Models a class from a loaded java.lang.Class instead of class-file bytes, answering the
 * IModeledClass queries through reflection. The constructor captures the class and superclass
 * names. getAllDeclaredMethods wraps each reflected method in a DGCodelessMethod that points back
 * to this object, whose constructor checks compare against this class's name. Queries that would
 * need bytecode, such as containsAnnotation, referencesClass and isInstanceOf, return false.
 */
package com.dorratra.diagnos.personality.java.classfile;

import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IModeledClass;
import com.dorratra.util.classfile.IModeledMethod;
import com.dorratra.util.classfile.InvalidClassNameException;
import com.dorratra.util.classfile.InvalidMethodDescriptorException;
import com.dorratra.util.classfile.InvalidMethodNameException;
import com.dorratra.util.classfile.java.ClassName;

import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class
	DGCodelessClass
	implements
		IModeledClass {

	ClassName fName;
	ClassName fSuperClassName;
	List fModeledMethods;
	/**
	 * Reflected class that all later queries read from; set once by the constructor.
	 */
	Class mSeed = null;

	public
		DGCodelessClass(
				Class seed)
			throws
				InvalidClassNameException {

		mSeed = seed;

		fName = ClassName.getClassName(seed.getName());

		// Class.getSuperclass is null for Object, interfaces, primitives and void, so
		// fSuperClassName stays null and hasSuperClass reports false.
		if(seed.getSuperclass() != null)
			fSuperClassName = ClassName.getClassName(seed.getSuperclass().getName());
	}

	public
		boolean
		containsAnnotation(
				IClassName annotationName) {
		return false;
	}

	/**
	 * Returns an iterator over all methods declared in this class. The
	 * modeled methods are built on first use and cached.
	 */
	public
		Iterator
		getAllDeclaredMethods() {

		// The list is built only on the first call, and later calls iterate the same cached list.
		if(fModeledMethods == null) {

			ArrayList result = new ArrayList();

			IModeledMethod method;
			Method[] methods = mSeed.getDeclaredMethods();

			for(int i = 0; i < methods.length; ++i) {

				try {

					method = new DGCodelessMethod(this,
					methods[i]);

					result.add(method);

				} catch(InvalidMethodDescriptorException e) {

					// A method whose name or descriptor cannot be modeled is reported and skipped,
					// so the list can hold fewer entries than getDeclaredMethods returned.
					e.printStackTrace();

				} catch(InvalidMethodNameException e) {

					e.printStackTrace();

				}

			}

			fModeledMethods = (List)result;

		}

		return fModeledMethods.iterator();
	}

	public
		IClassName
		getClassName() {

		return fName;
	}

	public
		IClassName
		getSuperClassName() {

		return fSuperClassName;
	}

	public
		boolean
		hasSuperClass() {

		if(fSuperClassName != null)
			return true;

		return false;
	}

	public
		boolean
		inheritsDirectlyFromInterface(
				IClassName interfaceName) {
		return false;
	}

	public
		ClassLoader
		getClassLoader() {
		return mSeed.getClassLoader();
	}

	public
		List<String>
		getAllImplementedInterfaceNames() {

		List<String> result = new ArrayList<String>();
		// getInterfaces lists only the interfaces this class names directly, not those inherited
		// from superclasses or superinterfaces.
		Class[] interfaces = mSeed.getInterfaces();
		for(int i = 0; i < interfaces.length; i++)
			result.add(interfaces[i].getName());
		return result;
	}

	public
		List<String>
		getAllDeclaredAnnotationNames() {

		List<String> result = new ArrayList<String>();
		// Declared annotations leave out any inherited through @Inherited.
		java.lang.annotation.Annotation[] annotations = mSeed.getDeclaredAnnotations();
		for(int i = 0; i < annotations.length; i++)
			result.add(annotations[i].annotationType().getName());
		return result;
	}

	public
		boolean
		isInterface() {
		return mSeed.isInterface();
	}

	public
		boolean
		isValueType() {
		// True only for the Class objects of the primitive types and void.
		return mSeed.isPrimitive();
	}

	public
		boolean
		referencesClass(
				IClassName referencedName) {
		return false;
	}

	public
		boolean
		isInstanceOf(
				IClassName interfaceName) {
		return false;
	}

	public
		void
		debugDump(
				PrintWriter log) {
	}
}
