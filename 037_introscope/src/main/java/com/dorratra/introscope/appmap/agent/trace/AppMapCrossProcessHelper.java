package com.dorratra.introscope.appmap.agent.trace;

import com.dorratra.introscope.agent.blame.IStackType;
import com.dorratra.introscope.agent.transactiontrace.CrossCorrelationStringParameterProvider;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.introscope.appmap.agent.AppMapService;
import com.dorratra.introscope.spec.server.appmap.IAppMapOwner;

import java.util.List;

/**
 * What a process tells the processes it calls about the caller, in the optional cross-process
 * parameters: the calling host, process and agent, and the calling component's name and type
 * (those two from a provider, asked when the parameters go out). The subclasses carry the owners
 * (applications or business transaction components) across.
 */
public abstract class AppMapCrossProcessHelper {

	/** Parameter keys; the providers compare them by reference, so these literals are the ones to use. */
	public static final String kCallerClassNameKey = "AppMapCallerClassName";
	public static final String kCallerMethodNameKey = "AppMapCallerMethodName";
	public static final String kCallerTypeKey = "AppMapCallerType";
	public static final String kCallerHostKey = "AppMapCallerHost";
	public static final String kCallerProcessKey = "AppMapCallerProcess";
	public static final String kCallerAgentKey = "AppMapCallerAgent";

	public static void setCallingHost(SharedCrossProcessData cache, String host) {
		if (cache != null && host != null) {
			cache.addParamOut(kCallerHostKey, host);
		}
	}

	public static void setCallingProcess(SharedCrossProcessData cache, String process) {
		if (cache != null && process != null) {
			cache.addParamOut(kCallerProcessKey, process);
		}
	}

	public static void setCallingAgent(SharedCrossProcessData cache, String agent) {
		if (cache != null && agent != null) {
			cache.addParamOut(kCallerAgentKey, agent);
		}
	}

	/** The calling component's name: class level stacks send it as the class name, the others as the method name. */
	public static void setCallingComponentName(SharedCrossProcessData cache, IStackType type,
			CrossCorrelationStringParameterProvider provider) {
		if (cache != null) {
			boolean classLevel = type == AppMapService.kStackTypeClassApp || type == AppMapService.kStackTypeClassBT;
			cache.addParamOut(classLevel ? kCallerClassNameKey : kCallerMethodNameKey, provider);
		}
	}

	public static void setCallingComponentType(SharedCrossProcessData cache, CrossCorrelationStringParameterProvider provider) {
		if (cache != null) {
			cache.addParamOut(kCallerTypeKey, provider);
		}
	}

	/** The calling component as the called process received it (class or method name), or null. */
	public static String getCallingComponentName(SharedCrossProcessData cache, boolean classLevel) {
		return cache != null ? cache.getStringParamIn(classLevel ? kCallerClassNameKey : kCallerMethodNameKey) : null;
	}

	public static String getCallingComponentType(SharedCrossProcessData cache) {
		return cache != null ? cache.getStringParamIn(kCallerTypeKey) : null;
	}

	/** The calling host, process and agent as received, or null when the call came from no agent. */
	public static String[] getCallingAgentTriplet(SharedCrossProcessData cache) {
		if (cache == null || cache.getStringParamIn(kCallerAgentKey) == null) {
			return null;
		}
		return new String[] { cache.getStringParamIn(kCallerHostKey), cache.getStringParamIn(kCallerProcessKey),
			cache.getStringParamIn(kCallerAgentKey) };
	}

	/** The owners of the calling process, or null. */
	public abstract List getCallingProcessOwners(SharedCrossProcessData cache);

	/** Tells the called processes this process's owner (none: the null owner or null). */
	public abstract void setCalledProcessOwner(SharedCrossProcessData cache, IAppMapOwner owner);

	public abstract void setCalledProcessOwners(SharedCrossProcessData cache, List owners);
}
