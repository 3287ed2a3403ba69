/*
 * Holds the feedback module, the error message prefixes and the property names shared by the
 * formatter, resolver and tracer classes, plus one helper that logs a caught exception in a single
 * call.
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

	/**
	 * Unlike the other names here this field is not final, so code that can reach it could
	 * reassign it at run time.
	 */
	public static String CustomizedAppNameKeyPropertyName = "introscope.agent.play.framework.application.name.key";
	public static final String pathLevelPropName = "introscope.agent.play.framework.actorpath.level";

	/**
	 * Writes two entries: an error carrying the prefix plus the exception message, and a debug
	 * entry with the exception itself for the stack trace. The caller's message should therefore
	 * end with a separator, as the constants do.
	 */
	public static void logException( String errorMessage, Exception ex, IModuleFeedbackChannel feedback) {
		feedback.error(module, errorMessage + ex.getMessage());
		feedback.debug(module, errorMessage, ex);
	}
}
