/*
 * Limits how many distinct Redis command names get their own metric node, counted across all Redis
 * backends together. A concurrent map records the lower-cased commands already admitted and an
 * atomic counter tracks slots taken; commands beyond the hot-property clamp have their path part
 * renamed to Default, with the original path kept in the invocation data. It also registers a
 * property listing commands to exclude, exposed through getExcludedRedisCommandsList. The clamp
 * value is 0 until its callback sets it, and 0 admits no command.
 */
package com.dorratra.introscope.agent.trace.nodejs.nameformatter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.properties.hot.IntegerConfigurationProperty;
import com.dorratra.util.properties.hot.StringSetConfigurationProperty;

import java.util.Collections;
import java.util.concurrent.ConcurrentHashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class RedisNameClamp {
	/**
	 * Lower-cased command name to an empty string, used only as a set of admitted commands.
	 */
	private static final Map<String, String> redisCommandsMap = new ConcurrentHashMap<>();
	/**
	 * Entries are only ever added, lower-cased, when the property changes, so a command dropped
	 * from the property stays in this set.
	 */
	private static Set<String> excludedRedisCommandsList = new HashSet<>();
	public static final String REDIS_CLAMP_HOTPROPERTY_KEY = "introscope.agent.redis.clamp";
	/**
	 * Property key for the list of Redis commands which needs to be excluded from metric view
	 */
	public static final String REDIS_COMMANDS_EXCLUDE_PROPERTY_KEY = "introscope.agent.redis.command.exclude";
	public static final int REDIS_CLAMP_HOTPROPERTY_KEY_DEFAULT_VAL = 20;
	public static final Module MODULE = new Module("Redis");
	
	/**
	 * Counts slots handed out; it is raised on every attempt for a new command and lowered again
	 * when the attempt is rejected or another thread already added the same command, so it follows
	 * the map size.
	 */
	private static AtomicInteger redisCommandCounter = new AtomicInteger(0);
	/**
	 * Taken once when the class loads; it is null if the agent was unavailable then and no channel
	 * had been cached.
	 */
	private static IModuleFeedbackChannel logger = NodeExtensionUtils.getLogger();

	private static IAgent fAgent;
	private static boolean initialized = false;
	private static int redisClampValue;

	private RedisNameClamp() {
	}

	/**
	 * Registers both hot properties on the first call only; later calls just replace fAgent.
	 */
	public static void init(IAgent agent) {
		fAgent = agent;
		if (!initialized) {
			initialize();
		}
	}

	private static void initialize() {
		ConfigurationManager configManager = fAgent.IAgent_getConfigurationManager();
		IntegerConfigurationProperty flowNameClampProperty = new IntegerConfigurationProperty(REDIS_CLAMP_HOTPROPERTY_KEY,
				REDIS_CLAMP_HOTPROPERTY_KEY_DEFAULT_VAL,
				"Metric clamp for number of commands shown under redis backends", "", true, true,
				fAgent.IAgent_getModuleFeedback(), MODULE, fAgent.IAgent_getStringLocalizer()) {
			@Override
			public void set(Object newIndexClampValue) {
				redisClampValue = (Integer) newIndexClampValue;
			}
		};
		
		StringSetConfigurationProperty redisCommandsExcludeSet = new StringSetConfigurationProperty(REDIS_COMMANDS_EXCLUDE_PROPERTY_KEY,
				Collections.emptySet(),
				"Redis Commands list which needs to be excluded from metrics view", "", true, true,
				fAgent.IAgent_getModuleFeedback(), MODULE, fAgent.IAgent_getStringLocalizer()) {
			@Override
			public void set(Object newRedisExcludeList) {
				Set<String> commandSet = (Set<String>) newRedisExcludeList;
				for (String cmd : commandSet) {
					excludedRedisCommandsList.add(cmd.toLowerCase());
				}
			}
		};
		
		configManager.add(flowNameClampProperty, true);
		configManager.add(redisCommandsExcludeSet, true);
		
		initialized = true;
	}

	public static String buildCommandNameClampValidation(String redisMetricPath, InvocationData data) {
		String commandName;
		
		// Part 3 of the '|'-separated path is the command; with fewer than four parts there is no
		// command and the path is returned untouched.
		if(redisMetricPath.split(NodeExtensionUtils.METRIC_SPLITTER).length>3)
			 commandName = redisMetricPath.split(NodeExtensionUtils.METRIC_SPLITTER)[3];
		else
			commandName = null;
		
		// A negative clamp, or no command, skips clamping. Commands compare case-insensitively, so
		// GET and get share one slot.
		if (redisClampValue >= 0 && commandName != null ) {
			String urlGroupKey="";
			if(redisCommandsMap.containsKey(commandName.toLowerCase()))
				return redisMetricPath;
			else if(!redisCommandClampRequired()) {																//not clamping to the command, redirect metrics under default node
				if (null == data.get(NodeExtensionUtils.ACTUAL_PATH)) {
					data.put(NodeExtensionUtils.ACTUAL_PATH, redisMetricPath);
				}
				// Undoes the increment made by redisCommandClampRequired so a rejected command
				// holds no slot: at the default 20, the 21st distinct command raises the counter
				// to 21, is renamed to Default, and the counter returns to 20.
				redisCommandCounter.decrementAndGet();
				return NodeExtensionUtils.replaceNthElement(redisMetricPath, 3, NodeExtensionUtils.DEFAULT_NAME);					
			}else {																	//new command within the clamp, record it and keep the current path
				urlGroupKey = redisCommandsMap.put(commandName.toLowerCase(), "");
				// A non-null previous value means another thread admitted the same command first,
				// so the slot taken here is given back.
				if(urlGroupKey!=null) {
					redisCommandCounter.decrementAndGet();
				}
				return redisMetricPath;
			}
		}													
		return redisMetricPath;
	}

	/**
	 * Returns true when a new command may be admitted and false when it must be clamped. It takes
	 * a slot by incrementing the counter: with clamp 20 the 20th slot is still granted and logs
	 * the limit message, and every later attempt returns false; with clamp 0 the first attempt
	 * reaches 1, which is not equal to 0, so nothing is admitted.
	 */
	private static boolean redisCommandClampRequired() {
		if (redisClampValue >= 0) {
			int currentClampValue = redisCommandCounter.incrementAndGet();
			if(currentClampValue>=redisClampValue) {
				if(currentClampValue==redisClampValue) {
					logger.info("Redis Commands metric clamp of " + redisClampValue + " reached, All metics will now report under the Default Command group.");
					return true;
				}
				else {
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * Returns the live set, not a copy, so callers see later additions from the property callback.
	 */
	public static Set<String> getExcludedRedisCommandsList() {
		return excludedRedisCommandsList;
	}

}
