/*
 * Wraps another feedback channel and caps how many reports reach it. Every logging call, whatever
 * its severity, first runs checkMax. checkMax advances the counter and lets the report through
 * only while the count is below the limit. Level queries, setLevel and the name getters are
 * forwarded without touching the counter. When the count equals the limit, one limit error is
 * written straight to the delegate, the subclass hook doOnMaxError runs, and later reports are
 * dropped. Once the limit has been reached, signalSuccessCondition announces the resumption and
 * resets the counter.
 */
package com.dorratra.util.feedback;

import com.dorratra.util.adt.IGuaranteedCounter;

abstract public class SafeFeedbackWrapper implements IModuleFeedbackChannel {
	/* a maximal number of errors after which an error message will be asserted */
	private final int kMaxReportedErrors;
	/**
	 * Supplied by the caller, so any other code given the same counter also moves this wrapper's
	 * count. next() is called once per logging call; peek() and reset() are called only from
	 * signalSuccessCondition.
	 */
	private final IGuaranteedCounter fCounter;
	/**
	 * Receives the reports that pass the limit check, plus the limit error and the resume message,
	 * which bypass the counter.
	 */
	private final IModuleFeedbackChannel fDelegate;

	/**
	 * @param aChannel      the channel to which the reports are delegated
	 * @param aCounter      counts the reports. When its value reaches aMax, doOnMaxError(aMax) will be called
	 *                      and no further reports are delegated until signalSuccessCondition resets it.
	 * @param aMax          the limit of reports that will be delegated to the original
	 */
	public SafeFeedbackWrapper(IModuleFeedbackChannel aChannel, IGuaranteedCounter aCounter, int aMax) {
		// No argument is validated here; all three fields are final, so the limit and both
		// collaborators stay fixed for the wrapper's life.
		fDelegate = aChannel;
		fCounter = aCounter;
		kMaxReportedErrors = aMax;
	}


	/**
	 * @see com.dorratra.util.feedback.IModuleFeedbackChannel#isVerboseEnabled()
	 */
	@Override
	public boolean isVerboseEnabled() {
		// Enablement queries pass straight through uncounted, so callers may check a level before
		// logging without using up the budget.
		return fDelegate.isVerboseEnabled();
	}

	/**
	 * @see com.dorratra.util.feedback.IModuleFeedbackChannel#isDebugEnabled()
	 */
	@Override
	public boolean isDebugEnabled() {
		return fDelegate.isDebugEnabled();
	}

	/**
	 * @see com.dorratra.util.feedback.IModuleFeedbackChannel#isTraceEnabled()
	 */
	@Override
	public boolean isTraceEnabled() {
		return fDelegate.isTraceEnabled();
	}

	/**
	 * @see com.dorratra.util.feedback.IModuleFeedbackChannel#isErrorEnabled(com.dorratra.util.feedback.Module)
	 */
	@Override
	public boolean isErrorEnabled(Module module) {
		return fDelegate.isErrorEnabled(module);
	}

	/**
	 * @see com.dorratra.util.feedback.IModuleFeedbackChannel#isWarningEnabled(com.dorratra.util.feedback.Module)
	 */
	@Override
	public boolean isWarningEnabled(Module module) {
		return fDelegate.isWarningEnabled(module);
	}

	/**
	 * @see com.dorratra.util.feedback.IModuleFeedbackChannel#isInfoEnabled(com.dorratra.util.feedback.Module)
	 */
	@Override
	public boolean isInfoEnabled(Module module) {
		return fDelegate.isInfoEnabled(module);
	}

	/**
	 * @see com.dorratra.util.feedback.IModuleFeedbackChannel#isVerboseEnabled(com.dorratra.util.feedback.Module)
	 */
	@Override
	public boolean isVerboseEnabled(Module module) {
		return fDelegate.isVerboseEnabled(module);
	}

	/**
	 * @see com.dorratra.util.feedback.IModuleFeedbackChannel#isDebugEnabled(com.dorratra.util.feedback.Module)
	 */
	@Override
	public boolean isDebugEnabled(Module module) {
		return fDelegate.isDebugEnabled(module);
	}

	/**
	 * @see com.dorratra.util.feedback.IModuleFeedbackChannel#isTraceEnabled(com.dorratra.util.feedback.Module)
	 */
	@Override
	public boolean isTraceEnabled(Module module) {
		return fDelegate.isTraceEnabled(module);
	}

	/**
	 * @see com.dorratra.util.feedback.IModuleFeedbackChannel#isLogEnabled(com.dorratra.util.feedback.SeverityLevel, com.dorratra.util.feedback.Module)
	 */
	@Override
	public boolean isLogEnabled(SeverityLevel severity, Module module) {
		return fDelegate.isLogEnabled(severity, module);
	}

	/**
	 * @see com.dorratra.util.feedback.IModuleFeedbackChannel#error(java.lang.String)
	 */
	@Override
	public void error(String message) {
		// The counter advances before the delegate is reached, so a report is counted even when
		// the delegate's own level would discard it.
		if (checkMax()) {
			fDelegate.error(message);
		}
	}

	/**
	 * @see com.dorratra.util.feedback.IModuleFeedbackChannel#error(java.lang.String, java.lang.Throwable)
	 */
	@Override
	public void error(String message, Throwable t) {
		if (checkMax()) {
			fDelegate.error(message, t);
		}
	}

	/**
	 * @see com.dorratra.util.feedback.IModuleFeedbackChannel#warn(java.lang.String)
	 */
	@Override
	public void warn(String message) {
		if (checkMax()) {
			fDelegate.warn(message);
		}
	}

	/**
	 * @see com.dorratra.util.feedback.IModuleFeedbackChannel#warn(java.lang.String, java.lang.Throwable)
	 */
	@Override
	public void warn(String message, Throwable t) {
		if (checkMax()) {
			fDelegate.warn(message, t);
		}
	}

	/**
	 * @see com.dorratra.util.feedback.IModuleFeedbackChannel#info(java.lang.String)
	 */
	@Override
	public void info(String message) {
		if (checkMax()) {
			fDelegate.info(message);
		}
	}

	/**
	 * @see com.dorratra.util.feedback.IModuleFeedbackChannel#info(java.lang.String, java.lang.Throwable)
	 */
	@Override
	public void info(String message, Throwable t) {
		if (checkMax()) {
			fDelegate.info(message, t);
		}
	}

	/**
	 * @see com.dorratra.util.feedback.IModuleFeedbackChannel#verbose(java.lang.String)
	 */
	@Override
	public void verbose(String message) {
		if (checkMax()) {
			fDelegate.verbose(message);
		}
	}

	/**
	 * @see com.dorratra.util.feedback.IModuleFeedbackChannel#verbose(java.lang.String, java.lang.Throwable)
	 */
	@Override
	public void verbose(String message, Throwable t) {
		if (checkMax()) {
			fDelegate.verbose(message, t);
		}
	}

	/**
	 * @see com.dorratra.util.feedback.IModuleFeedbackChannel#debug(java.lang.String)
	 */
	@Override
	public void debug(String message) {
		// Debug and trace reports draw on the same single counter as errors and warnings; there is
		// no separate budget per severity.
		if (checkMax()) {
			fDelegate.debug(message);
		}
	}

	/**
	 * @see com.dorratra.util.feedback.IModuleFeedbackChannel#trace(java.lang.String)
	 */
	@Override
	public void trace(String message) {
		if (checkMax()) {
			fDelegate.trace(message);
		}
	}

	/**
	 * @see com.dorratra.util.feedback.IModuleFeedbackChannel#debug(java.lang.String, java.lang.Throwable)
	 */
	@Override
	public void debug(String message, Throwable t) {
		if (checkMax()) {
			fDelegate.debug(message, t);
		}
	}

	/**
	 * @see com.dorratra.util.feedback.IModuleFeedbackChannel#log(com.dorratra.util.feedback.SeverityLevel, java.lang.String)
	 */
	@Override
	public void log(SeverityLevel severity, String message) {
		// The severity argument plays no part in the limit check; any level, including one the
		// delegate has switched off, costs one count.
		if (checkMax()) {
			fDelegate.log(severity, message);
		}
	}

	/**
	 * @see com.dorratra.util.feedback.IModuleFeedbackChannel#log(com.dorratra.util.feedback.SeverityLevel, java.lang.String, java.lang.Throwable)
	 */
	@Override
	public void log(SeverityLevel severity, String message, Throwable t) {
		if (checkMax()) {
			fDelegate.log(severity, message, t);
		}
	}

	/**
	 * @see com.dorratra.util.feedback.IModuleFeedbackChannel#error(java.lang.Throwable)
	 */
	@Override
	public void error(Throwable t) {
		// Overloads that take only a Throwable are counted the same way as those that take a
		// message.
		if (checkMax()) {
			fDelegate.error(t);
		}
	}

	/**
	 * @see com.dorratra.util.feedback.IModuleFeedbackChannel#verbose(java.lang.Throwable)
	 */
	@Override
	public void verbose(Throwable t) {
		if (checkMax()) {
			fDelegate.verbose(t);
		}
	}

	/**
	 * @see com.dorratra.util.feedback.IModuleFeedbackChannel#debug(java.lang.Throwable)
	 */
	@Override
	public void debug(Throwable t) {
		if (checkMax()) {
			fDelegate.debug(t);
		}
	}

	/**
	 * @see com.dorratra.util.feedback.IModuleFeedbackChannel#error(com.dorratra.util.feedback.Module, java.lang.String)
	 */
	@Override
	public void error(Module module, String message) {
		if (checkMax()) {
			fDelegate.error(module, message);
		}
	}

	/**
	 * @see com.dorratra.util.feedback.IModuleFeedbackChannel#error(com.dorratra.util.feedback.Module, java.lang.String, java.lang.Throwable)
	 */
	@Override
	public void error(Module module, String message, Throwable t) {
		if (checkMax()) {
			fDelegate.error(module, message, t);
		}
	}

	/**
	 * @see com.dorratra.util.feedback.IModuleFeedbackChannel#warn(com.dorratra.util.feedback.Module, java.lang.String)
	 */
	@Override
	public void warn(Module module, String message) {
		if (checkMax()) {
			fDelegate.warn(module, message);
		}
	}

	/**
	 * @see com.dorratra.util.feedback.IModuleFeedbackChannel#warn(com.dorratra.util.feedback.Module, java.lang.String, java.lang.Throwable)
	 */
	@Override
	public void warn(Module module, String message, Throwable t) {
		if (checkMax()) {
			fDelegate.warn(module, message, t);
		}
	}

	/**
	 * @see com.dorratra.util.feedback.IModuleFeedbackChannel#info(com.dorratra.util.feedback.Module, java.lang.String)
	 */
	@Override
	public void info(Module module, String message) {
		if (checkMax()) {
			fDelegate.info(module, message);
		}
	}

	/**
	 * @see com.dorratra.util.feedback.IModuleFeedbackChannel#info(com.dorratra.util.feedback.Module, java.lang.String, java.lang.Throwable)
	 */
	@Override
	public void info(Module module, String message, Throwable t) {
		if (checkMax()) {
			fDelegate.info(module, message, t);
		}
	}

	/**
	 * @see com.dorratra.util.feedback.IModuleFeedbackChannel#verbose(com.dorratra.util.feedback.Module, java.lang.String)
	 */
	@Override
	public void verbose(Module module, String message) {
		if (checkMax()) {
			fDelegate.verbose(module, message);
		}
	}

	/**
	 * @see com.dorratra.util.feedback.IModuleFeedbackChannel#verbose(com.dorratra.util.feedback.Module, java.lang.String, java.lang.Throwable)
	 */
	@Override
	public void verbose(Module module, String message, Throwable t) {
		if (checkMax()) {
			fDelegate.verbose(module, message, t);
		}
	}

	/**
	 * @see com.dorratra.util.feedback.IModuleFeedbackChannel#debug(com.dorratra.util.feedback.Module, java.lang.String)
	 */
	@Override
	public void debug(Module module, String message) {
		if (checkMax()) {
			fDelegate.debug(module, message);
		}
	}

	/**
	 * @see com.dorratra.util.feedback.IModuleFeedbackChannel#debug(com.dorratra.util.feedback.Module, java.lang.String, java.lang.Throwable)
	 */
	@Override
	public void debug(Module module, String message, Throwable t) {
		if (checkMax()) {
			fDelegate.debug(module, message, t);
		}
	}

	/**
	 * @see com.dorratra.util.feedback.IModuleFeedbackChannel#trace(com.dorratra.util.feedback.Module, java.lang.String)
	 */
	@Override
	public void trace(Module module, String message) {
		if (checkMax()) {
			fDelegate.trace(module, message);
		}
	}

	/**
	 * @see com.dorratra.util.feedback.IModuleFeedbackChannel#trace(com.dorratra.util.feedback.Module, java.lang.String, java.lang.Throwable)
	 */
	@Override
	public void trace(Module module, String message, Throwable t) {
		if (checkMax()) {
			fDelegate.trace(module, message, t);
		}
	}

	/**
	 * @see com.dorratra.util.feedback.IModuleFeedbackChannel#log(com.dorratra.util.feedback.SeverityLevel, com.dorratra.util.feedback.Module, java.lang.String)
	 */
	@Override
	public void log(SeverityLevel level, Module module, String message) {
		if (checkMax()) {
			fDelegate.log(level, module, message);
		}
	}

	/**
	 * @see com.dorratra.util.feedback.IModuleFeedbackChannel#log(com.dorratra.util.feedback.SeverityLevel, com.dorratra.util.feedback.Module, java.lang.String, java.lang.Throwable)
	 */
	@Override
	public void log(SeverityLevel level, Module module, String message, Throwable t) {
		if (checkMax()) {
			fDelegate.log(level, module, message, t);
		}
	}

	/**
	 * @see com.dorratra.util.feedback.IModuleFeedbackChannel#logImmediate(com.dorratra.util.feedback.SeverityLevel, com.dorratra.util.feedback.Module, java.lang.String)
	 */
	@Override
	public void logImmediate(SeverityLevel level, Module module, String message) {
		// logImmediate is held back by the limit just like log; being immediate does not exempt it
		// from checkMax.
		if (checkMax()) {
			fDelegate.logImmediate(level, module, message);
		}
	}

	/**
	 * @see com.dorratra.util.feedback.IModuleFeedbackChannel#logImmediate(com.dorratra.util.feedback.SeverityLevel, com.dorratra.util.feedback.Module, java.lang.String, java.lang.Throwable)
	 */
	@Override
	public void logImmediate(SeverityLevel level, Module module, String message, Throwable t) {
		if (checkMax()) {
			fDelegate.logImmediate(level, module, message, t);
		}
	}

	@Override
	public void	setLevel(SeverityLevel level, Module module) {
		// Level changes are forwarded uncounted and leave the limit state untouched.
		fDelegate.setLevel(level, module);
	}

	@Override
	public SeverityLevel getLevel(Module module) {
		return fDelegate.getLevel(module);
	}

	/**
	 * @see com.dorratra.util.feedback.IModuleFeedbackChannel#getEffectiveLevel(com.dorratra.util.feedback.Module)
	 */
	@Override
    public SeverityLevel getEffectiveLevel(Module module) {
    	// Forwarded uncounted, like the other getters.
    	return fDelegate.getEffectiveLevel(module);
    }

	@Override
	public String getApplicationName() {
		return fDelegate.getApplicationName();
	}

	@Override
	public String getModuleName() {
		return fDelegate.getModuleName();
	}

	/**
	 * If the limit was reached, the counter will be reset and logging of the remaining events enabled again.
	 */
	public void signalSuccessCondition(Module module, String message) {
		// Acts only once the count has reached the limit. With a limit of 3 and a count of 2,
		// nothing is written and the counter is left alone, so earlier reports still count toward
		// the limit.
		if (fCounter.peek() >= kMaxReportedErrors) {
			// Sent to the delegate directly rather than through info(), so this message is not
			// counted and is written even though reports are currently being dropped.
			fDelegate.info(module, "A success condition occurred, log can resume: " + message);
			// After the reset, reports are judged by checkMax against the counter's new value.
			fCounter.reset();
		}
	}

	/**
	 * Called by every logging method before it delegates; returns true when the report may pass.
	 * With a limit of 3 and next() yielding 1, 2, 3, 4 on successive calls, the first two reports
	 * pass. The third is replaced by the limit error plus doOnMaxError and returns false, and the
	 * fourth and later are dropped silently. So the report that hits the limit is itself not
	 * delivered.
	 */
	private boolean checkMax() {
		// next() runs for every report, including those that will be dropped, and the value it
		// returns alone decides the outcome.
		int counter = fCounter.next();

		// Past the limit the report is dropped quietly; the limit error below is tied to the exact
		// limit value, not to every dropped report.
		if (counter > kMaxReportedErrors) {
			return false;
		}

		if (counter == kMaxReportedErrors) {
			// Written to the delegate directly because error() would run checkMax again and, with
			// the count now past the limit, drop this message.
			fDelegate.error("Reached the limit of " + kMaxReportedErrors + " for reporting. Additional log will not be logged until a success condition will not occur");
			// The hook runs after the limit error has been written and receives the configured
			// limit, not the current count.
			doOnMaxError(kMaxReportedErrors);
			// The report that reached the limit is not forwarded.
			return false;
		}

		return true;
	}

	/**
	 * Subclass hook run from inside checkMax whenever a report hits the limit exactly; an
	 * exception thrown from it propagates out of the logging call that triggered it.
	 */
	abstract public void doOnMaxError(int aMaxErrors);
}
