/*
 * Gives a logger-style API that sends messages to the agent's module feedback channel under a
 * Module named by the caller. The channel is looked up once, in the constructor. If no agent is
 * available at that moment, the field stays null for the life of the object. In that case every
 * method does nothing, reports disabled, or returns the OFF level. Each method passes the
 * message's toString() and this logger's module to the matching call on the channel.
 */
package com.dorratra.introscope.agent.util;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.feedback.SeverityLevel;

/**
 * A logger that forwards to the agent's module feedback channel and does
 * nothing while no agent is available.
 */
public class Logger {

	/**
	 * Null when the agent was unavailable at construction. Because the field is final, this
	 * instance never starts logging later.
	 */
	private final IModuleFeedbackChannel feedback;
	private final Module module;

	/**
	 * AgentNotAvailableException is caught so a logger can be created before the agent loads.
	 */
	protected Logger(String moduleName) {
		//OK if agent has not yet been loaded
		IModuleFeedbackChannel f = null;
		try {
			IAgent agent = AgentShim.getAgent();
			f = agent.IAgent_getModuleFeedback();
			new Module(moduleName);
		} catch (AgentNotAvailableException e) {
			// agent not yet loaded... allow null references until it is
		}
		this.feedback = f;
		this.module = new Module(moduleName);
	}
	
	/**
	 * A new Logger is created on every call; instances are not cached.
	 */
	public static Logger getLogger(String name) {
		return new Logger(name); 
	}
	public static Logger getLogger(Class<?> clazz) {
		return new Logger(clazz.getName()); 
	}

	/**
	 * The message must be non-null, since toString() is called on it.
	 */
	public void debug(Object message, Throwable t) {
		if (feedback==null) return;
		feedback.debug(module, message.toString(), t);
	}

	public void debug(Object message) {
		if (feedback==null) return;
		feedback.debug(module, message.toString());
	}

	/**
	 * Identity equality, kept together with hashCode below.
	 */
	public boolean equals(Object obj) {
		return super.equals(obj);
	}

	public void error(Object message, Throwable t) {
		if (feedback==null) return;
		feedback.error(module, message.toString(), t);
	}

	public void error(Object message) {
		if (feedback==null) return;
		feedback.error(module, message.toString());
	}

	/**
	 * Fatal messages are sent at error level, because only error is called on the channel.
	 */
	public void fatal(Object message, Throwable t) {
		if (feedback==null) return;
		feedback.error(module, message.toString(), t);
	}

	public void fatal(Object message) {
		if (feedback==null) return;
		feedback.error(module, message.toString());
	}

	public boolean getAdditivity() {
		return false;
	}

	public SeverityLevel getEffectiveLevel() {
		if (feedback==null) return SeverityLevel.OFF;
		return feedback.getEffectiveLevel(module);
	}

	public final SeverityLevel getLevel() {
		if (feedback==null) return SeverityLevel.OFF;
		return feedback.getLevel(module);
	}

	public final String getName() {
		return module.getName();
	}

	/**
	 * Returns the same value as getLevel.
	 */
	public final SeverityLevel getPriority() {
		if (feedback==null) return SeverityLevel.OFF;
		return feedback.getLevel(module);
	}

	public int hashCode() {
		return super.hashCode();
	}

	public void info(Object message, Throwable t) {
		if (feedback==null) return;
		feedback.info(module, message.toString(), t);
	}

	public void info(Object message) {
		if (feedback==null) return;
		feedback.info(module, message.toString());
	}

	public boolean isDebugEnabled() {
		if (feedback==null) return false;
		return feedback.isDebugEnabled(module);
	}

	/**
	 * Returns true unless the effective level is less than the requested level, as judged by
	 * isLessThan.
	 */
	public boolean isEnabledFor(SeverityLevel level) {
		if (feedback==null) return false;
		SeverityLevel current = getEffectiveLevel();
		return !current.isLessThan(level);
	}

	public boolean isInfoEnabled() {
		if (feedback==null) return false;
		return feedback.isInfoEnabled(module);
	}

	public boolean isTraceEnabled() {
		if (feedback==null) return false;
		return feedback.isTraceEnabled(module);
	}

	/**
	 * The priority is compared with each level in turn, and only the matching channel method is
	 * called.
	 */
	public void log(SeverityLevel priority, Object message, Throwable t) {
		if (feedback==null) return;
		if (priority.equals(SeverityLevel.TRACE)) {
			feedback.trace(module, message.toString(), t);
		} else if (priority.equals(SeverityLevel.DEBUG)) {
			feedback.debug(module, message.toString(), t);
		} else if (priority.equals(SeverityLevel.VERBOSE)) {
			feedback.verbose(module, message.toString(), t);
		} else if (priority.equals(SeverityLevel.WARN)) {
			feedback.warn(module, message.toString(), t);
		} else if (priority.equals(SeverityLevel.ERROR)) {
			feedback.error(module, message.toString(), t);
		} 
	}

	public void log(SeverityLevel priority, Object message) {
		if (feedback==null) return;
		log(priority, message, null);
	}

	/**
	 * The caller class name is ignored; the other arguments are handled as in the three-argument
	 * log.
	 */
	public void log(String callerFQCN, SeverityLevel level, Object message, Throwable t) {
		if (feedback==null) return;
		log (level, message, t);
	}

	public void setLevel(SeverityLevel level) {
		if (feedback==null) return;
		feedback.setLevel(level, module);
	}

	public void setPriority(SeverityLevel level) {
		if (feedback==null) return;
		feedback.setLevel(level, module);
	}

	public void trace(Object message) {
		if (feedback==null) return;
		feedback.trace(module, message.toString());
	}

	public void trace(Object message, Throwable t) {
		if (feedback==null) return;
		feedback.trace(module, message.toString(), t);
	}

	public String toString() {
		if (feedback==null) return null;
		return feedback.toString();
	}

	public void warn(Object message, Throwable t) {
		if (feedback==null) return;
		feedback.warn(module, message.toString(), t);
	}

	public void warn(Object message) {
		if (feedback==null) return;
		feedback.warn(module, message.toString());
	}
}
