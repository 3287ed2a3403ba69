package com.dorratra.introscope.agent.play.framework;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.util.ReflectionUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.lang.reflect.InvocationTargetException;

/**
 * Resolves the actor placeholders in trace names into trimmed actor path names, read through
 * reflection. The split characters, last-slash check and path level are static, so they are shared
 * by all instances.
 */
public class AkkaGenericNameFormatter implements INameFormatter {

	private static final String TO_STRING_WITHOUT_ADDRESS_METHODNAME = "toStringWithoutAddress";
	private static final String PATH_METHODNAME = "path";
	private static final String SENDER_METHODNAME = "sender";
	private static final String SELF_METHODNAME = "self";
	private static final String ACTOR_METHODNAME = "actor";	
	private IModuleFeedbackChannel feedback; 

	
	private static final String TellActorRefNamePlaceHolder = "{TellActorRef}";
	private static final String ReceiverActorRefNamePlaceHolder = "{ReceiverActorRef}";
	private static final String SenderActorRefNamePlaceHolder = "{SenderActorRef}";
	private static final String MailboxNamePlaceHolder = "{MailboxName}";
	private static final String SelfActorRefNamePlaceHolder = "{SelfActorRef}";
	
	/**
	 * available special actor path characters split property name
	 */
	private static final String actorPathSplitCharsPropName = "introscope.agent.play.framework.actorpath.split.characters";
	
	/**
	 * property name for whether a split character must come after the last slash
	 */
	private static final String checkLastSlashPropName = actorPathSplitCharsPropName + ".checklastslash" ;
	
	/**
	 * available special actor path characters,
	 * parsed from a comma-separated string
	 */
	private static String[] actorPathSplitCharsList ;
	
	/**
	 * when true, only split characters after the last slash of the actor path are used
	 */
	private static boolean shouldChecklastSlash = true; 
	
	/**
	 * the number of the levels of the actor path
	 * which needs to be translated to ENTs
	 */
	private static int pathLevel = 3;
	/**
	 * the default number of the levels of the actor path
	 * which needs to be translated to ENTs
	 */
	private static int pathLevelDefault = 2; 
		
	/**
	 * if the static property variables have been initialized
	 */
	private static boolean initialized = false;


	/**
	 * Constructor for AkkaGenericNameFormatter.
	 */
	public AkkaGenericNameFormatter(IAgent agent) {
		super();
		feedback = agent.IAgent_getModuleFeedback();
		// The settings are read only by the first instance; later instances reuse them even when
		// built with a different agent.
		if (!initialized) {
			String actorPathSplitChars = agent.IAgent_getIndexedProperties().getProperty(actorPathSplitCharsPropName);
			if (actorPathSplitChars != null) {
				// The property value is split on commas without trimming, so any spaces become
				// part of a split character.
				actorPathSplitCharsList = actorPathSplitChars.split(",");
			} else {
				actorPathSplitCharsList = new String[]{"$", "-"};
			}
			
			shouldChecklastSlash = agent.IAgent_getIndexedProperties().getBooleanProperty(checkLastSlashPropName, true);
				
			pathLevel = agent.IAgent_getIndexedProperties().getIntProperty(AkkaUtils.pathLevelPropName, pathLevelDefault);
			// A level below 1 would leave no path to keep, so such values fall back to the default
			// of 2 with a warning.
			if (pathLevel < 1) { 
				feedback.warn(AkkaUtils.module, "The value of " + AkkaUtils.pathLevelPropName + " property is " + pathLevel + " which is less than 1, set to default value " + pathLevelDefault);
				pathLevel = pathLevelDefault;
			}
			initialized = true;
		}
	}

	/*
	 * Replaces the actor placeholders in the given trace name with
	 * values resolved from the invocation data.
	 * 
	 * @see com.dorratra.introscope.agent.trace.INameFormatter#INameFormatter_format(java.lang.String, com.dorratra.introscope.agent.trace.InvocationData)
	 */
	public String INameFormatter_format(String name, InvocationData data) {
		// Each placeholder is looked up before its value is resolved, so no reflection runs for
		// placeholders absent from the name. String.replace substitutes every occurrence.
		String result = name;
		
		int index = result.indexOf(TellActorRefNamePlaceHolder);
		if (index >= 0) {
			result = result.replace(TellActorRefNamePlaceHolder, String.valueOf(getTellActorRefName(data)));
		}
		
		index = result.indexOf(SenderActorRefNamePlaceHolder);
		if (index >= 0) {
			result = result.replace(SenderActorRefNamePlaceHolder, String.valueOf(getSenderActorRefName(data)));
		}
		
		index = result.indexOf(ReceiverActorRefNamePlaceHolder);
		if (index >= 0) {
			result = result.replace(ReceiverActorRefNamePlaceHolder, String.valueOf(getReceiverActorRefName(data)));
		}
		
		index = result.indexOf(MailboxNamePlaceHolder);
		if (index >= 0) {
			result = result.replace(MailboxNamePlaceHolder, String.valueOf(getMailboxName(data)));
		}

		index = result.indexOf(SelfActorRefNamePlaceHolder);
		if (index >= 0) {
			result = result.replace(SelfActorRefNamePlaceHolder, String.valueOf(getMailboxName(data)));
		}
		
		return result;
	}

	/**
	 * The invocation object is taken as a mailbox; its actor().self() reference gives the name.
	 * Returns null if any step yields null or a reflection call fails, and failures are logged.
	 */
	private String getMailboxName(InvocationData data) {
		String result = null;
		
		Object mailbox = data.getInvocationObject();
		try {
			Object actor = ReflectionUtils.invokeMethodOnObject(mailbox, ACTOR_METHODNAME , new Class[0], new Object[0]);
			if (actor != null) {
				Object ref = ReflectionUtils.invokeMethodOnObject(actor, SELF_METHODNAME , new Class[0], new Object[0]);
				if (ref != null) {
					result = getActorFromActorRef(ref);
				}
			}
		} catch (SecurityException e) {
			AkkaUtils.logException(AkkaUtils.ActorRefNameErrorMessage, e, feedback);
		} catch (NoSuchMethodException e) {
			AkkaUtils.logException(AkkaUtils.ActorRefNameErrorMessage, e, feedback);
		} catch (IllegalArgumentException e) {
			AkkaUtils.logException(AkkaUtils.ActorRefNameErrorMessage, e, feedback);
		} catch (IllegalAccessException e) {
			AkkaUtils.logException(AkkaUtils.ActorRefNameErrorMessage, e, feedback);
		} catch (InvocationTargetException e) {
			AkkaUtils.logException(AkkaUtils.ActorRefNameErrorMessage, e, feedback);
		}

		return result;
	}

	/**
	 * Parameter 0 is taken as an envelope whose sender() gives the actor ref. Returns null when
	 * there are no parameters, parameter 0 is null, or reflection fails.
	 */
	private String getSenderActorRefName(InvocationData data) {
		String result = null;
		
		try {
			if (data.getInvocationParameterCount() > 0) {
				Object envelope = data.getInvocationParameterAsObject(0);
				if (envelope != null) {
					Object ref = ReflectionUtils.invokeMethodOnObject(envelope, SENDER_METHODNAME , new Class[0], new Object[0]);
					result = getActorFromActorRef(ref);
				}
			}
		} catch (IllegalArgumentException e) {
			AkkaUtils.logException(AkkaUtils.ActorRefNameErrorMessage, e, feedback);
		} catch (IllegalAccessException e) {
			AkkaUtils.logException(AkkaUtils.ActorRefNameErrorMessage, e, feedback);
		} catch (SecurityException e) {
			AkkaUtils.logException(AkkaUtils.ActorRefNameErrorMessage, e, feedback);
		} catch (NoSuchMethodException e) {
			AkkaUtils.logException(AkkaUtils.ActorRefNameErrorMessage, e, feedback);
		} catch (InvocationTargetException e) {
			AkkaUtils.logException(AkkaUtils.ActorRefNameErrorMessage, e, feedback);
		}		
		return result;
	}

	/**
	 * Here parameter 0 is itself the receiving actor ref, with no envelope in between.
	 */
	private String getReceiverActorRefName(InvocationData data) {
		if (data.getInvocationParameterCount() > 0 ) {
			return getActorFromActorRef(data.getInvocationParameterAsObject(0));
		}
		
		return null;
	}
	
	private String getTellActorRefName(InvocationData data) {
		return getActorFromActorRef(data.getInvocationObject());
	}
	
	/**
	 * path().toStringWithoutAddress() drops the address part of the actor path. Any result that is
	 * not a String yields null.
	 */
	private String getActorFromActorRef(Object ref) {
		String result = null;
		
		try {
			if (ref != null) {
				Object path = ReflectionUtils.invokeMethodOnObject(ref, PATH_METHODNAME, new Class[0], new Object[0]);
				if (path != null) {
					Object name = ReflectionUtils.invokeMethodOnObject(path, TO_STRING_WITHOUT_ADDRESS_METHODNAME , new Class[0], new Object[0]);
					if (name instanceof String) {
						result = trimActorPath((String)name);
					}
				}
			} 
		} catch (SecurityException e) {
			AkkaUtils.logException(AkkaUtils.ActorRefNameErrorMessage, e, feedback);
		} catch (IllegalArgumentException e) {
			AkkaUtils.logException(AkkaUtils.ActorRefNameErrorMessage, e, feedback);
		} catch (NoSuchMethodException e) {
			AkkaUtils.logException(AkkaUtils.ActorRefNameErrorMessage, e, feedback);
		} catch (IllegalAccessException e) {
			AkkaUtils.logException(AkkaUtils.ActorRefNameErrorMessage, e, feedback);
		} catch (InvocationTargetException e) {
			AkkaUtils.logException(AkkaUtils.ActorRefNameErrorMessage, e, feedback);
		}

		return result;		
	}

   /**
	* Trims the full actor path: first cuts it at the configured split characters,
	* then keeps at most pathLevel levels of the path.
	*/	
	private String trimActorPath(String name) {
		// The "$" character is special in Akka actor names: names containing it
		// are usually created by anonymous actors or auto-generated, so the path
		// is cut at the split characters.
		// With shouldChecklastSlash, only split characters after the last "/" are used.
		for (String specialChar : actorPathSplitCharsList) {
			// Only the first occurrence of each split character is checked. If that occurrence
			// lies before the last slash, a later occurrence after it is not used. An index of 0
			// never cuts.
			int specialCharIndex =  name.indexOf(specialChar);
			if (specialCharIndex > 0) {
				// Example: "/user/my-parent/child" keeps its "-" when checking the last slash,
				// because index 8 is before the last slash at 15.
				if (specialCharIndex > (shouldChecklastSlash ? name.lastIndexOf("/") : 0)) {
					name = name.substring(0, specialCharIndex);
				}
			}
		}

		
		// Example with pathLevel 2: "/user/parent/child" finds slashes at 0, 5 and 12. It stops
		// after the second step at 12 and returns "/user/parent". With fewer levels, such as
		// "/user/a", slashIndex ends at -1 and the whole name is kept.
		int count = 0 ;
		int slashIndex = name.indexOf("/");
		// find the (pathLevel + 1) slash starting from the 1st slash of path
		while (slashIndex >= 0) {
			slashIndex = name.indexOf("/", slashIndex + 1);
			count++;
			if (count >= pathLevel) {
				break;
			}
		}

		// if no slash is found, return the input name itself
		return (slashIndex == -1) ? name : name.substring(0, slashIndex);
	}
}
