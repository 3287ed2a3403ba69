package com.dorratra.introscope.agent.transformer.dynamic;

import com.dorratra.introscope.agent.transformer.dynamic.IClassRedefinitionDelegate.IRedefinedClassRepository;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IMethodName;

import java.util.Collection;

/**
 * Answers questions about the code loaded in the JVM, for dynamic instrumentation requests.
 */
public interface ICodeIntrospectionService
{
	/**
	 * A class and method resolved from a request, or the error that stopped the resolution.
	 */
	public static class ClassMethodName
	{
		private IClassName fClassName;
		private IMethodName fMethodName;
		private boolean fInterface;
		private boolean fAbstractMethod;
		private Throwable fException;
		private String fVerbose;

		public IClassName getClassName()
		{
			return fClassName;
		}

		public void setClassName(IClassName className)
		{
			fClassName = className;
		}

		public IMethodName getMethodName()
		{
			return fMethodName;
		}

		public void setMethodName(IMethodName methodName)
		{
			fMethodName = methodName;
		}

		/**
		 * @return whether the requested class is an interface
		 */
		public boolean isInterface()
		{
			return fInterface;
		}

		public void setInterface(boolean isInterface)
		{
			fInterface = isInterface;
		}

		/**
		 * @return whether the method is abstract
		 */
		public boolean isAbstractMethod()
		{
			return fAbstractMethod;
		}

		public void setAbstractMethod(boolean abstractMethod)
		{
			fAbstractMethod = abstractMethod;
		}

		/**
		 * @return the error that stopped the resolution, or null
		 */
		public Throwable getException()
		{
			return fException;
		}

		public void setException(Throwable exception)
		{
			fException = exception;
		}

		/**
		 * @return a description of the error for the requester
		 */
		public String getVerbose()
		{
			return fVerbose;
		}

		public void setVerbose(String verbose)
		{
			fVerbose = verbose;
		}

		/**
		 * @return true if the resolution failed
		 */
		public boolean isError()
		{
			return fException != null;
		}
	}

	/**
	 * @return the dotted name of the class that declares the method, as the class itself or an
	 * ancestor
	 */
	public String findClassWithMethod(String classPattern, String methodPattern);

	/**
	 * Removes the calls that cannot be instrumented from the given class and method pairs.
	 */
	public void filterMethodCallsForInstrumentation(String requesterClass, Collection classMethodPairs);

	/**
	 * Adds the methods of the classes matching the pattern to the collection.
	 */
	public void getMethods(String classPattern, Collection methodClassPairs);

	/**
	 * Adds the loaded classes of the packages matching the pattern to the collection.
	 */
	public void getClasses(String packagePattern, Collection result);

	/**
	 * Adds the packages of the loaded classes to the collection.
	 */
	public void getPackagesOrAssemblies(Collection result);

	/**
	 * Resolves a class and method name against the loaded classes.
	 */
	public ClassMethodName getClassMethodName(IRedefinedClassRepository rep, String className, String methodName);
}
