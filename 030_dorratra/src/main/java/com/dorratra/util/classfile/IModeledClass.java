package com.dorratra.util.classfile;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;

/**
 * Class model that can be queried without loading the class.
 */
public interface IModeledClass{
				IClassName		getClassName();
				ClassLoader		getClassLoader();
				boolean			hasSuperClass();
				IClassName		getSuperClassName();
				boolean			isInterface();
				boolean			isValueType();
				// The following is different than reflect.Class::isInstance() in
				//	only one regard: this method does not assume the class has been
				//	loaded, and so provides a mechanism to query the semantics of
				//	the class without loading it.  A side-effect of this is that the
				//	semantics of "this" are defined to be this == this, all else
				//	aside.
				boolean			inheritsDirectlyFromInterface( IClassName className );
				// Similarly, isInstanceOf is the same as reflect.Class.isAssignableFrom
				//	except that this method does not assume the class has been loaded.
				//	Again, a side-effect of this is that class is deemed to be a subclass
				//	of itself.
				boolean			isInstanceOf( IClassName className );
				/**
				 * Raw Iterator; the element type is not declared here.
				 */
				Iterator
								getAllDeclaredMethods();
				List<String>	getAllImplementedInterfaceNames();
				List<String>	getAllDeclaredAnnotationNames();
				// The following is a weak condition: this method only indicates if the
				//	annotation was literally declared or used.
				boolean			containsAnnotation( IClassName className );
				/**
				 * Like containsAnnotation, this reports what the class names, not what it
				 * inherits.
				 */
				boolean			referencesClass( IClassName className );
				void			debugDump( PrintWriter out );
	}
