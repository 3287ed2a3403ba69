package com.dorratra.introscope.appmap.agent.trace.hc2;

import com.dorratra.introscope.agent.blame.IAppMapStack;
import com.dorratra.introscope.agent.blame.IStackType;
import com.dorratra.introscope.agent.trace.InvocationData;

/**
 * An app map tracer whose start and finish can be replayed on an app map stack later (AppMapReplayer):
 * when the stack is created after the traced calls began.
 */
public interface IAppMapReplayerTracer {

	/** Whether the tracer records on stacks of this type. */
	public boolean actsOnStack(IStackType stackType);

	/** Whether the tracer names owners (applications) rather than adding map components. */
	public boolean isAppMapNameTracer();

	public boolean replay_startTrace(int tracerIndex, InvocationData data, IAppMapStack stack);

	public boolean replay_finishTrace(int tracerIndex, InvocationData data, IAppMapStack stack);

	/** Undoes a replayed start whose replay did not go on. */
	public boolean replay_shutdown(int tracerIndex, InvocationData data, IAppMapStack stack);
}
