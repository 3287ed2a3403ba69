/*
 * Builds trace metric names for actor messaging by replacing placeholders in a name template with
 * actor names read from the traced call. INameFormatter_format finds each placeholder and picks
 * the right object: the invocation target, the first parameter, an envelope's sender, or a
 * mailbox's actor. Every path ends in getActorFromActorRef, which reads the actor path by
 * reflection and shortens it with trimActorPath. The split characters, the last-slash check and
 * the path depth are static settings shared by all instances. The first constructor call loads
 * them from agent properties.
 */
package com.dorratra.introscope.agent.play.framework;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.util.ReflectionUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.lang.reflect.InvocationTargetException;

public class AkkaGenericNameFormatter implements INameFormatter {
	private static final String TO_STRING_WITHOUT_ADDRESS_METHODNAME = "toStringWithoutAddress";
	private static final String PATH_METHODNAME = "path";
	private static final String SENDER_METHODNAME = "sender";
	private static final String SELF_METHODNAME = "self";
	private static final String ACTOR_METHODNAME = "actor";
	/**
	 * Each instance keeps its own feedback channel, taken from the agent passed to it, and uses it
	 * for all error logging.
	 */
	private IModuleFeedbackChannel feedback;
	private static final String TellActorRefNamePlaceHolder = "{TellActorRef}";
	private static final String ReceiverActorRefNamePlaceHolder = "{ReceiverActorRef}";
	private static final String SenderActorRefNamePlaceHolder = "{SenderActorRef}";
	private static final String MailboxNamePlaceHolder = "{MailboxName}";
	private static final String SelfActorRefNamePlaceHolder = "{SelfActorRef}";

	private static final String actorPathSplitCharsPropName = "introscope.agent.play.framework.actorpath.split.characters";
	/**
	 * Holds the characters at which an actor name is cut, so that generated suffixes do not create
	 * a new metric for each actor instance.
	 */
	private static String[] actorPathSplitCharsList;

	private static final String checkLastSlashPropName = "introscope.agent.play.framework.actorpath.split.characters.checklastslash";
	/**
	 * When true, a split character is honoured only if it appears after the last "/", that is, in
	 * the final path segment.
	 */
	private static boolean shouldChecklastSlash = true;

	/**
	 * Sets how many leading path segments trimActorPath keeps. The constructor always overwrites
	 * it, using pathLevelDefault when the property is absent.
	 */
	private static int pathLevel = 3;
	private static int pathLevelDefault = 2;

	/**
	 * Static guard, so only the first instance reads the properties. Later instances reuse the
	 * values whatever agent they are given.
	 */
	private static boolean initialized = false;

	public AkkaGenericNameFormatter(IAgent agent) {
		super();
		feedback = agent.IAgent_getModuleFeedback();
		if(!initialized) {
			String actorPathSplitChars = agent.IAgent_getIndexedProperties().getProperty(actorPathSplitCharsPropName);
			if(actorPathSplitChars != null) {
				// The property is a comma-separated list, for example "$,-". Each entry is matched
				// as a plain substring, not as a regex.
				actorPathSplitCharsList = actorPathSplitChars.split(",");
			}else {
				actorPathSplitCharsList = new String[] {"$", "-"};
			}
			shouldChecklastSlash = agent.IAgent_getIndexedProperties().getBooleanProperty(checkLastSlashPropName, true);

			pathLevel = agent.IAgent_getIndexedProperties().getIntProperty(AkkaUtils.pathLevelPropName, pathLevelDefault);

			// A level below 1 would stop the slash-counting loop after one step, so such values
			// fall back to the default with a warning.
			if(pathLevel < 1) {
				feedback.warn(AkkaUtils.module, "The value of "+AkkaUtils.pathLevelPropName+" property is "+pathLevel+" which is less than 1, set to default value "+pathLevelDefault);
				pathLevel = pathLevelDefault;
			}

			initialized = true;
		}
	}

	/**
	 * Each placeholder is resolved only if the template contains it, which keeps reflective
	 * lookups off names that do not need them. String.replace swaps every occurrence. A lookup
	 * that fails yields null, and String.valueOf turns that into the text "null", so the name is
	 * still returned.
	 */
	public String INameFormatter_format(String name, InvocationData data) {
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
	 * The invocation object is treated as a mailbox: its actor() gives the actor, whose self()
	 * gives the reference that is named. A null at either step leaves the result null.
	 */
	private String getMailboxName(InvocationData data) {
		String result = null;
		Object mailbox = data.getInvocationObject();
		try {
			Object actor = ReflectionUtils.invokeMethodOnObject(mailbox, ACTOR_METHODNAME, new Class[]{}, new Object[]{});
			if (actor != null) {
				Object ref = ReflectionUtils.invokeMethodOnObject(actor, SELF_METHODNAME, new Class[]{}, new Object[]{});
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
	 * The first parameter is treated as an envelope whose sender() is the reference. With no
	 * parameters, or a null envelope, the result is null.
	 */
	private String getSenderActorRefName(InvocationData data) {
		String result = null;
		try {
			if (data.getInvocationParameterCount() > 0) {
				Object envelope = data.getInvocationParameterAsObject(0);
				if (envelope != null) {
					Object ref = ReflectionUtils.invokeMethodOnObject(envelope, SENDER_METHODNAME, new Class[]{}, new Object[]{});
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
	 * Here the first parameter is itself the actor reference, not an envelope.
	 */
	private String getReceiverActorRefName(InvocationData data) {
		if (data.getInvocationParameterCount() > 0) {
			return getActorFromActorRef(data.getInvocationParameterAsObject(0));
		}
		return null;
	}

	private String getTellActorRefName(InvocationData data) {
		return getActorFromActorRef(data.getInvocationObject());
	}

	/**
	 * Calls path() and then toStringWithoutAddress() reflectively, so the name has no host part. A
	 * non-String result, a null, or any reflective failure is logged and gives null.
	 */
	private String getActorFromActorRef(Object ref) {
		String result = null;
		try {
			if (ref != null) {
				Object path = ReflectionUtils.invokeMethodOnObject(ref, PATH_METHODNAME, new Class[]{}, new Object[]{});
				if (path != null) {
					Object name = ReflectionUtils.invokeMethodOnObject(path, TO_STRING_WITHOUT_ADDRESS_METHODNAME, new Class[]{}, new Object[]{});
					if (name instanceof String) {
						result = ((String)name);
						result = trimActorPath(result);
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
	 * Example with the defaults "$" and "-", checklastslash true and level 2.
	 * "/user/parent/child$a" has "$" at 18, after the last slash at 12, so it becomes
	 * "/user/parent/child". Slash counting stops at the second slash after the leading one, index
	 * 12, which gives "/user/parent".
	 */
	private String trimActorPath(String name) {
		for(String specialChar: actorPathSplitCharsList) {
			int specialCharIndex = name.indexOf(specialChar);
			// Requiring an index above 0 keeps a name that starts with a split character. Each cut
			// shortens name before the next character is tried, so the earliest qualifying cut
			// wins.
			if(specialCharIndex > 0 && specialCharIndex > (shouldChecklastSlash ? name.lastIndexOf("/") : 0)) {
				name = name.substring(0, specialCharIndex);
			}
		}

		// Counts slashes after the first. The loop ends when pathLevel is reached or no slash is
		// left. For a path starting with "/", this keeps the first pathLevel segments. At level 3
		// the example above runs out of slashes and keeps "/user/parent/child".
		int count = 0;
		int slashIndex = name.indexOf("/");
		while(slashIndex >= 0) {
			slashIndex = name.indexOf("/", slashIndex + 1);
			count++;
			if(count >= pathLevel)
				break;
		}

		return (slashIndex == -1) ? name : name.substring(0, slashIndex);
	}
}
