/*
 * Decides whether to collect a transaction trace by asking the agent's shared cross-process data
 * whether the current transaction is marked for sympathetic cross-JVM tracing. shouldCollectHead
 * passes that answer on as a three-state Boolean, which is null when there is no cache or no
 * agent. shouldCollectFinal, ITransactionTraceFilter_passesFilter and shouldCollect all reduce it
 * to a plain boolean, treating null as false. The filter takes no parameters, so its
 * externalization and write methods do nothing and its localized texts are null.
 */
package com.dorratra.introscope.agent.transactiontrace;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.spec.server.transactiontrace.ATransactionTraceFilter;
import com.dorratra.introscope.spec.server.transactiontrace.IFailFastTransactionTraceFilter;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.IStringLocalizer;

import java.io.DataOutput;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Locale;
import java.util.Map;

/** 
Passes transactions whose cross-process data is marked for sympathetic cross-JVM tracing.
 */
public class CrossJVMSympatheticTransactionTraceFilter
extends ATransactionTraceFilter
implements IFailFastTransactionTraceFilter, INoParameterTransactionTraceFilter
{
	
	private IModuleFeedbackChannel fFeedback;
	private ITransactionEnvironment fTransactionEnv;
	
	
	
	@Override
	public int ITransactionTraceFilter_getFilterType()
	{
		return -1;
	}
	
	public CrossJVMSympatheticTransactionTraceFilter(IModuleFeedbackChannel feedback, ITransactionEnvironment transactionEnv)
	{
		fFeedback = feedback;
		fTransactionEnv = transactionEnv;
	}
	
	/**
	 * Looks up the cache on every call instead of keeping the answer, so the result follows
	 * whatever cross-process data the component tracer holds at that moment. An
	 * AgentNotAvailableException is swallowed and leaves the result null.
	 */
	private Boolean isMarked()
	{
		//null when there is no cross process data cache or no agent
		Boolean isMarked = null;
		try
		{
			SharedCrossProcessData cache = AgentShim.getAgent().IAgent_getComponentTracer().getCrossProcessDataCache();
			if (cache != null)
			{
				isMarked = cache.isMarkedForSympatheticCrossJVMTracing();
			}
		}
		catch (AgentNotAvailableException e)
		{
		}
		if (fFeedback.isTraceEnabled())
		{
			fFeedback.trace("CrossJVMSympatheticTransactionTraceFilter: isMarked " + isMarked);
		}
		return isMarked;
	}
	
	@Override
	public boolean ITransactionTraceFilter_passesFilter(TransactionComponentData root)
	{
		return shouldCollectFinal();
	}
	
	@Override
	public boolean shouldCollect(Map parameters)
	{
		return shouldCollectFinal();
	}
	@Override
	public String ITransactionTraceFilter_getLocalizedDescription(IStringLocalizer localizer)
	{
		return null;
	}
	@Override
	public void ITransactionTraceFilter_write(DataOutput out)
	throws IOException
	{
		return; //agent side filter, nothing is written
	}
	@Override
	public String ITransactionTraceFilter_getLocalizedStatusMessage(IStringLocalizer localizer)
	{
		return null;
	}
	@Override
	public String ITransactionTraceFilter_getLocalizedStatusMessage(IStringLocalizer localizer, Locale locale)
	{
		return null;
	}
	@Override
	public boolean isHeadFilter()
	{
		return true;
	}
	@Override
	public void readExternal(ObjectInput in)
	throws IOException, ClassNotFoundException
	{
		//do nothing
	}
	@Override
	public void writeExternal(ObjectOutput out)
	throws IOException
	{
		
		//do nothing
	}
	/**
	 * Returns null rather than false when no decision is possible, so a head-filter caller can
	 * tell "unknown" apart from "not marked".
	 */
	@Override
	public Boolean shouldCollectHead(Map parameters)
	{
		return isMarked();
	}
	@Override
	public boolean shouldCollectFinal()
	{
		Boolean marked = isMarked();
		// No agent or no cache counts as not marked, so such transactions are not collected.
		if (marked == null)
		{
			return false;
		}
		return marked.booleanValue();
	}
	
	
	@Override
	public String toString()
	{
		return "[Cross JVM Tracing]";
	}
	
}
