/*
 * Concrete module channel that adds nothing of its own; each constructor forwards to
 * ADefaultModuleFeedbackChannel, and the Class form uses the fully qualified class name as module
 * name.
 */
package com.dorratra.util.feedback;

public class SimpleModuleFeedbackChannel extends ADefaultModuleFeedbackChannel
{
	public SimpleModuleFeedbackChannel(IModuleFeedbackChannel original, String aModuleName)
	{
		super(original, aModuleName);
	}
	
	public SimpleModuleFeedbackChannel(String aModuleName)
	{
		super(aModuleName);
	}
	
	public SimpleModuleFeedbackChannel(Class<?> aClass)
	{
		super(aClass.getName());
		
	}
	
	public SimpleModuleFeedbackChannel(String app, String aModuleName)
	{
		super(app, aModuleName);
	}
}
