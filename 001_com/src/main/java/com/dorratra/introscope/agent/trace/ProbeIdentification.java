package com.dorratra.introscope.agent.trace;

import com.dorratra.util.classfile.IMethodName;
import com.dorratra.util.classfile.IModeledMethod;
import com.dorratra.util.classfile.NameUtilities;

/**
 * Represents the runtime and probe location of the probed method. 
 * 
 *
 */
// This class can be mutated after initialization to add additional attributes - for example source file and line number.
public final class ProbeIdentification {

  /**
   * Joins the probe class and method name in getIdentification; "a.B" and "run" give "a.B::run".
   */
  public static final String kClassNameMethodNameSeparator = "::";

	
  private final String fProbeClassName;
	private final String fProbeMethodName;
	private final String fProbeMethodDescriptor;
	private final String fRuntimeFullClassName; 
	private final String fRuntimeContainerName; 
	private final String fRuntimePackageName;
	private final String fRuntimeSimpleClassName;
	private final String fRuntimePackageAndClassName;
	/**
	 * The only mutable field. It stays null until setSourceFileLine is called.
	 */
	private String fSourceFileLine = null;
	private final String identification;
	
	/**
	 * Construct to hold all of the information about the probe location. For most cases it is
	 * expected that the probeClassName and the runtime name of the class is the same. However,
	 * it is possible that the probe is actually on a super class or interface method.
	 * @param probeClassName The name of the class in which the method was probed.
	 * @param probeMethodName The name of the method that was probed.
	 * @param probeMethodDescriptor The probed method's descriptor.
	 * @param runtimeFullClassName The name of the class for which the method is invoked.
	 */
	public ProbeIdentification(
	  String probeClassName, 
	  String probeMethodName,
	  String probeMethodDescriptor,
	  String runtimeFullClassName)
	{
	  super();
	  
	  fProbeClassName = probeClassName;
	  fProbeMethodName = probeMethodName;
	  fProbeMethodDescriptor = probeMethodDescriptor;
	  fRuntimeFullClassName = runtimeFullClassName;
	  // The four derived names come from the runtime class, not the probe class. A probe on a
	  // superclass or interface method still reports the concrete class here.
	  fRuntimeContainerName = com.dorratra.util.classfile.NameUtilities.parseContainerName(runtimeFullClassName);
	  fRuntimePackageName = com.dorratra.util.classfile.NameUtilities.parsePackageName(runtimeFullClassName);
	  fRuntimeSimpleClassName = com.dorratra.util.classfile.NameUtilities.parseSimpleClassName(runtimeFullClassName);
	  fRuntimePackageAndClassName = com.dorratra.util.classfile.NameUtilities.parsePackageAndClassName(fRuntimeFullClassName);
	  
	  // Built from the probe class, not the runtime class, so calls on different runtime classes
	  // through one probe share this identification.
	  identification = fProbeClassName + kClassNameMethodNameSeparator + fProbeMethodName;
	}
	
	/**
	 * Construct from a modeled method. 
	 */
	public ProbeIdentification(IModeledMethod modeledMethod)
  {
	super();
	IMethodName methodName = modeledMethod.getMethodName();
	// For modeled methods the class name is used as both
	// the probe class name and the runtimeFullClassName
	String className = modeledMethod.getModeledClass().getClassName().getContainerAndPackageAndNameString();	
	  // For a modeled method the runtime and probe class are the same string, so the
	  // identification and the runtime names describe one class.
	  fRuntimeFullClassName = className;
	  fProbeClassName  = className;
	  fProbeMethodName = methodName.getNameString();
	  fProbeMethodDescriptor = methodName.getSignature().getSignatureString();
	  fRuntimeContainerName = com.dorratra.util.classfile.NameUtilities.parseContainerName(fRuntimeFullClassName);
	  fRuntimePackageName = com.dorratra.util.classfile.NameUtilities.parsePackageName(fRuntimeFullClassName);
	  fRuntimeSimpleClassName = com.dorratra.util.classfile.NameUtilities.parseSimpleClassName(fRuntimeFullClassName);
	  fRuntimePackageAndClassName = com.dorratra.util.classfile.NameUtilities.parsePackageAndClassName(fRuntimeFullClassName);
	  identification = fProbeClassName + kClassNameMethodNameSeparator + fProbeMethodName;
  }
  
	
	/**
	 * @return The name of the class in which the method was probed.
	 */
	public final String getProbeClassName()
	{
	  return fProbeClassName;
	}
	
	/**
	 * @return The name of the method that was probed.
	 */
	public final String getProbeMethodName()
	{
	  return fProbeMethodName;
	}
	
	/**
	 * @return The descriptor of the method that was probed.
	 */
	public final String getProbeMethodDescriptor()
	{
	  return fProbeMethodDescriptor;
	}
	
	/**
	 * @return The name of the full class of the runtime object.
	 */
	public final String getRuntimeFullClassName()
	{
	  return fRuntimeFullClassName;
	}

	/**
	 * @return The name of the simple class of the runtime object.
	 */
	public final String getRuntimeSimpleClassName()
	{
	  return fRuntimeSimpleClassName;
	}
	
	/**
	 * @return The name of the container part of the class name for the runtime object.
	 */
	public final String getRuntimeContainerName()
	{
	  return fRuntimeContainerName;	
	}
	
	/**
	 * @return The name of the package part of the class name for the runtime object.
	 */
	public final String getRuntimePackageName()
	{
	  return fRuntimePackageName;	
	}
	
	/**
	 * @return package and class.
	 */
	public final String getRuntimePackageAndClassName()
	{
	  return fRuntimePackageAndClassName;	
	}
	
	/**
	 * This method adds an attribute - linenumber
	 * @param sourceFileLine
	 */
	public void setSourceFileLine(String sourceFileLine){
		// May be called after construction. getSourceFileLine returns null until then.
		this.fSourceFileLine = sourceFileLine;  
	}
	
	public String getSourceFileLine(){
		return this.fSourceFileLine;  
	}
	
	public final String getIdentification(){
		return identification;
	}
}
