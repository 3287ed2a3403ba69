/*
 * Shared helpers for the Akka and Play tracers: one feedback Module they all log under, prefixes
 * for the failure messages they report, and the names of two agent configuration properties.
 * logException reports each failure twice through the channel it is given.
 */
package com.dorratra.introscope.agent.play.framework;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

public class AkkaUtils
{
	public static Module module = new Module("AkkaPlay");
  public static final String ActorRefNameErrorMessage =  "Failed to resolve ActorRefName: ";
	public static final String URIErrorMessage =  "Failed to resolve URI: ";
	public static final String HTTPMethodErrorMessage =  "Failed to resolve HTTP method: ";
	public static final String HTTPStatusCodeErrorMessage =  "Failed to resolve HTTP status code: ";
	public static final String HTTPStatusReasonErrorMessage =  "Failed to resolve HTTP status reason: ";
	public static final String RootDirErrorMessage =  "Failed to resolve root directory: ";
	public static final String AddRequestHeaderErrorMessage =  "Failed to add Akka request header: ";
	public static final String GetRequestHeaderErrorMessage =  "Failed to get Akka request header: "; 
  public static final String GetVersionConfigInfoErrorMessage = "Failed to get Akka version info: ";
  
  public static String CustomizedAppNameKeyPropertyName="introscope.agent.play.framework.application.name.key";
  
  public static final String pathLevelPropName = "introscope.agent.play.framework.actorpath.level";
  
	/**
	 * The error entry carries only the prefix plus the exception message, while the debug entry
	 * keeps the whole exception with its stack; the prefixes end in ": " so the two parts join
	 * cleanly.
	 */
	public static void logException(String message, Exception e, IModuleFeedbackChannel feedback)
	{
		feedback.error(module,  message + e.getMessage());
		feedback.debug(module,  message, e);
	}
  
}
