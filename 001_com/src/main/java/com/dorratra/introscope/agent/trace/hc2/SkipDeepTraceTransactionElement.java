/*
 * A WilyTransactionElement with no behavior of its own. Its single constructor passes every
 * argument, the filter enabler bit included, straight to the superclass, so implementing
 * ISkipDeepTraceElement is its only difference from that class. It takes no fault repository and
 * has none of the fault handling of FaultedBlameTransactionElement.
 */
package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.trace.ProbeInformation;
import com.dorratra.introscope.agent.trace.cas.IBlameTransactionElement;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.cas.ISkipDeepTraceElement;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;

import java.util.Map;

/**
 * A transaction element that deep transaction tracing passes over, e.g. the element of an exit
 * point backend.
 */
public class SkipDeepTraceTransactionElement extends WilyTransactionElement implements ISkipDeepTraceElement
{
	/**
	 * Unlike FaultedBlameTransactionElement, there is no variant without filterEnablerBit.
	 */
	public SkipDeepTraceTransactionElement(Object id, String componentName, int blame, boolean isFrontEnd, ITransactionElement parent, IBlameTransactionElement blamePoint, IBlameTransactionElement exceptionBlamePoint, Map metric, IRepository timerDataStructure, IRepository perIntervalDataStructure, IRepository concurrentInvocationDataStructure, IRepository errorDataStructure, IRepository stallsDataStructure, ProbeInformation probeInformation, boolean isErrorSubscriber, boolean isStallsSubscriber, long filterEnablerBit)
	{
		super(id, componentName, blame, isFrontEnd, parent, blamePoint, exceptionBlamePoint, metric, timerDataStructure, perIntervalDataStructure, concurrentInvocationDataStructure, errorDataStructure, stallsDataStructure, probeInformation, isErrorSubscriber, isStallsSubscriber, filterEnablerBit);
	}
}
