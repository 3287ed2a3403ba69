/*
 * Holds two static, process-wide objects: a module tag and a feedback channel whose private
 * subclass passes only an application name and null upward.
 */
package com.dorratra.introscope.util;

import com.dorratra.util.feedback.ADefaultModuleFeedbackChannel;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

public class Log {
	public static Module module = new Module("TEST");

	public static IModuleFeedbackChannel out = new LogFeedbackChannel("Logging"); 

	
	private static class LogFeedbackChannel extends ADefaultModuleFeedbackChannel {
		public LogFeedbackChannel(String application) {
			super(application,null);
		}
		
	}
}
