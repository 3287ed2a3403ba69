/*
 * Logs the current call stack at the info level whenever a traced method is entered, and does
 * nothing on exit. Feedback goes to the agent's module feedback channel under this tracer's
 * module.
 */
package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

import java.io.PrintWriter;
import java.io.StringWriter;

public class DumpStackToLogTracer extends ASingleInstanceTracerFactory
{
	/**
	 * Thrown nowhere; it is created only so its captured stack trace can be printed.
	 */
	private static class DumpStack extends Exception
	{ /* do nothing */  }
	
	public final IModuleFeedbackChannel feedback;
	
	public static Module kModule = new Module("DumpStackToLogTracer");
	
	
	public DumpStackToLogTracer(IAgent agent, AttributeListing dataMap, ProbeIdentification classAndMethodName, Object sampleTracedObject) 
	{
		super(agent, dataMap, classAndMethodName, sampleTracedObject);
		feedback = agent.IAgent_getModuleFeedback();
	}
	
	/**
	 * Reports no reentrancy level.
	 */
	public final ReentrancyLevel ITracerFactory_getReentrancyLevel()
	{  return ReentrancyLevel.kNone;  }
	
	/**
	 * Never reports itself shut off.
	 */
	public boolean ITracerFactory_isShutoff()
	{  return false;  }
	
	/**
	 * The printed trace starts at this method and then shows the caller chain of the traced
	 * invocation.
	 */
	public void ITracer_startTrace(int blameStackId, InvocationData invocationData)
	{
		StringWriter sw = new StringWriter();
		DumpStack stack = new DumpStack();
		stack.printStackTrace(new PrintWriter(sw));
		feedback.info(kModule, sw.toString());
	}
	
	public void ITracer_finishTrace(int blameStackId, InvocationData invocationData)
	{  /* do nothing */	}
}
