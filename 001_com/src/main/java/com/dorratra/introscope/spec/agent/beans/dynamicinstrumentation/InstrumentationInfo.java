package com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Class that represents some instrumentation data that is relevant to refer to a code block.
 */
public class InstrumentationInfo extends AbstractInstrumentationInfo
{
	/**
	 * Only the implicit no-argument constructor exists. Fields start null or false and are filled
	 * by the setters or by readExternal.
	 */
	private static final long	serialVersionUID	= 9L;

	// Instance fields
	private String className;
	private String methodName;
	private String resourceName;
	private String tracerType;
  private boolean isInherited;
	private boolean isAffectingClassTree;

	/**
	 *	@see java.io.Externalizable#readExternal(java.io.ObjectInput)
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		// Superclass fields come first, then four strings and two booleans, in the same order as
		// writeExternal.
		super.readExternal(in);
		className = (String)in.readObject();
		methodName = (String)in.readObject();
		resourceName = (String)in.readObject();
		tracerType = (String)in.readObject();
    isInherited = in.readBoolean();
		isAffectingClassTree = in.readBoolean();
  }
	
	/**
	 *	@see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
	 */
	public void writeExternal(ObjectOutput out) throws IOException
	{
		super.writeExternal(out);
		out.writeObject(className);
		out.writeObject(methodName);
		out.writeObject(resourceName);
		out.writeObject(tracerType);
    out.writeBoolean(isInherited);
		out.writeBoolean(isAffectingClassTree);
	}

	/**
	 * @param className the className to set
	 */
	public void setClassName(String className)
	{
		this.className = className;
	}

	/**
	 * @return the className
	 */
	public String getClassName()
	{
		return className;
	}

	/**
	 * @param methodName the methodName to set
	 */
	public void setMethodName(String methodName)
	{
		this.methodName = methodName;
	}

	/**
	 * @return the methodName
	 */
	public String getMethodName()
	{
		return methodName;
	}

	/**
	 * @param resourceName the resourceName to set
	 */
	public void setResourceName(String resourceName)
	{
		this.resourceName = resourceName;
	}

	/**
	 * @return the resourceName
	 */
	public String getResourceName()
	{
		return resourceName;
	}

	/**
	 * @param tracerType the tracerType to set
	 */
	public void setTracerType(String tracerType)
	{
		this.tracerType = tracerType;
	}

	/**
	 * @return the tracerType
	 */
	public String getTracerType()
	{
		return tracerType;
	}

  /**
   * @param value true if inherited
   */
  public void setInherited(boolean value)
  {
    this.isInherited = value;
  }
  
  /**
   * @return isInherited
   */
  public boolean isInherited()
  {
    return isInherited;
  }
  
	/**
	 * @param value true if the method is at the very beginning of the
	 * 			tree of the class and might end up changing the class signature
	 */
	public void setAffectingClassTree(boolean value)
	{
		isAffectingClassTree = value;
	}
	
	/**
	 * 	@return isAffectingClassTree	true if the instrumentation will affect the whole tree view
	 */
	public boolean isAffectingClassTree()
	{
		return isAffectingClassTree;
	}
	

}
