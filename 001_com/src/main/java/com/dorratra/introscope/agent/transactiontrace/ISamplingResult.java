package com.dorratra.introscope.agent.transactiontrace;

import com.dorratra.util.feedback.Module;

import java.util.EnumMap;
import java.util.Map;

public interface ISamplingResult {
	final static Module kSamplingModule = new Module("TransactionSamplingStrategy"); //$NON-NLS-1$
    final static ISamplingResult NO = new ConstantSamplingResult(false, null);

	/**
	 * Choice of this transaction
	 */
	public static enum Choice {
		YES(true), NO(false), LEAD_IS_NOT_READY(true), MAYBE(true);
		
		public final boolean mayBeYes;
		private Choice(boolean mayBeYes) {
			this.mayBeYes = mayBeYes;
		}
	}

	/**
	 * The answer explains who made the determination and what sort of
	 * determination was made. Answers without byWho are shared per choice
	 * and can be tested with ==
	 */
	public static class Answer {
		public final Choice choice;
		public final String byWho;
		
		// Fast cases
		private final static Map<Choice, Answer> UNKNOWN_ANSWERS = new EnumMap<Choice, Answer>(Choice.class);
		static {
			UNKNOWN_ANSWERS.put(Choice.YES, new Answer(Choice.YES, null));
			UNKNOWN_ANSWERS.put(Choice.NO, new Answer(Choice.NO, null));
			UNKNOWN_ANSWERS.put(Choice.MAYBE, new Answer(Choice.MAYBE, null));
			UNKNOWN_ANSWERS.put(Choice.LEAD_IS_NOT_READY, new Answer(Choice.LEAD_IS_NOT_READY, null));
		}
		
		/**
		 * Returns the shared answer when byWho is null, otherwise a new one
		 */
		public static Answer create(Choice choice, String byWho) {
			if (byWho == null) {
				Answer exitsting = UNKNOWN_ANSWERS.get(choice);
				if (exitsting != null) {
					return exitsting;
				}
			}
			return new Answer(choice, byWho);
		}
		
		private Answer(Choice choice, String byWho) {
			this.choice = choice;
			this.byWho = byWho;
		}
		
		@Override
		public String toString() {
			return "ISamplingResult.Answer=" + choice + (byWho == null ? "" : (" by " + byWho));
		}
	}

    /**
     * Tells if the transaction should be sampled.
     */
	Answer shouldStartSampling();
	
	public static interface Callback {
		public void onSamplingDetermined(Answer result);
		public final static Callback NO_OP_CALLBACK = new Callback() {
			@Override
			public void onSamplingDetermined(Answer result) {
			}
		};
	}
	/**
	 * Determines sampling for the given input and delivers the answer to the callback.
	 */
	void determineSampling(ISamplingInput input, Callback callback);
	
	/**
	 * Returns the sampling result derived from this one.
	 */
	public ISamplingResult derivativeSamplingResult();
	
	/**
	 * Tells if this result was derived from another.
	 */
	public boolean isDerivative();	
	
	/**
	 * Sampling result with a fixed answer.
	 */
	final static class ConstantSamplingResult implements ISamplingResult {
		private final ISamplingResult.Answer answer;

		public ConstantSamplingResult(boolean sample, String byWho) {
			this(new ISamplingResult.Answer((sample? Choice.YES : Choice.NO), byWho));
		}

		protected ConstantSamplingResult(ISamplingResult.Answer answer) {
			this.answer = answer;
		}

		@Override
		public ISamplingResult.Answer shouldStartSampling() {
			return answer;
		}

		@Override
		public void determineSampling(ISamplingInput input, ISamplingResult.Callback callback) {
			if(!input.valid()) {
				callback.onSamplingDetermined(
						new ISamplingResult.Answer(Choice.NO, answer.byWho));
				return;
			}
			callback.onSamplingDetermined(answer);
		}

		@Override
		public ISamplingResult derivativeSamplingResult() {
			return this;
		}

		@Override
		public boolean isDerivative() {
			return false;
		}
	}
}
