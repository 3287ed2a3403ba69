/*
 * Decides whether a trace element lies in the last N positions of its own stack trace, using the
 * index and stack size stored on the element.
 */
package com.dorratra.introscope.agent.intelligent.entrypoint.rules;

import com.dorratra.introscope.agent.intelligent.entrypoint.apis.ExecutionStatus;
import com.dorratra.introscope.agent.intelligent.entrypoint.apis.IndexAwareTraceElement;
import com.dorratra.introscope.agent.intelligent.entrypoint.common.Utils;

public class IsInBottomNElementsRule extends AbstractRule {
	private int value;
	
	public IsInBottomNElementsRule(int value) {
		this.value = value;
	}
	
	@Override
	public boolean doExecute(int currentElementIndex, IndexAwareTraceElement[] trace, ExecutionStatus status) {
		IndexAwareTraceElement traceElement = trace[currentElementIndex];
		int index = traceElement.getIndex();
		int size = traceElement.getSizeOfMyStackTrace();
		
		int start = 0;
		// If N is at least the stack size, start stays 0 and every index passes; size 10 and N 3
		// give start 7, so indexes 7 to 9 pass, while N 0 passes nothing.
		if(value < size) {
			start = size - value;
		}
		if(index >= start && index < size) {
			return true;
		}
		return false;
	}

	@Override
	public String toString() {
		return Utils.formatStringRep(getClass().getSimpleName() + ", " + "value:" + value);
	}
}
