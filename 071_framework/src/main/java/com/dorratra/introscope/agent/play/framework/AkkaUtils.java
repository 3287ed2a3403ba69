/*
 * Gathers what the Akka and Play tracing code shares: the feedback module tag "AkkaPlay", the
 * prefixes for error messages, the names of the configuration properties, and one helper that
 * reports a caught exception. Callers pass in their own feedback channel, so this class keeps no
 * channel of its own.
 */
package com.dorratra.introscope.agent.play.framework;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

public class AkkaUtils {
	
	public static Module module = new Module("AkkaPlay");
	
	public static final String ActorRefNameErrorMessage = "Failed to resolve ActorRefName: ";
	public static final String URIErrorMessage = "Failed to resolve URI: ";
	public static final String HTTPMethodErrorMessage = "Failed to resolve HTTP method: ";
	public static final String HTTPStatusCodeErrorMessage = "Failed to resolve HTTP status code: ";
	public static final String HTTPStatusReasonErrorMessage = "Failed to resolve HTTP status reason: ";
	public static final String RootDirErrorMessage = "Failed to resolve root directory: ";
	public static final String AddRequestHeaderErrorMessage = "Failed to add Akka request header: ";
	public static final String GetRequestHeaderErrorMessage = "Failed to get Akka request header: ";
	public static final String GetVersionConfigInfoErrorMessage = "Failed to get Akka version info: ";

	/**
	 * property name of the customized application name key
	 */
	public static String CustomizedAppNameKeyPropertyName = "introscope.agent.play.framework.application.name.key";
	
	/**
	 * the number of the levels of the actor path
	 * which needs to be translated to ENTs to resolve
	 */
	public final static String pathLevelPropName = "introscope.agent.play.framework.actorpath.level";
	/**
	 * Writes two entries for one failure: a short error line made from the prefix plus the
	 * exception message, and a debug entry that carries the whole exception. For example, prefix
	 * URIErrorMessage with message "boom" gives "Failed to resolve URI: boom". If the message is
	 * null, string concatenation appends the text "null".
	 */
	public static void logException(String message, Exception e, IModuleFeedbackChannel feedback) {
		feedback.error(module, message + e.getMessage());
		feedback.debug(module, message, e);
	}

}
