/*
 * Base class for sampling results. It holds an initial answer, and once a final answer is
 * determined, that final answer replaces it. determineSampling wraps the caller's callback. Under
 * the object's lock, the wrapper first notifies the caller and then passes the answer to
 * derivative callbacks through onSamplingDeterminedByLead. Input that is not valid gets NO at
 * once. A derivative callback registered before the final answer gets an interim MAYBE or
 * LEAD_IS_NOT_READY and waits in a pending list. One registered after the final answer gets that
 * answer immediately.
 */
package com.dorratra.introscope.agent.filter.sampling;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.transactiontrace.ISamplingInput;
import com.dorratra.introscope.agent.transactiontrace.ISamplingResult;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.util.ArrayList;

public abstract class SamplingResult implements ISamplingResult {

	public static final ISamplingResult YES(String byWho) {
		return new ConstantSamplingResult(true, byWho);
	}

	protected final Answer answer;
	
	protected SamplingResult(Answer answer) {
		this.answer = answer;
	}

	@Override
	public final synchronized Answer shouldStartSampling() {
		// After a final answer is set, it replaces the constructor's answer.
		if (answerDetermined != null) {
			return answerDetermined;
		}		
		return answer;
	}

	private Answer answerDetermined;
	private boolean hadMayBe; // set if callback has been called with Answer.choice == MAYBE
	private ArrayList<Callback> pendingCallbacks;
	@Override
	public final void determineSampling(final ISamplingInput input, final Callback callback) {
		final Callback myCallback = new Callback() {
			@Override
			public void onSamplingDetermined(Answer answer) {
				RuntimeException thrown = null;
				
				synchronized (SamplingResult.this) {
					try {
						callback.onSamplingDetermined(answer);
					}
					catch (RuntimeException e) {
						thrown = e;
					}
					
					// A repeated MAYBE still reaches the caller, but only the first MAYBE is
					// passed on to derivative callbacks.
					if (answer.choice == Choice.MAYBE) {
						if (hadMayBe) {
							return;
						}
						hadMayBe = true;
					}
					try {
						onSamplingDeterminedByLead(answer);
					}
					catch (RuntimeException e) {
						// When both calls throw, the caller's exception wins and the derivatives'
						// exception is only logged. The survivor is rethrown after the lock is
						// released.
						if (thrown == null) {
							thrown = e;
						}
						else {
							logExecutionException(answer, e);						
						}
					}
				}
								
				if (thrown != null) {
					throw thrown;
				}
			}
		};
		if (!input.valid()) {
			execute(myCallback, Answer.create(Choice.NO, null));
			return;
		}
		
		determineSamplingInternal(input, myCallback);
	}

	final void addDerivativeCallback(Callback callback) {		
		Answer shouldAnswer;
		synchronized (this) {
			if (answerDetermined == null) {
				if (pendingCallbacks == null) {
					pendingCallbacks = new ArrayList<Callback>(); 
				}
				pendingCallbacks.add(callback);
				// The interim answer is sent while the lock is held, so it cannot race with a
				// final answer being recorded.
				Choice choice = hadMayBe ? Choice.MAYBE : Choice.LEAD_IS_NOT_READY;
				callback.onSamplingDetermined(Answer.create(choice, null));
				return;
			}
			shouldAnswer = answerDetermined;
		}
		execute(callback, shouldAnswer);
	}

	/**
	 * Any exception from the callback is logged rather than propagated.
	 */
	public static void execute(Callback callback, Answer answer) {
		try {
			callback.onSamplingDetermined(answer);
		}
		catch (Exception e) {
			logExecutionException(answer, e);
		}		
	}

	private static void logExecutionException(Answer answer, Exception e) {
		IAgent agent; 
		try {
			agent = AgentShim.getAgent();
		}
		catch (AgentNotAvailableException e1) {
			// With no agent available there is no channel to report to, so the failure is dropped.
			return;
		}
		IModuleFeedbackChannel feedback = agent.IAgent_getModuleFeedback();
		if (feedback.isDebugEnabled(kSamplingModule)) {
			feedback.debug(kSamplingModule, (answer.byWho == null ? "SamplingResult" : answer.byWho) + " failed to execute " + answer.choice + " callback", e);
		}
		else {
			feedback.warn(kSamplingModule, (answer.byWho == null ? "SamplingResult" : answer.byWho) + " failed to execute " + answer.choice + " callback: ", e);
		}		
	}

	final void onSamplingDeterminedByLead(Answer answer) {
		ArrayList<Callback> arr;
		
		synchronized (this) {
			// Any choice other than MAYBE becomes the final answer. The pending list is cleared
			// only then, so callbacks that received a MAYBE stay queued for the final answer.
			if (answer.choice != Choice.MAYBE) {
				answerDetermined = answer;
			}
			
			arr = pendingCallbacks;
			if (answerDetermined != null) {
				pendingCallbacks = null;
			}
		}
		
		if (arr == null) {
			return;
		}		
		// A lone callback is called directly, so its exception propagates to the caller. With
		// several callbacks, each one goes through execute so that one failure cannot block the
		// rest.
		if (arr.size() == 1) {
			arr.get(0).onSamplingDetermined(answer);
			return;
		}
		for (Callback callback : arr) {
			execute(callback, answer);
		}
	}
	
	protected abstract void determineSamplingInternal(ISamplingInput input, Callback callback);

	@Override
	public ISamplingResult derivativeSamplingResult() {
		return new DerivativeSamplingResult(this);
	}

	@Override
	public boolean isDerivative() {
		return false;
	}	
}
