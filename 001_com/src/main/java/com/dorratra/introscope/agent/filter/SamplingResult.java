/*
 * Base class for a sampling result whose answer starts as a fixed initial value and may later be
 * replaced by a determined one. determineSampling wraps the caller's callback: each answer goes to
 * the caller first, and any non-MAYBE answer is then recorded through onSamplingDeterminedByLead,
 * which releases the callbacks queued by addDerivativeCallback. Derivative callbacks registered
 * before the decision get MAYBE at once and the final answer later. Those registered after it get
 * the recorded answer directly.
 */
package com.dorratra.introscope.agent.filter;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.transactiontrace.ISamplingInput;
import com.dorratra.introscope.agent.transactiontrace.ISamplingResult;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.util.ArrayList;

public abstract class
SamplingResult implements ISamplingResult
{
	public static final ISamplingResult YES(String byWho)
	{
		return new ISamplingResult.ConstantSamplingResult(true, byWho);
	}
	
	protected final Answer answer; //non-null
	
	/**
	 * Set only by onSamplingDeterminedByLead, and only with a non-MAYBE answer.
	 */
	private Answer answerDetermined; //null until determined
	/**
	 * Created lazily; set to null once the answer is recorded.
	 */
	private ArrayList<Callback> pendingCallbacks;
	
	protected SamplingResult(Answer answer /* non-null */)
	{
		this.answer = answer;
	}

	@Override
	public final synchronized Answer
	shouldStartSampling()
	{
		// Returns the initial answer until a final one has been recorded.
		return ( answerDetermined!=null ? answerDetermined : this.answer );
	}
	
	protected abstract void
	determineSamplingInternal(ISamplingInput input, Callback callback);
	
	@Override
	public final void 
	determineSampling(ISamplingInput input, Callback callback)
	{
		determineSamplingInternal(input, new Callback()
		{
			@Override
			public synchronized void 
			onSamplingDetermined(Answer answer)
			{
				// Both steps run even if the caller's callback throws. The first exception is
				// rethrown, and a second one is only logged.
				RuntimeException thrown = null;
				try
				{
					callback.onSamplingDetermined(answer);
				}
				catch (RuntimeException e)
				{
					thrown = e;
				}
				// MAYBE is not final, so it neither records an answer nor releases pending
				// callbacks.
				if(answer.choice==Choice.MAYBE)
				{
					return;
				}
				try
				{
					onSamplingDeterminedByLead(answer);
				}
				catch (RuntimeException e)
				{
					if(thrown==null)
					{
						thrown = e;
					}
					else
					{
						logExecutionException(answer, e);
					}
				}
				if(thrown!=null)
				{
					throw thrown;
				}
			}
		});
	}

	@Override
	public ISamplingResult derivativeSamplingResult() 
	{
		return new DerivativeSamplingResult(this);
	}
	
	/* package */ final void addDerivativeCallback(Callback callback)
	{
		final Answer shouldAnswer;
		synchronized (this)
		{
			if(answerDetermined==null) 
			{
				if(pendingCallbacks==null)
				{
					pendingCallbacks = new ArrayList<Callback>();
				}
				pendingCallbacks.add(callback);
				// The MAYBE is delivered while the lock is held, so it reaches the callback before
				// the final answer can be recorded.
				callback.onSamplingDetermined(new Answer(Choice.MAYBE, null)); //always and first: maybe (we don't know what's going to happen next).
				return;
			}
			else
			{
				shouldAnswer = answerDetermined;
			}
		}
		// The answer is already known, so it is delivered outside the lock and any failure is only
		// logged.
		execute(callback, shouldAnswer);
	}
		
	public static void
	execute(Callback callback, Answer answer /* NON NULL */)
	{
		try
		{
			callback.onSamplingDetermined(answer);
		}
		catch(Exception e)
		{
			logExecutionException(answer, e);
		}
	}
	
	private static void
	logExecutionException(Answer answer, Exception e)
	{
		// With no agent available, the failure is dropped. Debug logging includes the stack trace;
		// otherwise a warning carries only the message.
		final IAgent agent;
		try
		{
			agent = AgentShim.getAgent();
		}
		catch (AgentNotAvailableException e1)
		{
			return;
		}
		IModuleFeedbackChannel feedback = agent.IAgent_getModuleFeedback();
		if(feedback.isDebugEnabled(kSamplingModule))
		{
			feedback.debug
			(
				kSamplingModule,
				( answer.byWho!=null ? answer.byWho : "SamplingResult" )
					+ " failed to execute " + answer.choice + " callback"
				, e
			);
		}
		else
		{
			feedback.warn
			(
				kSamplingModule,
				( answer.byWho!=null ? answer.byWho : "SamplingResult" )
					+ " failed to execute " + answer.choice + " callback: " + e.getMessage()
			);
		}
	}

	/* package */ final void 
	onSamplingDeterminedByLead(Answer answer)
	{
		ArrayList<Callback> arr;
		synchronized (this)
		{
			// The answer is recorded and the pending list taken under one lock, so a concurrent
			// addDerivativeCallback either joins this list or sees the answer.
			answerDetermined = answer;
			arr = pendingCallbacks;
			pendingCallbacks = null; //these callbacks are never used after this.
		}
		if(arr==null)
		{
			return;
		}
		if(arr.size()==1) //a single callback is invoked directly, its exception propagates
		{
			arr.get(0).onSamplingDetermined(answer);
			return;
		}
		// With several callbacks, execute isolates each one, so a failure is logged and the
		// remaining callbacks still run.
		for(Callback callback: arr)
		{
			execute(callback, answer);
		}
	}
}
