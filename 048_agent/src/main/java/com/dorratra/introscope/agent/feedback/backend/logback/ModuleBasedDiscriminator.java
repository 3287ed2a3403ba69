/*
 * Gives a Logback sifting appender the key "module", valued by the last dot-separated part of the
 * logger name, e.g. "agent.core.Net" yields "Net".
 */
package com.dorratra.introscope.agent.feedback.backend.logback;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.sift.AbstractDiscriminator;

public class ModuleBasedDiscriminator extends AbstractDiscriminator<ILoggingEvent> {

	@Override
	public String getKey() {
		return "module";
	}

	@Override
	public String getDiscriminatingValue(ILoggingEvent e) {
		String loggerName = e.getLoggerName();
		String[] split = loggerName.split("\\.");
		String module = split[split.length-1];
		return module;
	}

}
