/*
 * Counts errors of fragment calls at transaction finish, both on the fragment's own subtransaction
 * and on the frontend blame point it was called from. At finish, the errors seen in the current
 * transaction are scanned. Each Node.Error entry bumps the error repository of the first
 * start-cursor element. When the invocation also carries a fragment entry point, it bumps the
 * repository of the matching frontend element found through FragmentHelper.
 */
package com.dorratra.introscope.agent.trace.nodejs.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.cas.IBlameTransactionElement;
import com.dorratra.introscope.agent.trace.cas.IErrorSubscriber;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.hc2.BlamePointTracer;
import com.dorratra.introscope.agent.trace.hc2.MethodThrewErrorReportingTracer;
import com.dorratra.util.properties.AttributeListing;

import java.util.HashSet;
import java.util.Iterator;

public class NodejsFragmentErrorTracer extends MethodThrewErrorReportingTracer {

	public NodejsFragmentErrorTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probeIdentification, Object o) {
		super(agent, parameters, probeIdentification, o);
	}

	@Override
	public void ITracer_finishTrace(int tracerIndex, InvocationData invocationData) {
		// Only doFinishTrace runs here; the inherited finish logic is not called.
		doFinishTrace(tracerIndex, invocationData);
	}

	protected void doFinishTrace(int tracerIndex, InvocationData invocationData) {
		// Nothing is reported unless the set seen in this transaction holds at least one entry.
		HashSet<Object> errSet = invocationData.getVirtualCursor().getCurrentCache().getErrorsSeenInThisTxn();
		// probably the error set will have only 1 error type but looping nevertheless.
		if (errSet != null && errSet.size() > 0) {
			Iterator<Object> itr = errSet.iterator();
			// Repeated Errors only once
			while (itr != null && itr.hasNext()) {
				Object errorObj = itr.next();
				// Every Node.Error entry in the set triggers one update of both elements, while
				// entries of other types are skipped.
				if (errorObj instanceof Node.Error) {
					ITransactionElement currentElement = getCurrentElement(invocationData);
					updateErrorPerInterval(invocationData,currentElement);
					doFinishTraceForErrorOnFrontend(invocationData,currentElement);
				}
			}
		}
	}

	/**
	 * Calls errorInterval Metric updater for callee fragment's backend
	 * @param invocationData
	 * @param currentElement    Subtransaction for FrontEndSubTxn
	 */
	private void doFinishTraceForErrorOnFrontend(InvocationData invocationData, ITransactionElement currentElement) {
		String fragmentEntryPoint = (String) invocationData.get("fragmentEntryPoint");
		if(fragmentEntryPoint != null) {
			ITransactionElement parent = getParentElement(currentElement);
			String componentName = getComponentNameOfLastBlamePoint(invocationData);
			// FragmentHelper searches the parent's children: for fragment component
			// "A|Fragments|x" the bridge is "A|", which matches a child named
			// "A|Frontends|URLs|/home" when the entry point equals "/home", or, failing that,
			// contains it; no match gives null, which the update below ignores.
			IBlameTransactionElement frontendElement = FragmentHelper.getParentBlamePoint(parent, fragmentEntryPoint, componentName);
			updateErrorPerInterval(invocationData,frontendElement);
		}
	}

	/**
	 * updates ErrorsInterval Metric for the given transactionElement.
	 * @param invocationData
	 * @param transactionElement
	 */
	private void updateErrorPerInterval(InvocationData invocationData, ITransactionElement transactionElement) {
		// update Subtransaction errors only if required
		if(transactionElement != null) {
			IErrorSubscriber errSub = transactionElement.getErrorSubscriber();
			if (errSub != null) {
				IRepository sds = errSub.getLocalErrorRepository();
				if (sds != null) {
					// The invocation's hash code is passed to the repository update along with the
					// wall-clock finish time and a zero value.
					int hashcode = invocationData.hashCode();
					sds.update(BlamePointTracer.getIncreaser(), 0L, invocationData.getWallClockFinishTime(), hashcode);
				}
			}
		}
	}

	/**
	 * A null element yields a null parent, and FragmentHelper then returns null.
	 */
	private ITransactionElement getParentElement(ITransactionElement currentElement) {
		if(currentElement != null) {
			return currentElement.getParent();
		} else {
			return null;
		}
	}

	private ITransactionElement getCurrentElement(InvocationData invocationData) {
		// The first start cursor is taken as the fragment's subtransaction; when there are no
		// cursors the result is null, which later updates ignore.
		Iterator<ITransactionElement> itr = invocationData.getStartCursorsIterator();
		if (itr != null && itr.hasNext()) {
			return itr.next();
		}
		return null;
	}
}
