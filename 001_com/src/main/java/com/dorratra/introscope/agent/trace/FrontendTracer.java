/*
 * Traces a method as a frontend blame point: the outermost entry recorded as a frontend and
 * reported under the "Frontends|" metric prefix. The constructor reads the "is.frontend.unless"
 * parameter into a set of class names. Start and finish each compare the invocation's runtime
 * class name, or the probe's class name when there is no invocation object, against that set, and
 * skip the whole trace on a match. Otherwise, start defers to the blame point tracer, whose
 * component-adding hook is overridden here to record the frontend on the blame stack. Finish tells
 * the component tracer that the frontend boundary was popped, and the factory reports itself shut
 * off while the component tracer already has a frontend.
 */
package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.IBlameStack;
import com.dorratra.introscope.agent.stat.IIntegerAggregatingDataAccumulator;
import com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.dorratra.introscope.agent.stat.ILongIntervalCounterDataAccumulator;
import com.dorratra.util.StringUtils;
import com.dorratra.util.properties.AttributeListing;

import java.util.Set;

public class FrontendTracer
extends BlamePointTracer
{
	private static final String kIsFrontendUnless = "is.frontend.unless";

	private Set fIsFrontendUnless;
	
	private static final String kFrontendsCategoryPrefix = "Frontends|";
	private boolean isSkippedClass = false;

	/**
	 * The parameter is parsed with a comma separator; matching is exact against fully qualified
	 * names, so a subclass of a listed class is still traced unless it is listed itself.
	 */
	public FrontendTracer(IAgent agent, AttributeListing dataMap, ProbeIdentification classAndMethodInfo, Object sampleTracedObject)
	{
		super(agent, dataMap, classAndMethodInfo, sampleTracedObject);
		
		String potentialFrontendName = this.getParameter(kIsFrontendUnless);
		fIsFrontendUnless = StringUtils.parseAndTrimListToSet(potentialFrontendName,",");
	}
	
	protected Set getClassesToSkip()
	{
		return fIsFrontendUnless;
	}
	
	protected void setSkippedClass()
	{
		isSkippedClass = true;
	}
	
	protected boolean isSkippedClass()
	{
		return isSkippedClass;
	}
	
	protected boolean hasFrontend()
	{  return this.getComponentTracer().hasFrontend();  }

	protected String getFrontendNameForComponent(String name)
	{
		return kFrontendsCategoryPrefix + name;
	}

	/**
	 * The super call adds the component first, so the stack fetched with false here is the one it
	 * used, and the frontend is then recorded on it under the same name.
	 */
	protected void addComponentToBlameStack(String componentName, InvocationData invocationData)
	{
		super.addComponentToBlameStack(componentName, invocationData);
		IBlameStack stack = invocationData.getStack(this.getComponentTracer(), false);
		this.getComponentTracer().setFrontend(stack, componentName);
	}

	/**
	 * If the formatted name is "X", the component is named "Frontends|X".
	 */
	protected String getComponentName(InvocationData invocationData)
	{
		return this.getFrontendNameForComponent(super.formatParameterizedName(invocationData));
	}

	protected void doStartFrontendTrace(int blameStackId, InvocationData invocationData, String componentName)
	{
		this.doStartBlamePointTrace(blameStackId, invocationData, componentName);
	}

	protected void doFinishFrontendTrace(int blameStackId, InvocationData invocationData, String componentName)
	{
		this.doFinishBlamePointTrace(blameStackId, invocationData, componentName);
	}
	
	public void ITracer_startTrace(int blameStackId, InvocationData invocationData)
	{
		// classes listed in "is.frontend.unless" are not traced as frontends
		Object obj = invocationData.getInvocationObject();
		String className = null;
		if(obj == null)
		{
			ProbeIdentification probeID = invocationData.getProbeInformation().getProbeIdentification();
			className = probeID.getProbeClassName();
		}
		else
		{
			className = obj.getClass().getName();
		}
		
		// Records that a skipped class was seen; finish checks each call's own class.
		if(getClassesToSkip().contains(className))
		{
			// The flag is never cleared, so after one skipped call isDisabled stays true for this
			// tracer instance.
			isSkippedClass = true;
			return;
		}
		
		super.ITracer_startTrace(blameStackId, invocationData);
	}
	
	/**
	 * The skip test is repeated per call instead of reading the flag, so a traced call after a
	 * skipped one still gets its finish paired with its start.
	 */
	public void ITracer_finishTrace(int blameStackId, InvocationData invocationData)
	{
		if (isSkippedInvocation(invocationData))
			return;
		
		super.ITracer_finishTrace(blameStackId, invocationData);
		// The component name is read after the super finish so it can be passed to
		// frontBoundaryPopped for the blame stack slot given by blameStackId.
		String name = invocationData.getComponentNameAt(blameStackId);
		this.getComponentTracer().frontBoundaryPopped(name);
	}
	
	/**
	 * Shuts off while the component tracer reports a frontend, so an inner frontend probe does not
	 * add a second frontend to the same transaction.
	 */
	public boolean ITracerFactory_isShutoff()
	{
		return hasFrontend();
	}
	
	protected boolean isDisabled()
	{
		return isSkippedClass;
	}
	
	private boolean isSkippedInvocation(InvocationData invocationData)
	{
		Object obj = invocationData.getInvocationObject();
		String className = (obj == null)
			? invocationData.getProbeInformation().getProbeIdentification().getProbeClassName()
			: obj.getClass().getName();
		return getClassesToSkip().contains(className);
	}
	
	/**
	 * Each factory method asks for the frontend variant of its accumulator; the stalls counter
	 * uses the aggregating fluctuating form.
	 */
	protected IIntegerAggregatingDataAccumulator createTimerDataAccumulator(String name)
	{  return this.getDataAccumulatorFactory().safeGetFrontendIntegerAverageDataAccumulator(name);  }
	
	protected ILongIntervalCounterDataAccumulator createPerIntervalDataAccumulator(String name)
	{  return this.getDataAccumulatorFactory().safeGetFrontendLongIntervalCounterDataAccumulator(name);  }
	
	protected IIntegerFluctuatingCounterDataAccumulator createConcurrentInvocationDataAccumulator(String name)
	{  return this.getDataAccumulatorFactory().safeGetFrontendIntegerFluctuatingCounterDataAccumulator(name);  }
	
	protected ILongIntervalCounterDataAccumulator createErrorsDataAccumulator(String name)
	{  return this.getDataAccumulatorFactory().safeGetFrontendLongIntervalCounterDataAccumulator(name);  }
	
	protected IIntegerFluctuatingCounterDataAccumulator createStallsDataAccumulator(String name)
	{  return this.getDataAccumulatorFactory().safeGetFrontendIntegerAggregatingFluctuatingCounterDataAccumulator(name);  }
	
}
