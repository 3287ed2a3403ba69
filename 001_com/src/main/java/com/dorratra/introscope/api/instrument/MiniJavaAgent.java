/*
 * Minimal agent entry point. premain builds a status bean from the agent arguments, system
 * properties and Instrumentation, and stores it in a shared field. It registers a class file
 * transformer only when the argument string contains "addTransformer". Both transformers read that
 * shared field for debug output, and premain sets it before registering either one. Registration
 * first tries the retransform-capable addTransformer overload through reflection and falls back to
 * the one-argument overload.
 */
package com.dorratra.introscope.api.instrument;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;

public class MiniJavaAgent 
{
	/**
	 * The field is volatile so that class-loading threads running the transformers see the value
	 * premain wrote.
	 */
	static volatile JavaRedefineRetransformBean status;
	
	
  /**
   * Returns a fresh copy of the incoming bytes, so the class gets identical content. A null buffer
   * falls through and returns null.
   */
  static final ClassFileTransformer sTransformer = new ClassFileTransformer(){
    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer)
        throws IllegalClassFormatException
    {
      try
      {
    	  if (classfileBuffer != null)
		  {
    		  JavaRedefineRetransformBean.debug(status, "copying the bytes of class " + className);
    		  byte[] newArray = new byte[classfileBuffer.length];
    		  System.arraycopy(classfileBuffer, 0, newArray, 0, newArray.length);
    		  return newArray;
		  }
    	  else {
    		  JavaRedefineRetransformBean.debug(status, "Class " + className + " is null");
    	  }
      }
      catch (Exception e) {
    	  e.printStackTrace();
      }
      return null;
    }
  };
  
  /**
   * Always returns null, which tells the JVM to keep the class bytes unchanged. It only logs the
   * class name, and only when verbose is on.
   */
  static final ClassFileTransformer nullTransformer = new ClassFileTransformer(){

	@Override
	public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
			ProtectionDomain protectionDomain, byte[] classfileBuffer)
			throws IllegalClassFormatException {
		try {
			JavaRedefineRetransformBean.debug(status, "Doing nothing with " + className);
		} catch (Exception e) {
			
		}
		
		return null;
	}
	  
  };

  public static void premain(String agentArgs, Instrumentation instrumentation)
  {
	  System.out.println("Just called the agent. Parameters = " + agentArgs);
	  status = JavaRedefineRetransformBean.getJavaRedefineRetransformBeanInfo(agentArgs, instrumentation);
	  if (agentArgs != null)
	  {
		  // This is a substring test, so an argument string such as "verbose=true,addTransformer"
		  // triggers registration. The boolean that addTransformer returns is ignored.
		  if (agentArgs.indexOf("addTransformer") >= 0)
		  {
			  addTransformer(instrumentation, status);
		  }
	  }
  }

/**
 * Returns true only when the two-argument overload was invoked with canRetransform set to TRUE.
 * Looking it up reflectively means the class still links against an Instrumentation that lacks
 * that overload.
 */
private static boolean addTransformer(Instrumentation i,
		JavaRedefineRetransformBean status) {
	try {
		// Both flags must be set. The status bean has already cleared fSuggestRetransform on 1.5
		// and when retransformation is unsupported.
		if (status.fCanRetransform && status.fSuggestRetransform)
		{
			JavaRedefineRetransformBean.info(status, "Try and add transformer that can retransform classes");
			Method instrumentationAddTransformer = Instrumentation.class.getMethod("addTransformer", new Class[] {ClassFileTransformer.class, boolean.class}); //$NON-NLS-1$
			// The argument usenull=true selects the no-op transformer instead of the copying one.
			ClassFileTransformer t = status.fUseNullTransformer ? nullTransformer : sTransformer;
			instrumentationAddTransformer.invoke(i, t, Boolean.TRUE);


			return true;
		}
	} catch (SecurityException e) {
		  JavaRedefineRetransformBean.debug(status, "Unable to add class retransformer: " + e.getMessage());
	} catch (NoSuchMethodException e) {
		JavaRedefineRetransformBean.debug(status, "Class retransformation not supported by JVM");
	} catch (IllegalArgumentException e) {
		JavaRedefineRetransformBean.debug(status, "Unable to add class retransformer: " + e.getMessage());
	} catch (IllegalAccessException e) {
		JavaRedefineRetransformBean.debug(status, "Unable to add class retransformer: " + e.getMessage());
	} catch (InvocationTargetException e) {
		JavaRedefineRetransformBean.debug(status, "Unable to add class retransformer: " + e.getMessage());
	}
	catch (ClassCastException e)
	{
		JavaRedefineRetransformBean.debug(status, "Unable to add class retransformer: " + e.getMessage());
	}
	// Fall back to the Java 5 API
	JavaRedefineRetransformBean.info(status, "Try and add transformer using java5 API");
	ClassFileTransformer t = status.fUseNullTransformer ? nullTransformer : sTransformer;
	i.addTransformer(t);
	return false;

}

}
