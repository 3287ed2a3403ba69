package com.dorratra.introscope.agent.db.directives;

import java.io.Serializable;

/**
 * One row of the directive table, with the names of its class, method and calling method.
 */
public class DatabaseDirectiveInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final int fLineNumber;
	private final int fDirectiveType;
	private final String fClassName;
	private final String fMethodName;
	private final String fResourceName;
	private final String fTracerType;
	private final String fGroupName;
	private final String fLabel;
	private final boolean fActive;
	private final boolean fPermanent;
	private final boolean fStaticActive;
	private final String fCallingClassName;
	private final String fCallingMethodName;
	private boolean fInterface;

	/**
	 * @param lineNumber the directive's id, which stands for its line
	 * @param callingClassName the calling class of a conditional directive, else null
	 * @param callingMethodName the calling method of a conditional directive, else null
	 */
	public DatabaseDirectiveInfo(int lineNumber, int directiveType, String className, String methodName, String resourceName,
			String tracerType, String groupName, String label, boolean active, boolean permanent, boolean staticActive,
			String callingClassName, String callingMethodName)
	{
		fLineNumber = lineNumber;
		fDirectiveType = directiveType;
		fClassName = className;
		fMethodName = methodName;
		fResourceName = resourceName;
		fTracerType = tracerType;
		fGroupName = groupName;
		fLabel = label;
		fActive = active;
		fPermanent = permanent;
		fStaticActive = staticActive;
		fCallingClassName = callingClassName;
		fCallingMethodName = callingMethodName;
	}

	public int getLineNumber()
	{
		return fLineNumber;
	}

	public int getDirectiveType()
	{
		return fDirectiveType;
	}

	public String getClassName()
	{
		return fClassName;
	}

	public String getMethodName()
	{
		return fMethodName;
	}

	public String getResourceName()
	{
		return fResourceName;
	}

	public String getTracerType()
	{
		return fTracerType;
	}

	public String getGroupName()
	{
		return fGroupName;
	}

	public String getLabel()
	{
		return fLabel;
	}

	public boolean isActive()
	{
		return fActive;
	}

	public boolean isPermanent()
	{
		return fPermanent;
	}

	/**
	 * A directive that is not permanent lasts until the agent stops.
	 */
	public boolean isTemporary()
	{
		return !fPermanent;
	}

	public boolean isStaticActive()
	{
		return fStaticActive;
	}

	public String getCallingClassName()
	{
		return fCallingClassName;
	}

	public String getCallingMethodName()
	{
		return fCallingMethodName;
	}

	/**
	 * @return true when the directive also applies to the classes that inherit from its class
	 */
	public boolean isInterface()
	{
		return fInterface;
	}

	public void setInterface(boolean isInterface)
	{
		fInterface = isInterface;
	}
}
