/*
 * Declares what an implementation offers for resubmitting loaded classes to the VM: by single
 * class, by class tree, for all classes, or asynchronously. Each request returns a boolean, and
 * some overloads also take per-class callbacks or a class repository. It also exposes activation
 * switches, class lookup by name with an optional loader, the full list of loaded classes, and
 * retransformation support.
 */
package com.dorratra.introscope.agent.transformer.dynamic;

import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.feedback.Module;

public interface IClassRedefinitionDelegate {
	
	/**
	 * Classes that have been loaded since the instant class redefinition was 
	 * first enabled have an annotation added that allows them to be located
	 * for redefinition.<br><br>
	 * 
	 * Call on this interface to find out if subsequently loaded classes will
	 * be similarly annotated.
	 * 
	 * @return <code>true</code> if subsequently loaded classes will be annotated, <code>false</code> otherwise
	 * 
	 * @see #IClassRedefinitionDelegate_deactivate()
	 */
	public boolean isClassRedefinitionEnabled();
	
	/**
	 * Each getter returns a repository, a source of classes as an array, which the redefineAll
	 * overloads that take a repository accept.
	 */
	public IRedefinedClassRepository getRedefinableClassRepository();
	public IRedefinedClassRepository getRedefinableTracedClassRepository();
	
	/**
	 * A class can be named either by IClassName or by a loaded Class object.
	 */
	public boolean IClassRedefinitionDelegate_redefine(IClassName aClassName, IClassRedefinitionCallback aCallback);
	
	public boolean IClassRedefinitionDelegate_redefine(Class<?> aClass, IClassRedefinitionCallback aCallback);
	
	/**
	 * The asynchronous overloads differ only in which optional callbacks or which repository they
	 * accept.
	 */
	public boolean IClassRedefinitionDelegate_redefineAllAsynchronously(IRedefinitionCallback aCallback);
	
	public boolean IClassRedefinitionDelegate_redefineAllAsynchronously(IRedefinitionCallback aCallback, IClassRedefinitionCallback aClassCallback);
	
	public boolean IClassRedefinitionDelegate_redefineAllAsynchronously(IRedefinitionCallback aCallback, IRedefinedClassRepository aClassRepository, IClassRedefinitionCallback aClassCallback);
	
	/**
	 * These overloads take int request and response IDs in place of callback objects.
	 */
	public boolean IClassRedefinitionDelegate_redefineAllAsynchronously(int aRequestID, int aResponseID);
	
	public boolean IClassRedefinitionDelegate_redefineAllAsynchronously(int aRequestID, int aResponseID, IClassRedefinitionCallback aClassCallback);
	
	public  boolean IClassRedefinitionDelegate_redefineAll();
	
	public  boolean IClassRedefinitionDelegate_redefineAll(IClassRedefinitionCallback aCallback);
	
	public boolean IClassRedefinitionDelegate_redefineTree(IClassName aClazz);
	
	public boolean IClassRedefinitionDelegate_redefineTree(IClassName aClazz, IClassRedefinitionCallback aCallback);
	
	/**
	 * interfacesHaveChanged is a caller-supplied flag for the tree; how it is used is left to the
	 * implementation.
	 */
	public boolean IClassRedefinitionDelegate_redefineTree(IClassName aClazz, IClassRedefinitionCallback aCallback, boolean interfacesHaveChanged);
	
	public boolean IClassRedefinitionDelegate_redefineAll(IRedefinedClassRepository aClassRepository);
	
	public boolean IClassRedefinitionDelegate_redefineAll(IRedefinedClassRepository aClassRepository, IClassRedefinitionCallback aClassCallback);
	
	/**
	 * deactivate returns a boolean while activate returns nothing; the doc of
	 * isClassRedefinitionEnabled points to deactivate.
	 */
	public boolean IClassRedefinitionDelegate_deactivate();
	
	public void IClassRedefinitionDelegate_activate();
	
	public Class getInstrumentableClass(String aClassName);
	
	public Class getInstrumentableClass(String aClassName, ClassLoader aLoader);
	
	public Class[] getAllLoadedClasses();
	
	public boolean isClassRetransformationSupported();
	
	public void retransformClasses(Module aModule, Class aClass);
	
	
	/**
	 * This nested type is the common source that both repository getters and the repository-taking
	 * overloads share.
	 */
	public static interface IRedefinedClassRepository {
		Class[] getAllClassInVM();
	}
}
